/*
 * Places a parent's laid-out children in rows. Each child goes at x and moves x on by its
 * margin-box width, a new row starts once a child would pass the content width, and the tallest
 * child sets the row's height. An auto-width text instead takes its pieces one by one from the
 * current x, so text carries on mid-row, and the row it leaves open passes to the next child. The
 * result is the widest row and the total height.
 */
package com.brivarel.engine.render.core;

import com.brivarel.engine.render.control.CWebTextDisplay;

/**
 * Lays the children inline like running text: each at its own width, left to right, wrapping at
 * the parent's content width. A plain text of auto width flows on from where the row stands and
 * is broken into text blocks (CWebTextDisplay.addTextBlock), one per line piece; the text's box
 * then spans the full width over its lines.
 */
public class NatureLayout implements LayoutManager {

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
			if (c.getClass() == CWebTextDisplay.class && !Component.isFixed(c.mStyle.width)) {
				CWebTextDisplay t = (CWebTextDisplay) c;
				t.refresh();
				((Component) t).measure(cw);
				int bx = x;
				int lineTop = 0;
				int lineHeight = rowHeight;
				int idx = 0;
				// Runs while isEnd(idx) holds; idx counts the characters already placed or
				// skipped.
				while (t.isEnd(idx)) {
					String s = t.getStringByWidth(cw - bx, idx);
					boolean newline = "\n".equals(s);
					// A piece that is too wide still goes in at the start of a line, so the loop
					// always moves on. Anywhere else it must fit, or the line ends and the piece
					// is tried again at 0. For example, with cw 100, bx 60 and a piece 50 wide,
					// the line closes.
					if (!newline && (bx == 0 || t.getPaint().measureText(s) <= cw - bx)) {
						bx += t.addTextBlock(s, bx, lineTop);
						lineHeight = Math.max(lineHeight, t.mChildren.lastElement().getLayoutHeight());
						idx += s.length();
						// Once isEnd turns false after a piece, the loop stops and keeps bx and
						// lineHeight as the open line.
						if (!t.isEnd(idx)) {
							break;
						}
					} else if (newline) {
						idx++;
					}
					lineTop += lineHeight;
					lineHeight = 0;
					bx = 0;
				}
				t.setLayoutX(0);
				t.setLayoutY(y);
				((Component) t).setLayoutSize(cw, lineTop + lineHeight);
				// Only finished lines move y. The last line's height stays as rowHeight and is
				// shared with the children after the text.
				y += lineTop;
				x = bx;
				rowHeight = lineHeight;
				width = cw;
				continue;
			}
			c.measure(0);
			int w = c.getLayoutWidth() + c.marginLeft() + c.marginRight();
			// A row only wraps when something is already on it, so a child wider than cw sits
			// alone on its own row.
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
