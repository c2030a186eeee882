/*
 * Tests Game's rules on the plain JVM with a seeded Random, so each deal repeats. The tests set
 * fields such as found, turn and scores directly to build positions. The third constructor
 * argument is the number of pairs, so 6 gives 12 cards.
 */
package org.evnedex.memory;

import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class GameTest {
    /**
     * partner scans from 0 for the other card of the same value; if there is none, it runs past
     * the array and throws.
     */
    static int partner(Game game, int card) { for (int i = 0; ; i++) if (i != card && game.cards[i] == game.cards[card]) return i; }
    /**
     * mismatch returns the first unfound card whose value differs, ignoring what is face up.
     */
    static int mismatch(Game game, int card) { for (int i = 0; ; i++) if (!game.found[i] && game.cards[i] != game.cards[card]) return i; }

    @Test public void revealRefusesOutOfRangeFoundRepeatedAndThirdCards() {
        Game game = new Game(true, new Random(1), 6);
        assertFalse(game.reveal(-1)); assertFalse(game.reveal(12));
        game.found[5] = true; assertFalse(game.reveal(5));
        assertTrue(game.reveal(0)); assertFalse(game.reveal(0));
        // Two cards are face up, so a third is refused and card 2 stays at -1 in memory.
        assertTrue(game.reveal(1)); assertFalse(game.reveal(2));
        assertEquals(-1, game.memory[2]);
    }

    @Test public void resolveScoresAMatchAndPassesTheTurnOnAMiss() {
        Game game = new Game(false, new Random(2), 6);
        assertThrows(IllegalStateException.class, game::resolve);
        game.reveal(0); game.reveal(partner(game, 0));
        assertTrue(game.resolve()); assertEquals(1, game.scores[0]); assertEquals(0, game.turn);
        int card = mismatch(game, 0); game.reveal(card); game.reveal(mismatch(game, card));
        // A miss passes the turn and clears first; computerMisses stays 0 because this game has no
        // computer.
        assertFalse(game.resolve()); assertEquals(1, game.turn); assertEquals(-1, game.first);
        assertEquals(0, game.computerMisses);
    }

    @Test public void computerMissesAreCountedOnItsTurnsCappedAndResetByAMatch() {
        Game game = new Game(true, new Random(3), 12); Random rnd = new Random(4);
        for (int round = 0; round < 6; round++) {
            game.turn = 1;
            game.reveal(game.choose(rnd)); int second = game.choose(rnd);
            // Below four misses, the computer's second pick never matches its first; six rounds
            // show the count stops at four.
            if (game.computerMisses < 4) assertNotEquals(game.cards[game.first], game.cards[second]);
            game.reveal(second); game.resolve();
        }
        assertEquals(4, game.computerMisses);
        game.turn = 1; game.reveal(0); game.reveal(partner(game, 0)); game.resolve();
        assertEquals(0, game.computerMisses);
    }

    @Test public void numberPairsRankTheDealtImagesOnlyAgainstTheComputer() {
        Game game = new Game(true, new Random(5), 6); game.numberPairs = true;
        Set<Integer> labels = new TreeSet<>();
        for (int i = 0; i < 12; i++) labels.add(game.label(i));
        assertEquals(Set.of(1, 2, 3, 4, 5, 6), labels);
        game.computer = false;
        // Against a person, labels do not rank pairs: card 7 gets 8, its position counted from
        // one.
        assertEquals(8, game.label(7));
    }

    @Test public void chooseNeverReturnsAFoundCardAndGivesUpWhenNoneIsLeft() {
        Game game = new Game(true, new Random(6), 6); Random rnd = new Random(7);
        for (int i = 0; i < 12; i++) game.found[i] = i != 4 && i != 9;
        for (int n = 0; n < 50; n++) { int card = game.choose(rnd); assertTrue(card == 4 || card == 9); }
        game.found[9] = true; game.turn = 1; game.reveal(4);
        // With card 9 found and card 4 face up, no card is left to pick, so choose gives -1.
        assertEquals(-1, game.choose(rnd));
    }
}
