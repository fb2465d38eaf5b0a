/*
 * Builds the screen opened from a notification, deciding what to show from the extras of the
 * newest intent. The constructor grabs focus and sets a tiled background image, or a solid color
 * if the image cannot be loaded. For a page notification, init hands the URL to PageManager and
 * returns false, so this layout stays empty. For a message notification, init stacks a title
 * image, a spacer and the HTML text at the top, puts an icon at the bottom right, and returns
 * true. Each bitmap load is retried once after OOM.collectMemory and skipped if it fails again.
 */
package com.brivarel.engine.render.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivarel.application.page.PageManager;
import com.brivarel.engine.render.core.MScreen;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.entry.Main;
import com.brivarel.oobe.OOBE;
import com.brivarel.platform.Settings;
import com.brivarel.util.ImageUtil;
import com.brivarel.util.NotificationUtil;
import com.brivarel.util.OOM;

public class NotificationScreen extends RelativeLayout implements View.OnKeyListener {

	private Context context;
	protected final int MATCH_PARENT = ViewGroup.LayoutParams.FILL_PARENT;
	protected final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

	public NotificationScreen(Context context) {
		super(context);
		this.context = context;
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);

		this.requestFocus();
		this.setOnKeyListener(this);

		Bitmap bg = null;

		try {
			bg = ImageUtil.getBitmap("view_bg.jpg");
		} catch (OutOfMemoryError ex) {
			OOM.collectMemory();
			try {
				bg = ImageUtil.getBitmap("view_bg.jpg");
			} catch (OutOfMemoryError error) {
				OOM.collectMemory();
			}
		}

		if (bg != null) {
			BitmapDrawable bitmap = new BitmapDrawable(bg);
			bitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			bitmap.setDither(true);
			this.setBackgroundDrawable(bitmap);
		} else {
			this.setBackgroundColor(0xFFEFFAFF);
		}

	}

	public boolean init(Main main) {
		Intent intent;
		// An intent delivered later through getNewIntent takes precedence over the one that
		// started the activity.
		if (main.getNewIntent() != null) {
			intent = main.getNewIntent();
		} else {
			intent = main.getIntent();
		}
		Bundle mBundle = intent.getExtras();
		
		if(mBundle == null) {
			return false;
		}
		
		int type = mBundle.getInt("type");
		
		switch(type) {
			case NotificationUtil.PAGE: 
				String url = mBundle.getString("url");

				// If OOBE is already loaded, the running page load is stopped and the URL replaces
				// it. Otherwise the app is loaded first, the URL is queued with both flags false,
				// and message 1 is sent to the main handler.
				if(main.getOOBELoaded()) {
					PageManager.getInstance().stopLoading();
					PageManager.getInstance().load(url, "GET", null, true, true);
					return false;
				} else {
					main.load();
					PageManager.getInstance().load(url, "GET", null, false, false);

					Message msg = new Message();
					msg.what = 1;
					main.getHandler().sendMessage(msg);
					return false;
				}
				
			case NotificationUtil.MESSAGE:
				LinearLayout linear = new LinearLayout(main);
				linear.setOrientation(LinearLayout.VERTICAL);
				this.createTitle(linear);
				String message = mBundle.getString("message");
				
				this.createTextView(message, linear);
				RelativeLayout.LayoutParams linearLp = new RelativeLayout.LayoutParams(
						MATCH_PARENT, WRAP_CONTENT);
				linearLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				this.addView(linear,linearLp);
				
				RelativeLayout relative = new RelativeLayout(main);
				this.addContentImage(relative);
				linearLp = new RelativeLayout.LayoutParams(
						MATCH_PARENT, WRAP_CONTENT);
				linearLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				this.addView(relative,linearLp);
				
				return true;
		}
		
		return false;
	}
	
	private void createTitle(ViewGroup container) {
		ImageView mImageView = new ImageView(context);
		Bitmap titlebg = null;

		try {
			titlebg = ImageUtil.getBitmap("notification/tit.jpg");
		} catch (OutOfMemoryError ex) {
			OOM.collectMemory();
			try {
				titlebg = ImageUtil.getBitmap("notification/tit.jpg");
			} catch (OutOfMemoryError error) {
				OOM.collectMemory();
			}
		}

		if (titlebg != null) {
			try {
				// Scales the title to screen width and keeps the aspect ratio. For example, a
				// 480x60 image on a 720-wide screen becomes 720x90. If both attempts run out of
				// memory, the unscaled bitmap is kept.
				titlebg = ImageUtil.resize(titlebg, Settings
						.getScreenWidth(), (int) ((double) titlebg
						.getHeight() * ((double) Settings.getScreenWidth() / titlebg
						.getWidth())));
			} catch (OutOfMemoryError ex) { 
				OOM.collectMemory();
				try {
					titlebg = ImageUtil.resize(titlebg, Settings
							.getScreenWidth(), (int) ((double) titlebg
							.getHeight() * ((double) Settings.getScreenWidth() / titlebg
							.getWidth())));
				} catch (OutOfMemoryError error) { 
					OOM.collectMemory();
				}
			}
			mImageView.setImageBitmap(titlebg);
		} else {
			// Without a title image, the image view shows a plain black background instead.
			mImageView.setBackgroundColor(0xFF000000);
		}
		container.addView(mImageView);
		// Adds a 20-pixel-tall empty view as a gap below the title.
		container.addView(this.getLine(20));
	}
	
	private void createTextView(String text, ViewGroup container) {
		TextView mTextView = new TextView(context);
		// The message is parsed as HTML and indented by two full-width spaces, and
		// LinkMovementMethod makes its links clickable.
		mTextView.setText(Html.fromHtml("　　" + text));
		mTextView.setMovementMethod(LinkMovementMethod.getInstance());
		mTextView.setGravity(Gravity.LEFT);
		mTextView.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		container.addView (mTextView);
	}
	
	private void addContentImage(ViewGroup container) {
		Bitmap image = null;
		try {
			image = ImageUtil.getBitmap("notification/bottom_icon.png");
		} catch (OutOfMemoryError ex) {
			OOM.collectMemory();
			try {
				image = ImageUtil.getBitmap("notification/bottom_icon.png");
			} catch (OutOfMemoryError error) {
				OOM.collectMemory();
			}
		}
		
		// If the icon cannot be loaded, the bottom container is added empty.
		if (image != null) {
			ImageView imageView = new ImageView(context);
			imageView.setImageBitmap(image);
			imageView.setPadding(5, 5, 5, 5);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			container.addView(imageView,lp);			
		}
	}
	
	private View getLine(int height) {
		View lineView = new View(context);
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				WRAP_CONTENT, height);
		lineView.setLayoutParams(layout);
		return lineView;
	}
	
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {

				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// Returns to the current screen unless there is none or its root is OOBE; in
					// those cases the whole activity is finished.
					if(ScreenManager.getCurrent() != null) {
						MScreen ms = (MScreen)ScreenManager.getCurrent();
						if(!(ms.getRootComponent() instanceof OOBE)) {
							ScreenManager.getMainApp().setContentView(ScreenManager.getCurrent());
							break;
						}
					}
					
					ScreenManager.getMainApp().finish();
					break;
				default:
					break;
				}
			}
			// Every key and action is consumed, so nothing reaches other listeners.
			return true;
	}
}
