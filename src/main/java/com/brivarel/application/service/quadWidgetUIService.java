/*
 * Drives a home-screen widget that shows four content items at a time from
 * WidgetContentService.mWidget, paging through them in a ring. Each timer tick, 'next' tap and
 * 'previous' tap ends in updateView. It reads four consecutive items starting at the shared static
 * index and fills slots 1 to 4 of a fresh RemoteViews, using one of three loaders chosen by item
 * type. It then rewires the buttons and pushes the result to every quadWidgetProvider instance.
 * Taps on a slot come back to onStart carrying the slot's url and are forwarded to Main. init must
 * run before any rendering, since the loaders look up every view id in IDTable.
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
import com.brivarel.widget.quadWidgetProvider;

import java.util.Hashtable;

public class quadWidgetUIService extends BaseService implements IEventHandler {
	private static String TAG = "quadWidgetUIService";
	/**
	 * Set by the constructor to the most recently created service object; static, so it is shared
	 * across the process.
	 */
	public static quadWidgetUIService instance;

	private static String GO_PRE = "goPre";
	private static String GO_NEXT = "goNext";
	/**
	 * Used as an action with the slot number 1 to 4 appended, so onStart matches it with
	 * startsWith.
	 */
	private static String GO_CLIENT = "goClient";

	/**
	 * Item type values compared against CWebWidgetItem.type to pick a loader; an item of any other
	 * type leaves its slot untouched.
	 */
	private static String LIST = "list";
	private static String BGTEXT = "bgtext";
	private static String TEXT = "text";

	/**
	 * Key prefixes for IDTable; a key is a prefix plus a slot number, e.g. "msg" + 3 gives "msg3".
	 */
	private static String CONTENT = "content";
	private static String PRICELAYOUT = "pricelayout";
	private static String MSG = "msg";
	private static String PRICE = "price";
	private static String IMG = "img";

	private static String CONDITION = "condition";
	private static String DATE = "date";

	private static String BGTEXTLAYOUT = "bgtextlayout";
	private static String TEXTLAYOUT = "textlayout";
	/**
	 * Maps those keys to view or layout ids; static and filled by initTable, which must have run
	 * before any loader.
	 */
	private static Hashtable<String, Integer> IDTable;

	/**
	 * Position of the next item to show; after each render it points just past the fourth item
	 * shown, so 'next' only needs to re-render.
	 */
	private static int index = 0;
	/**
	 * Item count cached from the content source on each read and used for wrap-around.
	 */
	private static int itemNum = 0;

	public quadWidgetUIService() {
		if (L.DEBUG)
			L.d(TAG, "QuadWidgetUIService");
		instance = this;
	}

	@Override
	public void update() {
		if (L.DEBUG)
			L.d(TAG, "on timer");
		updateView();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			if (intent.getAction() == null) {
				super.onStart(intent, startId);
			} else if (intent.getAction().equals(GO_PRE)) {
				// Steps back two pages: four to undo the advance past the current page and four
				// more to reach the previous one. With itemNum 10 and index 4 (items 0 to 3
				// shown), 4-8=-4 wraps to 6, showing items 6 to 9.
				index = index - 8;
				if (index < 0)
					index = itemNum + index;

				// With fewer than eight items the wrap can stay negative, e.g. itemNum 3 and index
				// 1 gives 1-8+3=-4, so it is clamped to the first item.
				if (index < 0) {
					index = 0;
				}
				updateView();
			} else if (intent.getAction().equals(GO_NEXT)) {
				updateView();
			} else if (intent.getAction().startsWith(GO_CLIENT)) {
				/* 单击item 选中的指定条的url */
				Intent CIntent = new Intent(this, Main.class);
				Bundle mBundle = intent.getExtras();
				if (mBundle != null) {
					// Adds the tap time to the extras, which already carry the slot's "url" from
					// setOnclick.
					mBundle.putLong("time", System.currentTimeMillis());
					CIntent.putExtras(mBundle);// 将intent的url,传给主进程
					// NEW_TASK is required to start an activity from a service context.
					CIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					startActivity(CIntent);
				}
			}
		}
	}

	/**
	 * Builds the whole view from scratch each time, so a slot whose item is missing or of unknown
	 * type shows the layout's default content.
	 */
	private void updateView() {
		/* 获取widget显示内容 */

		RemoteViews widgetView = new RemoteViews(
				this.getPackageName(),
				com.brivarel.entry.R.layout.brivarel_quadwidget_layout);

		for (int j = 1; j <= 4; j++) {
			CWebWidgetItem wi = null;

			// Any exception from the content source is swallowed; wi stays null and the slot is
			// skipped, but index still advances.
			try {
				itemNum = WidgetContentService.mWidget.getItemsNum();
				wi = WidgetContentService.mWidget.getItem(index);
			} catch (Exception e) {
			}

			if (wi != null) { // 获取到的是数据
				if (LIST.equals(wi.type)) {
					loadList(widgetView, wi, j);
				} else if (BGTEXT.equals(wi.type)) {
					loadBgText(widgetView, wi, j);
				} else if (TEXT.equals(wi.type)) {
					loadText(widgetView, wi, j);
				}
			}
			// Wraps after the last item; when itemNum is 0 or 1 the test 0 >= itemNum-1 holds and
			// index stays 0.
			if (index >= itemNum - 1) {
				index = 0;
			} else {
				index = index + 1;
			}
		}
		// Button intents are set again because each new RemoteViews starts without click handlers.
		setPreAndNext(index, widgetView);

		/* 投射view到桌面 */
		ComponentName thiswidget = new ComponentName(this,
				quadWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		manager.updateAppWidget(thiswidget, widgetView);
	}

	private void loadText(RemoteViews widgetView, CWebWidgetItem wi, int j) {
		// Replaces whatever the slot container held with the slot's own text layout before filling
		// its message.
		widgetView.removeAllViews(IDTable.get(CONTENT + j));
		RemoteViews subview = new RemoteViews(this.getPackageName(),
				IDTable.get(TEXTLAYOUT + j));
		widgetView.addView(IDTable.get(CONTENT + j), subview);
		widgetView.setTextViewText(IDTable.get(MSG + j), wi.msg);
		// Only items with a non-empty href become tappable.
		if (wi.href != null && !"".equals(wi.href)) { 	// 挂到linearlayout
			setOnclick(widgetView, wi, j);
		}

	}

	private void loadBgText(RemoteViews widgetView, CWebWidgetItem wi, int j) {
		widgetView.removeAllViews(IDTable.get(CONTENT + j));
		RemoteViews subview = new RemoteViews(this.getPackageName(),
				IDTable.get(BGTEXTLAYOUT + j));
		widgetView.addView(IDTable.get(CONTENT + j), subview);

		widgetView.setTextViewText(IDTable.get(CONDITION + j), wi.condition);
		widgetView.setTextViewText(IDTable.get(PRICE + j), wi.price);
		widgetView.setTextViewText(IDTable.get(DATE + j), wi.date);
		if (wi.href != null && !"".equals(wi.href)) { 	// 挂到linearlayout
			setOnclick(widgetView, wi, j);
		}
		if (wi.bitmap != null) {
			widgetView.setImageViewBitmap(IDTable.get(IMG + j),
					wi.bitmap);
		}

	}

	/**
	 * Unlike the other loaders, this fills views already in the main layout instead of inflating a
	 * per-slot sub-layout.
	 */
	private void loadList(RemoteViews widgetView, CWebWidgetItem wi, int j) {

		widgetView.setTextViewText(IDTable.get(MSG + j), wi.msg);
		// The price row is only ever made visible; with an empty price its visibility is left as
		// the layout declares it.
		if (wi.price != null && !"".equals(wi.price)) {
			widgetView.setTextViewText(IDTable.get(PRICE +j),
					wi.price);
			widgetView.setViewVisibility(IDTable.get(PRICELAYOUT+j),
					View.VISIBLE);
		}

		if (wi.href != null && !"".equals(wi.href)) {
			setOnclick(widgetView, wi, j);
		}
		if (wi.bitmap != null) {
			widgetView.setImageViewBitmap(IDTable.get(IMG + j),
					wi.bitmap);
		} else {
			// Falls back to the app icon when the item has no bitmap.
			widgetView.setImageViewResource(IDTable.get(IMG + j),
					R.drawable.icon);
		}

	}

	/**
	 * Both buttons target this service and share request code 0, but their actions differ, so
	 * PendingIntent keeps them as separate intents.
	 */
	private void setPreAndNext(int index, RemoteViews widgetView) {
		Intent intent;
		PendingIntent pi;
		intent = new Intent(this, quadWidgetUIService.class);
		intent.setAction(GO_PRE);
		pi = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		widgetView.setOnClickPendingIntent(R.id.quadwidget_tit_pre, pi);
		intent = new Intent(this, quadWidgetUIService.class);
		intent.setAction(GO_NEXT);
		pi = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		widgetView.setOnClickPendingIntent(R.id.quadwidget_tit_next, pi);
	}

	/**
	 * The action includes the slot number so the four slot intents differ under
	 * Intent.filterEquals; with one shared action and request code 0, FLAG_UPDATE_CURRENT would
	 * give every slot the url of the last one set.
	 */
	private void setOnclick(RemoteViews widgetView, CWebWidgetItem wi, int j) {
		Intent intent = new Intent(this, quadWidgetUIService.class);
		intent.setAction(GO_CLIENT + j);
		Bundle mBundle = new Bundle();
		mBundle.putString("url", wi.href);
		intent.putExtras(mBundle);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		widgetView.setOnClickPendingIntent(IDTable.get(CONTENT + j),
				pendingIntent);
	}

	@Override
	public void handleTask(int initiator, Task task, int operation) {

	}

	@Override
	protected void init() {

		if (L.DEBUG)
			L.d(TAG, "init");
		// Passes 10 000 ms to the base service's update-period setter.
		this.setUpdateMilis(1000 * 10);

		initTable();
	}

	/**
	 * Every prefix the loaders use needs all four slot keys here, since the looked-up Integer is
	 * unboxed into an int id.
	 */
	private void initTable() {
		if (IDTable == null)
			IDTable = new Hashtable<String, Integer>();

		IDTable.put(CONTENT + 1, R.id.quadwidget_content1);
		IDTable.put(CONTENT + 2, R.id.quadwidget_content2);
		IDTable.put(CONTENT + 3, R.id.quadwidget_content3);
		IDTable.put(CONTENT + 4, R.id.quadwidget_content4);

		IDTable.put(PRICELAYOUT + 1, R.id.quadwidget_pricelayout1);
		IDTable.put(PRICELAYOUT + 2, R.id.quadwidget_pricelayout2);
		IDTable.put(PRICELAYOUT + 3, R.id.quadwidget_pricelayout3);
		IDTable.put(PRICELAYOUT + 4, R.id.quadwidget_pricelayout4);
			
		IDTable.put(MSG + 1, R.id.quadwidget_content_p1);
		IDTable.put(MSG + 2, R.id.quadwidget_content_p2);
		IDTable.put(MSG + 3, R.id.quadwidget_content_p3);
		IDTable.put(MSG + 4, R.id.quadwidget_content_p4);

		IDTable.put(IMG + 1, R.id.quadwidget_content_img1);
		IDTable.put(IMG + 2, R.id.quadwidget_content_img2);
		IDTable.put(IMG + 3, R.id.quadwidget_content_img3);
		IDTable.put(IMG + 4, R.id.quadwidget_content_img4);

		IDTable.put(PRICE + 1, R.id.widget_singlebgtext_price1);
		IDTable.put(PRICE + 2, R.id.widget_singlebgtext_price2);
		IDTable.put(PRICE + 3, R.id.widget_singlebgtext_price3);
		IDTable.put(PRICE + 4, R.id.widget_singlebgtext_price4);

		IDTable.put(CONDITION + 1, R.id.widget_singlebgtext_condition1);
		IDTable.put(CONDITION + 2, R.id.widget_singlebgtext_condition2);
		IDTable.put(CONDITION + 3, R.id.widget_singlebgtext_condition3);
		IDTable.put(CONDITION + 4, R.id.widget_singlebgtext_condition4);

		IDTable.put(DATE + 1, R.id.widget_singlebgtext_date1);
		IDTable.put(DATE + 2, R.id.widget_singlebgtext_date2);
		IDTable.put(DATE + 3, R.id.widget_singlebgtext_date3);
		IDTable.put(DATE + 4, R.id.widget_singlebgtext_date4);

		// These two groups hold layout resource ids rather than view ids; loadText and loadBgText
		// inflate them as per-slot sub-layouts.
		IDTable.put(BGTEXTLAYOUT + 1, R.layout.brivarel_widget_bgtext1);
		IDTable.put(BGTEXTLAYOUT + 2, R.layout.brivarel_widget_bgtext2);
		IDTable.put(BGTEXTLAYOUT + 3, R.layout.brivarel_widget_bgtext3);
		IDTable.put(BGTEXTLAYOUT + 4, R.layout.brivarel_widget_bgtext4);

		IDTable.put(TEXTLAYOUT + 1, R.layout.brivarel_widget_text1);
		IDTable.put(TEXTLAYOUT + 2, R.layout.brivarel_widget_text2);
		IDTable.put(TEXTLAYOUT + 3, R.layout.brivarel_widget_text3);
		IDTable.put(TEXTLAYOUT + 4, R.layout.brivarel_widget_text4);

	}
}
