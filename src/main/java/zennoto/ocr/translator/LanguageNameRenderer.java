/*
 * Turns each Language constant into readable cell text before passing it to the standard Swing
 * label rendering; any other value, null included, is rendered unchanged.
 */
package zennoto.ocr.translator;

import com.google.api.translate.Language;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/*
 * Shows each Language of the combo boxes by its name, e.g. JAPANESE as "Japanese".
 */
public class LanguageNameRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		if (value instanceof Language) {
			String name = ((Language) value).name().replace('_', ' ');
			// Underscores become spaces and every letter after the first is lowercased, so a
			// constant named NEW_ONE would show as "New one".
			value = name.charAt(0) + name.substring(1).toLowerCase();
		}
		return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}
}
