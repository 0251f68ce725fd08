/*
 * Collects pixel runs into one region, keeping the merged bounding box, the total pixel count and
 * a colour, and orders regions bottom row first, then left to right. BlobFinder fills a blob run
 * by run and then calls calibrate; FontCharacter later rewrites its bounds with the normalize
 * methods.
 */
package zennoto.ocr.translator;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

public class Blob implements Comparable<Blob>
{
    private final ArrayList<PixelRun> pixelRuns;
    /**
     * Overwritten by every added run, so it holds the colour of the last one.
     */
    private Color color;
    private Bounds bounds;
    private int size;
    
    public Blob()
    {
        pixelRuns = new ArrayList<PixelRun>();
        bounds = new Bounds();
        size = 0;
    }
    
    public Bounds getBounds() { return bounds; }
    public int getWidth() { return bounds.getWidth(); }
    public int getHeight() { return bounds.getHeight(); }
    public int getSize() { return size; }
    public Color getColor() { return color; }
    
    @Override
    public boolean equals(Object object)
    {
        // Only the pixel count and the runs, pairwise in insertion order, are compared; bounds and
        // colour are ignored.
        Blob o = (Blob)object;
        if(size != o.size)
            return false;
        
        if(pixelRuns.size() != o.pixelRuns.size())
            return false;
        
        for(int i = 0; i < pixelRuns.size(); i++)
        {
            if(!pixelRuns.get(i).equals(o.pixelRuns.get(i)))
                return false;
        }
        
        return true;
    }

    public void addPixelRun(final PixelRun pixelRun)
    {
        color = pixelRun.getColor();
        bounds.merge(pixelRun.getBounds());
        pixelRuns.add(pixelRun);
        size += pixelRun.getSize();
    }
    
    /**
     * Must run after the last addPixelRun, because each run is normalized against the final merged
     * bounds.
     */
    public void calibrate()
    {
        for(final PixelRun pixelRun : pixelRuns)
        {
            pixelRun.normalize(bounds);
            pixelRun.clearTree();
        }
    }
    
    public void normalize()
    {
        bounds.normalize();
    }
    
    public void normalize(final Blob baseBlob)
    {
        bounds.normalize(baseBlob.getBounds());
    }
    
    /**
     * The larger botY sorts first, because the operands are swapped; ties go to the smaller leftX.
     * E.g. a blob with botY 10 comes before one with botY 5.
     */
    @Override
    public int compareTo(Blob o)
    {
        final int yDiff = o.getBounds().getBotY().compareTo(getBounds().getBotY());
        if(yDiff != 0)
            return yDiff;
        
        return getBounds().getLeftX().compareTo(o.getBounds().getLeftX());
    }
    
    /**
     * The result follows HashMap iteration order, not position in the image.
     */
    static ArrayList<Blob> getBlobArray(final HashMap<Integer, HashMap<Integer, ArrayList<Blob>>> blobMap)
    {
        final ArrayList<Blob> blobs = new ArrayList<Blob>();
        
        for(final HashMap<Integer, ArrayList<Blob>> blobChildMap : blobMap.values())
        {
            for(final ArrayList<Blob> blobArray : blobChildMap.values())
            {
                for(final Blob blob : blobArray)
                    blobs.add(blob);
            }
        }
        
        return blobs;
    }
}
