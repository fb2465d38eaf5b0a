/*
 * Stacks the laid-out children along one axis in a single pass. Each child is measured, a running
 * position advances by its size plus margins, and the largest cross size is tracked. A row needs a
 * second pass, because vertical placement has to wait for the row height.
 */
package com.brivarel.engine.render.core;

/**
 * Lays the children in one row (axis 0, box-x) or one column (axis 1, box-y) with their margins.
 * In a column an auto width fills the parent's content width and a narrower child is placed by its
 * own align; in a row an auto width shrinks to the content and a child is placed in the row's
 * height by its own vertical-align.
 */
public class BoxLayout implements LayoutManager {

	private final int mAxis;

	public BoxLayout(int axis) {
		mAxis = axis;
	}

	public int[] layout(Component parent) {
		int cw = parent.getContentWidth();
		int pos = 0;
		int cross = 0;
		for (int i = 0; i < parent.countComponents(); i++) {
			Component c = parent.getComponent(i);
			if (!parent.lays(c)) {
				continue;
			}
			int mh = c.marginLeft() + c.marginRight();
			int mv = c.marginTop() + c.marginBottom();
			if (mAxis == 1) {
				c.measure(cw - mh);
				// Example: content width 200, margins 10 and 10, child width 100 gives 80 free, so
				// a centred child sits at x 10 + 40 = 50; a child wider than its room gets offset
				// 0.
				c.setLayoutX(c.marginLeft() + offset(c.align(), 8112, cw - mh - c.getLayoutWidth()));
				c.setLayoutY(pos + c.marginTop());
				pos += c.getLayoutHeight() + mv;
				cross = Math.max(cross, c.getLayoutWidth() + mh);
			} else {
				// An offer of 0 lets an auto-width child shrink to its own content.
				c.measure(0);
				c.setLayoutX(pos + c.marginLeft());
				pos += c.getLayoutWidth() + mh;
				cross = Math.max(cross, c.getLayoutHeight() + mv);
			}
		}
		if (mAxis == 1) {
			return new int[] {cross, pos};
		}
		int rowHeight = cross;
		// A row with a fixed height places its children within that height when it is taller than
		// the tallest child.
		if (Component.isFixed(parent.getPrefHeight())) {
			rowHeight = Math.max(cross, parent.getContentHeight());
		}
		for (int i = 0; i < parent.countComponents(); i++) {
			Component c = parent.getComponent(i);
			if (parent.lays(c)) {
				int free = rowHeight - c.getLayoutHeight() - c.marginTop() - c.marginBottom();
				c.setLayoutY(c.marginTop() + offset(c.verticalAlign(), 8109, free));
			}
		}
		return new int[] {pos, cross};
	}

	/**
	 * Centre (8113) takes half the free room, the far side (end) all of it, anything else none.
	 */
	static int offset(int align, int end, int free) {
		if (free <= 0) {
			return 0;
		}
		if (align == 8113) {
			return free / 2;
		}
		return align == end ? free : 0;
	}
}
