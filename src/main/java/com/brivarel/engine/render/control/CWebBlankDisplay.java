/*
 * Sizes itself from the style alone and draws nothing. init always returns true, so the render
 * pass never drops this display.
 */
package com.brivarel.engine.render.control;

import com.brivarel.engine.render.core.Component;

/**
 * An empty box of the style's size for <br> and <blank>; it only takes room in the layout.
 */
public class CWebBlankDisplay extends Component {

	public boolean init() {
		setPrefSize(mStyle.width, mStyle.height);
		return true;
	}
}
