/*
 * Posts one status-bar notification that plays the default sound and clears itself when tapped. A
 * tap starts NotificationService with the GO_CLIENT action and title, message and type extras. A
 * non-empty url makes it a PAGE notification that also carries the url; otherwise it is a MESSAGE.
 * Each call uses notification id 0 and request code 0, so a new notification replaces the previous
 * one.
 */
package com.brivarel.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivarel.application.service.NotificationService;
import com.brivarel.entry.R;

/**页面通知
 */
public class NotificationUtil {
	/**
	 * Values stored under the "type" extra.
	 */
	public static final int PAGE = 0;
	public static final int MESSAGE = 1;

	/**
	 * 通过状态栏提醒<br/>
	 * 
	 * @param context
	 * @param title
	 *            标题
	 * @param message
	 *            提示消息的摘要信息 
	 * @param urlString
	 *            url地址，如果没有使用""
	 */
	public static void pop(Context context, String title, String message, String urlString) {
		if (context == null || title == null // 参数不合法时不弹出通知
				|| message == null || message.equals("")) {
			return;
		}

		// For example, url "" or null gives MESSAGE, and any other url gives PAGE.
		int type = MESSAGE;
		if (urlString != null && !urlString.equals("")) {
			type = PAGE;
		}

		// 创建Notification对象
		Notification notification = new Notification(R.drawable.icon, title, // 状态栏上展示的文字
				System.currentTimeMillis());

		// 状态栏上滚动显示的文字
		notification.tickerText = message;

		// 点击后自动取消
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notification.defaults = Notification.DEFAULT_SOUND;

		// 设置点击此通知的Intent
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, NotificationService.class);
		intent.setAction(NotificationService.GO_CLIENT);
		intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		Bundle bundle = new Bundle();
		switch (type) {
			case PAGE:
				bundle.putString("title", title);
				bundle.putInt("type", PAGE);
				bundle.putString("message", message);
				bundle.putString("url", urlString);
				break;
			case MESSAGE:
			default:
				bundle.putString("title", title);
				bundle.putInt("type", MESSAGE);
				bundle.putString("message", message);
		}

		intent.putExtras(bundle);
		// With the fixed request code 0, FLAG_UPDATE_CURRENT makes the existing PendingIntent take
		// the new extras, so a tap delivers the latest title, message and url.
		PendingIntent contentIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// 设置Notification相关属性
		notification.setLatestEventInfo(context, title, // 展开式状态栏（下拉按钮）显示的标题
				message,// 展开式状态栏显示的消息内容
				contentIntent);

		manager.cancel(0);// 取消前一通知。

		// 将Notification通过NotificationManager提交到状态栏
		manager.notify(0, notification);
	}
}
