/*
 * Drives a home-screen widget that shows one content item at a time from
 * WidgetContentService.mWidget, cycling through them in a ring. A timer tick or a 'next' tap
 * re-renders at the shared static index, and a 'previous' tap steps back first. updateView picks a
 * whole layout by item type, wires the buttons and pushes it to every singleWidgetProvider
 * instance. Tapping the content returns to onStart with the item's url, which is passed on to
 * Main.
 */
package com.brivarel.application.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.brivarel.application.service.WidgetContentService.CWebWidgetItem;
import com.brivarel.engine.base.IEventHandler;
import com.brivarel.engine.base.Task;
import com.brivarel.entry.Main;
import com.brivarel.entry.R;
import com.brivarel.util.L;
import com.brivarel.widget.singleWidgetProvider;

public class singleWidgetUIService extends BaseService implements IEventHandler{
	private  static String TAG = "singleWidgetUIService";
	public static singleWidgetUIService instance;
	private static String GO_PRE = "goPre" ;
	private static String GO_NEXT= "goNext" ;
	private static String GO_CLIENT= "goClient" ;
	
	private static String LIST = "list";
	private static String BGTEXT = "bgtext";
	private static String TEXT = "text";
	
	/**
	 * Points at the item after the one on screen, so 'next' re-renders without moving it.
	 */
	private static int index = 0;
	private static int itemNum = 0;
	public singleWidgetUIService(){
		if(L.DEBUG)L.d(TAG , "NotificationService");
		instance =this;
	}
	
	@Override
	public void update(){
		
		if(L.DEBUG)L.d(TAG , "on timer") ;
		/* 获取widget显示内容 */
		updateView() ;
	}
	@Override
	public void onStart(Intent intent, int startId) {
		if ( intent != null ) 
		{
			if( intent.getAction() ==null){
				super.onStart( intent , startId);
			}else if( intent.getAction().equals(GO_PRE)){
				// Steps back two: one to undo the advance past the shown item and one more for the
				// previous item. With itemNum 5 and index 0 (item 4 shown), 0-2=-2 wraps to 3.
				index = index - 2;
				if( index <0) index = itemNum + index ;
				
				// Clamped when the list has fewer than two items, e.g. itemNum 1 gives 0-2+1=-1,
				// which becomes 0.
				if(index<0){
					index = 0;
				}
				updateView() ;
			}
			else if( intent.getAction().equals(GO_NEXT)){
				
				updateView() ;
			}else if( intent.getAction().equals(GO_CLIENT)){
				/* 单击item 选中的指定条的url */
				Intent CIntent = new Intent(this, Main.class);
				// The extras hold the "url" put there by setOnclick; the tap time is added before
				// Main is started.
				Bundle mBundle = intent.getExtras();
				if(mBundle!=null)
				{
					mBundle.putLong("time",System .currentTimeMillis());
					CIntent.putExtras(mBundle);//将intent的url,传给主进程
					CIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								
					startActivity(CIntent);
				}
			}		
		}
	}
	
	private void updateView(){
		CWebWidgetItem wi = null;
		
		// Failures from the content source are swallowed, leaving wi null.
		try{
			itemNum = WidgetContentService.mWidget.getItemsNum() ;
			wi= WidgetContentService.mWidget.getItem(index);
		}catch(Exception e){
		}
		
		// Stays null when no item is fetched or its type is unknown; then nothing is pushed and
		// the widget keeps its last content, though index still advances.
		RemoteViews widgetView = null;
		
		if(wi!=null){  //获取到的是数据
			if( LIST.equals(wi.type)){
				widgetView = loadList(wi);
			}else if( BGTEXT.equals(wi.type)){
				widgetView = loadBgText(wi);
			}else if(TEXT.equals(wi.type)){
				widgetView = loadText(wi);
			}
		}
		// Wraps past the last item; with itemNum 0 or 1, index stays 0.
		if( index >= itemNum-1){
			index = 0;
		}else{
			index = index +1 ;
		}


		
		setPreAndNext(index , widgetView );
		
		/* 投射view到桌面 */
		ComponentName thiswidget = new ComponentName(this,singleWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		if(widgetView!=null){
			manager.updateAppWidget(thiswidget , widgetView);
		}
	}
	
	/**
	 * Each loader inflates a complete layout of its own, so a change of item type replaces the
	 * whole widget.
	 */
	private RemoteViews loadText(CWebWidgetItem wi){
		RemoteViews widgetView = new RemoteViews(this.getPackageName(),com.brivarel.entry.R.layout.brivarel_singlewidget_text);
		widgetView.setTextViewText(R.id.widget_content_p, wi.msg);
		if(wi.href!=null && !"".equals(wi.href)){  	// 挂到linearlayout
			setOnclick(widgetView, wi);
		}
		
		return widgetView;
	}
	private RemoteViews loadBgText(CWebWidgetItem wi){
		RemoteViews widgetView = new RemoteViews(this.getPackageName(),com.brivarel.entry.R.layout.brivarel_singlewidget_bgtext);
		
		widgetView.setTextViewText(R.id.widget_singlebgtext_condition, wi.condition);
		widgetView.setTextViewText(R.id.widget_singlebgtext_price, wi.price);
		widgetView.setTextViewText(R.id.widget_singlebgtext_date, wi.date);
		if(wi.href!=null && !"".equals(wi.href)){  	// 挂到linearlayout
			setOnclick(widgetView, wi);
		}
		if(wi.bitmap!=null){
			widgetView.setImageViewBitmap(R.id.widget_singlebgtext_bg, wi.bitmap);			
		}

		return widgetView;
	}
	
	private RemoteViews loadList(CWebWidgetItem wi){
		RemoteViews widgetView = new RemoteViews(this.getPackageName(),com.brivarel.entry.R.layout.brivarel_singlewidget_layout);
		widgetView.setTextViewText(R.id.widget_content_p, wi.msg);
		// The price row is only ever made visible here; with no price it keeps the layout's own
		// visibility.
		if(wi.price!=null && !"".equals(wi.price)){
			widgetView.setTextViewText(R.id.widget_content_mp, wi.price);
			widgetView.setViewVisibility(R.id.widget_pricelayout, View.VISIBLE);
		} 
		if(wi.href!=null && !"".equals(wi.href)){  	// 挂到linearlayout
			setOnclick(widgetView, wi);
		}
		if(wi.bitmap!=null){
			widgetView.setImageViewBitmap(R.id.widget_content_img, wi.bitmap);			
		}else{
			widgetView.setImageViewResource(R.id.widget_content_img, R.drawable.icon);
		}
		
		
		return widgetView;
	}
	
	private void setPreAndNext(int index , RemoteViews widgetView){
		Intent intent ;
		PendingIntent pi ;
		// Skipped when there is no view to push.
		if(widgetView!=null){
			
			intent = new Intent(this, singleWidgetUIService.class);
			intent.setAction(GO_PRE);
			pi = PendingIntent.getService(this, 0, intent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
	
			widgetView.setOnClickPendingIntent(R.id.widget_tit_pre, pi);
			intent = new Intent(this, singleWidgetUIService.class);
			intent.setAction(GO_NEXT);
			pi = PendingIntent.getService(this, 0, intent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			widgetView.setOnClickPendingIntent(R.id.widget_tit_next, pi);
		}
	}
	
	/**
	 * A single bare action suffices because only one item is on screen; FLAG_UPDATE_CURRENT
	 * replaces the url extra of the earlier intent with the current item's.
	 */
	private void setOnclick(RemoteViews widgetView , CWebWidgetItem wi){
		Intent intent = new Intent(this, singleWidgetUIService.class);
		intent.setAction(GO_CLIENT);
		Bundle mBundle = new Bundle();
		mBundle.putString("url",wi.href);
		intent.putExtras(mBundle);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
		widgetView.setOnClickPendingIntent(R.id.widget_content, pendingIntent);
	}
	
	@Override
	public void handleTask(int initiator, Task task, int operation) {
		
	}

	@Override
	protected void init() {

		if(L.DEBUG)L.d(TAG , "init") ;
		// Passes 10 000 ms to the base service's update-period setter; unlike the four-slot
		// service, there is no id table to prepare.
		this.setUpdateMilis(1000 * 10) ;
		
	}

}
