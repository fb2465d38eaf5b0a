/*
 * Opens messaging addressed to smsto: plus the url through ACTION_SENDTO. param, when present,
 * fills the sms_body extra, and a null url fails.
 */
package com.brivarel.engine.parser.action;

import android.content.Intent;
import android.net.Uri;

import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.entry.Main;

/**
 * SMS事务的处理类: 打开短信编辑, url为号码, param为短信内容
 */
class SMSActionHandler extends ActionHandler {

	@Override
	public boolean execute(CWebElement actor, String type, String url, String param) {
		if (url == null) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + url));
		if (param != null) {
			intent.putExtra("sms_body", param);
		}
		Main.getInstance().startActivity(intent);
		return true;
	}
}
