/*
 * Drives MainActivity under Robolectric as a user would. The board view lays out its hit areas
 * (cells, menu, restart, prev, next, reset) when it draws, so every tap renders a frame first.
 * Time passes only when a test idles the paused main looper: 1700 ms for a pair to resolve, 1100
 * ms per computer pick and a further 1200 ms before the end dialog. Menu items are reached through
 * PIN 1992 and picked by index, and settings and the running game must come back after destroy and
 * relaunch.
 */
package org.evnedex.memory;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game, driven as Android drives MainActivity: frames drawn, taps on the board, the dialogs' buttons, the clock. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by launch or by hand; every helper below reads it, so a test must assign it before
     * tapping.
     */
    MainActivity activity;

    MainActivity launch() { return activity = Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * Advances the looper clock by millis and runs everything that falls due; idle(0) runs only
     * what is already due.
     */
    static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** Draws a frame, as the display does, then taps the middle of what the frame laid out. */
    void tap(java.util.function.Supplier<RectF> target) {
        activity.board.draw(new Canvas(Bitmap.createBitmap(activity.board.getWidth(), activity.board.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF r = target.get(); long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point, 80 ms apart, make one tap; idle(0) then runs whatever the
        // tap posted.
        activity.board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        activity.board.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        idle(0);
    }
    void tapCard(int card) { tap(() -> activity.board.cells[card]); }

    /**
     * These read activity.game at call time, so they follow a game that a test swaps in.
     */
    int partner(int card) { return GameTest.partner(activity.game, card); }
    int mismatch(int card) { return GameTest.mismatch(activity.game, card); }

    /**
     * Returns the newest dialog in the process, so after a press it may already be the next
     * dialog.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }
    static CharSequence title(AlertDialog d) { return shadowOf(d).getTitle(); }
    static void press(AlertDialog d, int button) { d.getButton(button).performClick(); idle(0); }
    static void type(AlertDialog d, String text) { ((EditText) shadowOf(d).getView()).setText(text); }

    /** The menu button, the PIN, then one of the menu's items. */
    void menuItem(int which) {
        // Index 0 toggles numbers, 2 starts a two-player game, 3 enters the gallery and 4 leaves
        // it, 6 sets the board size and 7 starts number pairs.
        tap(() -> activity.board.menu); type(dialog(), "1992"); press(dialog(), AlertDialog.BUTTON_POSITIVE);
        shadowOf(dialog()).clickOnItem(which); idle(0);
    }

    @Test public void startDealsLoadsImagesAndOpensSounds() {
        launch();
        assertEquals(72, activity.game.cards.length);
        for (Bitmap thumb : activity.thumbs) assertNotNull(thumb);
        // 76 = 72 number clips plus four pair clips.
        assertEquals(76, activity.sounds.size());
        // %02d pads to two digits, giving number-01 to number-72.
        for (int i = 1; i <= 72; i++) assertTrue(activity.sounds.containsKey(String.format("number-%02d", i)));
        assertTrue(activity.sounds.keySet().containsAll(List.of("pair-mila", "pair-computer", "pair-timo", "pair-other")));
    }

    @Test public void humanPairScoresAndKeepsTheTurnMissPassesIt() {
        Game game = launch().game; int other = partner(0);
        tapCard(0); tapCard(other);
        // The pair stays face up until the pause has run.
        assertEquals(other, game.second);
        idle(1700);
        assertTrue(game.found[0] && game.found[other]);
        assertEquals(1, game.scores[0]); assertEquals(0, game.turn);
        int first = mismatch(0), second = mismatch(first);
        // mismatch(0) picks an unfound card unlike card 0, and mismatch(first) picks one unlike
        // that, so this is a miss; the found pair is skipped.
        tapCard(first); tapCard(second); idle(1700);
        assertEquals(1, game.turn); assertEquals(1, game.scores[0]);
    }

    @Test public void computerPlaysItsTurnAfterThePauses() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // Set before start so that the computer moves as soon as the activity resumes.
        activity = controller.get(); Game game = activity.game; game.turn = 1;
        controller.start().resume().visible();
        // The computer makes one pick per 1100 ms: the first card, then the second.
        idle(1100); assertTrue(game.first >= 0); assertTrue(game.second < 0);
        idle(1100); assertTrue(game.second >= 0);
        idle(1700); // at first it misses on purpose
        // Its miss hands the turn to player 0 and counts once.
        assertEquals(0, game.turn); assertEquals(1, game.computerMisses);
    }

    @Test public void gameEndNamesTheWinnerOrTieAndDealsAgain() {
        // A one-pair game, so tapping both cards ends it.
        launch(); activity.game = new Game(true, new Random(), 1);
        tapCard(0); tapCard(1); idle(1700 + 1200);
        assertEquals("Alle Bienen gefunden!", title(dialog()));
        // Player 0 is Mila and wins 1 to 0.
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Mila gewinnt!"));
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);

        Game tie = activity.game = new Game(true, new Random(), 2); int computers = partner(0);
        // The computer already holds one of the two pairs, so the human's pair makes it 1 to 1.
        tie.found[0] = tie.found[computers] = true; tie.scores[1] = 1;
        int mine = mismatch(0); tapCard(mine); tapCard(partner(mine)); idle(1700 + 1200);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Unentschieden!"));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The new deal has 72 cards because setting activity.game by hand did not change the
        // selected size.
        assertNotSame(tie, activity.game); assertFalse(activity.game.complete()); assertEquals(72, activity.game.cards.length);
    }

    @Test public void restartDealsANewGameInTheSameMode() {
        Game old = launch().game = new Game(false, new Random());
        tapCard(0);
        // Restart keeps the two-player mode and leaves no card face up.
        tap(() -> activity.board.restart);
        assertNotSame(old, activity.game); assertFalse(activity.game.computer); assertEquals(-1, activity.game.first);
    }

    @Test public void wrongPinKeepsTheDialog1992OpensTheMenuFromButtonAndBack() {
        launch();
        tap(() -> activity.board.menu);
        AlertDialog pin = dialog(); assertEquals("Elternmenü", title(pin));
        type(pin, "1234"); press(pin, AlertDialog.BUTTON_POSITIVE);
        assertTrue(pin.isShowing()); assertEquals("PIN stimmt nicht", ((EditText) shadowOf(pin).getView()).getError());
        type(pin, "1992"); press(pin, AlertDialog.BUTTON_POSITIVE);
        assertFalse(pin.isShowing()); assertEquals("Milas Bienen-Memory", title(dialog()));
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);

        // A full back press opens the same PIN dialog as the menu button.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); idle(0);
        assertEquals("Elternmenü", title(dialog()));
        type(dialog(), "1992"); press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Milas Bienen-Memory", title(dialog()));
    }

    @Test public void menuTogglesNumbersExceptInNumberPairsWherePairsShareANumber() {
        launch();
        menuItem(0); assertFalse(activity.numbers);
        // Item 7 asks first. The positive button starts a number-pairs game, which shows numbers
        // even though numbers is off.
        menuItem(7); press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.game.numberPairs && activity.showNumbers());
        for (int i = 0; i < activity.game.cards.length; i++) assertEquals(activity.game.label(i), activity.game.label(partner(i)));
        menuItem(0);
        // In number-pairs mode, item 0 leaves numbers off and shows a toast instead.
        assertFalse(activity.numbers); assertEquals("Im Zahlen-Pärchen-Modus bleiben die Zahlen sichtbar.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void twoPlayerGameTurnsAnEmptyNameIntoTimoAndKeepsIt() {
        launch();
        // A blank name is replaced by Timo and stored under opponent.
        menuItem(2); type(dialog(), " "); press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.game.computer); assertEquals("Timo", activity.playerName(1));
        assertEquals("Timo", activity.prefs.getString("opponent", null));
    }

    @Test public void boardSizeDealsTwelveCards() {
        launch();
        // Item 6 offers sizes; the first, 6 pairs, gives 12 cards and keeps play against the
        // computer.
        menuItem(6); shadowOf(dialog()).clickOnItem(0); press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(12, activity.game.cards.length); assertTrue(activity.game.computer);
    }

    @Test public void galleryWrapsThroughThePhotosResetsZoomAndGoesBack() {
        launch();
        menuItem(3); assertTrue(activity.gallery); assertEquals(256, activity.original.getWidth());
        // Prev from photo 0 wraps to 35, the last of 36.
        tap(() -> activity.board.prev); assertEquals(35, activity.photo);
        tap(() -> activity.board.next); assertEquals(0, activity.photo);
        activity.board.zoom = 3; tap(() -> activity.board.reset); assertEquals(1, activity.board.zoom, 0);
        menuItem(4); assertFalse(activity.gallery);
    }

    @Test public void gameSizeSettingsAndNameComeBackAfterARestart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        menuItem(2); type(dialog(), "Anna"); press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Game game = activity.game = new Game(false, new Random(), 6); activity.numbers = false; activity.photo = 7;
        // Leaves card 3 face up so that the saved game has a first card.
        tapCard(3);
        // The checks below need this destroy to have saved the state; launch() then builds a fresh
        // activity that reads it back.
        controller.pause().stop().destroy();
        launch();
        assertArrayEquals(game.cards, activity.game.cards); assertEquals(3, activity.game.first); assertFalse(activity.game.computer);
        assertEquals(6, activity.selectedPairs); assertFalse(activity.numbers); assertEquals(7, activity.photo);
        assertEquals("Anna", activity.opponent);
    }
}
