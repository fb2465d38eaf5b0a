/*
 * Turns a popup action's param into a screen-manager message, chosen by the lowercased popup kind.
 * For forms, context menus, navigation and share, it first checks that the actor has the matching
 * element type.
 */
package com.brivarel.engine.parser.action;

import com.brivarel.engine.parser.node.CWebDiv;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.parser.node.CWebForm;
import com.brivarel.engine.parser.node.CWebInput;
import com.brivarel.engine.parser.node.CWebMenu;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.engine.render.dialog.MAlertDialogParameters;

/**
 * Popup事务的处理类
 */
class PopupActionHandler extends ActionHandler {

	/**
	 * Popup命令
	 * @param actor 当前触发者
	 * @param type 为POPUP的常量
	 * @param url 触发后提交的url
	 * @param param 弹出的种类
	 */
	@Override
	public boolean execute(CWebElement actor, String type, String url, String param) {
		boolean hasHandled = false;
		//为null或0,就不作任何处理
		if(param == null || param.length() <= 0) return hasHandled;
		
		// Because the whole param is lowercased, the text after "alert:" or "webdialog:" is
		// lowercased too, so "alert:Saved" shows "saved".
		String s = param.toLowerCase();
		if (s.equals("form")) {
			//popup
			if (actor == null || !(actor instanceof CWebForm)) {
				// An actor of the wrong type makes execute return false and post nothing.
				return hasHandled;
			}
			ScreenManager.postMessage(7, actor.getDisplay());
		} else if (s.equals("contextmenu")) {
			if (actor == null || !(actor instanceof CWebMenu)) {
				return hasHandled;
			}
			ScreenManager.postMessage(15, actor.getDisplay());
		} else if (s.startsWith("alert:")) {
			MAlertDialogParameters dlgParams = 
				new MAlertDialogParameters(s.substring("alert:".length()));
		ScreenManager.postMessage(2, dlgParams);
		} else if (s.equals("navigation")) {
			if (actor == null || !(actor instanceof CWebDiv)) {
				return hasHandled;
			}
			ScreenManager.postMessage(8, actor.getDisplay());
		} else if (s.startsWith("webdialog:")) {
			String title = s.substring("webdialog:".length());
			// The webdialog message carries the url first and the title second.
			String[] data = new String[]{url, title};
			ScreenManager.postMessage(13, data);
		} else if (s.equals("webview")) {
			ScreenManager.postMessage(18, url);
		}else if (s.equals("share")) {
			if (actor == null || !(actor instanceof CWebInput)) {
				return hasHandled;
			}
			 ScreenManager.postMessage(21, actor.getDisplay());
		}
		// A kind that matches none of the branches still reaches this line and returns true
		// without posting anything.
		hasHandled = true;
		return hasHandled;
	}

}
