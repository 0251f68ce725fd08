/*
 * Starts the program by building a ScreenshotTranslator, whose constructor does everything.
 */
package zennoto.ocr.translator;

public class Main {

	public static void main(String[] args) {
		new ScreenshotTranslator();
	}
}
