package com.brivarel.engine.parser.action;

import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.node.CWebElement;

/**
 * Confirm事务处理类
 */
class ConfirmActionHandler extends ActionHandler {

	/**
	 * Confirm命令 向根元素发送确认任务
	 * @param actor 当前触发者
	 * @param type 为CONFIRM的常量
	 * @param url 确认后提交的url
	 * @param param 提示的信息
	 */
	@Override
	public boolean execute(CWebElement actor, String type, String url, String param) {
		boolean hasHandled = false;
		// Without prompt text nothing is queued. The root receives {prompt, url}, and true is
		// returned even if there is no root.
		if (param != null) {
			//CONFIRM dialog显示的信息
			String[] data = new String[] {param, url};
			CWebElement src = actor.getRoot();
			if (src != null) {
				src.fireTask(new Task(src, data, new Integer(1)), 0);
			}
			hasHandled = true;
		}
		return hasHandled;
	}

}
