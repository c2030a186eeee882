package org.evnedex.memory;

/** The game model (pure Java, no graphics dependencies): up to 36 pairs of
 * cards, a human against another human or the computer. */
public final class Game implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    /** Number of distinct images a card can show. */
    private static final int IMAGE_COUNT = 36;
    /** Misses after which the computer stops picking mismatches on purpose. */
    private static final int DELIBERATE_MISSES = 4;

    public final int[] cards;                       // cards[card index] = image index
    public final int[] memory;                      // -1 unknown
    public final boolean[] found;
    public final int[] scores = new int[2];         // 0 human, 1 computer
    public int turn = 0, first = -1, second = -1;
    public boolean computer = true;                 // the computer is the default opponent
    public int computerMisses = 0;                  // consecutive misses of the computer, capped at DELIBERATE_MISSES

    /** The number shown on a card: its 1-based position, or, with numbered pairs
     * against the computer, the 1-based rank of its image among the dealt images. */
    public int label(int card){
        if(computer&&numberPairs){
            boolean[] present=new boolean[IMAGE_COUNT];
            // Marks each dealt image, so the rank skips images not in play and both cards of a
            // pair get the same number.
            for(int index:cards) present[index]=true;
            int count=0;
            // Counts the dealt images up to and including this card's image; with images 3, 7 and
            // 20 dealt, a card showing 7 is labelled 2.
            for(int index=0;index<=cards[card];index++) if(present[index]) count++;
            return count;
        }
        return card+1;
    }

    public Game(boolean computer,java.util.Random rnd){
        this(computer,rnd,IMAGE_COUNT);
    }

    /** Deals numpairs randomly chosen images, each exactly twice, in random order. */
    public Game(boolean computer,java.util.Random rnd,int numpairs){
        // The range keeps every pool.get(i) below within the 36 shuffled images.
        if(numpairs<1||numpairs>IMAGE_COUNT) throw new IllegalArgumentException();
        this.computer=computer;
        cards=new int[numpairs*2];
        memory=new int[cards.length];found=new boolean[cards.length];
        java.util.Arrays.fill(memory,-1);
        java.util.List<Integer> pool=new java.util.ArrayList<Integer>();
        for(int i=0;i<IMAGE_COUNT;i++) pool.add(i);
        java.util.Collections.shuffle(pool,rnd);
        java.util.List<Integer> deal=new java.util.ArrayList<Integer>();
        // Each of the first numpairs shuffled images goes in twice, so every image forms exactly
        // one pair.
        for(int i=0;i<numpairs;i++){ deal.add(pool.get(i)); deal.add(pool.get(i)); }
        java.util.Collections.shuffle(deal,rnd);
        for(int i=0;i<cards.length;i++) cards[i]=deal.get(i);
    }

    /** Reveal a card this turn. False if it can't be (out of range / already found / shown). */
    public boolean reveal(int c){
        // A card can't be picked twice in one turn, and a third reveal waits until resolve clears
        // the pair.
        if(c<0||c>=cards.length||found[c]||c==first||second>=0) return false;
        memory[c]=cards[c]; if(first<0) first=c; else second=c; return true;
    }

    /** After two reveals: true on a match (point + extra turn), else the turn passes. */
    public boolean resolve(){
        if(second<0) throw new IllegalStateException();
        boolean match=cards[first]==cards[second];
        // Only the computer's own turns count toward its misses, and a match resets the streak.
        if(computer&&turn==1) computerMisses=match?0:Math.min(DELIBERATE_MISSES,computerMisses+1);
        if(match){ found[first]=found[second]=true; scores[turn]++; }
        else turn=1-turn;
        first=second=-1; return match;
    }

    /**
     * Each match scores exactly one point, so the game ends when the points equal the pair count.
     */
    public boolean complete(){ return scores[0]+scores[1]==cards.length/2; }

    /** Whether card labels number the images instead of the positions. */
    public boolean numberPairs=false;

    /** Bot: picks the next card to reveal, or -1 if none is left. */
    public int choose(java.util.Random rnd){
        // until it has missed often enough, the computer deliberately picks a non-matching second card
        if(computer&&turn==1&&first>=0&&computerMisses<DELIBERATE_MISSES){
            java.util.List<Integer> mismatches=new java.util.ArrayList<Integer>();
            for(int i=0;i<cards.length;i++)
                if(i!=first&&!found[i]&&cards[i]!=cards[first]) mismatches.add(i);
            if(!mismatches.isEmpty()) return mismatches.get(rnd.nextInt(mismatches.size()));
        }
        if(rnd.nextInt(10)==0){ // now and then it uses its memory of a known pair
            if(first>=0){
                for(int i=0;i<cards.length;i++)
                    if(i!=first&&!found[i]&&memory[i]==memory[first]) return i;
            }else{
                // Returns the first card of a remembered pair; its partner is found by the
                // first-card branch on the next call.
                for(int i=0;i<cards.length;i++){ if(found[i]||memory[i]<0) continue;
                    for(int j=i+1;j<cards.length;j++)
                        if(!found[j]&&memory[i]==memory[j]) return i; }
            }
        }
        java.util.List<Integer> unknown=new java.util.ArrayList<Integer>();
        for(int t=0;t<cards.length;t++) if(!found[t]&&t!=first)
            unknown.add(t);
        // Only when every card other than first is already found.
        if(unknown.isEmpty()) return -1;
        return unknown.get(rnd.nextInt(unknown.size()));
    }
}
