/*
 * Polls the clipboard every half second on its own thread and hands new images to parseScreenshot;
 * an interrupt during the sleep ends the loop.
 */
package zennoto.ocr.translator;

import java.awt.image.BufferedImage;

class ScreenshotListener extends Thread {
	private ScreenshotTranslator screenTranslator;
	private BufferedImage screenshotImage;
	private boolean isRunning;
	
	public ScreenshotListener(ScreenshotTranslator screenshotTranslator) {
		screenTranslator = screenshotTranslator;
		screenshotImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		isRunning = true;
	}

    @Override
    public void run() {
        while (isRunning) {
		    BufferedImage bufferedImage = ImageUtils.readClipboard();
		    
		    // Only images not matching the last one parsed are passed on, and the 1x1 placeholder
		    // lets the first real image through.
		    if (bufferedImage != null && !ImageUtils.match(bufferedImage, screenshotImage)) {
		    	screenshotImage = bufferedImage;
		    	screenTranslator.parseScreenshot(screenshotImage);
		    }

		    try {
				Thread.sleep(500);
			}
			catch (InterruptedException e) {
				isRunning = false;
			}
        }
    }
}
