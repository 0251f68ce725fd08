/*
 * Starts a local translation server on a free port and sends the program's HTTP traffic to it
 * through the proxy properties, then builds a ScreenshotTranslator and finds its TranslationWindow
 * among the open frames. The tests drive that window as a user would: they find buttons, text
 * panes, combo boxes and the spinner by searching the component tree, change them on the Swing
 * event thread, and put synthetic screenshots drawn from the font sheets on the clipboard. waitFor
 * polls until the panes show the expected recognized text and translation. Each test that changes
 * a language, the spinner or BlobFinder.minMemory restores it in a finally block, and session.txt
 * is deleted around the run so every test starts with Japanese and English.
 */
package zennoto.ocr.translator;

import static org.junit.Assert.assertEquals;

import com.google.api.translate.Language;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * One program runs for the whole class, started as Main starts it, against the
 * translation stand-in of stubs/ started as the README starts it. The tests run
 * in name order, so that Reload is tried before any screenshot is read.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenshotTranslatorTest {
	/**
	 * copyScreenshot writes here and the program reads its screenshots from here.
	 */
	private static final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	/**
	 * The server process, destroyed once after all tests.
	 */
	private static Process standIn;
	private static ScreenshotTranslator translator;
	/**
	 * Every component lookup searches this window.
	 */
	private static TranslationWindow window;

	@BeforeClass
	public static void startProgram() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed at once so the server can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Runs the server's source file with this JVM's own java launcher; stderr is merged into
		// stdout, so the read below sees the first line of either.
		standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/TranslateStandIn.java", "" + port).redirectErrorStream(true).start();
		// its first line says that it listens
		new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		// Routes the translation library's HTTP requests to the local server, which answers on the
		// request path it receives.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);

		// A leftover session.txt would restore other languages, and test b expects Japanese and
		// English.
		new File("session.txt").delete();
		// Text rather than an image, so the program reads no screenshot at startup and test a
		// finds both panes empty.
		clipboard.setContents(new StringSelection("no screenshot yet"), null);
		translator = new ScreenshotTranslator();
		// The constructor is expected to have opened the window; the loop keeps the last
		// TranslationWindow it finds.
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof TranslationWindow) {
				window = (TranslationWindow) frame;
			}
		}
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.destroy();
		new File("session.txt").delete();
	}

	@Test
	public void a_reloadScreenshotTextPutsTheReadTextBack() throws Exception {
		click("Reload Screenshot Text");
		assertEquals("", pane(0).getText());
		assertEquals("", pane(1).getText());

		copyScreenshot("またね");
		waitFor("またね。", "see you.");
		// Overwriting the pane shows that Reload brings back the text read from the screenshot,
		// not whatever the pane displays.
		SwingUtilities.invokeAndWait(() -> pane(0).setText("edited"));
		click("Reload Screenshot Text");
		assertEquals("またね。", pane(0).getText());
		assertEquals("see you.", pane(1).getText());
	}

	@Test
	public void b_readsTheScreenshotOnTheClipboard() throws Exception {
		assertEquals("Japanese", shownName(combo(0)));
		assertEquals("English", shownName(combo(1)));

		// a font with a blank line, a shorter last line and a spare pixel column and row in its sheet
		BufferedImage hiragana = ImageUtils.readImage(new File("fonts/unifont_hiragana.gif"));
		BufferedImage sheet = new BufferedImage(2 * 14 + 1, 3 * 16 + 1, BufferedImage.TYPE_INT_ARGB);
		int[][] cells = { { 1, 0, 0 }, { 9, 1, 0 }, { 10, 0, 2 } }; // あ お か: hiragana column, sheet column and row
		for (int[] cell : cells) {
			for (int x = 0; x < 14; x++) {
				for (int y = 0; y < 16; y++) {
					sheet.setRGB(cell[1] * 14 + x, cell[2] * 16 + y, hiragana.getRGB(cell[0] * 14 + x, y));
				}
			}
		}
		File fontDir = Files.createTempDirectory("font").toFile();
		File sheetFile = new File(fontDir, "kana.png");
		ImageIO.write(sheet, "png", sheetFile);
		File txtFile = new File(fontDir, "kana.txt");
		// The lines match the sheet rows: あお in row 0, an empty row 1, and a row 2 holding only か.
		Files.write(txtFile.toPath(), "あお\n\nか\n".getBytes(StandardCharsets.UTF_8));
		FontCharSet font = new FontCharSet();
		font.addFont(sheetFile, txtFile);
		List<String> glyphs = new ArrayList<String>();
		for (FontCharacter fontChar : font) {
			glyphs.add(fontChar + " " + fontChar.getTotalPixelSize());
		}
		// Three glyphs in sheet order, none from the blank row or the spare pixels, each with its
		// getTotalPixelSize.
		assertEquals(Arrays.asList("あ 42", "お 38", "か 33"), glyphs);

		// a row continued on the next, a paragraph break, a gap between words and a large gap
		copyScreenshot("こんにちは、さようなら", "またね", "", "おはよう ございます  またね");
		// The expected text shows 、 followed by a space, joined rows separated by a space, a blank
		// line for the empty row, and 。 at a large gap and at each paragraph end; ございます matches no
		// glossary entry, so it passes through untranslated.
		waitFor("こんにちは、 さようなら またね。\n\nおはよう ございます。 またね。",
				"hello, goodbye see you.\n\ngood morning ございます. see you.");

		int minMemory = BlobFinder.minMemory;
		// A memory requirement that can never be met forces BlobFinder's out-of-memory path, which
		// puts the same message in both panes.
		BlobFinder.minMemory = Integer.MAX_VALUE;
		try {
			copyScreenshot("こんにちは");
			String outOfMemory = "Could not parse screenshot: ran out of memory. Try again with a smaller image.";
			waitFor(outOfMemory, outOfMemory);
		} finally {
			BlobFinder.minMemory = minMemory;
		}
	}

	@Test
	public void c_translatesWithTheChosenLanguages() throws Exception {
		copyScreenshot("おはようございます");
		waitFor("おはようございます。", "good morning.");

		// Clicking translates the edited pane text, not the screenshot.
		SwingUtilities.invokeAndWait(() -> pane(0).setText("こんにちは、 さようなら。"));
		click("Google Translate Text");
		assertEquals("hello, goodbye.", pane(1).getText());

		// The glossary has no Japanese to German entries, so the server refuses the pair and the
		// window shows its failure message.
		SwingUtilities.invokeAndWait(() -> combo(1).setSelectedItem(Language.GERMAN));
		try {
			click("Google Translate Text");
			assertEquals("Failed to translate. Please try again.", pane(1).getText());
		} finally {
			SwingUtilities.invokeAndWait(() -> combo(1).setSelectedItem(Language.ENGLISH));
			// Changing languages writes session.txt (see test e); deleting it keeps later tests on
			// the defaults.
			new File("session.txt").delete();
		}
	}

	@Test
	public void d_leavesOutCharactersBelowTheMinimumPixelSize() throws Exception {
		copyScreenshot("こんにちは、またね。");
		waitFor("こんにちは、 またね。", "hello, see you.");

		JSpinner spinner = components(window, JSpinner.class).get(0);
		try {
			// 、 has 6 pixels, 。 has 8
			SwingUtilities.invokeAndWait(() -> spinner.setValue(7));
			assertEquals("こんにちは またね。", pane(0).getText());
			assertEquals("hello see you.", pane(1).getText());
		} finally {
			SwingUtilities.invokeAndWait(() -> spinner.setValue(0));
		}
	}

	@Test
	public void e_remembersTheChosenLanguages() throws Exception {
		TranslationWindow nextWindow = null;
		try {
			SwingUtilities.invokeAndWait(() -> {
				combo(0).setSelectedItem(Language.GERMAN);
				combo(1).setSelectedItem(Language.FRENCH);
			});
			// Each selection change saves the two language codes, source first, one per line.
			assertEquals(Arrays.asList("de", "fr"), Files.readAllLines(Paths.get("session.txt")));

			// A second window built from the same translator must read session.txt and start with
			// the saved languages and the same renderer.
			nextWindow = new TranslationWindow(translator);
			List<JComboBox> combos = components(nextWindow, JComboBox.class);
			assertEquals(Language.GERMAN, combos.get(0).getSelectedItem());
			assertEquals(Language.FRENCH, combos.get(1).getSelectedItem());
			assertEquals("German", shownName(combos.get(0)));
		} finally {
			if (nextWindow != null) {
				nextWindow.dispose();
			}
			SwingUtilities.invokeAndWait(() -> {
				combo(0).setSelectedItem(Language.JAPANESE);
				combo(1).setSelectedItem(Language.ENGLISH);
			});
			new File("session.txt").delete();
		}
	}

	/*
	 * Puts a screenshot on the clipboard: glyph cells of the shipped fonts copied
	 * onto a plain background, a row of cells for each row of text, a blank cell for a space.
	 */
	private static void copyScreenshot(String... rows) throws Exception {
		List<BufferedImage> sheets = new ArrayList<BufferedImage>();
		List<List<String>> sheetLines = new ArrayList<List<String>>();
		for (String name : new String[] { "hiragana", "punctuation" }) {
			sheets.add(ImageUtils.readImage(new File("fonts/unifont_" + name + ".gif")));
			sheetLines.add(Files.readAllLines(Paths.get("fonts", name + ".txt"), StandardCharsets.UTF_8));
		}
		// Cell size comes from the hiragana sheet: a 140-pixel-wide sheet whose first line has 10
		// characters gives 14-pixel cells; the punctuation sheet is read with the same size.
		int cellWidth = sheets.get(0).getWidth() / sheetLines.get(0).get(0).length();
		int cellHeight = sheets.get(0).getHeight() / sheetLines.get(0).size();

		int columns = 0;
		for (String row : rows) {
			columns = Math.max(columns, row.length());
		}
		// One blank cell of margin on each side: 3 rows of at most 5 characters give 7 by 5 cells.
		BufferedImage screenshot = new BufferedImage((columns + 2) * cellWidth, (rows.length + 2) * cellHeight,
				BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < screenshot.getWidth(); x++) {
			for (int y = 0; y < screenshot.getHeight(); y++) {
				screenshot.setRGB(x, y, 0xF0F0E0);
			}
		}
		for (int row = 0; row < rows.length; row++) {
			for (int column = 0; column < rows[row].length(); column++) {
				for (int sheet = 0; sheet < sheets.size(); sheet++) {
					List<String> lines = sheetLines.get(sheet);
					for (int line = 0; line < lines.size(); line++) {
						// Every line of both sheets is searched; a character found in none, such
						// as a space, leaves its cell blank.
						int cell = lines.get(line).indexOf(rows[row].charAt(column));
						for (int x = 0; cell != -1 && x < cellWidth; x++) {
							for (int y = 0; y < cellHeight; y++) {
								// Only fully opaque sheet pixels are copied, all in one dark
								// color, whatever color the sheet uses.
								if (sheets.get(sheet).getRGB(cell * cellWidth + x, line * cellHeight + y) >>> 24 == 255) {
									screenshot.setRGB((column + 1) * cellWidth + x, (row + 1) * cellHeight + y, 0x202080);
								}
							}
						}
					}
				}
			}
		}

		// Offers only the image flavor; getTransferData returns the image whatever flavor is asked
		// for.
		clipboard.setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.imageFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return screenshot;
			}
		}, null);
	}

	/*
	 * Waits for the listener to read the screenshot and for its translation.
	 */
	private static void waitFor(String text, String translation) throws Exception {
		// Polls every 100 ms for up to 20 seconds until both panes match and the title equals the
		// one below; after a time-out the assertions report what the panes actually show.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && !(text.equals(pane(0).getText())
				&& translation.equals(pane(1).getText()) && window.getTitle().equals("Brightfern Screenshot Translator"))) {
			Thread.sleep(100);
		}
		assertEquals(text, pane(0).getText());
		assertEquals(translation, pane(1).getText());
	}

	private static void click(String text) throws Exception {
		for (AbstractButton button : components(window, AbstractButton.class)) {
			// Text is trimmed before comparing; every matching button is clicked, and
			// invokeAndWait returns only after the click's handlers have run on the event thread.
			if (button.getText().trim().equals(text)) {
				SwingUtilities.invokeAndWait(button::doClick);
			}
		}
	}

	private static String shownName(JComboBox combo) {
		// Renders the selected item with the combo's own renderer into a throwaway list and
		// returns the label text the user would see.
		return ((JLabel) combo.getRenderer().getListCellRendererComponent(new JList(), combo.getSelectedItem(), 0,
				false, false)).getText();
	}

	private static JTextPane pane(int index) {
		// Index follows depth-first component order: 0 is the recognized text, 1 the translation.
		return components(window, JTextPane.class).get(index);
	}

	private static JComboBox combo(int index) {
		return components(window, JComboBox.class).get(index);
	}

	/**
	 * Depth-first, each component before its children, in getComponents order; a matching
	 * container is searched as well.
	 */
	private static <T> List<T> components(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(components((Container) component, type));
			}
		}
		return found;
	}
}
