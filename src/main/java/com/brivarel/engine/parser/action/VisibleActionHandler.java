/*
 * Sets an element's visibility style from the action param and fires a task only when the value
 * actually changes.
 */
package com.brivarel.engine.parser.action;

import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.node.CWebElement;

/**
 * Visible事务处理类
 */
class VisibleActionHandler extends ActionHandler {

	/**
	 * Visible命令
	 * @param actor 当前触发者
	 * @param type 为Visible的常量
	 * @param url 触发后提交的url
	 * @param param 参数:可取值为true/false 对于空值该函数会做成true处理
	 */
	@Override
	public boolean execute(CWebElement actor, String type, String url, String param) {

		boolean hasHandled = false;
		if(actor!=null){
			boolean visibility;
			if(param==null)
				param = "true";
			// Only the exact string "false" hides the element; "False", "no" or a null param all
			// make it visible.
			visibility = (param.equals("false")?false:true);
			// An unchanged value fires no task, but execute still returns true.
			if(actor.getStyle().visibility != visibility){
				actor.getStyle().visibility = visibility;
				Task t = new Task(actor, "", "", actor);
				actor.fireTask(t, 0); 
			}
			hasHandled = true;
		}
		
		return hasHandled;
	}
}
