/*
 * Turns one glyph cell into a matching template. BlobFinder's blobs for the cell are sorted, those
 * not fully opaque are dropped, and the bottom-most, leftmost one becomes the base blob; the
 * others are stored with bounds relative to it. The size, pixel total, offset of the glyph's
 * bottom from the cell's bottom, and distance from the base blob to the glyph's left edge are kept
 * for FontCharSet.
 */
package zennoto.ocr.translator;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.naming.InsufficientResourcesException;

public class FontCharacter implements Comparable<FontCharacter>
{
    private ArrayList<Blob> blobs;
    private Blob baseBlob;
    private Integer baseBlobSize;
    private Integer totalPixelSize;
    private Integer width;
    private Integer height;
    private Integer originalHeight;
    private String fontTxt;
    private Integer offset;
    private Integer distanceToLeftEdge;
    
    public FontCharacter(final BufferedImage fontGif, final String fontTxt)
    {
        try
        {
            blobs = Blob.getBlobArray(BlobFinder.getBlobs(fontGif));
        }
        catch (InsufficientResourcesException e) {}
        
        findBaseBlob(fontGif);
        
        this.fontTxt = fontTxt;
    }
    
    public ArrayList<Blob> getBlobs() { return blobs; }
    public Blob getBaseBlob() { return baseBlob; }
    @Override public String toString() { return fontTxt; }
    public Integer getOffset() { return offset; }
    /**
     * Used by FontCharSet to shift offsets so that the most common one becomes 0.
     */
    public void addToOffset(final int additionalOffset) { offset += additionalOffset; }
    public Integer getWidth() { return width; }
    public Integer getHeight() { return height; }
    public Integer getOriginalHeight() { return originalHeight; }
    /**
     * distanceToLeftEdge is zero or negative, so this moves left from the base blob.
     */
    public Integer getActualX(final Integer baseBlobX) { return baseBlobX + distanceToLeftEdge; }
    public Integer getTotalPixelSize() { return totalPixelSize; }
    
    private void findBaseBlob(final BufferedImage fontGif)
    {
        // Sorting first puts the bottom-most, leftmost blob at index 0.
        Collections.sort(blobs);
        Bounds bounds = new Bounds();
        Iterator<Blob> blobIter = blobs.iterator();
        
        while(blobIter.hasNext())
        {
            final Blob blob = blobIter.next();
            if(blob.getColor().getAlpha() != 255)
            {
                blobIter.remove();
                continue;
            }
            
            bounds.merge(blob.getBounds());
        }
        
        width = bounds.getWidth();
        height = bounds.getHeight();
        originalHeight = fontGif.getHeight();
        // E.g. a cell height of 20 and a glyph bottom at row 17 give 17 - 20 + 1 = -2; a glyph
        // touching the bottom row gives 0.
        offset = bounds.getBotY() - fontGif.getHeight() + 1;
        distanceToLeftEdge = bounds.getLeftX() - blobs.get(0).getBounds().getLeftX();
            
        baseBlob = blobs.get(0);
        // The base is removed, so blobs holds only the other parts.
        blobs.remove(baseBlob);
        baseBlobSize = baseBlob.getSize();
        totalPixelSize = baseBlobSize;
        
        for(final Blob blob : blobs)
        {
            // The other blobs are made relative before the base is normalized, because
            // normalize(baseBlob) reads the base's absolute corner.
            blob.normalize(baseBlob);
            totalPixelSize += blob.getSize();
        }
        
        baseBlob.normalize();
    }

    @Override
    public int compareTo(final FontCharacter o)
    {
        // Negated, so larger pixel totals sort first.
        return -totalPixelSize.compareTo(o.totalPixelSize);
    }
    
    @Override
    public boolean equals(final Object object)
    {
        // Ignores originalHeight and distanceToLeftEdge; the other parts are compared in list
        // order.
        final FontCharacter o = (FontCharacter)object;
        if(!fontTxt.equals(o.fontTxt))
            return false;
        
        if(!width.equals(o.width))
            return false;
        
        if(!height.equals(o.height))
            return false;
        
        if(!offset.equals(o.offset))
            return false;
        
        if(blobs.size() != o.blobs.size())
            return false;
        
        if(!baseBlob.equals(o.baseBlob))
            return false;
        
        for(int i = 0; i < blobs.size(); i++)
        {
            if(!blobs.get(i).equals(o.blobs.get(i)))
                return false;
        }
        
        return true;
    }
}
