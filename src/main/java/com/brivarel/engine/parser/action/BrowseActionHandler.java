/*
 * Posts the url to ScreenManager as message 18, ignoring actor and param; a null url fails without
 * posting.
 */
package com.brivarel.engine.parser.action;

import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.core.ScreenManager;

/**
 * Browse事务的处理类: 在CWebView中打开url
 */
class BrowseActionHandler extends ActionHandler {

	@Override
	public boolean execute(CWebElement actor, String type, String url, String param) {
		if (url == null) {
			return false;
		}
		ScreenManager.postMessage(18, url);
		return true;
	}
}
