/*
 * Splits an image into connected single-colour regions, scanning one column at a time.
 * PixelRun.getPixelRuns lists the runs of column x; each run is attached with addChild to every
 * previous-column run it 8-connects to with equal colour, and a run with no such neighbour starts
 * a new root. Each root and its children then become a calibrated Blob, indexed by bottom row and
 * then by left column.
 */
package zennoto.ocr.translator;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

import javax.naming.InsufficientResourcesException;

public class BlobFinder
{
    /**
     * Free-heap threshold in bytes (512), checked while blobs are assembled.
     */
    static int minMemory = 1024 / 2;
    
    public static HashMap<Integer, HashMap<Integer, ArrayList<Blob>>> getBlobs(final BufferedImage screenImage) throws InsufficientResourcesException
    {
        final ArrayList<PixelRun> pixelRunRoots = new ArrayList<PixelRun>();
        ArrayList<PixelRun> lastPixelRuns = new ArrayList<PixelRun>();
        PixelRun.getPixelRuns(lastPixelRuns, screenImage, 0);
        
        // Column 0 has no previous column, so all of its runs are roots.
        for(PixelRun lastPixelRun : lastPixelRuns)
        {
            lastPixelRun.setSelfAsRoot();
            pixelRunRoots.add(lastPixelRun);
        }

        for(int x = 1; x < screenImage.getWidth(); x++)
        {
            ArrayList<PixelRun> currentPixelRuns = new ArrayList<PixelRun>();
            PixelRun.getPixelRuns(currentPixelRuns, screenImage, x);

            // Cursor into the previous column, kept across the current runs so that each scan
            // resumes near where the last one ended instead of at index 0.
            int lastPixelRunIndex = 0;
            
            for(PixelRun currentPixelRun : currentPixelRuns)
            {
                boolean foundParent = false;
                PixelRun lastPixelRun = lastPixelRuns.get(lastPixelRunIndex);

                // Tests the cursor run at least once, then keeps stepping while the current run
                // still touches the next previous run; it stops at the end of the list.
                do
                {
                    if(currentPixelRun.connects8(lastPixelRun) && 
                            lastPixelRun.getColor().equals(currentPixelRun.getColor()))
                    {
                        lastPixelRun.addChild(pixelRunRoots, currentPixelRun);
                        foundParent = true;
                    }
                    
                    lastPixelRunIndex++;
                    if(lastPixelRunIndex == lastPixelRuns.size())
                        break;
                    lastPixelRun = lastPixelRuns.get(lastPixelRunIndex);
                }
                while(currentPixelRun.connects8(lastPixelRun));
                    
                // Steps back two so the next current run re-tests the last previous runs seen,
                // which may touch it too; e.g. a scan ending at 5 resumes at 3, clamped at 0.
                lastPixelRunIndex -= 2;
                if(lastPixelRunIndex < 0)
                    lastPixelRunIndex = 0;
                
                if(!foundParent)
                {
                    currentPixelRun.setSelfAsRoot();
                    pixelRunRoots.add(currentPixelRun);
                }
            }

            lastPixelRuns = currentPixelRuns;
        }
        
        final HashMap<Integer, HashMap<Integer, ArrayList<Blob>>> blobMap = new HashMap<Integer, HashMap<Integer, ArrayList<Blob>>>();
        
        for(PixelRun pixelRun : pixelRunRoots)
        {
            final Blob blob = new Blob();
            blob.addPixelRun(pixelRun);
            
            for(PixelRun childRun : pixelRun.getChildren())
            {
                // Checked before each child; a low reading aborts the whole search with
                // InsufficientResourcesException.
                final long memory = Runtime.getRuntime().freeMemory();
                if(memory < minMemory)
                    throw new InsufficientResourcesException();
                
                blob.addPixelRun(childRun);
            }
            
            blob.calibrate();
            
            // Blobs that share both the bottom row and the left column share one list.
            HashMap<Integer, ArrayList<Blob>> blobRow = blobMap.get(blob.getBounds().getBotY());
            if(blobRow == null)
            {
                blobRow = new HashMap<Integer, ArrayList<Blob>>();
                blobMap.put(blob.getBounds().getBotY(), blobRow);
            }
            
            ArrayList<Blob> blobArray = blobRow.get(blob.getBounds().getLeftX());
            if(blobArray == null)
            {
                blobArray = new ArrayList<Blob>();
                blobRow.put(blob.getBounds().getLeftX(), blobArray);
            }
            
            blobArray.add(blob);
        }
        
        return blobMap;
    }
}
