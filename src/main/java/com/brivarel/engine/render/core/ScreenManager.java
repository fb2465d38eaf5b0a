/*
 * Keeps the application screen and the web view in static fields and turns numbered messages into
 * Android UI. Any thread may call postMessage, and the main-looper handler passes each message to
 * handleMessage. That method switches on the number and casts obj to whatever that number carries.
 * The progress dialog, the popup and the input waiting for a scan each live in one static field,
 * so at most one of each is open. Popups anchor on the screen that init set, so init must run
 * before they are asked for.
 */
package com.brivarel.engine.render.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brivarel.application.download.DownloadNotification;
import com.brivarel.application.page.ExitDialogParameters;
import com.brivarel.application.page.PageManager;
import com.brivarel.engine.parser.attribute.dom.InputDOM;
import com.brivarel.engine.parser.attribute.dom.MenuDOM;
import com.brivarel.engine.parser.node.CWebInput;
import com.brivarel.engine.render.control.CWebView;
import com.brivarel.engine.render.dialog.MAlertDialogParameters;
import com.brivarel.engine.render.menu.SystemMenu;
import com.brivarel.entry.Main;
import com.brivarel.platform.Settings;
import com.brivarel.util.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Holds the screen Main shows and runs every UI message the engine posts, on the main looper,
 * as a plain Android dialog, popup, toast or intent.
 */
public class ScreenManager {

	/** Request code of the barcode scan; Main hands its result to onActivityResult. */
	public static final int SCAN_REQUEST = 20;

	/**
	 * FONT_NAMES and FONT_SIZES are parallel, as are CACHE_NAMES and CACHE_SIZES. A stored setting
	 * index selects both the label and the value.
	 */
	private static final String[] FONT_NAMES = {"小", "中", "大"};
	private static final int[] FONT_SIZES = {15, 18, 25};
	private static final String[] CACHE_NAMES = {"1M", "2M", "4M", "10M", "20M"};
	private static final int[] CACHE_SIZES = {1, 2, 4, 10, 20};

	/**
	 * Bound to the main looper, so handleMessage always runs on the UI thread, whichever thread
	 * posted.
	 */
	private static final Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			ScreenManager.handleMessage(msg.what, msg.obj);
		}
	};

	/**
	 * The screen set by init; goBack and every popup return to it or anchor on it.
	 */
	private static View mCurrent;
	/**
	 * Non-null only while message 18's web view is shown. The progress dialog's cancel checks it
	 * to choose what to stop.
	 */
	private static CWebView mWebView;
	private static ProgressDialog mProgress;
	/**
	 * The input whose scan is pending. It is cleared once the scan's result is handled, so a later
	 * result with no input is ignored.
	 */
	private static Component mScanInput;
	private static PopupWindow mPopup;

	/**
	 * The screen of the application; the web view and notification screens return to it.
	 */
	public static View getCurrent() {
		return mCurrent;
	}

	/**
	 * Main hands in the screen it shows; the activity itself is always Main.getInstance().
	 */
	public static void init(View screen) {
		mCurrent = screen;
	}

	public static Main getMainApp() {
		return Main.getInstance();
	}

	/**
	 * Leaves the web view for the application screen.
	 */
	public static void goBack() {
		mWebView = null;
		getMainApp().setContentView(mCurrent);
		mCurrent.requestFocus();
	}

	public static void postMessage(int what) {
		postMessage(what, null);
	}

	/**
	 * obj is kept as the message's object, which is also what removeMessages matches on.
	 */
	public static void postMessage(int what, Object obj) {
		mHandler.obtainMessage(what, obj).sendToTarget();
	}

	/**
	 * Drops the messages about obj that still wait, such as a cancelled download's progress.
	 */
	public static void removeMessages(int what, Object obj) {
		mHandler.removeMessages(what, obj);
	}

	/**
	 * A scan answered with RESULT_OK sets its SCAN_RESULT into the input that asked for it.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SCAN_REQUEST && mScanInput != null) {
			// The scan result goes into the input's document and DOM; the display only redraws it.
			CWebInput input = (CWebInput) mScanInput.getDocument();
			if (resultCode == Activity.RESULT_OK && data != null) {
				input.setValue(data.getStringExtra("SCAN_RESULT"), null, null);
			}
			// The box shows what the form holds: the code, or the emptied value of a cancelled scan.
			input.setContent(((InputDOM) input.getDOM()).value);
			mScanInput.invalidate();
			mScanInput.repaint();
			mScanInput = null;
		}
	}

	private static void handleMessage(int what, Object obj) {
		final Main app = getMainApp();
		switch (what) {
		// Each case casts obj to the type its message number is posted with; a wrong type throws
		// ClassCastException on the UI thread.
		case 2:
			showAlert(app, (MAlertDialogParameters) obj);
			break;
		case 3:
			editInput(app, (Component) obj);
			break;
		case 4:
			// A load leaves the page a popup belongs to.
			dismissPopup();
			// A second load message while the dialog is up does not stack another dialog.
			if (mProgress == null) {
				// Cancelling stops the web view's load, or the page's, which falls back to the
				// last page when nothing was shown yet.
				mProgress = ProgressDialog.show(app, null, "正在加载...", true, true, d -> {
					mProgress = null;
					if (mWebView != null) {
						mWebView.stopLoading();
					} else {
						PageManager.getInstance().stopLoading();
						PageManager.getInstance().checkPageState();
					}
				});
			}
			break;
		case 5:
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
			break;
		case 7:
			popup(app, (Component) obj, Gravity.CENTER);
			break;
		case 8:
			popup(app, (Component) obj, Gravity.TOP);
			break;
		case 15:
			MenuDOM menu = (MenuDOM) ((Component) obj).getDocument().getDOM();
			// A menu whose align is 8108 drops from the top; every other align rises from the
			// bottom.
			popup(app, (Component) obj, menu.align == 8108 ? Gravity.TOP : Gravity.BOTTOM);
			break;
		case 9:
			new AlertDialog.Builder(app).setTitle("错误").setMessage("页面加载失败！")
					.setPositiveButton("确定", null).show();
			break;
		case 12:
			// A View owner also anchors the menu; any other owner uses the application screen.
			SystemMenu.getInstance().show(obj, obj instanceof View ? (View) obj : mCurrent);
			break;
		case 13:
			// obj carries the page address in [0] and the dialog title in [1].
			String[] data = (String[]) obj;
			WebView web = new WebView(app);
			web.setWebViewClient(new WebViewClient());
			web.loadUrl(data[0]);
			new AlertDialog.Builder(app).setTitle(data[1]).setView(web)
					.setPositiveButton("关闭", null).show();
			break;
		case 14:
			showSettings(app);
			break;
		case 17:
			pickDate(app, (Component) obj);
			break;
		case 18:
			// The web view replaces the screen as content until goBack restores mCurrent.
			mWebView = new CWebView(app);
			app.setContentView(mWebView);
			mWebView.init();
			mWebView.loadUrl((String) obj);
			break;
		case 19:
			Toast.makeText(app, (String) obj, Toast.LENGTH_SHORT).show();
			break;
		case 20:
			// Set before the scanner starts, so the result arriving through Main finds its input.
			mScanInput = (Component) obj;
			try {
				app.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), SCAN_REQUEST);
			} catch (ActivityNotFoundException e) {
				// With no scanner installed, this runs the same path as a cancelled scan, so the
				// box is reset and mScanInput is cleared.
				onActivityResult(SCAN_REQUEST, Activity.RESULT_CANCELED, null);
				Toast.makeText(app, "未找到条码扫描程序", Toast.LENGTH_SHORT).show();
			}
			break;
		case 21:
			InputDOM dom = (InputDOM) ((Component) obj).getDocument().getDOM();
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, dom.value);
			app.startActivity(Intent.createChooser(share, "分享"));
			break;
		case 23:
			((DownloadNotification) obj).handleMessage();
			break;
		default:
			break;
		}
	}

	/**
	 * The exit alert asks for confirmation and finishes the activity; any other alert just shows.
	 */
	private static void showAlert(final Activity app, MAlertDialogParameters p) {
		// cancelable decides whether back dismisses the alert.
		AlertDialog.Builder b = new AlertDialog.Builder(app).setTitle(p.title).setMessage(p.message)
				.setCancelable(p.cancelable);
		if (p.icon != null) {
			b.setIcon(new BitmapDrawable(app.getResources(), ImageUtil.getBitmap(p.icon)));
		}
		if (p instanceof ExitDialogParameters) {
			b.setPositiveButton("确定", (d, w) -> app.finish()).setNegativeButton("取消", null);
		} else {
			b.setPositiveButton("确定", null);
		}
		b.show();
	}

	/**
	 * Edits a text, number or password input; the text is set as the input's value and content.
	 */
	private static void editInput(Activity app, final Component display) {
		InputDOM dom = (InputDOM) display.getDocument().getDOM();
		final EditText edit = new EditText(app);
		// Input type 8008 gets a masked password field and 8011 a number field; every other type
		// is plain text.
		if (dom.type == 8008) {
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else if (dom.type == 8011) {
			edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			edit.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		// Only a positive maxLength limits the typed length.
		if (dom.maxLength > 0) {
			edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(dom.maxLength)});
		}
		edit.setText(dom.value == null ? "" : dom.value);
		new AlertDialog.Builder(app).setTitle(dom.title).setView(edit)
				.setPositiveButton("确定", (d, w) -> setInput(display, edit.getText().toString()))
				.setNegativeButton("取消", null).show();
	}

	/**
	 * Starts at the input's yyyy-MM-dd value, or today.
	 */
	private static void pickDate(Activity app, final Component display) {
		InputDOM dom = (InputDOM) display.getDocument().getDOM();
		Calendar c = Calendar.getInstance();
		if (dom.value != null) {
			try {
				// An unparsable value leaves the calendar at today.
				c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(dom.value));
			} catch (java.text.ParseException e) {
			}
		}
		// The picker's month starts at 0, so month 0 is written as 01. The year is zero-padded to
		// four digits and day to two.
		new DatePickerDialog(app, (v, y, m, day) -> setInput(display, String.format("%04d-%02d-%02d", y, m + 1, day)),
				c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	private static void setInput(Component display, String value) {
		// setValue changes the value and saveContent stores it as the content; the display then
		// lays out and draws again.
		CWebInput input = (CWebInput) display.getDocument();
		input.setValue(value, null, null);
		input.saveContent();
		display.invalidate();
		display.repaint();
	}

	/**
	 * Shows a display of the page alone in a popup screen, shown even if its style hides it in
	 * the page. It leaves its parent while popped and goes back to the same place on dismiss.
	 */
	private static void popup(Activity app, final Component display, int gravity) {
		// Any popup already shown is closed first, so its display goes back before this one is
		// taken.
		dismissPopup();
		final Component parent = display.getParent();
		// The index and visibility are saved so the dismiss listener can put the display back
		// exactly as it was.
		final int index = parent.getComponentIndex(display);
		final boolean visible = display.mStyle.visibility;
		parent.remove(display);
		// Forced visible, because a display hidden in the page still has to lay out and draw in
		// the popup.
		display.mStyle.visibility = true;
		final MScreen screen = new MScreen(app);
		screen.setRootComponent(display);
		// Laid out before the window is built, because the popup's height comes from the display's
		// height.
		display.validate();
		display.invalidate();
		mPopup = new PopupWindow(screen, ViewGroup.LayoutParams.MATCH_PARENT, display.getHeight(), true);
		mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopup.setOutsideTouchable(true);
		mPopup.setOnDismissListener(() -> {
			mPopup = null;
			screen.setRootComponent(null);
			display.mStyle.visibility = visible;
			// Put back straight into the child vector at the saved index, with its parent and
			// screen set by hand.
			parent.mChildren.insertElementAt(display, index);
			display.mParent = parent;
			display.setScreen(parent.getScreen());
			parent.invalidate();
			parent.repaint();
		});
		mPopup.showAtLocation(mCurrent, gravity, 0, 0);
	}

	/**
	 * Closes the popup of message 7, 8 or 15, if one is shown.
	 */
	public static void dismissPopup() {
		if (mPopup != null) {
			mPopup.dismiss();
		}
	}

	/**
	 * Font size and cache size; confirming saves them and rebuilds the HTTP headers.
	 */
	private static void showSettings(Activity app) {
		LinearLayout box = new LinearLayout(app);
		box.setOrientation(LinearLayout.VERTICAL);
		// The radio groups are made in this order, so the font choices appear above the cache
		// choices.
		final RadioGroup fonts = choices(app, box, "字体大小", FONT_NAMES, Settings.fontIndex);
		final RadioGroup caches = choices(app, box, "缓存大小", CACHE_NAMES, Settings.cacheIndex);
		new AlertDialog.Builder(app).setTitle("设置").setView(box)
				.setPositiveButton("确定", (d, w) -> saveSettings(fonts.getCheckedRadioButtonId() - 1,
						caches.getCheckedRadioButtonId() - 1))
				.setNegativeButton("取消", null).show();
	}

	/**
	 * Button i has id i + 1; a setting outside the names (a short settings record) checks none.
	 */
	private static RadioGroup choices(Activity app, LinearLayout box, String label, String[] names, int checked) {
		TextView title = new TextView(app);
		title.setText(label);
		box.addView(title);
		RadioGroup group = new RadioGroup(app);
		group.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < names.length; i++) {
			RadioButton button = new RadioButton(app);
			button.setId(i + 1);
			button.setText(names[i]);
			group.addView(button);
		}
		// An index outside the names leaves every button unchecked, which saveSettings then reads
		// as keep.
		if (checked >= 0 && checked < names.length) {
			group.check(checked + 1);
		}
		box.addView(group);
		return group;
	}

	/**
	 * An index left unchecked (below 0) keeps its setting.
	 */
	private static void saveSettings(int font, int cache) {
		if (font >= 0) {
			Settings.fontIndex = font;
			// Index 1 gives a font size of 18.
			Settings.setCustomerFontSize(FONT_SIZES[font]);
		}
		if (cache >= 0) {
			Settings.cacheIndex = cache;
			// Sizes are megabytes turned into bytes; index 2 gives 4 * 1024 * 1024 = 4194304.
			Settings.setMaxCacheSize(CACHE_SIZES[cache] * 1024 * 1024);
		}
		// Saved first; the headers are then rebuilt from the new values.
		Settings.saveUserSettings();
		Settings.getInstance().generateHeaders();
	}
}
