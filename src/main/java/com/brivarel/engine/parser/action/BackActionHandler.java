/*
 * Needs an actor to fire page op 6 through; with no actor it returns false. url and param are
 * ignored.
 */
package com.brivarel.engine.parser.action;

import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.node.CWebElement;

/**
 * Back事务的处理类: 返回上一页 (页面操作6)
 */
class BackActionHandler extends ActionHandler {

	@Override
	public boolean execute(CWebElement actor, String type, String url, String param) {
		if (actor == null) {
			return false;
		}
		actor.fireTask(new Task(), 6);
		return true;
	}
}
