package org.evnedex.memory;

/** A tile layout helper (pure Java, no graphics dependencies): the column count
 * giving the largest tiles for `count` equal tiles separated by `gap`, with a
 * full gap at every window edge. */
public final class Grid {
    public final int columns, rows; public final float width, height, gap;
    /**
     * 72 tiles lays out the full 36 pairs.
     */
    public Grid(float winwidth,float winheight,float gap){ this(winwidth,winheight,gap,72); }
    /** @param count the number of tiles to lay out.
     * Finds the column count maximising the smaller tile side. */
    public Grid(float winwidth,float winheight,float gap,int count){
        this.gap=gap; float best=-1; int bestcolumns=1;
        for(int c=1;c<=count;c++){
            // Rows round up, so 72 tiles in 9 columns need 8 rows; each side has one more gap than
            // tiles.
            int r=(count+c-1)/c; float score=Math.min((winwidth-(c+1)*gap)/c,(winheight-(r+1)*gap)/r);
            // The strict comparison keeps the fewest columns on ties.
            if(score>best){ best=score; bestcolumns=c; } }
        columns=bestcolumns;
        rows=(count+columns-1)/columns;
        width=(winwidth-(columns+1)*gap)/columns; height=(winheight-(rows+1)*gap)/rows;
    }
}
