/*
 * Fixes the arguments of an alert dialog, so callers build it with no parameters.
 */
package com.brivarel.application.page;

import com.brivarel.engine.render.dialog.MAlertDialogParameters;

/**
 * The alert that asks whether to leave the application; confirming it finishes the activity.
 */
public class ExitDialogParameters extends MAlertDialogParameters {

    public ExitDialogParameters() {
        super("bulb.png", "提示：", "确定要退出吗？", true);
    }
}
