/*
 * Passes the widget host's updates on to two services. Each onUpdate starts the shared content
 * service, then the quad UI service, whatever the widget ids are.
 */
package com.brivarel.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.brivarel.application.service.WidgetContentService;
import com.brivarel.application.service.quadWidgetUIService;

/**
 * Home-screen quad widget: an update starts the content service and the quad widget's UI service.
 */
public class quadWidgetProvider extends AppWidgetProvider {

    /**
     * The ids are unused; starting a service that is already running only delivers another start
     * command to it.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        context.startService(new Intent(context, WidgetContentService.class));
        context.startService(new Intent(context, quadWidgetUIService.class));
    }
}
