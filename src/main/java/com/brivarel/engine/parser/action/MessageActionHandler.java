/*
 * Shows param in an alert by posting message 2, as ExitActionHandler does for its dialog. A null
 * or empty param fails, and url is unused.
 */
package com.brivarel.engine.parser.action;

import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.engine.render.dialog.MAlertDialogParameters;

/**
 * Message事务的处理类: 以提示框显示param中的文字
 */
class MessageActionHandler extends ActionHandler {

	@Override
	public boolean execute(CWebElement actor, String type, String url, String param) {
		if (param == null || param.length() <= 0) {
			return false;
		}
		ScreenManager.postMessage(2, new MAlertDialogParameters(param));
		return true;
	}
}
