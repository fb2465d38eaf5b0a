package com.brivarel.application.page;

import com.brivarel.application.page.history.History;
import com.brivarel.application.page.history.IVisitPageListener;
import com.brivarel.engine.base.IEventHandler;
import com.brivarel.engine.io.IOManager;
import com.brivarel.engine.parser.WebParser;
import com.brivarel.engine.render.WebRender;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.util.L;

/**
 * This class is the core module in the logical layer. The overall controls and management of pages
 * all through this module.
 *
 */
public class PageManager {

    private static PageManager mSingleton = null;

    private Page mCurPage;

    private Page mLastPage;

    /** Whether the last load put mLastPage into history. */
    private boolean mLastPushed;

    private static int mPageCounter;

    /**
     * This is static. It is set once a page enters history and is never cleared here, after which
     * onPause stops the current load.
     */
    private static boolean shouldStopLoading;

    private IVisitPageListener visitPageListener;

    private Object pageLoadDlg;

    private static ExitDialogParameters mExitDlg;

    private boolean isShowPageLoadDlg;

    /**
     * Constructor.
     * 
     */
    private PageManager() {
    }

    /**
     * The engine modules are created only on the first call. getInstance calls this again after
     * exit.
     */
    public synchronized static void init() {
        if (mSingleton == null) {
            mSingleton = new PageManager();

            mSingleton.visitPageListener = History.getInstance();
            shouldStopLoading = false;
            mPageCounter = 0;
            mExitDlg = new ExitDialogParameters();
            IOManager.init();
            WebParser.init();
            WebRender.init();
        }
    }

    /**
     * Get the single instance of the PageManager class.
     * 
     * @return the PageManager instance
     */
    public synchronized static PageManager getInstance() {
        if (mSingleton == null) {
            init();
        }
        return mSingleton;
    }

    /**
     * Notify the WebParser to continue working when the Browser is re-activated.
     * 
     * @see com.brivarel.engine.parser.WebParser
     */
    public synchronized static void onResume() {
        if (mSingleton != null) {
            WebParser.onResume(mSingleton.mCurPage);

        }
    }

    /**
     * Suspend the WebParser and the IOManager when the Browser deactivated.
     * 
     * @see com.brivarel.engine.parser.WebParser
     * @see com.brivarel.engine.io.IOManager
     */
    public synchronized static void onPause() {
        // Loading is stopped only after some page has been pushed to history. The parser and IO
        // are paused in every case.
        if (mSingleton != null && shouldStopLoading) {
            mSingleton.stopLoading();
        }

        WebParser.onPause();
        IOManager.onPause();
    }

    /**
     * Release the modules in the engine.
     * 
     * @see com.brivarel.application.page.history.History
     * @see com.brivarel.engine.parser.WebParser
     * @see com.brivarel.engine.render.WebRender
     * @see com.brivarel.engine.io.IOManager
     */
    public synchronized static void exit() {
        // The singleton is dropped, so the next getInstance builds a new manager and engine.
        if (mSingleton != null && mSingleton.mCurPage != null) {
            mSingleton.mCurPage.reset(true);
            mSingleton.visitPageListener = null;
        }
        History.exit();
        WebParser.exit();
        WebRender.exit();
        IOManager.exit();
        mSingleton = null;
    }

    private int push(Page newPage) {
        int result = -1;
        if (visitPageListener != null) {
            // Returns 0 only when the listener accepted the page, otherwise -1.
            if (visitPageListener.push(newPage) == 0) {
                shouldStopLoading = true;
                result = 0;
            }
        }
        return result;
    }

    private Page pop() {
        Page page = null;
        if (visitPageListener == null) {
            if (L.DEBUG) {
                L.d("PageManager", "VisitPageListener hasn't been created");
            }
            return null;
        } else {
            // This is null when history is empty.
            page = visitPageListener.pop();
        }
        return page;
    }

    public Page getCurrent() {
        return mCurPage;
    }

    /**
     * Handle the 'Go to last page' event
     */
    public void goBack() {
        // Only a page the parser has marked shown can go back.
        if (mCurPage != null && mCurPage.isShow()) {
            Page poppedPage = pop();
            if (poppedPage == null) {
                // Empty history asks to exit instead.
                ScreenManager.postMessage(2, mExitDlg);
                return;
            }
            stopLoading();
            // A popped page with a usable document is shown again as it is, and the current page
            // is released. Otherwise the current page becomes mLastPage and the popped one is
            // reloaded with operation 6, so checkPageState can return to mLastPage if the reload
            // is stopped.
            if (poppedPage.inNormalState() && poppedPage.getDocument() != null) {
                mCurPage.reset(true);
                mCurPage = null;
                mCurPage = poppedPage;
                mCurPage.pop();
            } else {
                mCurPage.hide();
                mLastPage = mCurPage;
                mCurPage = poppedPage;
                mCurPage.setCurOperation(6);
                reload(mCurPage);
            }
        }

    }

    /**
     * Called by load(), to construct a new Page object
     * 
     * @see load()
     */
    private Page createPage(String url, IEventHandler sponsor) {
        Page p = new Page();
        // IDs start at 1 and are used up even when init fails.
        p.setID(++mPageCounter);
        if (!p.init(url, sponsor)) {
            p = null;
        }
        return p;
    }

    /**
     * Reset the given page and start loading it again.
     */
    public void reload(Page page) {
        if (page != null) {

            // The document is kept. Only state, stream and counters are cleared.
            page.reset(false);
            page.start();
        }

    }

    /**
     * Load a new page from the given URL.
     */
    public Page load(String url, String method, IEventHandler sponsor,
            boolean showProgress, boolean pushStack) {
        Page page = null;
        // An empty URL closes any load dialog and returns null.
        if (url == null || url.length() == 0) {

            this.showPageLoadDialog(false);

            return page;
        }

        if (L.DEBUG) {
            L.d("PageManager", "Load page from URL (" + url + ")");
        }

        // Hide the current visiting page
        if (mCurPage != null) {
            mCurPage.hide();
        }

        Page newPage = createPage(url, sponsor);

        if (newPage == null) {
            this.showPageLoadDialog(false);

        } else {
            // Only pages that got a document go into history.
            mLastPushed = false;
            if (mCurPage != null && mCurPage.getDocument() != null && pushStack) {
                mLastPushed = push(mCurPage) == 0;
            }
            mLastPage = mCurPage;
            mCurPage = newPage;
            // Method and progress flag must be set before start, which reads both.
            mCurPage.setReqMethod(method);
            mCurPage.setProgressBar(showProgress);
            // Operation 4 lets checkPageState restore the previous page if this load is stopped
            // early.
            mCurPage.setCurOperation(4);
            mCurPage.start();
            page = mCurPage;
        }
        return page;
    }

    /**
     * Stop the current page
     * 
     * @see Page.stop()
     */
    public void stopLoading() {
        if (mCurPage != null) {
            mCurPage.stop();
        }

    }

    /**
     * Check the state of the current visiting page.
     */
    public void checkPageState() {
        if (mCurPage != null) {
            int oldOperation = mCurPage.getCurOperation();
            // The operation is cleared first, so a page is rolled back at most once.
            mCurPage.setCurOperation(999);
            if (oldOperation == 6) {
                if (mLastPage != null && mLastPage.getDocument() != null) {
                    mCurPage.hide();
                    push(mCurPage);
                    mCurPage = mLastPage;
                    mCurPage.pop(); 
                }
            } else if (oldOperation == 4) {
                // A previous page with a document that the load kept out of history is returned
                // to as it is; otherwise history gives the page still shown.
                Page tempPage = mLastPushed || mLastPage == null || mLastPage.getDocument() == null ? pop() : mLastPage;
                if (tempPage != null && tempPage instanceof Page) {
                    mCurPage = tempPage;
                    mCurPage.pop(); 
                }
            }
        }
    }

    /**
     * The method is invoked when the state of a page is changed. It change the state of the
     * "mCurPage", and hide the "mOldPage" based on its state.
     * 
     * @param page the page with different state
     * @param newstate new state to set
     * @param param extra parameter for the state changing
     * @see com.brivarel.application.page.Page.Page()
     */
    public void stateChanged(Page page, int newstate, Object param) {
        if (page == null || page != mCurPage) {
            return;
        }
        switch (newstate) {
        case Page.STATE_PARSING:
            // The previous page stays until the new one starts parsing.
            if (mLastPage != null && mLastPage != mCurPage) {
                mLastPage.hide();
            }
            break;
        case Page.STATE_DISPLAY:
            mCurPage.show();
            break;
        default:
            break;
        }
    }

    /**
     * Notify the module that an element of the page has downloaded. Call immediately after the
     * downloading of each page element completed, referring to the progress status.
     * 
     * @param p the page with Elements to be set
     * @param message An message string to be displayed in the bottom.
     * @see com.brivarel.application.page.Page
     */
    public void elementDownloaded(Page p, String message) {
    }

    public void setPageLoadDlg(Object dlg) {
        pageLoadDlg = dlg;
        if (L.DEBUG) {
            L.d("PageManager", "set pageload dialog" + pageLoadDlg);
        }
    }

    /**
     * Open a dialog which show the page loading info. OR close the dialog.
     */
    public void showPageLoadDialog(boolean showit) {

        // isShowPageLoadDlg has been set
        if (isShowPageLoadDlg && showit) {
            return;
        }

        // A repeated show is dropped, while hide is always posted. The flag doubles as the busy
        // check before loading a link.
        isShowPageLoadDlg = showit;
        ScreenManager.postMessage(showit ? 4 : 5, null);

    }

    public boolean isShowPageLoadDlg() {
        return isShowPageLoadDlg;
    }

    /**
     * Update the dialog which show the page loading info. Show the total bytes when the begin
     * downloading. Update with the downloaded bytes when the downloading completed.
     * 
     * @param percent the percent of the downloaded page
     */
    public void updatePageLoadDialog(int percent) {
    }

    public void updateDownLoadDialog(Object progress) {
    }

}
