/*
 * Lays out its child displays with BoxLayout(1) at the style's size. The render pass adds those
 * children after init returns true.
 */
package com.brivarel.engine.render.control;

import com.brivarel.engine.render.core.BoxLayout;
import com.brivarel.engine.render.core.Component;

/**
 * The box of a <favorites> element: the displays of the stored favorites, one under another.
 */
public class CWebFavoritesDisplay extends Component {

	public boolean init() {
		setLayoutManager(new BoxLayout(1));
		setPrefSize(mStyle.width, mStyle.height);
		return true;
	}
}
