/*
 * Axis-aligned box with inclusive Integer edges, where null edges mean the box is empty; merge
 * grows it to cover another box, and normalize shifts it into relative coordinates.
 */
package zennoto.ocr.translator;

import java.util.Objects;

public class Bounds
{
    private Integer leftX;
    private Integer rightX;
    private Integer topY;
    private Integer botY;
    
    public Bounds() { this(null, null, null, null); }
    
    public Bounds(Integer leftX, Integer rightX, Integer topY, Integer botY)
    {
        this.leftX = leftX;
        this.rightX = rightX;
        this.topY = topY;
        this.botY = botY;
    }
    
    public Integer getLeftX() { return leftX; }
    public Integer getRightX() { return rightX; }
    public Integer getTopY() { return topY; }
    public void setBotY(Integer botY) { this.botY = botY; }
    public Integer getBotY() { return botY; }
    /**
     * Edges are inclusive, so a one-pixel box has width 1.
     */
    public Integer getWidth() { return rightX - leftX + 1; }
    public Integer getHeight() { return botY - topY + 1; }
    
    @Override
    public boolean equals(Object object)
    {
        final Bounds o = (Bounds)object;
        return Objects.equals(topY, o.topY) && Objects.equals(botY, o.botY)
                && Objects.equals(leftX, o.leftX) && Objects.equals(rightX, o.rightX);
    }
    
    /**
     * X and Y pairs are handled separately: an unset pair copies o's pair, and a set pair widens
     * to the union, e.g. x [2,5] merged with [0,3] gives [0,5].
     */
    public void merge(final Bounds o)
    {
        if(leftX != null && rightX != null)
        {
            if(o.leftX < leftX)
                leftX = o.leftX;
            if(o.rightX > rightX)
                rightX = o.rightX;
        }
        else
        {
            leftX = o.leftX;
            rightX = o.rightX;
        }
        
        if(topY != null && botY != null)
        {
            if(o.topY < topY)
                topY = o.topY;
            if(o.botY > botY)
                botY = o.botY;
        }
        else
        {
            topY = o.topY;
            botY = o.botY;
        }
    }
    
    /**
     * Moves the left and bottom edges to 0; e.g. x [4,9] becomes [0,5].
     */
    public void normalize()
    {
        topY = -botY;
        botY = 0;
        rightX = rightX - leftX;
        leftX = 0;
    }
    
    /**
     * Makes the box relative to the base's bottom-left corner: a base with leftX 4 and botY 10,
     * applied to x [6,8] and botY 7, gives x [2,4] and botY -3. FontCharSet.findMatch adds these
     * back onto a matched blob.
     */
    public void normalize(final Bounds baseBounds)
    {
        topY = topY - baseBounds.botY;
        botY = botY - baseBounds.botY;
        rightX = rightX - baseBounds.leftX;
        leftX = leftX - baseBounds.leftX;
    }
}
