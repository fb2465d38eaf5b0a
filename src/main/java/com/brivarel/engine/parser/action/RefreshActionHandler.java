/*
 * Fires page op 5 through the actor with a fresh Task; it needs an actor and ignores url and
 * param.
 */
package com.brivarel.engine.parser.action;

import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.node.CWebElement;

/**
 * Refresh事务的处理类: 刷新当前页 (页面操作5)
 */
class RefreshActionHandler extends ActionHandler {

	@Override
	public boolean execute(CWebElement actor, String type, String url, String param) {
		if (actor == null) {
			return false;
		}
		actor.fireTask(new Task(), 5);
		return true;
	}
}
