/*
 * Holds glyph templates loaded from font sheets and finds them among the blobs of a screen.
 * addFont cuts a sheet image into a grid with one cell per character of its text file, builds a
 * FontCharacter per cell, and shifts all vertical offsets so the most common one becomes 0. It
 * files zero-offset glyphs in the list itself and the rest in offsetFontCharSets by offset. The
 * find methods take a blob map from BlobFinder, try each blob whose bottom edge lies on a given
 * row against the templates, and return each match with its point.
 */
package zennoto.ocr.translator;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class FontCharSet extends ArrayList<FontCharacter>
{
    private static final long serialVersionUID = 1L;

    /**
     * Glyphs whose offset is non-zero after addFont's shift, keyed by that offset.
     */
    private HashMap<Integer, ArrayList<FontCharacter>> offsetFontCharSets;
    /**
     * Every distinct character from the loaded text files, in first-seen order.
     */
    private String allChars;
    
    public FontCharSet()
    {
        offsetFontCharSets = new HashMap<Integer, ArrayList<FontCharacter>>();
        allChars = "";
    }
    
    public String getPrimaryChar() { return "" + allChars.charAt(0); }
    
    /**
     * Compares the glyph's text with each known character as a one-character string.
     */
    public boolean hasChar(final FontCharacter fontChar)
    {
        for(int i = 0; i < allChars.length(); i++)
        {
            if(fontChar.toString().equals("" + allChars.charAt(i)))
                return true;
        }
        
        return false;
    }
    
    /**
     * If the image cannot be read, or the text file fails to open or read, returns with nothing
     * added.
     */
    public void addFont(final File fontImageFile, final File fontTxtFile)
    {
        final BufferedImage fontImage = ImageUtils.readImage(fontImageFile);
        if(fontImage == null)
            return;
        
        BufferedReader fontTxtReader = null;
        
        // numLines counts every line, empty ones included; charsPerLine is the length of the
        // longest line.
        int numLines = 0;
        int charsPerLine = 0;
        String fontTxtString = "";
        String subString = "";
        final ArrayList<String> fontTxtLines = new ArrayList<String>();
        
        try
        {
            fontTxtReader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(fontTxtFile), "UTF8"));
        }
        catch (Exception e)
        {
            return;
        }
        
        try
        {
            while(fontTxtReader.ready())
            {
                subString = fontTxtReader.readLine();
                
                if(subString == null)
                    break;
                subString = subString.replace("\n", "");
                
                // Strip a leading byte order mark
                if(!subString.isEmpty() && subString.charAt(0) == '\uFEFF')
                    subString = subString.substring(1);
                
                // Only non-empty lines add characters and count toward the width.
                if(!subString.isEmpty())
                {
                    fontTxtString += subString;
                    
                    if(subString.length() > charsPerLine)
                        charsPerLine = subString.length();
                }
                
                // Empty lines are kept so that the line index matches the sheet's row of cells.
                fontTxtLines.add(subString);
                numLines++;
            }
        }
        catch (IOException e)
        {
            StreamUtils.closeQuietly(fontTxtReader);
            return;
        }
        
        StreamUtils.closeQuietly(fontTxtReader);
        
        for(int i = 0; i < fontTxtString.length(); i++)
        {
            if(allChars.indexOf(fontTxtString.charAt(i)) == -1)
                allChars += fontTxtString.charAt(i);
        }

        // Cell size comes from integer division: a 640-pixel-wide sheet with 32 characters per
        // line gives 20-pixel cells, and leftover pixels at the right or bottom are never read.
        final int fontWidth = fontImage.getWidth() / charsPerLine;
        final int fontHeight = fontImage.getHeight() / numLines;
        
        ArrayList<FontCharacter> fontChars = new ArrayList<FontCharacter>();
        
        for(int y = 0; y < numLines * fontHeight; y += fontHeight)
        {
            final String fontTxtLine = fontTxtLines.get(y / fontHeight);
            
            for(int x = 0; x < charsPerLine * fontWidth; x += fontWidth)
            {
                // Lines shorter than the longest one leave their trailing cells unread.
                if(x / fontWidth >= fontTxtLine.length())
                    continue;
                final BufferedImage fontCharImage = fontImage.getSubimage(x, y, fontWidth, fontHeight);
                final String fontTxt = "" + fontTxtLine.charAt(x / fontWidth);
                final FontCharacter fontCharacter = new FontCharacter(fontCharImage, fontTxt);
                fontChars.add(fontCharacter);
            }
        }
        
        // Finds the most common offset; a later offset must exceed the current count strictly, so
        // on a tie the offset that reached that count first wins. E.g. offsets 0, 2, 2, 0 give 2.
        final HashMap<Integer, Integer> offsetCounts = new HashMap<Integer, Integer>();
        Integer mostCommonOffset = null;
        Integer mostCommonOffsetCount = null;
        
        for(final FontCharacter fontChar : fontChars)
        {
            Integer currentOffsetCount = offsetCounts.get(fontChar.getOffset());
            
            if(currentOffsetCount == null)
                currentOffsetCount = 1;
            else
                currentOffsetCount++;
            
            offsetCounts.put(fontChar.getOffset(), currentOffsetCount);
            
            if(mostCommonOffset == null || currentOffsetCount > mostCommonOffsetCount)
            {
                mostCommonOffset = fontChar.getOffset();
                mostCommonOffsetCount = currentOffsetCount;
            }
        }
        
        // Shifts every offset by minus the mode; e.g. a mode of -3 turns -5 into -2 and -3 into 0.
        if(mostCommonOffset != 0)
        {
            for(final FontCharacter fontChar : fontChars)
                fontChar.addToOffset(-mostCommonOffset);
        }
        
        for(final FontCharacter fontChar : fontChars)
        {
            if(fontChar.getOffset() == 0)
            {
                // contains uses FontCharacter.equals, so a glyph equal to one from an earlier font
                // is not added twice.
                if(!contains(fontChar))
                    add(fontChar);
            }
            else
            {
                ArrayList<FontCharacter> offsetFontChars = offsetFontCharSets.get(fontChar.getOffset());
                if(offsetFontChars == null)
                {
                    offsetFontChars = new ArrayList<FontCharacter>();
                    offsetFontCharSets.put(fontChar.getOffset(), offsetFontChars);
                }
                
                if(!offsetFontChars.contains(fontChar))
                    offsetFontChars.add(fontChar);
            }
        }
        
        // Sorts the largest total pixel count first; since findMatch returns the first full match,
        // bigger glyphs are tried before smaller ones.
        Collections.sort(this);
        
        for(final ArrayList<FontCharacter> offsetFontChars : offsetFontCharSets.values())
            Collections.sort(offsetFontChars);
    }
    
    /**
     * y is a bottom-row key of the blob map.
     */
    public ArrayList<PointFontCharPair> findAllFontCharsInRow(final HashMap<Integer, HashMap<Integer, ArrayList<Blob>>> blobMap, final Integer y)
    {
        return findAllFontCharsInRow(this, blobMap, y);
    }
    
    public ArrayList<PointFontCharPair> findAllOffsetFontCharsInRow(final HashMap<Integer, HashMap<Integer, ArrayList<Blob>>> blobMap, final Integer y)
    {
        final ArrayList<PointFontCharPair> pointFontCharPairs = new ArrayList<PointFontCharPair>();
        
        for(final Integer offset : offsetFontCharSets.keySet())
        {
            final ArrayList<FontCharacter> offsetFontCharSet = offsetFontCharSets.get(offset);
            // Glyphs stored under offset k are looked for in row y + k.
            pointFontCharPairs.addAll(findAllFontCharsInRow(offsetFontCharSet, blobMap, y + offset));
        }
        
        return pointFontCharPairs;
    }
    
    /**
     * Tries every blob whose bottom edge is at row y, in the HashMap order of left columns.
     */
    private static ArrayList<PointFontCharPair> findAllFontCharsInRow(final ArrayList<FontCharacter> fontChars, 
            final HashMap<Integer, HashMap<Integer, ArrayList<Blob>>> blobMap, final Integer y)
    {
        final ArrayList<PointFontCharPair> pointFontCharPairs = new ArrayList<PointFontCharPair>();
        final HashMap<Integer, ArrayList<Blob>> blobRow = blobMap.get(y);
        
        if(blobRow != null)
        {
            for(final Integer x : blobRow.keySet())
            {
                final ArrayList<Blob> blobArray = blobRow.get(x);
                
                if(blobArray != null)
                {
                    for(final Blob blob : blobArray)
                    {
                        final FontCharacter fontChar = findMatch(fontChars, blobMap, blob);
                        
                        if(fontChar != null)
                            pointFontCharPairs.add(new PointFontCharPair(new Point(fontChar.getActualX(x), y), fontChar));
                    }
                }
            }
        }
        
        return pointFontCharPairs;
    }
    
    /**
     * A template matches when its base blob equals the blob, which compares only pixel count and
     * runs, and each other part is found at the blob's corner plus the part's relative corner,
     * with the blob's colour. E.g. a blob with botY 40 and leftX 100, and a part with botY -6 and
     * leftX 2, look in row 34, column 102.
     */
    private static FontCharacter findMatch(final ArrayList<FontCharacter> fontChars, 
            final HashMap<Integer, HashMap<Integer, ArrayList<Blob>>> blobMap, final Blob blob)
    {
        for(final FontCharacter fontCharacter : fontChars)
        {
            if(fontCharacter.getBaseBlob().equals(blob))
            {
                boolean fullMatch = true;
                
                for(final Blob fontBlob : fontCharacter.getBlobs())
                {
                    boolean miniMatch = false;
                    final HashMap<Integer, ArrayList<Blob>> blobRow = blobMap.get(blob.getBounds().getBotY() + fontBlob.getBounds().getBotY());
                    
                    if(blobRow != null)
                    {
                        final ArrayList<Blob> blobArray = blobRow.get(blob.getBounds().getLeftX() + fontBlob.getBounds().getLeftX());
                        
                        if(blobArray != null)
                        {
                            for(final Blob possibleBlob : blobArray)
                            {
                                if(blob.getColor().equals(possibleBlob.getColor()) && fontBlob.equals(possibleBlob))
                                {
                                    miniMatch = true;
                                    break;
                                }
                            }
                        }
                    }
                    
                    if(!miniMatch)
                    {
                        fullMatch = false;
                        break;
                    }
                }
                
                if(fullMatch)
                    return fontCharacter;
            }
        }
        
        return null;
    }
}
