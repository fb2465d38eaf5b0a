/*
 * Wraps an Android WebView so that browsing stays inside one domain and hands control back to the
 * app's own screen stack otherwise. init must succeed before use, because it creates the history
 * list and attaches the Client and ChromeClient. Client drives a cycle on each page: onPageStarted
 * posts message 4 once and records the URL. onPageFinished starts a 400 timer, and on timeout
 * message 5 is posted and the URL is appended to mHistory. goBack and stopLoading read that
 * history, and backToBrivaRel leaves and destroys the view when it runs out or the domain changes.
 */
package com.brivarel.engine.render.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivarel.application.page.ExitDialogParameters;
import com.brivarel.application.page.PageManager;
import com.brivarel.engine.base.ITimer;
import com.brivarel.engine.base.Timer;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.engine.render.dialog.MAlertDialogParameters;
import com.brivarel.engine.render.menu.SystemMenu;
import com.brivarel.entry.R;
import com.brivarel.platform.Settings;
import com.brivarel.util.L;
import com.brivarel.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class CWebView extends WebView implements View.OnKeyListener, View.OnClickListener {
	
	private final String TAG = "WebView";
	
	private String mCurrentURL;
	
	private boolean isProgressShowing;
	
	private boolean isPageLoading;
	private Vector<String> mHistory;
	
	private Timer mTimer;

	public CWebView(Context context) {
		super(context);
	}

	/**
	 * Returns false, with no listeners or history set, if requestFocus fails or any setting
	 * throws.
	 */
	public boolean init() {
		boolean result = false;
		
		try {			
			WebSettings settings = this.getSettings();
			
			settings.setSavePassword(false);
			settings.setSaveFormData(false);
			settings.setJavaScriptEnabled(true);
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			settings.setUserAgentString(Settings.getUserAgent());
			
		    this.setFocusable(true);
		    this.setFocusableInTouchMode(true);
		    
		    if(this.requestFocus()) {
		    	this.setOnKeyListener(this);
		    	
		    	isProgressShowing = false;
		    	isPageLoading = false;
		    	
		    	mHistory = new Vector<String>();  
		    	mTimer = null;
		    	
		    	this.setWebViewClient(new Client());
		    	this.setWebChromeClient(new ChromeClient());
		    	
		    
		    	result = true;
		    }
		}catch (Exception e){
		}
		
		return result;
	}
	
	public void onMenuPressed() {
		popMenu();
	}
	
	/**
	 * Returns true only when the new URL's domain differs from the current one, a current URL
	 * exists and the new domain equals Settings.getDomain(). In that case the page is reloaded
	 * through PageManager and this view is torn down. A first load, where mCurrentURL is null, or
	 * a jump to any other domain stays in the web view.
	 */
	private boolean isDomainChanged(String url) {
		boolean isChanged = true;
		String domain = StringUtil.getDomain(url);
		
		if (!domain.equals(StringUtil.getDomain(mCurrentURL))) {
			if (mCurrentURL != null && domain.equals(Settings.getDomain()))
				PageManager.getInstance().load(url, "GET", null, true, true);
			else
				isChanged = false;
		} else {
			isChanged = false;
		}
		
		if(isChanged)
			this.backToBrivaRel();
		
		return isChanged;
	}
	
    @Override  
    public void goBack() {
    	// The top entry is usually the page now shown, because addToHistory stores mCurrentURL.
    	// With history [A, B] and current B, B is popped and matches, the recursion pops A, and A
    	// is loaded.
    	if (mHistory != null && mHistory.size() > 0) {
    		String url = mHistory.remove(mHistory.size()-1);
    		if (url.equals(mCurrentURL)) 
    			goBack();
    		else
    			this.loadUrl(url);
    	} else {
    		backToBrivaRel();
    	}
    }
    
    public void backToBrivaRel() {
    	ScreenManager.goBack();
    	
		// Calls super.stopLoading directly, since the override below would call backToBrivaRel
		// again while history is empty.
		super.stopLoading();
		super.destroy();
    }
    
    private void popMenu() {
		SystemMenu mSystemMenu = SystemMenu.getInstance();
		
		if(mSystemMenu.getPopupWindow() != null && mSystemMenu.getPopupWindow().isShowing()) {
			mSystemMenu.getPopupWindow().dismiss();
		}
		else {
			ScreenManager.postMessage(12, this);
		}
    }
 
    @Override  
    public boolean onKey(View v, int keyCode, KeyEvent event) {
    	// Actions happen only on key release.
    	if (event.getAction() == KeyEvent.ACTION_UP){

			switch(keyCode){
				case KeyEvent.KEYCODE_BACK:
					goBack();
					break;
				case KeyEvent.KEYCODE_MENU:
					popMenu();
					break;
				default:
					break;
    		}
    	}

		// Back and menu are consumed, including ACTION_DOWN; other keys go on to the page.
		return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU;
    }
    
    public void onClick(View v) {
    	// The popup is dismissed before acting on the chosen menu item.
    	SystemMenu.getInstance().getPopupWindow().dismiss();
    	switch (v.getId()) {
    	case R.id.web_menu_setting:
    		ScreenManager.postMessage(14, null);
    		break;
    	case R.id.web_menu_back:
    		backToBrivaRel();
    		break;
    	case R.id.web_menu_refresh:
    		this.reload();
    		break;
    	case R.id.web_menu_quit:
    		ScreenManager.postMessage(2, new ExitDialogParameters());
    		break;
    	}
    }
    
    @Override
    public void stopLoading() {
    	// Nothing loaded yet: leave the web view instead
    	if (mHistory != null && mHistory.size() <= 0) {
    		backToBrivaRel();
    	} else {
    		super.stopLoading();
    	}
    }
    
    class Client extends WebViewClient implements ITimer {
    	
    	@Override
    	public void onLoadResource(WebView view, String url) {
    		L.d(TAG, "onLoadResource : [" + url + "]");
    	}
    	
    	@Override  
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		isPageLoading = true;
    		if (!isDomainChanged(url)) {
	    		if (!isProgressShowing) {
	    			ScreenManager.postMessage(4, null);
					isProgressShowing = true;
	    		}
	    		mCurrentURL = url;
    		}
    	}
    	
		@Override
		public void onPageFinished(WebView view, String url) {
			isPageLoading = false;
			
			// The timer is created lazily and cleared in doTimeout, so each finished page gets a
			// fresh one unless one is still pending.
			if (mTimer == null) {
				mTimer = new Timer(400, this, this);
			}
	    	if(!mTimer.isStarted()) 
	    		mTimer.start();
			// The initial scale is set to 50 after every finished page.
			view.setInitialScale(50);
		}
	   
    	@Override  
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// The cache is cleared on every intercepted link, and malformed URLs are silently
    		// dropped.
    		view.clearCache(true);
    		URL u;
    		try {
    			u = new URL(url);
    			if (L.DEBUG)
    				L.d(TAG, "shouldOverrideUrlLoading host : " + u.getHost());
    			
    			if (!isDomainChanged(url))
    				view.loadUrl(url);
    		} catch (MalformedURLException e) {}
    		
    		// Returning true keeps WebView from loading the URL itself; loading happens only
    		// through the loadUrl call above.
    		return true; 
    	}

    	public void doTimeout(Timer t) {
    		// If another page started within the delay, isPageLoading is still true, so the
    		// progress stays and nothing is recorded.
    		if(isProgressShowing && !isPageLoading) {
    			ScreenManager.postMessage(5, "");
    			isProgressShowing = false;
    			addToHistory();
    		}
    		mTimer.stop();
    		mTimer = null;
    	}
    	
    	private void addToHistory() {
    		if (mHistory != null) {
    			if (mHistory.size() > 0) {
	    			if (mCurrentURL.equals(mHistory.elementAt(mHistory.size()-1))) return;
    			}
    			// The oldest entry is dropped before adding, so the list peaks at max plus one:
    			// with a max of 10, an 11-entry list drops to 10 and grows back to 11.
    			if (mHistory.size() > Settings.getMaxBackStackSize()) {
    				mHistory.remove(0);
    			}
    			mHistory.add(mCurrentURL);
    		}
    	}
    }
    
    class ChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// Non-empty alerts are shown through the app's own dialog and cancelled in the page;
			// empty ones fall back to WebView's default handling.
			if (message.length() != 0){
				ScreenManager.postMessage(2, new MAlertDialogParameters(null, "提示：", message, true));
				result.cancel();
				return true;
			}else {
				return false;
			}
		}
	}
}
