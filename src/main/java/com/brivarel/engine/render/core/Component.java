/*
 * Holds one node of the display tree and takes it through three passes that MScreen drives.
 * validate sizes the box and has the layout manager measure and place the children.
 * checkRealPosition turns layout positions into screen rectangles and visible clips, and paint
 * draws box, content and children. A percentage size asks the parent chain how much content is
 * known, and any change calls invalidate, which flags every ancestor so the root lays out again on
 * its next draw.
 */
package com.brivarel.engine.render.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;

import com.brivarel.engine.parser.attribute.style.Style;
import com.brivarel.engine.parser.iconcache.IconCacheObject;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.platform.Settings;

import java.util.Vector;

/**
 * A node of the display tree drawn on an MScreen: an element's document and style, children
 * placed by a layout manager, background and border from the style, focus, commands and the
 * gestures and keys the screen hands in.
 *
 * Sizes follow Style: 80001 is auto, -1..-100 a percentage of the parent's content box; a fixed
 * size is the content's, border and padding around it. The layout position is the box's top-left
 * inside the parent's content box; the real position and the visible clip are in screen
 * coordinates (checkRealPosition).
 */
public class Component {

	protected static final int AUTO = 80001;
	private static final Paint sBoxPaint = new Paint();

	protected CWebElement mDocument;
	protected Style mStyle;
	/** Created by the first add; null while there are no children. */
	protected Vector<Component> mChildren;
	protected Component mParent;
	protected MScreen mScreen;
	/**
	 * Raw preferred sizes as set: fixed, AUTO, or a negative percentage; read them through
	 * getPrefWidth/getPrefHeight, which resolve the percentage.
	 */
	protected int mPrefWidth = AUTO;
	protected int mPrefHeight = AUTO;
	protected boolean enableBG = true;
	protected boolean enableBorder = true;
	/** Cached by its users; cleared whenever the layout is invalidated. */
	protected Vector<Component> focusableComponents;

	/**
	 * 99999 means not set here, so getPrefX and getPrefY fall back to the style's left and top.
	 */
	private int mPrefX = 99999;
	private int mPrefY = 99999;
	private int mLayoutX;
	private int mLayoutY;
	/**
	 * Border-box size; measure and validate write it, and getContentWidth subtracts the insets
	 * from it.
	 */
	private int mLayoutWidth;
	private int mLayoutHeight;
	/**
	 * Cleared by invalidate up to the root; MScreen lays out again only when the root's flag is
	 * false.
	 */
	private boolean mValid;
	/**
	 * Last on-screen visibility worked out by checkRealPosition, which calls setRealVisible only
	 * when it changes.
	 */
	private boolean mRealVisible;
	private final Rect mRealPosition = new Rect();
	private final Rect mVisibleClip = new Rect();
	private boolean mOnFocus;
	private boolean mFocusable;
	private CommandListener mCommandListener;
	/**
	 * A null manager set later is replaced by AbsoluteLayout in validate.
	 */
	private LayoutManager mLayoutManager = AbsoluteLayout.instance;
	private Paint mPaint;

	public boolean init() {
		return true;
	}

	/**
	 * Binds the element this component shows; the style is the element's.
	 */
	public void setDocument(CWebElement document) {
		mDocument = document;
		mStyle = document.getStyle();
	}

	public CWebElement getDocument() {
		return mDocument;
	}

	// ---- sizes and positions

	public void setPrefSize(int width, int height) {
		mPrefWidth = width;
		mPrefHeight = height;
		invalidate();
	}

	public void setPrefWidth(int width) {
		mPrefWidth = width;
		invalidate();
	}

	public void setPrefHeight(int height) {
		mPrefHeight = height;
		invalidate();
	}

	public int getPrefWidth() {
		return resolve(mPrefWidth, true);
	}

	public int getPrefHeight() {
		return resolve(mPrefHeight, false);
	}

	/**
	 * A percentage is taken of the parent's content size as far as it is known; other values are
	 * returned as they are.
	 */
	private int resolve(int value, boolean horizontal) {
		if (value < 0 && value >= -100 && mParent != null) {
			// Example: -50 against a parent whose content is known to be 300 wide gives 150. A
			// percentage on a root stays negative, and isFixed then treats it as auto.
			return -value * mParent.knownContent(horizontal) / 100;
		}
		return value;
	}

	/**
	 * The content size: from a fixed preferred size, else the laid-out size, else (not laid out
	 * yet) the parent's, which an auto size fills; a root without either takes the screen's.
	 */
	private int knownContent(boolean horizontal) {
		// A fixed preferred size is already the content size, so insets are subtracted only from
		// the layout size or the inherited size.
		int size = horizontal ? getPrefWidth() : getPrefHeight();
		if (!isFixed(size)) {
			size = horizontal ? mLayoutWidth : mLayoutHeight;
			if (size <= 0) {
				if (mParent != null) {
					// Before layout, the parent's content counts as this box's size, as an auto
					// size would fill it; the recursion ends at a root.
					size = mParent.knownContent(horizontal);
				} else {
					size = horizontal ? Settings.getScreenWidth() : Settings.getScreenHeight();
				}
			}
			size -= horizontal ? insetLeft() + insetRight() : insetTop() + insetBottom();
		}
		return Math.max(0, size);
	}

	static boolean isFixed(int size) {
		// Anything negative and AUTO count as not fixed.
		return size >= 0 && size != AUTO;
	}

	public void setPrefX(int x) {
		mPrefX = x;
	}

	public void setPrefY(int y) {
		mPrefY = y;
	}

	/**
	 * The set preferred x, else the style's left, else 0.
	 */
	int getPrefX() {
		if (mPrefX != 99999) {
			return mPrefX;
		}
		return mStyle != null && mStyle.left != 99999 ? mStyle.left : 0;
	}

	int getPrefY() {
		if (mPrefY != 99999) {
			return mPrefY;
		}
		return mStyle != null && mStyle.top != 99999 ? mStyle.top : 0;
	}

	public int getLayoutX() {
		return mLayoutX;
	}

	public int getLayoutY() {
		return mLayoutY;
	}

	public void setLayoutX(int x) {
		mLayoutX = x;
	}

	public void setLayoutY(int y) {
		mLayoutY = y;
	}

	public int getLayoutWidth() {
		return mLayoutWidth;
	}

	public int getLayoutHeight() {
		return mLayoutHeight;
	}

	public int getHeight() {
		return mLayoutHeight;
	}

	/**
	 * Takes the fixed preferred sizes, with the insets, as the first layout size, so the content
	 * size is known before the first layout.
	 */
	protected void initContentSize() {
		if (isFixed(getPrefWidth())) {
			mLayoutWidth = getPrefWidth() + insetLeft() + insetRight();
		}
		if (isFixed(getPrefHeight())) {
			mLayoutHeight = getPrefHeight() + insetTop() + insetBottom();
		}
	}

	void setLayoutSize(int width, int height) {
		mLayoutWidth = width;
		mLayoutHeight = height;
	}

	public int getContentWidth() {
		// Clamped at 0, so insets larger than the box give an empty content area rather than a
		// negative width.
		return Math.max(0, mLayoutWidth - insetLeft() - insetRight());
	}

	public int getContentHeight() {
		return Math.max(0, mLayoutHeight - insetTop() - insetBottom());
	}

	private static int px(int value) {
		// The unset marker and negative lengths both count as 0 pixels.
		return value == 99999 || value < 0 ? 0 : value;
	}

	/**
	 * Border (when drawn) and padding on each side.
	 */
	int insetLeft() {
		if (mStyle == null) {
			return 0;
		}
		return side(mStyle.border_left_width, mStyle.border_left_style) + px(mStyle.padding_left);
	}

	int insetRight() {
		if (mStyle == null) {
			return 0;
		}
		return side(mStyle.border_right_width, mStyle.border_right_style) + px(mStyle.padding_right);
	}

	int insetTop() {
		if (mStyle == null) {
			return 0;
		}
		return side(mStyle.border_top_width, mStyle.border_top_style) + px(mStyle.padding_top);
	}

	int insetBottom() {
		if (mStyle == null) {
			return 0;
		}
		return side(mStyle.border_bottom_width, mStyle.border_bottom_style) + px(mStyle.padding_bottom);
	}

	int marginLeft() {
		return mStyle == null ? 0 : px(mStyle.margin_left);
	}

	int marginRight() {
		return mStyle == null ? 0 : px(mStyle.margin_right);
	}

	int marginTop() {
		return mStyle == null ? 0 : px(mStyle.margin_top);
	}

	int marginBottom() {
		return mStyle == null ? 0 : px(mStyle.margin_bottom);
	}

	int align() {
		return mStyle == null ? 8111 : mStyle.align;
	}

	int verticalAlign() {
		return mStyle == null ? 8108 : mStyle.vertical_align;
	}

	/**
	 * Hidden by the style's visibility.
	 */
	boolean isVisible() {
		return mStyle == null || mStyle.visibility;
	}

	// ---- tree

	public void add(Component cmp) {
		if (mChildren == null) {
			mChildren = new Vector<Component>();
		}
		// The parent link is what makes a child laid out, drawn and touched (lays); setScreen
		// hands the screen down the whole subtree.
		cmp.mParent = this;
		mChildren.addElement(cmp);
		cmp.setScreen(mScreen);
		invalidate();
	}

	/**
	 * Detaches cmp, which is no longer shown (setRealVisible(false) down its tree); the screen's
	 * focus is dropped when it lies inside cmp.
	 */
	public boolean remove(Component cmp) {
		if (mChildren == null || !mChildren.removeElement(cmp)) {
			return false;
		}
		if (mScreen != null) {
			// Walks up from the focused component, so focus on any descendant of cmp is cleared,
			// not only focus on cmp itself.
			for (Component c = mScreen.getFocus(); c != null; c = c.mParent) {
				if (c == cmp) {
					mScreen.setFocus(null);
					break;
				}
			}
		}
		cmp.mParent = null;
		cmp.setScreen(null);
		// checkRealPosition will no longer reach the detached subtree, which would otherwise keep
		// its old visibility and clip.
		cmp.conceal();
		invalidate();
		return true;
	}

	private void conceal() {
		if (mRealVisible) {
			setRealVisible(false);
		}
		// An empty clip makes MScreen's hit test skip this component.
		mVisibleClip.setEmpty();
		for (int i = 0; i < countComponents(); i++) {
			Component c = mChildren.elementAt(i);
			if (c.mParent == this) {
				c.conceal();
			}
		}
	}

	/**
	 * Removes and releases every child.
	 */
	public void removeAll() {
		// Always takes index 0 because each remove shrinks the list. remove runs before release
		// because release cuts the parent links that remove's focus check walks.
		while (countComponents() > 0) {
			Component c = mChildren.elementAt(0);
			remove(c);
			c.release();
		}
	}

	public int countComponents() {
		return mChildren == null ? 0 : mChildren.size();
	}

	public Component getComponent(int index) {
		// Throws when there are no children, since the list is then null; check countComponents
		// first.
		return mChildren.elementAt(index);
	}

	public int getComponentIndex(Component cmp) {
		return mChildren == null ? -1 : mChildren.indexOf(cmp);
	}

	public Component getParent() {
		return mParent;
	}

	/**
	 * True for a child added through add and not hidden: the children that are laid out, drawn
	 * and touched. Text blocks a CWebTextDisplay keeps in mChildren have no parent and are left
	 * to it.
	 */
	boolean lays(Component cmp) {
		return cmp.mParent == this && cmp.isVisible();
	}

	public MScreen getScreen() {
		return mScreen;
	}

	public void setScreen(MScreen screen) {
		mScreen = screen;
		for (int i = 0; i < countComponents(); i++) {
			Component c = mChildren.elementAt(i);
			if (c.mParent == this) {
				c.setScreen(screen);
			}
		}
	}

	// ---- layout

	public void setLayoutManager(LayoutManager manager) {
		mLayoutManager = manager;
		invalidate();
	}

	public LayoutManager getLayoutManager() {
		return mLayoutManager;
	}

	/**
	 * Marks this component and its ancestors for a new layout, done on the next draw.
	 */
	public void invalidate() {
		mValid = false;
		// Cached focus lists along the chain are dropped too, since added, removed or resized
		// children change them.
		focusableComponents = null;
		if (mParent != null) {
			mParent.invalidate();
		}
	}

	boolean isValid() {
		return mValid;
	}

	/**
	 * Takes the offered width (kept for an auto width) and lays the component out.
	 */
	void measure(int offeredWidth) {
		// Offers below 0 become 0. The width set here is what an auto-width validate keeps as its
		// minimum.
		mLayoutWidth = Math.max(0, offeredWidth);
		validate();
	}

	/**
	 * Lays out this component: a fixed preferred size is the content's; an auto width keeps what
	 * the parent offered (the screen width for a root) and widens to the children's extent; an
	 * auto height is the children's extent.
	 */
	public void validate() {
		int w = getPrefWidth();
		int h = getPrefHeight();
		boolean autoWidth = !isFixed(w);
		boolean autoHeight = !isFixed(h);
		// Sizes must be set before the layout manager runs, because it reads this component's
		// content width to measure the children.
		if (!autoWidth) {
			mLayoutWidth = w + insetLeft() + insetRight();
		} else if (mParent == null) {
			// A root's auto width is the screen's and is not grown to the children's extent.
			mLayoutWidth = mScreen != null ? mScreen.getPosition().width() : Settings.getScreenWidth();
		}
		if (!autoHeight) {
			mLayoutHeight = h + insetTop() + insetBottom();
		}
		LayoutManager manager = mLayoutManager != null ? mLayoutManager : AbsoluteLayout.instance;
		int[] extent = manager.layout(this);
		// Example: offered 100, children extent 150, insets 5 and 5: the width becomes 160.
		if (autoWidth && mParent != null) {
			mLayoutWidth = Math.max(mLayoutWidth, extent[0] + insetLeft() + insetRight());
		}
		if (autoHeight) {
			// An auto height is always recomputed from the extent, so it can shrink as well as
			// grow.
			mLayoutHeight = extent[1] + insetTop() + insetBottom();
		}
		mValid = true;
	}

	/**
	 * Recomputes the screen position and visible clip of this component and its children from the
	 * parent's (a root starts at the screen's position); a change of on-screen visibility goes to
	 * setRealVisible.
	 */
	public void checkRealPosition(Rect screen) {
		Rect clip;
		boolean shown = isVisible();
		// A component set as a screen's root starts at that screen's origin even if it still has a
		// parent in another tree.
		if (mParent == null || (mScreen != null && mScreen.getRootComponent() == this)) {
			mRealPosition.set(screen.left, screen.top, screen.left + mLayoutWidth, screen.top + mLayoutHeight);
			clip = screen;
		} else {
			Rect p = mParent.mRealPosition;
			// Example: parent at left 10 with left inset 2, child layout x 5: the child's left is
			// 17.
			int x = p.left + mParent.insetLeft() + mLayoutX;
			int y = p.top + mParent.insetTop() + mLayoutY;
			mRealPosition.set(x, y, x + mLayoutWidth, y + mLayoutHeight);
			// The clip is the parent's content box cut to the parent's own visible clip, so a
			// child lying past any ancestor's edge is hidden there.
			clip = new Rect(p.left + mParent.insetLeft(), p.top + mParent.insetTop(),
					p.right - mParent.insetRight(), p.bottom - mParent.insetBottom());
			shown &= mParent.mRealVisible && clip.intersect(mParent.mVisibleClip);
		}
		mVisibleClip.set(mRealPosition);
		// Rect.intersect leaves the rectangle unchanged when there is no overlap, so the clip is
		// emptied explicitly when not shown.
		shown &= mVisibleClip.intersect(clip);
		if (!shown) {
			mVisibleClip.setEmpty();
		}
		if (shown != mRealVisible) {
			setRealVisible(shown);
		}
		for (int i = 0; i < countComponents(); i++) {
			Component c = mChildren.elementAt(i);
			if (c.mParent == this) {
				// Each child reads this component's new position, so this one must be updated
				// before recursing.
				c.checkRealPosition(screen);
			}
		}
	}

	public Rect getRealPosition() {
		return mRealPosition;
	}

	public Rect getVisibleClip() {
		return mVisibleClip;
	}

	public void setRealVisible(boolean visible) {
		mRealVisible = visible;
	}

	public boolean isRealVisible() {
		return mRealVisible;
	}

	// ---- drawing

	public void repaint() {
		if (mScreen != null) {
			mScreen.postInvalidate();
		}
	}

	public Paint getPaint() {
		if (mPaint == null) {
			mPaint = new Paint();
		}
		return mPaint;
	}

	/**
	 * Draws the component with the canvas at its top-left: background, content (onDraw, at the
	 * content origin), children, border, then onDrawBox.
	 */
	public void paint(Canvas g) {
		if (!isVisible()) {
			return;
		}
		int w = mLayoutWidth;
		int h = mLayoutHeight;
		// The outer save clips to the box so background, children and border stay inside it. The
		// inner save adds the content clip and origin for onDraw and the children.
		g.save();
		g.clipRect(0, 0, w, h);
		if (enableBG) {
			drawBackground(g, w, h);
		}
		g.save();
		g.clipRect(insetLeft(), insetTop(), w - insetRight(), h - insetBottom());
		g.translate(insetLeft(), insetTop());
		onDraw(g);
		for (int i = 0; i < countComponents(); i++) {
			Component c = mChildren.elementAt(i);
			if (lays(c)) {
				g.save();
				// Children are translated by their layout position, which is relative to this
				// content origin.
				g.translate(c.mLayoutX, c.mLayoutY);
				c.paint(g);
				g.restore();
			}
		}
		// Restoring the content clip before the border lets the border draw in the inset area the
		// children could not reach.
		g.restore();
		if (enableBorder) {
			drawBorder(g, w, h);
		}
		onDrawBox(g);
		g.restore();
	}

	/**
	 * Draws the content, with the canvas at the content origin.
	 */
	public void onDraw(Canvas g) {
	}

	/**
	 * Draws over the finished box (children and border), with the canvas at the box origin.
	 */
	public void onDrawBox(Canvas g) {
	}

	/**
	 * The background colour, then the background image (the active one while focused), repeated
	 * as background-repeat says: 8101 along x, 8102 along y, 8103 once, otherwise both ways.
	 */
	private void drawBackground(Canvas g, int w, int h) {
		if (mStyle == null) {
			return;
		}
		Paint p = sBoxPaint;
		p.setStyle(Paint.Style.FILL);
		// A colour only handed down from the parent element is the parent's, drawn under its
		// image; the root of a screen of its own (a popup) still draws it.
		CWebElement up = mDocument == null || (mParent == null && mScreen != null) ? null : mDocument.getParent();
		boolean handedDown = up != null && up.getStyle() != null && up.getStyle().background_color == mStyle.background_color;
		// An alpha byte of 0 is fully transparent, so such a colour is not filled.
		if (!handedDown && mStyle.background_color != 99999 && (mStyle.background_color >>> 24) != 0) {
			p.setColor(mStyle.background_color);
			g.drawRect(0, 0, w, h, p);
		}
		IconCacheObject image = mStyle.background_image_object;
		if (mOnFocus && mStyle.active_background_image_object != null) {
			image = mStyle.active_background_image_object;
		}
		Bitmap b = image == null ? null : image.getImage();
		// A missing, recycled or empty bitmap draws nothing; an empty one would also keep the
		// tiling loops from advancing.
		if (b == null || b.isRecycled() || b.getWidth() <= 0 || b.getHeight() <= 0) {
			return;
		}
		int repeat = mStyle.background_repeat;
		boolean repeatX = repeat != 8102 && repeat != 8103;
		boolean repeatY = repeat != 8101 && repeat != 8103;
		// Example: a 30-pixel-wide image in a 100-wide box with x repeat tiles at 0, 30, 60 and
		// 90; the last tile is cut by the box clip.
		for (int y = 0; y < h; y += b.getHeight()) {
			for (int x = 0; x < w; x += b.getWidth()) {
				g.drawBitmap(b, x, y, null);
				if (!repeatX) {
					break;
				}
			}
			if (!repeatY) {
				break;
			}
		}
	}

	/**
	 * Each side with a width and a style other than none (8151) or hidden (8152); a side without
	 * its own style takes border-style. A focused component uses the active border colour.
	 */
	private void drawBorder(Canvas g, int w, int h) {
		if (mStyle == null) {
			return;
		}
		Paint p = sBoxPaint;
		p.setStyle(Paint.Style.FILL);
		int l = side(mStyle.border_left_width, mStyle.border_left_style);
		int r = side(mStyle.border_right_width, mStyle.border_right_style);
		int t = side(mStyle.border_top_width, mStyle.border_top_style);
		int b = side(mStyle.border_bottom_width, mStyle.border_bottom_style);
		// Top and bottom span the full width and left and right the full height, so the left and
		// right colours, drawn last, win at the corners.
		if (t > 0) {
			p.setColor(sideColor(mStyle.border_top_color));
			g.drawRect(0, 0, w, t, p);
		}
		if (b > 0) {
			p.setColor(sideColor(mStyle.border_bottom_color));
			g.drawRect(0, h - b, w, h, p);
		}
		if (l > 0) {
			p.setColor(sideColor(mStyle.border_left_color));
			g.drawRect(0, 0, l, h, p);
		}
		if (r > 0) {
			p.setColor(sideColor(mStyle.border_right_color));
			g.drawRect(w - r, 0, w, h, p);
		}
	}

	private int side(int width, int style) {
		// A side styled none or unset falls back to border-style. A result of none, hidden or
		// unset gives a width of 0, and this width also sets the insets.
		int s = style != 8151 && style != 99999 ? style : mStyle.border_style;
		return s == 8151 || s == 8152 || s == 99999 ? 0 : px(width);
	}

	private int sideColor(int color) {
		// The active colour applies to every side, and only to components with a command listener.
		if (mOnFocus && mCommandListener != null) {
			return mStyle.active_border_color;
		}
		// That colour value and the unset marker fall back to the general border_color.
		return color != 0xff888888 && color != 99999 ? color : mStyle.border_color;
	}

	// ---- focus and commands

	public void setCommandListener(CommandListener listener) {
		mCommandListener = listener;
	}

	public void setFocusable(boolean focusable) {
		mFocusable = focusable;
	}

	public boolean isFocusable() {
		// A command listener alone makes a component focusable.
		return mFocusable || mCommandListener != null;
	}

	/**
	 * Taking focus tells the command listener (onFocus).
	 */
	public void setFocus(boolean focus) {
		// Repeating the same state is ignored, so onFocus fires once each time focus is gained.
		if (mOnFocus == focus) {
			return;
		}
		mOnFocus = focus;
		if (focus && mCommandListener != null) {
			mCommandListener.onFocus(new Command(), this);
		}
		repaint();
	}

	public boolean isOnFocus() {
		return mOnFocus;
	}

	/**
	 * This item was chosen (pressed): it becomes the screen's focus.
	 */
	public void itemChanged() {
		if (mScreen != null) {
			// MScreen.setFocus takes focus away from the previous component and calls
			// setFocus(true) here.
			mScreen.setFocus(this);
		}
	}

	/**
	 * The focusable, visible components below this one, in tree order.
	 */
	public Vector<Component> generateFocusableComponents() {
		Vector<Component> list = new Vector<Component>();
		collectFocusable(list);
		return list;
	}

	private void collectFocusable(Vector<Component> list) {
		for (int i = 0; i < countComponents(); i++) {
			Component c = mChildren.elementAt(i);
			// Hidden children and their subtrees are left out; a focusable parent comes before its
			// descendants.
			if (lays(c)) {
				if (c.isFocusable()) {
					list.addElement(c);
				}
				c.collectFocusable(list);
			}
		}
	}

	/**
	 * event is 12 for a press, 13 for a release; param the Android key code. Releasing the centre
	 * or enter key is a click.
	 */
	public boolean onKey(int event, int param) {
		if (event == 13 && mCommandListener != null
				&& (param == KeyEvent.KEYCODE_DPAD_CENTER || param == KeyEvent.KEYCODE_ENTER)) {
			return mCommandListener.onCommand(new Command(), this);
		}
		return false;
	}

	/**
	 * With a command listener: a press (21) takes focus, a click (22) is a command, a hold (23)
	 * goes to onHold. Anything not handled goes on to the parent.
	 */
	public boolean onGesture(int event, int param) {
		// Without a listener every gesture is declined, so MScreen passes it to the parent.
		if (mCommandListener == null) {
			return false;
		}
		switch (event) {
		case 21:
			// The press is consumed even though the click arrives later as 22.
			itemChanged();
			return true;
		case 22:
			return mCommandListener.onCommand(new Command(), this);
		case 23:
			return mCommandListener.onHold(new Command(), this);
		default:
			return false;
		}
	}

	/**
	 * New data for the element: the default lays out and draws again.
	 */
	public void refresh(Object data, Object param) {
		invalidate();
		repaint();
	}

	/**
	 * Releases the children and drops the links to the tree, the screen and the listener.
	 */
	public void release() {
		if (mChildren != null) {
			// The list is detached first, so during the children's release this component already
			// reports no children.
			Vector<Component> children = mChildren;
			mChildren = null;
			for (int i = 0; i < children.size(); i++) {
				Component c = children.elementAt(i);
				// Only real children are released; entries without this parent link are not.
				if (c.mParent == this) {
					c.release();
				}
			}
		}
		mParent = null;
		mScreen = null;
		mCommandListener = null;
		focusableComponents = null;
	}
}
