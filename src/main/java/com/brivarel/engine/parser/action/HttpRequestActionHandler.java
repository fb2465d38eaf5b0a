/*
 * Handles get and post actions by firing a request task on the actor, or by handing the url to a
 * CWebDiv when param asks for ajax.
 */
package com.brivarel.engine.parser.action;

import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.node.CWebDiv;
import com.brivarel.engine.parser.node.CWebElement;

/**
 * HttpRequest事务的处理类
 */
class HttpRequestActionHandler extends ActionHandler {

	/**
	 * HttpRequest命令 处理GET和POST
	 * @param actor 当前触发者
	 * @param type 为GET或POST的常量
	 * @param url 触发后提交的url
	 * @param param 参数 为ajax时交由CWebDiv处理
	 */
	@Override
	public boolean execute(CWebElement actor, String type, String url, String param) {
		boolean hasHandled = true;
		if (actor == null || url == null) {
			hasHandled = false;
		} else {
			int taskType = 4;
			// Only a null or empty param fires task 4. The param "ajax", in any case, calls
			// handleAction with code 3, which needs the actor to be a CWebDiv. Any other non-empty
			// param fires nothing yet still returns true.
			if(param != null && param.length() > 0) {
				//有效参数只有AJAX一种
				param = param.toLowerCase();
				if(param.equals("ajax")) {
					taskType = 3;
					((CWebDiv)actor).handleAction(url,type, taskType);
				}
			}else {
				actor.fireTask(new Task(actor, url, type, null), taskType);
			}
		}
		return hasHandled;
	}

}
