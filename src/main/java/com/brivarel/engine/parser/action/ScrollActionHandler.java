/*
 * Scrolls the display of a slider or displace element, either by direction or to a named child,
 * and reports whether a scroll was requested.
 */
package com.brivarel.engine.parser.action;

import com.brivarel.engine.parser.node.CWebDisplace;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.parser.node.CWebSlider;
import com.brivarel.engine.render.control.CWebDisplaceDisplay;
import com.brivarel.engine.render.control.CWebSliderDisplay;
import com.brivarel.engine.render.core.Component;

/**
 * Scroll事务的处理类
 */
class ScrollActionHandler extends ActionHandler {
	
	/**
	 * Scroll命令
	 * @param actor 当前触发者 为CWebSlider或CWebDisplace的实例
	 * @param type 为SCROLL的常量
	 * @param url 触发后提交的url
	 * @param param 滚动方向(next/pref)或目标子元素ID
	 */
	@Override
	public boolean execute(CWebElement actor, String type, String url, String param) {
		boolean hasHandled = false;
		// A null actor, or a null or empty param, makes execute return false.
		if (actor != null && param != null && param.length()>0){
			if(actor instanceof CWebSlider) {
				//对具有编号的CWebSlider和CWebDisplace处理
				CWebSliderDisplay display = (CWebSliderDisplay) actor.getDisplay();
				// The comparison is case-sensitive: "next" passes false to scrollToDirection and
				// "pref" passes true; any other param is treated as a child ID.
				if("next".equals(param)) {
					display.scrollToDirection(false);
					hasHandled = true;
				} else if("pref".equals(param)) {
					display.scrollToDirection(true);
					hasHandled = true;
				} else {
					// The ID is looked up exactly as given, not lowercased. If no child matches,
					// nothing scrolls and execute returns false.
					CWebElement child = actor.findFirstElement(param);
					if(child != null) {
						display.scrollToChild((Component) child.getDisplay());
						hasHandled = true;
					}
				}
			} else if(actor instanceof CWebDisplace) {
				//对没编号的CWebDisplace处理
				CWebElement child = actor.findFirstElement(param);
				if(child != null) {
					CWebDisplaceDisplay display = (CWebDisplaceDisplay) actor.getDisplay();
					display.scrollToChild((Component) child.getDisplay());
					hasHandled = true;
				}
			} else {
				//其他类型的触发者不滚动,视为已处理
				hasHandled = true;
			}
		}
		return hasHandled;
	}
}
