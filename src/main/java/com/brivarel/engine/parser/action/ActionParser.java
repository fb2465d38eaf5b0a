/*
 * ActionParser sends UI action items to handlers keyed by action type. init creates one shared
 * instance and a static table that maps types to handlers, and getInstance calls init lazily; exit
 * clears both, so the next getInstance rebuilds them. handle looks up an action element by ID
 * under the initiator and picks the handler for its lowercased type. It then resolves brace
 * references such as {!id.param} in the action's href and param through parseURL and passes the
 * results to the handler's execute.
 */
package com.brivarel.engine.parser.action;

import com.brivarel.application.favorites.FavoritesActionHandler;
import com.brivarel.engine.base.IllegalFormatException;
import com.brivarel.engine.parser.attribute.dom.ActionDOM;
import com.brivarel.engine.parser.node.CWebActionItem;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.engine.render.dialog.MAlertDialogParameters;
import com.brivarel.util.L;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 本类是WebActionItem的处理类
 */
public class ActionParser {
	//ACTION处理器类型静态变量 注册新类型的处理器时 要在这里添加静态变量 并且在initKnownTypes方法中注册
	public static final String GET = "get"; 
	public static final String POST = "post";
	public static final String SCROLL = "scroll";
	public static final String POPUP = "popup";
	public static final String SETTING = "setting";
	public static final String BACK = "back";
	public static final String REFRESH = "refresh";
	public static final String EXIT = "exit";
	public static final String MESSAGE = "message";
	public static final String CONFIRM = "confirm";
	public static final String DOWNLOAD = "download";
	public static final String SMS = "sms";
	public static final String DIAL = "dial";
	public static final String BROWSE = "browse";
	public static final String VISIBLE = "visible";
	/**
	 * Only the types registered in initKnownTypes have a handler, so handle returns false for
	 * actions of types like timer, xhr, the video types, inc and dec.
	 */
	public static final String TIMER = "timer";
	public static final String CANCEL = "cancel";	
	public static final String XHR = "xhr";
	public static final String FAVORITES = "favorites";
	public static final String VIDEOPLAY = "vplay";
	public static final String VIDEOCONTINUE = "vcontinue";
	public static final String VIDEOPAUSE = "vpause";	
	public static final String VIDEOSTOP = "vstop";
	
	public static final String INC = "inc";
	public static final String DEC = "dec";
	
	/**
	 * Reserved ID for parseURL: a reference such as {!selected.text} reads from
	 * initiator.getSelectedElement() instead of searching for elements by ID.
	 */
	public static final String SELECTED = "selected";
	
	/** delegate WebActionHandler to deal with this WebActionItem, the key is Action type*/
	private static Hashtable<String, ActionHandler> knownTypes;
	
	/** the singleton instance of this class */
	private static ActionParser singleton = null;
	
	/**
	 * 获取ActionParser的唯一实例
	 * @return ActionParser 如不为空则返回实例 否则为空
	 */
	public final synchronized static ActionParser getInstance() {
		// The first caller also pays for building the handler table, because init registers every
		// handler when it creates the instance.
		if (singleton == null) {
			init();
		}
		return singleton;
	}

	/**
	 * 该方法为ActionParser实例初始化方法 并注册已知的处理器类型
	 * @return boolean 初始化成功与否
	 */
	public static synchronized boolean init() {
		// Returning early stops a second call from replacing the instance or registering the
		// handlers again.
		if (singleton != null) {
			return true;
		}
		try {
			singleton = new ActionParser();
			// The table is built only when it is absent; exit nulls it together with singleton, so
			// a later init registers every handler again.
			if (knownTypes == null) {
				knownTypes = new Hashtable<String, ActionHandler>();
				initKnownTypes();
 			}
		} catch (Exception e) {
			return false;
		}		
		return true;
	}
	
	/**
	 * 释放ActionParser持有的资源
	 */
	public static synchronized void exit() {
		// Both fields are cleared together so that the next getInstance rebuilds the instance and
		// the full handler table.
		knownTypes = null;
		singleton = null;
	}
	
	/**
	 * 注册所有已知的Action处理器
	 */
	private static void initKnownTypes() {
		// execute receives the lowercased type, so this one shared handler can still tell get from
		// post.
		ActionHandler http = new HttpRequestActionHandler();
		//GET和POST共用同一个处理器
		registerType(GET, http);
		registerType(POST, http);
		registerType(SCROLL, new ScrollActionHandler());
		registerType(POPUP, new PopupActionHandler());
		registerType(SETTING, new SetActionHandler());
		registerType(BACK, new BackActionHandler());
		registerType(REFRESH, new RefreshActionHandler());
		registerType(EXIT, new ExitActionHandler());
		registerType(MESSAGE, new MessageActionHandler());
		registerType(CONFIRM, new ConfirmActionHandler());
		registerType(DOWNLOAD, new DownloadActionHandler());
		registerType(SMS, new SMSActionHandler());
		registerType(DIAL, new DialActionHandler());
		registerType(BROWSE, new BrowseActionHandler());
		registerType(CANCEL, new CancelActionHandler());
		registerType(FAVORITES, new FavoritesActionHandler());
		registerType(VISIBLE, new VisibleActionHandler());
	}

	/**
	 * 注册新的Action处理选择器
	 * @param type 处理事务对应的常量 如:GET POST等
	 * @param handler type对应的处理器
	 * @throws NullPointerException type或handler为空时抛出该问题
	 */
	private static void registerType(String type, ActionHandler handler) {
		// Duplicate types are not rejected: put replaces any earlier handler stored under the same
		// key.
		if (type == null || handler == null) {
			throw new NullPointerException("Action type and handler cannot be null!");
		}
		knownTypes.put(type, handler);
	}
	
	/**
	 * 解析字符串中形如("aaa{!input.text}bbb{!img.src}ccc")的引用
	 * 解析成("aaa" + input的text内容 + "bbb" + img的src内容 + "ccc")
	 *
	 * @param initiator 当前action的发出者
	 * @param url 待解析的url
	 * @return 解析过后的最终url
	 */
	private String parseURL(CWebElement initiator, String url) throws IllegalFormatException {
		//如果url为null，返回null
		if (url != null) {
			// fromIndex is where the next '{' search starts. lastToIndex marks the end of the text
			// already copied into buf, so literal text between references is appended only once.
			int fromIndex = 0, lastToIndex = 0;
			StringBuffer buf = null;
			boolean result = false;
			// For "a{!in.text}b" the first pass finds '{' at 1 and '}' at 10, appends "a", reads
			// id "in" and param "text", then moves both indices to 11. The next pass finds no '{'
			// and breaks with result false, and the tail "b" is appended after the loop.
			while (fromIndex < url.length()) {
				//调整变量
				result = false;
				fromIndex = url.indexOf('{', fromIndex);
				if (fromIndex == -1) {
					//找不到'{'，退出
					break;
				}
				int toIndex = url.indexOf('}', fromIndex);
				if (toIndex == -1) {
					//找不到'}'，退出
					break;
				}
				//检查是否{}中间有效
				String key = url.substring(fromIndex + 1, toIndex);
				if (key != null) {
					key = key.trim();
					// A key such as "{x}", one without a leading '!' or one without a '.' stops
					// parsing; later braces are left as literal text.
					if (key.length() < 2 || key.charAt(0) != '!' || key.indexOf('.', 1) == -1) {
						//长度小于2，第一个字符不为!，或者找不到.
						break;
					}
				}
				// buf is created only once a valid reference is found, so a url with no valid
				// reference is returned as the original string.
				if (buf == null) {
					//还没开始执行替换工作
					buf = new StringBuffer();
				}
				//添加从lastToIndex到当前{之间内容
				if (fromIndex > lastToIndex) {
					buf.append(url.substring(lastToIndex, fromIndex));
				}

				//寻找元素ID.参数名字
				int midIndex = key.indexOf('.', 1);
				if (midIndex == -1) {
					//找不到.标识
					break;
				}
				// The ID lies between '!' and the first '.', and everything after that '.' is the
				// parameter name, so "!a.b.c" gives id "a" and param "b.c".
				String id = key.substring(1, midIndex);
				String param = key.substring(midIndex + 1);

				//取元素内容，并添加到buf
				//起始地址跳过当前}
				fromIndex = toIndex + 1;
				lastToIndex = fromIndex;
				result = true;
				// IDs are matched in lowercase, the same case that handle uses for action IDs.
				id = id.toLowerCase();
				if(id.equals(SELECTED)){
					CWebElement actor=initiator.getSelectedElement();
					if(actor!=null){
						Object value = actor.getContent(this, param);
						if(value!=null){
							buf.append(value.toString());
						}
					}
				}
				else{
					// Every element with this ID adds its content, and null contents are skipped
					// before joining, so matches giving "x", null and "y" produce "x,y". An ID
					// with no match appends nothing, so the reference disappears from the result.
					Vector<CWebElement> actorVector = initiator.findElement(id.toLowerCase());
					if (actorVector != null) {
						int actorSize = actorVector.size();
						Vector<String> content=new Vector<String>();
						for (int i = 0; i < actorSize; i++) {
							CWebElement actor = actorVector.elementAt(i);
							if (actor != null) {
								Object value = actor.getContent(this, param);
								if(value!=null){
									content.add(value.toString());
								}
							}
						}
						int contentSize=content.size();
						for (int i = 0; i < contentSize; i++) {
							buf.append(content.elementAt(i));
							//多项内容之间使用,连接
							if(i<contentSize-1){
								buf.append(",");
							}
						}
					}
				}
			}
			//判断
			if (result) {
				// A true result means the last reference closed exactly at the end of url, so no
				// tail is left. Otherwise the text after lastToIndex is appended, but only when a
				// substitution has created buf.
				url = buf.toString();
			} else {
				if(buf != null) {
					//填入最后剩下的
					buf.append(url.substring(lastToIndex, url.length()));
					url = buf.toString();
				}
			}	
		} else {
			//返回空
			url = null;
		}
		return url;
	}

	/**
	 * 处理UI的ACTION事务-ID
	 * @param initiator 当前action的发出者
	 * @param actionID 事务ID
	 * @return boolean 处理事务成功与否
	 */
	public boolean handle(CWebElement initiator, String actionID) {
		boolean hasHandled;
		// handle returns false without calling any handler when the initiator or action ID is
		// null, when the element is missing or not a CWebActionItem, or when the type is null or
		// has no registered handler.
		if (initiator == null || actionID == null) {
			hasHandled = false;
		} else {
			actionID = actionID.toLowerCase();
			CWebElement action = initiator.findFirstElement(actionID);
			if (action == null || !(action instanceof CWebActionItem)) {
				hasHandled = false;
			} else {
				ActionDOM dom = (ActionDOM) action.getDOM();
				String type = dom.type;
				if (type == null) {
					hasHandled = false;
				} else {
					type = type.toLowerCase();
					ActionHandler handler = knownTypes.get(type);
					if (handler == null) {
						hasHandled = false;
					} else {
						CWebElement actor;
						//如果actor不为null，就找到其对应的actor(CWebElement)
						String actorID = dom.actor;
						// With no actor attribute the initiator acts itself. With one, the lookup
						// may return null, and that null is passed on for the handler to reject.
						if (actorID != null) {
							actor = initiator.findFirstElement(actorID.toLowerCase());
						} else {
							actor = initiator;
						}
						String url = dom.href;
						String param = dom.param;
						try {
							// href and param both go through the same reference substitution,
							// always resolved against the initiator rather than the actor.
							url = parseURL(initiator, url);
							param = parseURL(initiator, param);
							hasHandled = handler.execute(actor, type, url, param);
						} catch (IllegalFormatException e) {
                            // A format error ends the action: it is logged, an alert with the
                            // exception message is posted to the screen manager, and handle
                            // returns false.
                            if(L.ERROR){
                                L.e("ActionParser", e.toString());
                            }
							ScreenManager.postMessage(2, 
									new MAlertDialogParameters("bulb.png", "输入错误", e.getMessage(),true));
							hasHandled = false;
						}
					}
				}
			}
		}
		return hasHandled;
	}
}
