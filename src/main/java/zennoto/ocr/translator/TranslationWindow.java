/*
 * Builds the main Swing window that shows text extracted from a screenshot beside its machine
 * translation. The translator passed in supplies the text through getText, and its parseRows is
 * called again whenever the minimum character size changes. The window puts that text in the left
 * pane. If the text is not empty, it sends it with the selected source and target languages to
 * Translate.execute and shows the result on the right. The chosen language pair is restored from
 * ./session.txt before the combo listeners are attached, and is written back on every selection
 * change; setBusy lets callers disable both buttons while work is running.
 */
package zennoto.ocr.translator;

import com.google.api.translate.Language;
import com.google.api.translate.Translate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TranslationWindow extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * Source of the extracted text and of row parsing; the spinner and reload callbacks call back
	 * into it.
	 */
	private final ScreenshotTranslator screenshotTranslator;
	private final JComboBox fromLanguage;
	private final JComboBox toLanguage;
	private final JTextPane textWindow;
	private final JTextPane googleWindow;
	private final JButton reloadScreenTextButton;
	private final JSpinner filterSpinner;
	private final JButton googleButton;

	private static String appTitle = "Brightfern Screenshot Translator";

	private static int windowWidth = 800;
	private static int windowHeight = 300;

	public TranslationWindow(ScreenshotTranslator translator) {
		super(appTitle);
		setIconImage(ImageUtils.getIcon());

		try {
			// A failure to apply the system look and feel is ignored, leaving Swing's default in
			// place.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}

		Font font = new Font("Dialog", Font.BOLD, 12);

		this.screenshotTranslator = translator;

		fromLanguage = new JComboBox(Language.values());
		fromLanguage.setFocusable(false);
		fromLanguage.setRenderer(new LanguageNameRenderer());
		fromLanguage.setSelectedItem(Language.JAPANESE);

		toLanguage = new JComboBox(Language.values());
		toLanguage.setFocusable(false);
		toLanguage.setRenderer(new LanguageNameRenderer());
		toLanguage.setSelectedItem(Language.ENGLISH);

		// Runs before the item listeners are added, so restoring saved languages does not
		// immediately rewrite the session file.
		readSession();

		// Each item event rewrites the whole session file with both current selections, not just
		// this box's.
		fromLanguage.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				writeSession();
			}
		});

		toLanguage.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				writeSession();
			}
		});

		textWindow = new JTextPane();
		textWindow.setEditable(true);
		JScrollPane textScroller = new JScrollPane(textWindow);
		textScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		textScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		googleWindow = new JTextPane();
		googleWindow.setEditable(true);
		JScrollPane googleScroller = new JScrollPane(googleWindow);
		googleScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		googleScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		reloadScreenTextButton = new JButton("Reload Screenshot Text");
		reloadScreenTextButton.setFont(font);
		reloadScreenTextButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				reloadScreenshotText();
			}
		});

		// Values run from 0 to 20 in steps of 1, starting at 0. On change, parseRows runs first so
		// that getText in reloadScreenshotText already reflects the new threshold.
		filterSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 20, 1));
		filterSpinner.setToolTipText("Minimum Pixel Size Of Characters");
		filterSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				screenshotTranslator.parseRows();
				reloadScreenshotText();
			}
		});
		// The text field is read-only, so the value changes only through the arrows and stays
		// inside the model's range; the white background keeps it from looking disabled.
		JFormattedTextField tf = ((JSpinner.DefaultEditor) filterSpinner.getEditor()).getTextField();
		tf.setEditable(false);
		tf.setBackground(Color.white);

		JPanel reloadScreenTextPanel = new JPanel();
		reloadScreenTextPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.gridx = 0;
		reloadScreenTextPanel.add(reloadScreenTextButton, c);

		c.weightx = 0;
		c.gridx = 1;
		reloadScreenTextPanel.add(filterSpinner, c);

		googleButton = new JButton("        Google Translate Text        ");
		googleButton.setFont(font);
		googleButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				translateScreenshot();
			}
		});

		JPanel innerPanel = new JPanel(new GridBagLayout());
		// This preferred size of 800 by 300 decides the frame size once pack runs.
		innerPanel.setPreferredSize(new Dimension(windowWidth, windowHeight));

		// Three-row grid: the language boxes sit on row 0 with no vertical weight, the text panes
		// on row 1 take all extra height, and the buttons sit on row 2. A weightx of 1 in both
		// columns splits the width evenly.
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 0;
		c.gridy = 0;
		c.gridx = 0;
		innerPanel.add(fromLanguage, c);
		c.gridx = 1;
		innerPanel.add(toLanguage, c);
		c.weighty = 1;
		c.gridy = 1;
		c.gridx = 0;
		innerPanel.add(textScroller, c);
		c.gridx = 1;
		innerPanel.add(googleScroller, c);
		c.weighty = 0;
		c.gridy = 2;
		c.gridx = 0;
		innerPanel.add(reloadScreenTextPanel, c);
		c.gridx = 1;
		innerPanel.add(googleButton, c);

		add(innerPanel);

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setResizable(true);

		pack();
		Point centerPoint = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
		// Centers the packed frame, e.g. a centre point of (960,540) and an 810 by 340 frame give
		// a top-left corner of (555,370).
		setLocation(centerPoint.x - getWidth() / 2, centerPoint.y - getHeight() / 2);

		setVisible(true);
	}

	public Integer getMinPixels() {
		// The cast holds because the SpinnerNumberModel was built from int values and so stores
		// Integers.
		return (Integer) filterSpinner.getValue();
	}

	/**
	 * Expects the source language on the first line and the target on the second, in the toString
	 * form writeSession produces; a missing file or an open failure keeps the JAPANESE/ENGLISH
	 * defaults.
	 */
	private void readSession() {
		File sessionFile = new File("./session.txt");
		if (!sessionFile.exists()) {
			return;
		}

		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new FileReader(sessionFile));
		} catch (IOException e) {
			return;
		}

		try {
			String fromLanguageCode = bufferedReader.readLine();
			String toLanguageCode = bufferedReader.readLine();

			fromLanguage.setSelectedItem(Language.fromString(fromLanguageCode));
			toLanguage.setSelectedItem(Language.fromString(toLanguageCode));
		} catch (IOException e) {
		}

		// Also reached after a read failure, so the reader is closed on both paths.
		StreamUtils.closeQuietly(bufferedReader);
	}

	private void writeSession() {
		File sessionFile = new File("./session.txt");

		BufferedWriter bufferedWriter = null;
		try {
			bufferedWriter = new BufferedWriter(new FileWriter(sessionFile));
		} catch (IOException e) {
			return;
		}

		try {
			bufferedWriter.write(fromLanguage.getSelectedItem().toString() + "\n");
			bufferedWriter.write(toLanguage.getSelectedItem().toString() + "\n");
			StreamUtils.closeQuietly(bufferedWriter);
		} catch (IOException e) {
			StreamUtils.closeQuietly(bufferedWriter);
			// On a write failure the partly written file is deleted, so the next start falls back
			// to the defaults instead of reading a truncated pair.
			sessionFile.delete();
		}
	}

	public void setBusy(boolean isBusy) {
		// Only the two buttons are disabled; the spinner and language boxes stay usable while
		// busy.
		if (isBusy) {
			setTitle(appTitle + " - Processing Screenshot");
			reloadScreenTextButton.setEnabled(false);
			googleButton.setEnabled(false);
		} else {
			setTitle(appTitle);
			reloadScreenTextButton.setEnabled(true);
			googleButton.setEnabled(true);
		}
	}

	public void reloadScreenshotText() {
		// Overwrites the left pane, including any user edits, with the translator's current text.
		textWindow.setText(screenshotTranslator.getText());

		// Empty text skips the translation request and just clears the right pane.
		if (!textWindow.getText().equals("")) {
			translateScreenshot();
		} else {
			googleWindow.setText("");
		}
	}

	private void translateScreenshot() {
		Translate.setHttpReferrer("http://www.brightfern.example/");

		try {
			// Sends whatever the left pane holds, so user edits to the extracted text are what get
			// translated.
			String translatedText = Translate.execute(textWindow.getText(),
					(Language) fromLanguage.getSelectedItem(), (Language) toLanguage.getSelectedItem());
			googleWindow.setText(translatedText);
		} catch (Exception e) {
			googleWindow.setText("Failed to translate. Please try again.");
		}

	}
}
