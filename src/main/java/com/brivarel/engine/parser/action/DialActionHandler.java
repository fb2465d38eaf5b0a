/*
 * Prefixes url with tel: and starts the dialer through Main, which shows the number without
 * calling it; a null url fails.
 */
package com.brivarel.engine.parser.action;

import android.content.Intent;
import android.net.Uri;

import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.entry.Main;

/**
 * Dial事务的处理类: 以url中的号码打开拨号界面
 */
class DialActionHandler extends ActionHandler {

	@Override
	public boolean execute(CWebElement actor, String type, String url, String param) {
		if (url == null) {
			return false;
		}
		Main.getInstance().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + url)));
		return true;
	}
}
