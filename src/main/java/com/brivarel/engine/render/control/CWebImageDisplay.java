/*
 * Keeps a Bitmap taken from the element in mImage. init and every refresh call takeImage, which
 * also sizes the box, and onDraw scales whichever bitmap is available into the content rectangle.
 * Clicks and holds reach the element only when the element is focusable.
 */
package com.brivarel.engine.render.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.brivarel.engine.parser.iconcache.IconCacheObject;
import com.brivarel.engine.parser.node.CWebImage;
import com.brivarel.engine.render.core.Command;
import com.brivarel.engine.render.core.CommandListener;
import com.brivarel.engine.render.core.Component;

/**
 * Draws an <img> scaled into its content box: the element's loaded image, until it arrives the
 * style's default image.
 */
public class CWebImageDisplay extends Component implements CommandListener {

	private Bitmap mImage;

	public boolean init() {
		// Only a focusable element gets the listener, so a plain image does not handle clicks
		// here.
		if (mDocument.isFocusable()) {
			setCommandListener(this);
		}
		takeImage();
		return true;
	}

	/**
	 * Any refresh (the src loaded, or a style image) takes the element's image again.
	 */
	public void refresh(Object data, Object param) {
		takeImage();
		// The new preferred size is set before the base refresh runs.
		super.refresh(data, param);
	}

	/**
	 * A side the style leaves undefined (80001) takes the loaded image's size.
	 */
	private void takeImage() {
		IconCacheObject icon = ((CWebImage) mDocument).getImage();
		mImage = icon == null ? null : icon.getImage();
		if (mImage != null) {
			setPrefSize(mStyle.width == AUTO ? mImage.getWidth() : mStyle.width,
					mStyle.height == AUTO ? mImage.getHeight() : mStyle.height);
		} else {
			setPrefSize(mStyle.width, mStyle.height);
		}
	}

	public void onDraw(Canvas canvas) {
		Bitmap image = mImage;
		// The default image is read on each draw, never stored, and it plays no part in sizing.
		if (image == null && mStyle.default_image_object != null) {
			image = mStyle.default_image_object.getImage();
		}
		// A recycled bitmap is skipped, which leaves the box empty.
		if (image != null && !image.isRecycled()) {
			canvas.drawBitmap(image, null, new Rect(0, 0, getContentWidth(), getContentHeight()), getPaint());
		}
	}

	public boolean onCommand(Command cmd, Component cmp) {
		return mDocument.onClick();
	}

	public boolean onHold(Command cmd, Component cmp) {
		return mDocument.onHold();
	}

	public boolean onFocus(Command cmd, Component cmp) {
		return false;
	}
}
