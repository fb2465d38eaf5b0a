package com.brivarel.engine.parser.action;

import com.brivarel.engine.parser.node.CWebElement;

/**
 * Base of the handlers ActionParser registers: each one carries out one action type.
 */
public abstract class ActionHandler {

	/**
	 * 执行Action
	 * @param actor 当前触发者 可为null
	 * @param type Action类型常量
	 * @param url 已替换引用的url
	 * @param param 已替换引用的参数
	 * @return boolean 处理成功与否
	 */
	public abstract boolean execute(CWebElement actor, String type, String url, String param);
}
