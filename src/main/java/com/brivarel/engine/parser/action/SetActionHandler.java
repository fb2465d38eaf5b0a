/*
 * Always returns true after posting message 14 with no payload; actor, url and param are all
 * ignored.
 */
package com.brivarel.engine.parser.action;

import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.core.ScreenManager;

/**
 * Setting事务的处理类: 打开设置对话框
 */
class SetActionHandler extends ActionHandler {

	@Override
	public boolean execute(CWebElement actor, String type, String url, String param) {
		ScreenManager.postMessage(14, null);
		return true;
	}
}
