/*
 * init hides the menu through its style, stacks the items with BoxLayout(1) and adds a CommandItem
 * for each CWebCommand child; the render pass then builds the other children into it. CommandItem
 * reuses CWebTextDisplay with the command's content and listens to its own commands.
 */
package com.brivarel.engine.render.control;

import com.brivarel.engine.parser.node.CWebCommand;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.core.BoxLayout;
import com.brivarel.engine.render.core.Command;
import com.brivarel.engine.render.core.Component;
import com.brivarel.engine.render.core.ScreenManager;

import java.util.Vector;

/**
 * A <menu>: hidden in the page, it shows only while popped up as a context menu (message 15),
 * its items one under another. Its commands, which have no display of their own, are drawn here
 * as labels; its other items bring their own displays.
 */
public class CWebMenuDisplay extends Component {

	public boolean init() {
		// Visibility is turned off in the style itself, so the menu takes no part in the page
		// until something shows it.
		mStyle.visibility = false;
		setLayoutManager(new BoxLayout(1));
		setPrefSize(mStyle.width, mStyle.height);
		Vector<CWebElement> items = mDocument.getChildren();
		for (int i = 0; i < items.size(); i++) {
			if (items.elementAt(i) instanceof CWebCommand) {
				CommandItem item = new CommandItem();
				item.setDocument(items.elementAt(i));
				add(item);
				// Each item is added before init, in the same order the render pass uses.
				item.init();
			}
		}
		return true;
	}

	/**
	 * A command's label; choosing it closes the menu and runs the command's click.
	 */
	static class CommandItem extends CWebTextDisplay {

		public boolean init() {
			super.init();
			setCommandListener(this);
			return true;
		}

		protected String getContent() {
			return ((CWebCommand) mDocument).getContent();
		}

		public boolean onCommand(Command cmd, Component cmp) {
			ScreenManager.dismissPopup();
			return super.onCommand(cmd, cmp);
		}
	}
}
