/*
 * Shows the system menu as a bottom popup. It picks the web layout when the owner is a CWebView
 * and the page layout otherwise, then wires each listed item's clicks and keys to the owner. Focus
 * goes to the menu content so key presses reach the owner's key listener.
 */
package com.brivarel.engine.render.menu;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.brivarel.engine.render.control.CWebView;
import com.brivarel.entry.R;

/**
 * The system menu (message 12): a popup at the bottom of the screen holding the sys_menu items
 * for a page or the web_menu items for the web view, whose clicks and keys go to that owner.
 */
public class SystemMenu {

	/**
	 * Made on the first getInstance call and kept for the life of the process.
	 */
	private static SystemMenu mInstance;

	/**
	 * Every id listed here must exist in its layout, or findViewById returns null and setting a
	 * listener on it fails.
	 */
	private static final int[] SYS_ITEMS = {R.id.sys_menu_refresh, R.id.sys_menu_setting, R.id.sys_menu_quit};
	private static final int[] WEB_ITEMS = {R.id.web_menu_back, R.id.web_menu_refresh, R.id.web_menu_setting, R.id.web_menu_quit};

	private PopupWindow mPopupWindow;

	public static SystemMenu getInstance() {
		if (mInstance == null) {
			mInstance = new SystemMenu();
		}
		return mInstance;
	}

	/**
	 * Null until the menu is first shown.
	 */
	public PopupWindow getPopupWindow() {
		return mPopupWindow;
	}

	/**
	 * owner is a CWebView or a CWebPageDisplay; either listens for the clicks and keys of its items.
	 */
	public void show(Object owner, View anchor) {
		boolean web = owner instanceof CWebView;
		View content = LayoutInflater.from(anchor.getContext()).inflate(web ? R.layout.web_menu : R.layout.sys_menu, null);
		content.setFocusableInTouchMode(true);
		// The owner must implement both OnKeyListener and OnClickListener, or these casts throw
		// ClassCastException.
		content.setOnKeyListener((View.OnKeyListener) owner);
		for (int id : web ? WEB_ITEMS : SYS_ITEMS) {
			View item = content.findViewById(id);
			item.setOnClickListener((View.OnClickListener) owner);
			item.setOnKeyListener((View.OnKeyListener) owner);
		}
		// Each show builds a new window and replaces the field, so getPopupWindow returns the
		// latest menu.
		mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the menu close it.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
		// Focus needs the focusable-in-touch-mode flag set above, so that keys reach the owner.
		content.requestFocus();
	}
}
