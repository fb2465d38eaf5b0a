/*
 * Image node of the parse tree. publish asks for the src under the SRC slot, the loaded icon comes
 * back through setImage into mImage, and the display reads it with getImage. Inside a coverflow
 * the image builds no display of its own, and parse hands a finished src task to the coverflow
 * element. Lookups for src, name and alt are answered from the ImageDOM before the superclass is
 * asked.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.base.IllegalFormatException;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.attribute.dom.ImageDOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.parser.iconcache.IconCacheObject;
import com.brivarel.engine.render.control.CWebImageDisplay;

/**
 * &lt;img&gt;: an image from src through the icon cache (or a download), drawn by CWebImageDisplay;
 * inside a coverflow the coverflow draws it.
 */
public class CWebImage extends CWebElement {

	public static TagHandler tagHandler = null;

	private IconCacheObject mImage;

	public CWebImage(ImageDOM dom) {
		setDOM(dom);
		setType(15);
	}

	public Object createDisplay() {
		// A null display makes the render pass build this element's children straight into the
		// parent display.
		return (getParent() instanceof CWebCoverFlow) ? null : new CWebImageDisplay();
	}

	/**
	 * The loaded image, or null until it arrives.
	 */
	public IconCacheObject getImage() {
		return mImage;
	}

	public void publish() {
		super.publish();
		ImageDOM dom = (ImageDOM) mDom;
		request(SRC, dom.src, mImage, dom.priority);
	}

	protected void setImage(String slot, IconCacheObject image) {
		if (SRC.equals(slot)) {
			mImage = image;
		} else {
			super.setImage(slot, image);
		}
	}

	/**
	 * In a coverflow the loaded src goes to the coverflow's display, with this image as param.
	 */
	public int parse(Task task) {
		Object param = task.getParameter();
		// The slot is checked before super.parse runs; only a String[] whose first entry is SRC
		// counts, and any other parameter leaves src false.
		boolean src = param instanceof String[] && SRC.equals(((String[]) param)[0]);
		int result = super.parse(task);
		// The task is redirected only when the superclass returns 9, so the coverflow element
		// receives the loaded src instead of this image.
		if (src && result == 9 && getParent() instanceof CWebCoverFlow) {
			task.setElement(getParent());
		}
		return result;
	}

	/**
	 * "src", "name" and "alt" give those attributes.
	 */
	protected Object getValue(Object caller, Object param) throws IllegalFormatException {
		ImageDOM dom = (ImageDOM) mDom;
		if ("src".equals(param)) {
			return dom.src;
		} else if ("name".equals(param)) {
			return dom.name;
		} else if ("alt".equals(param)) {
			return dom.alt;
		}
		return super.getValue(caller, param);
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebImageTagHandler();
		}
		return tagHandler;
	}
}
