/*
 * Passes the widget host's updates on to two services. Each onUpdate starts the shared content
 * service, then the single UI service, for any widget ids.
 */
package com.brivarel.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.brivarel.application.service.WidgetContentService;
import com.brivarel.application.service.singleWidgetUIService;

/**
 * Home-screen single widget: an update starts the content service and the single widget's UI service.
 */
public class singleWidgetProvider extends AppWidgetProvider {

    /**
     * The ids are unused; starting a service that is already running only delivers another start
     * command to it.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        context.startService(new Intent(context, WidgetContentService.class));
        context.startService(new Intent(context, singleWidgetUIService.class));
    }
}
