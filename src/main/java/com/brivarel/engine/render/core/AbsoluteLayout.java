/*
 * Positions every laid-out child at its own preferred coordinates and measures it against the
 * content width left to its right. Reports the lowest child bottom as the extent's height.
 */
package com.brivarel.engine.render.core;

/**
 * Places each child at its preferred position (setPrefX/setPrefY, else the style's left and top);
 * an auto width fills the parent's content width. Every component starts with this layout.
 */
public class AbsoluteLayout implements LayoutManager {

	public static final AbsoluteLayout instance = new AbsoluteLayout();

	/**
	 * The extent is the lowest preferred bottom; the width never grows past the parent's.
	 */
	public int[] layout(Component parent) {
		int cw = parent.getContentWidth();
		int bottom = 0;
		for (int i = 0; i < parent.countComponents(); i++) {
			Component c = parent.getComponent(i);
			if (!parent.lays(c)) {
				continue;
			}
			// A child at x 40 in a content width of 300 is offered 260, so an auto width stops at
			// the parent's right edge.
			c.measure(cw - c.getPrefX());
			c.setLayoutX(c.getPrefX());
			c.setLayoutY(c.getPrefY());
			bottom = Math.max(bottom, c.getPrefY() + c.getLayoutHeight());
		}
		// A width of 0 leaves an auto-width parent at the width it was offered.
		return new int[] {0, bottom};
	}
}
