/*
 * Draws the start screen as one full-screen component. It paints a light background and centres
 * the shop title and address, with text sizes taken from the screen width.
 */
package com.brivarel.oobe;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.brivarel.engine.render.core.Component;
import com.brivarel.platform.Settings;

/**
 * The start screen: the shop's title and information, shown until the home page replaces it as
 * the screen's root.
 */
public class OOBE extends Component {

    public OOBE() {
        // Prefers the whole screen, so Main's screen size must be recorded before this is built.
        setPrefSize(Settings.getScreenWidth(), Settings.getScreenHeight());
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getPrefWidth();
        int height = getPrefHeight();
        Paint paint = getPaint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawColor(0xFFEFFAFF);
        paint.setColor(0xFF333333);
        // Sizes follow the width: on a width of 480, the title is 40 px and the address 20 px,
        // drawn 48 px below the title's baseline.
        paint.setTextSize(width / 12);
        canvas.drawText(Settings.shopTitle, width / 2, height / 3, paint);
        paint.setTextSize(width / 24);
        canvas.drawText(Settings.shopAdd, width / 2, height / 3 + width / 10, paint);
    }
}
