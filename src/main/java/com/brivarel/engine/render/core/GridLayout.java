/*
 * Collects the laid-out children first, so hidden ones leave no gap. It then walks them in slices
 * of mColumns, measuring each against its cell width less margins and advancing y by each row's
 * tallest child plus the vertical gap.
 */
package com.brivarel.engine.render.core;

import java.util.Vector;

/**
 * A grid of equal columns filled row by row; an auto width fills its cell, a row is as tall as
 * its tallest child, and a child narrower than its cell is placed by its own align.
 */
public class GridLayout implements LayoutManager {

	private final int mColumns;
	private final int mHGap;
	private final int mVGap;

	/**
	 * rows only mirrors the caller's count (children over columns, rounded up); the rows follow
	 * from the children themselves.
	 */
	public GridLayout(int rows, int columns, int hgap, int vgap) {
		mColumns = columns;
		mHGap = hgap;
		mVGap = vgap;
	}

	public int[] layout(Component parent) {
		// Example: content 310, 3 columns, gap 5: (310 - 10) / 3 = 100 per cell, with cells
		// starting at x 0, 105 and 210.
		int cellWidth = (parent.getContentWidth() - (mColumns - 1) * mHGap) / mColumns;
		Vector<Component> cells = new Vector<Component>();
		for (int i = 0; i < parent.countComponents(); i++) {
			if (parent.lays(parent.getComponent(i))) {
				cells.addElement(parent.getComponent(i));
			}
		}
		int y = 0;
		for (int row = 0; row * mColumns < cells.size(); row++) {
			if (row > 0) {
				y += mVGap;
			}
			int rowHeight = 0;
			int end = Math.min(cells.size(), (row + 1) * mColumns);
			for (int i = row * mColumns; i < end; i++) {
				Component c = cells.elementAt(i);
				int mh = c.marginLeft() + c.marginRight();
				c.measure(cellWidth - mh);
				c.setLayoutX((i % mColumns) * (cellWidth + mHGap) + c.marginLeft()
						+ BoxLayout.offset(c.align(), 8112, cellWidth - mh - c.getLayoutWidth()));
				c.setLayoutY(y + c.marginTop());
				rowHeight = Math.max(rowHeight, c.getLayoutHeight() + c.marginTop() + c.marginBottom());
			}
			y += rowHeight;
		}
		// The width reported is always the full content width, so an auto-width parent never
		// shrinks to the grid.
		return new int[] {parent.getContentWidth(), y};
	}
}
