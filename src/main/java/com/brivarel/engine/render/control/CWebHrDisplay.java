/*
 * Sizes itself in init and fills its content box in onDraw. A style height therefore overrides the
 * default thickness, and the width comes straight from the style.
 */
package com.brivarel.engine.render.control;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.brivarel.engine.render.core.Component;

/**
 * Draws an <hr>: a rule of the style's colour filling its content box, 2 pixels tall by default.
 */
public class CWebHrDisplay extends Component {

	public boolean init() {
		setPrefSize(mStyle.width, mStyle.height == AUTO ? 2 : mStyle.height);
		return true;
	}

	public void onDraw(Canvas canvas) {
		Paint paint = getPaint();
		paint.setColor(mStyle.color);
		canvas.drawRect(0, 0, getContentWidth(), getContentHeight(), paint);
	}
}
