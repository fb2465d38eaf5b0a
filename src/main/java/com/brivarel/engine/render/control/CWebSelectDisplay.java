/*
 * Reuses CWebTextDisplay with the selected option's text as its content. onCommand fills a dialog
 * from the select's options and, when one is chosen, updates the select and redraws.
 */
package com.brivarel.engine.render.control;

import android.app.AlertDialog;

import com.brivarel.engine.parser.node.CWebSelect;
import com.brivarel.engine.render.core.Command;
import com.brivarel.engine.render.core.Component;
import com.brivarel.engine.render.core.ScreenManager;

/**
 * A <select>: shows the selected option with a drop mark; a click lists the options in a
 * single-choice dialog and the choice becomes the selection.
 */
public class CWebSelectDisplay extends CWebTextDisplay {

	public boolean init() {
		super.init();
		setCommandListener(this);
		return true;
	}

	protected String getContent() {
		String option = ((CWebSelect) mDocument).getSelectOption();
		// With nothing selected, only the mark is shown, with a leading space.
		return (option == null ? "" : option) + " ▼";
	}

	public void validate() {
		// A new choice is sized again from the style.
		initSize();
		super.validate();
	}

	public boolean onCommand(Command cmd, Component cmp) {
		final CWebSelect select = (CWebSelect) mDocument;
		String[] options = new String[select.countOptions()];
		for (int i = 0; i < options.length; i++) {
			options[i] = select.getOptionContent(i);
		}
		new AlertDialog.Builder(ScreenManager.getMainApp()).setTitle(select.getDOM().title)
				.setSingleChoiceItems(options, select.getSelectedIndex(), (dialog, which) -> {
					dialog.dismiss();
					select.setSelectIndex(which);
					invalidate();
					repaint();
				}).show();
		return true;
	}
}
