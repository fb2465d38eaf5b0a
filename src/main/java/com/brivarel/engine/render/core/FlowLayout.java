/*
 * Wraps the laid-out children into rows in one pass, tracking the running x, the current row's top
 * and its tallest child. Reports the widest row and the total height.
 */
package com.brivarel.engine.render.core;

/**
 * Places the children left to right, each at its own (auto: content) width, starting a new row
 * when the next one no longer fits the parent's content width.
 */
public class FlowLayout implements LayoutManager {

	public int[] layout(Component parent) {
		int cw = parent.getContentWidth();
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		int width = 0;
		for (int i = 0; i < parent.countComponents(); i++) {
			Component c = parent.getComponent(i);
			if (!parent.lays(c)) {
				continue;
			}
			c.measure(0);
			int w = c.getLayoutWidth() + c.marginLeft() + c.marginRight();
			// x > 0 keeps a child wider than the content on the first row instead of leaving an
			// empty row above it. With content width 100, widths 60 then 50 give two rows.
			if (x > 0 && x + w > cw) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			c.setLayoutX(x + c.marginLeft());
			c.setLayoutY(y + c.marginTop());
			x += w;
			width = Math.max(width, x);
			rowHeight = Math.max(rowHeight, c.getLayoutHeight() + c.marginTop() + c.marginBottom());
		}
		return new int[] {width, y + rowHeight};
	}
}
