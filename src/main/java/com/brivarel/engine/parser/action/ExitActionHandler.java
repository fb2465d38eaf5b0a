/*
 * Always succeeds: message 2 with exit dialog parameters is posted even when actor, url and param
 * are all null.
 */
package com.brivarel.engine.parser.action;

import com.brivarel.application.page.ExitDialogParameters;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.core.ScreenManager;

/**
 * Exit事务的处理类: 弹出退出确认对话框
 */
class ExitActionHandler extends ActionHandler {

	@Override
	public boolean execute(CWebElement actor, String type, String url, String param) {
		ScreenManager.postMessage(2, new ExitDialogParameters());
		return true;
	}
}
