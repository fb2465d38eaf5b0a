package com.brivarel.engine.render.core;

/**
 * Sizes and places the children of a component inside its content box.
 */
public interface LayoutManager {

	/**
	 * Lays out the laid-out children of parent (Component.lays) and returns the extent they take,
	 * {width, height}, which an auto-sized parent grows or shrinks to.
	 */
	int[] layout(Component parent);
}
