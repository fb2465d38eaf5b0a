/*
 * Plain holder passed as message 2's object; showAlert reads each field once, when it builds the
 * dialog.
 */
package com.brivarel.engine.render.dialog;

/**
 * What an alert dialog (message 2) shows: an asset icon (may be null), a title, a message, and
 * whether back may cancel it.
 */
public class MAlertDialogParameters {

	/**
	 * Name handed to ImageUtil.getBitmap; null shows no icon.
	 */
	public String icon;
	public String title;
	public String message;
	public boolean cancelable;

	public MAlertDialogParameters(String icon, String title, String message, boolean cancelable) {
		this.icon = icon;
		this.title = title;
		this.message = message;
		this.cancelable = cancelable;
	}

	/**
	 * An alert of the given text under the default title.
	 */
	public MAlertDialogParameters(String message) {
		this(null, "提示：", message, true);
	}
}
