/*
 * Cover flow node whose display stores its computed layout here through the setters, with isInited
 * recording whether that state has been stored yet. Image children supply the covers, and the
 * first image child is the one getChildNode returns. parse hands every download to the base class
 * and, for a finished default image only, swaps the task parameter for a marker the display can
 * recognise. The selected child comes from the stored index, not from the parent chain.
 */
package com.brivarel.engine.parser.node;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.Paint;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.attribute.dom.CoverFlowDOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.parser.iconcache.IconCacheObject;
import com.brivarel.engine.render.control.CWebCoverFlowDisplay;
import java.util.Vector;

/**
 * &lt;coverflow&gt;: its &lt;img&gt; children drawn as turning covers. Keeps what its display computed
 * (sizes, matrices, paints, camera, index and position) so a re-created display shows the same state.
 */
public class CWebCoverFlow extends CWebElement {

	public static TagHandler tagHandler = null;

	private boolean mInited;
	private int[] mDisplayInfos;
	private int[][] mChildInfos;
	private Matrix[] mMatrixs;
	private Paint[] mPaints;
	private Camera mCamera;
	private int mIndex;
	private int mScrollPosition;

	public CWebCoverFlow(CoverFlowDOM dom) {
		setDOM(dom);
		setType(22);
	}

	public Object createDisplay() {
		return new CWebCoverFlowDisplay();
	}

	public Vector<CWebElement> getChild() {
		return mChildren;
	}

	/**
	 * The first image child, whose style gives every cover's size; null when there is none.
	 */
	public CWebImage getChildNode() {
		// Children are scanned in order and non-image children are skipped, so a text node placed
		// before the first image does not stop the search.
		for (int i = 0; i < mChildren.size(); i++) {
			if (mChildren.elementAt(i) instanceof CWebImage) {
				return (CWebImage) mChildren.elementAt(i);
			}
		}
		return null;
	}

	/**
	 * The image drawn while a cover is loading (the default-image style).
	 */
	public IconCacheObject getDefaultCache() {
		return getStyle().default_image_object;
	}

	/**
	 * A loaded default image reaches the display with the param "defaultBitmap".
	 */
	public int parse(Task task) {
		Object param = task.getParameter();
		// The slot has to be checked before calling super, because the base loadImage replaces the
		// task parameter with this element.
		boolean def = param instanceof String[] && DEFAULT_IMAGE.equals(((String[]) param)[0]);
		int result = super.parse(task);
		// Only a default-image load that answers 9 is relabelled: a finished task with parameter
		// {"default-image", url} leaves here with parameter "defaultBitmap", while background
		// images keep this element as their parameter.
		if (def && result == 9) {
			task.setParameter("defaultBitmap");
		}
		return result;
	}

	public CWebElement getSelectedElement() {
		// Before any setIndexPosition the index is 0, so the first child is selected when there is
		// one; an index outside the children gives null instead of throwing.
		return (mIndex >= 0 && mIndex < mChildren.size()) ? mChildren.elementAt(mIndex) : null;
	}

	public boolean isInited() {
		return mInited;
	}

	public void setInited(boolean inited) {
		mInited = inited;
	}

	public int[] getmDisplayInfos() {
		return mDisplayInfos;
	}

	public void setmDisplayInfos(int[] displayInfos) {
		mDisplayInfos = displayInfos;
	}

	public int[][] getmChildInfos() {
		return mChildInfos;
	}

	public void setmChildInfos(int[][] childInfos) {
		mChildInfos = childInfos;
	}

	public Matrix[] getmMatrixs() {
		return mMatrixs;
	}

	public void setmMatrixs(Matrix[] matrixs) {
		mMatrixs = matrixs;
	}

	public Paint[] getmPaints() {
		return mPaints;
	}

	public void setmPaints(Paint[] paints) {
		mPaints = paints;
	}

	public Camera getmCamera() {
		return mCamera;
	}

	public void setmCamera(Camera camera) {
		mCamera = camera;
	}

	public int getDefaultIndex() {
		return mIndex;
	}

	public int getScrollPosition() {
		return mScrollPosition;
	}

	/**
	 * Index and scroll offset are stored together, so a re-created display reads a selected child
	 * and an offset that match.
	 */
	public void setIndexPosition(int index, int scrollPosition) {
		mIndex = index;
		mScrollPosition = scrollPosition;
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebCoverFlowTagHandler();
		}
		return tagHandler;
	}
}
