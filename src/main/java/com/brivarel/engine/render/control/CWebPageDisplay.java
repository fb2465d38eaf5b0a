/*
 * Acts as the full-screen root of a page: a vertical box sized to the screen that, when refreshed,
 * replaces and releases whatever root the current screen held and fires task 20 on its document.
 * It also handles the back and menu keys and the buttons of the system menu popup. Back first
 * tries a scroll registered through registerBack and handleBack, and fires the page's task 6 only
 * when there is nothing to scroll.
 */
package com.brivarel.engine.render.control;

import android.view.KeyEvent;
import android.view.View;

import com.brivarel.application.page.ExitDialogParameters;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.core.BoxLayout;
import com.brivarel.engine.render.core.Component;
import com.brivarel.engine.render.core.MScreen;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.engine.render.menu.SystemMenu;
import com.brivarel.entry.R;
import com.brivarel.platform.Settings;

public class CWebPageDisplay extends Component implements View.OnClickListener ,View.OnKeyListener{

    /**
     * Together with actor, the selector of the child that back should scroll to; when both are
     * null, back is not intercepted.
     */
    private String param;
	private CWebElement actor;

    @Override
    public boolean init() {
        setLayoutManager(new BoxLayout(1));
        setPrefWidth(Settings.getScreenWidth());
        setPrefHeight(Settings.getScreenHeight());
        return true;
    }

	public void refresh(Object data, Object param) {
        MScreen pageScreen = (MScreen) ScreenManager.getCurrent();
        if (pageScreen != null) {
            Component rootComponent = pageScreen.getRootComponent();
            CWebPageDisplay oldRoot = null;
            if (rootComponent instanceof CWebPageDisplay) {
                oldRoot = (CWebPageDisplay) rootComponent;
            }
            // A previous page root is detached before it is released; any other root is released
            // while still set, then replaced.
            if (oldRoot != null) {
                pageScreen.setRootComponent(null);
                oldRoot.release();
            } else if (rootComponent != null) {
                rootComponent.release();
            }
            pageScreen.setRootComponent(this);
            mDocument.fireTask(new Task(), 20);
        }
		super.refresh(data, param);
	}
	
	/**
	 * The screen reference is dropped before the base release, and the document is released last.
	 */
	public void release() {
	    setScreen(null);
		super.release();
		((CWebDocument) mDocument).release();
	}

	public void registerBack(CWebElement actor, String param) {
		this.actor = actor;
		this.param = param;
	}

	/**
	 * Returns true only when the registered slider had to scroll. When the target is already the
	 * current child, the registration is cleared and false is returned, so the key goes on to
	 * leave the page.
	 */
	public boolean handleBack() {
		boolean result = false;
		if(actor != null && param != null){
			CWebElement child = actor.findFirstElement(param);
			if(child != null && child.getDisplay() != null){
				Component newComponent = (Component)child.getDisplay();
				if(actor.getDisplay() instanceof CWebDisplaceDisplay) {
					CWebDisplaceDisplay display = (CWebDisplaceDisplay)actor.getDisplay();
					if(display.getCurChild() == newComponent){
						registerBack(null,null);
					}
					else{
						display.scrollToChild(newComponent);
						result = true;
					}
				}else if(actor.getDisplay() instanceof CWebSliderDisplay){
		            CWebSliderDisplay display = (CWebSliderDisplay)actor.getDisplay();
		            if(display.getCurChild() == newComponent){
		                registerBack(null,null);
		            }
		            else{
		                display.scrollToChild(newComponent);
		                result = true;
		            }
                }
			}
		}
		return result;
	}
	
	@Override
	public boolean onKey(int event, int param) {

	    boolean result = false;
	    switch (param) {
		case KeyEvent.KEYCODE_BACK: {
		    // Only event 13 acts on back and consumes it. After a successful scroll the
		    // registration is cleared, so the next back press fires task 6.
		    if(event == 13){
		    	if(handleBack()){
		    		registerBack(null,null);
		    	}
		    	else{
		    		mDocument.fireTask(new Task(),6);
		    	}
		    	result = true;
		    }
		    break;
		}
		case KeyEvent.KEYCODE_MENU: {
		    if(event == 13){
		        ScreenManager.postMessage(12, this);
		    }
		    // The menu key is consumed for every event but posts message 12 only on event 13.
		    result = true;
			break;
		}
		}
	    return result;
	}

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Consumes every key from the popup's view; only releasing the menu key dismisses the
        // popup.
        if (event.getAction() == KeyEvent.ACTION_UP){
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_MENU:
                    SystemMenu.getInstance().getPopupWindow().dismiss();
                    break;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v)
    {
        // Dismisses the popup first for every button, unknown ones included.
        SystemMenu.getInstance().getPopupWindow().dismiss();

        switch (v.getId())
        {
            // Settings posts message 14, quit posts message 2 with exit-dialog parameters, and
            // refresh fires task 5 on the document.
            case R.id.sys_menu_setting:
                ScreenManager.postMessage(14, null);
                break;
            case R.id.sys_menu_quit:
                ScreenManager.postMessage(2, new ExitDialogParameters());
                break;
            case R.id.sys_menu_refresh:
                mDocument.fireTask(new Task(),5);
                break;
            default:
                break;
        }
    }
}
