/*
 * Handles download actions by firing a task with code 11 on a CWebImage actor; the task carries
 * the target url, the GET method, and the image's src and name.
 */
package com.brivarel.engine.parser.action;

import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.attribute.dom.ImageDOM;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.parser.node.CWebImage;

/**
 * Download事务的处理类
 */
class DownloadActionHandler extends ActionHandler {

	/**
	 * Download命令
	 * @param actor 当前触发者 须为CWebImage的实例
	 * @param type 为DOWNLOAD的常量
	 * @param url 触发后提交的url
	 * @param param 未使用
	 */
	@Override
	public boolean execute(CWebElement actor, String type, String url, String param) {
		boolean hasHandled = true;
		// A missing actor, an actor that is not an image, or a null url makes execute return false
		// without firing any task.
		if (actor == null || !(actor instanceof CWebImage) || url == null) {
			hasHandled = false;
		} else {
			ImageDOM dom = (ImageDOM) actor.getDOM();
			//以图片的src和name作为任务参数
			String[] params = {dom.src, dom.name};
			actor.fireTask(
				new Task(actor, url, "GET", params), 
				11);
		}
		return hasHandled;
	}

}
