/*
 * Menu container that accepts every child. After a parse that ends with result 9, it copies its
 * style's active background image onto each child's style.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.attribute.style.Style;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebMenuDisplay;
import com.brivarel.util.L;

/**
 * <menu> 元素解析器
 */
public class CWebMenu extends CWebElement {
	
	public static TagHandler tagHandler = null;
	
	public CWebMenu(DOM dom) {
		if (L.DEBUG) {
			L.d("CWebMenu", "created");
		}
		setType(14);
		setDOM(dom);
	}

	public Object createDisplay() {
		return new CWebMenuDisplay();
	}
	
	public boolean addChild(String id, CWebElement child) {
		add(child);
		return true;
	}
	
	/**
	 * Publishes both before and after super.rebuild.
	 */
	public void rebuild() {
		publish();
		super.rebuild();
		publish();
	}
	
	/**
	 * The copy happens only when super.parse returns 9 and the menu style has an active background
	 * image. Children without a style are skipped. The result of super.parse is returned unchanged
	 * either way.
	 */
	public int parse(Task task) {
		int result = super.parse(task);
		
		if (result == 9) {
			Style menuStyle = getStyle();
			if (menuStyle == null || menuStyle.active_background_image_object == null) {
				return result;
			}
			
			for (int i = 0; i < mChildren.size(); i++) { 
				CWebElement child = mChildren.elementAt(i);
				Style childStyle = child.getStyle();
				if (childStyle != null) { 
					childStyle.active_background_image_object = menuStyle.active_background_image_object;
				}
			}	
		}
		return result;
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}
	
	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebMenuTagHandler();
		}
		return tagHandler;
	}
}
