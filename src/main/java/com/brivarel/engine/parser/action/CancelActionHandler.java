/*
 * Fires page op 10 through the actor with a fresh Task; without an actor nothing is fired and
 * false returns.
 */
package com.brivarel.engine.parser.action;

import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.node.CWebElement;

/**
 * Cancel事务的处理类: 取消当前页的加载 (页面操作10)
 */
class CancelActionHandler extends ActionHandler {

	@Override
	public boolean execute(CWebElement actor, String type, String url, String param) {
		if (actor == null) {
			return false;
		}
		actor.fireTask(new Task(), 10);
		return true;
	}
}
