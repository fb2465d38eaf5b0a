/*
 * Keeps a process-wide back stack of pages behind a lazily created singleton: getInstance builds
 * it on first use, push and pop change the stack under a shared static lock, and exit empties it
 * and drops the instance so the next getInstance starts over. Once the stack holds as many pages
 * as the cap, each push resets the page sitting cap places below the top instead of removing it,
 * so only the newest pages keep their content.
 */
package com.brivarel.application.page.history;

import com.brivarel.application.page.Page;
import com.brivarel.platform.Settings;
import com.brivarel.util.L;

import java.util.EmptyStackException;
import java.util.Stack;

public class History implements IVisitPageListener {

    private static final String TAG = "history";

    private static History instance = null;
    private static Object mLock = new Object();


    private Stack<Page> mPageStack;
    private int mPageStackSize;

    private static boolean init() {
        if (instance == null) {
            instance = new History();

            // reset max page stack size
            int _size = Settings.getMaxBackStackSize();
            // The cap is the smaller of the setting and 10; a setting of 25 gives 10, a setting of
            // 6 gives 6.
            instance.mPageStackSize = _size < 10 ? _size : 10;

            instance.mPageStack = new Stack<Page>();
        }
        return true;
    }

    public static History getInstance() {
        if ((instance == null) && !init()) {
            if (L.DEBUG) {
                L.d(TAG, "create History failed");
            }
        }
        return instance;
    }

    /**
     * After this, getInstance builds a fresh instance with an empty stack and reads the cap from
     * settings again.
     */
    public static void exit() {
        if (instance != null) {
            if (instance.mPageStack != null) {
                instance.mPageStack.removeAllElements();
                instance.mPageStack = null;
            }

            if (L.DEBUG) {
                L.d(TAG, "Exit History");
            }

            instance = null;
        }
    }

    @Override
    public Page pop() {
        // Returns null when the stack was never created or is empty, so callers get null rather
        // than an exception.
        Page _page = null;

        if (mPageStack == null) {
            if (L.DEBUG) {
                L.d(TAG, "Page Stack hasn't been created");
            }
        } else {
            synchronized (mLock) {
                try {
                    _page = mPageStack.pop(); // pop top store Page
                } catch (EmptyStackException e) {
                    if (L.DEBUG) {
                        L.d(TAG, "Page Stack is empty");
                    }
                }
            }
        }

        return _page;
    }

    @Override
    public int push(Page newPage) {
        int _res = -1;

        if (mPageStack == null) {
            if (L.DEBUG) {
                L.d(TAG, "Page Stack hasn't been created");
            }
        } else if (newPage == null) {
            if (L.DEBUG) {
                L.d(TAG, "New Page is null");
            }
        } else {
            synchronized (mLock) {
                if (mPageStack.size() >= mPageStackSize) {
                    // The index is counted from the bottom so that, on a stack grown by pushes,
                    // the cap newest pages stay unreset: with cap 10 and 12 pages index 2 is
                    // reset, and after the push indices 3 to 12 are the ten untouched pages.
                    int _pos = mPageStack.size() - mPageStackSize;
                    if (L.DEBUG) {
                        L.d(TAG, "Page Stack Size Upto Max; reset item " + _pos);
                    }
                    // A failing get or reset is only logged; the new page is still pushed.
                    try {
                        Page _page = mPageStack.get(_pos);
                        _page.reset(true);
                    } catch (Exception e) {
                        if (L.DEBUG) {
                            L.d(TAG, "Fail to reset Page " + _pos + "'s document");
                        }
                    }
                }

                mPageStack.push(newPage);
                // 0 means pushed; -1 is returned when the stack is missing or the page is null.
                _res = 0;
            }
        }

        return _res;
    }

}
