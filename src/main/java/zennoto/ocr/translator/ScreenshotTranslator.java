package zennoto.ocr.translator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.naming.InsufficientResourcesException;

public class ScreenshotTranslator {
	private final TranslationWindow translationWindow;
	private final FontCharSet fontCharSet;
	private final FontCharSet punctuationCharSet;
	private HashMap<Integer, ArrayList<PointFontCharPair>> fontCharRows;
	private String currentText;

    public ScreenshotTranslator() {
    	fontCharRows = new HashMap<Integer, ArrayList<PointFontCharPair>>();
    	fontCharSet = new FontCharSet();
    	punctuationCharSet = new FontCharSet();
    	addFonts();
    	// The window must exist before the listener starts, because parseScreenshot uses it.
    	translationWindow = new TranslationWindow(this);

		ScreenshotListener screenshotListener = new ScreenshotListener(this);
		
		screenshotListener.start();
    }
    
    public String getText() {
    	return currentText;
    }

	private void addFonts() {
		// Resolved against the working directory.
		File fontDir = new File("./fonts");

		File[] gifFiles = fontDir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.getAbsolutePath().endsWith(".gif");
			}
		});

		for (File gifFile : gifFiles) {
			String baseFilename = StreamUtils.removePrefixAndSuffix(gifFile);
			File txtFile = new File("./fonts", baseFilename + ".txt");
			// Only a gif with a matching txt of the same base name is loaded.
			if (txtFile.exists()) {
				// The base name is the part after the first underscore, so "x_punctuation.gif"
				// fills the punctuation set.
				if (baseFilename.equals("punctuation")) {
					punctuationCharSet.addFont(gifFile, txtFile);
				}
				else {
					fontCharSet.addFont(gifFile, txtFile);
				}
			}
		}
	}	
	
	public void parseScreenshot(BufferedImage screenshotImage) {
		translationWindow.setBusy(true);
		long startTime = System.currentTimeMillis();
		HashMap<Integer, HashMap<Integer, ArrayList<Blob>>> blobMap= null;
		try {
		    blobMap = BlobFinder.getBlobs(screenshotImage);
		}
		catch (InsufficientResourcesException e) {
			// Running out of memory is shown as the text and clears the busy state, not thrown.
			currentText = "Could not parse screenshot: ran out of memory. Try again with a smaller image.";
			translationWindow.reloadScreenshotText();
			translationWindow.setBusy(false);
		    return;
		}
		long totalTime = System.currentTimeMillis() - startTime;
		System.out.println("Total time to find blobs: " + totalTime + "ms");
		startTime = System.currentTimeMillis();
		findText(blobMap);
		totalTime = System.currentTimeMillis() - startTime;
		System.out.println("Total time to find text: " + totalTime + "ms");
		translationWindow.reloadScreenshotText();
		translationWindow.setBusy(false);
	}

	private void findText(HashMap<Integer, HashMap<Integer, ArrayList<Blob>>> blobMap) {
		// A fresh map per screenshot, so rows from the previous one never carry over.
		fontCharRows = new HashMap<Integer, ArrayList<PointFontCharPair>>();
		
		for (Integer y : blobMap.keySet()) {
			ArrayList<PointFontCharPair> pointFontCharPairs = new ArrayList<PointFontCharPair>();
			
			/*
			 * Use a two step process to determine what characters are present.
			 * The first step finds the regular font characters in the row.
			 * Rows without any of them are skipped.
			 */
			pointFontCharPairs.addAll(fontCharSet.findAllFontCharsInRow(blobMap, y));

			// Offset and punctuation characters are searched only in rows that already hold
			// regular characters.
			if (!pointFontCharPairs.isEmpty()) {
				/*
				 * The second step adds the offset font characters
				 * and the punctuation characters of the row.
				 */
				pointFontCharPairs.addAll(fontCharSet.findAllOffsetFontCharsInRow(blobMap, y));
				pointFontCharPairs.addAll(punctuationCharSet.findAllFontCharsInRow(blobMap, y));
				pointFontCharPairs.addAll(punctuationCharSet.findAllOffsetFontCharsInRow(blobMap, y));
				
				Collections.sort(pointFontCharPairs);

				fontCharRows.put(y, pointFontCharPairs);
			}
		}

		parseRows();
	}

	public void parseRows() {
		ArrayList<Integer> fontCharRowIndices = new ArrayList<Integer>();
		// HashMap order is arbitrary, so the keys are sorted to read rows from top to bottom.
		fontCharRowIndices.addAll(fontCharRows.keySet());
		Collections.sort(fontCharRowIndices);

		String text = "";
		// Carries the last kept character of the previous row, to choose between a paragraph break
		// and a space.
		PointFontCharPair lastCharPair = null;
		for (Integer fontCharRowIndex : fontCharRowIndices) {
			ArrayList<PointFontCharPair> fontCharRow = fontCharRows.get(fontCharRowIndex);
			
			if (lastCharPair != null) {
				/*
				 * Find the first character in this row that has at least
				 * the minimum pixel size, ignoring smaller ones.
				 */

				PointFontCharPair firstCharPairInRow = null;
				for (PointFontCharPair fontCharPair : fontCharRow) {
					// The minimum is read from the window each time, so it can change between
					// screenshots.
					if (fontCharPair.getFontChar().getTotalPixelSize() >= translationWindow.getMinPixels()) {
						firstCharPairInRow = fontCharPair;
						break;
					}
				}
				
				if (firstCharPairInRow != null) {
					/*
					 * Check if the row starts a new paragraph.
					 * BIG ASSUMPTION: Paragraphs are separated by a vertical gap
					 */
					if (firstCharPairInRow.hasVerticalGap(lastCharPair)) {
						/*
						 * Make sure the last character has punctuation.
						 */
						if (! punctuationCharSet.hasChar(lastCharPair.getFontChar())) {
							text += punctuationCharSet.getPrimaryChar();
						}
						text += "\n\n";
					}
					
					/*
					 * Otherwise the row continues the previous one,
					 * so just add a simple space
					 */
					else {
						text += " ";
					}
				}
			}
			
			String subText = "";
			// Reset so the first character of a row gets no gap space; joining rows is handled
			// above.
			lastCharPair = null;
			for (PointFontCharPair fontCharPair : fontCharRow) {
				if (fontCharPair.getFontChar().getTotalPixelSize() < translationWindow.getMinPixels()) {
					/*
					 * Skip characters below the minimum pixel size
					 */
					continue;
				}
				
				// The large-gap test must come first: any gap above twice the width also exceeds
				// half of it.
				if (lastCharPair != null && fontCharPair.hasLargeHorizontalGap(lastCharPair)) {
					/*
					 * Check for big horizontal gaps
					 * BIG ASSUMPTION: big horizontal gaps between characters are symptomatic
					 * of a gap between sentences
					 */
					/*
					 * Make sure the last character has punctuation.
					 */
					if (! punctuationCharSet.hasChar(lastCharPair.getFontChar())) {
						subText += punctuationCharSet.getPrimaryChar();
					}
					subText += " ";
				}
				else {
					if (lastCharPair != null && fontCharPair.hasHorizontalGap(lastCharPair)) {
						/*
						 * Check for normal horizontal gaps, e.g. between words
						 */
						subText += " ";
					}
				}
				
				// Appended through the character's string form.
				subText += fontCharPair.getFontChar();
				
				lastCharPair = fontCharPair;
			}
			
			text += subText;
		}
		
		// The text ends with a punctuation character unless the last row kept no characters.
		if (lastCharPair != null && ! punctuationCharSet.hasChar(lastCharPair.getFontChar())) {
			text += punctuationCharSet.getPrimaryChar();
		}
		
		currentText = text;
	}
}
