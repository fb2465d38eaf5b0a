package com.brivarel.engine.parser.core;

import com.brivarel.engine.parser.node.CWebAction;
import com.brivarel.engine.parser.node.CWebActionItem;
import com.brivarel.engine.parser.node.CWebBlank;
import com.brivarel.engine.parser.node.CWebBody;
import com.brivarel.engine.parser.node.CWebButton;
import com.brivarel.engine.parser.node.CWebCommand;
import com.brivarel.engine.parser.node.CWebCount;
import com.brivarel.engine.parser.node.CWebCoverFlow;
import com.brivarel.engine.parser.node.CWebDisplace;
import com.brivarel.engine.parser.node.CWebDiv;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.parser.node.CWebFavorites;
import com.brivarel.engine.parser.node.CWebForm;
import com.brivarel.engine.parser.node.CWebHr;
import com.brivarel.engine.parser.node.CWebImage;
import com.brivarel.engine.parser.node.CWebInput;
import com.brivarel.engine.parser.node.CWebLazyLoad;
import com.brivarel.engine.parser.node.CWebMenu;
import com.brivarel.engine.parser.node.CWebOption;
import com.brivarel.engine.parser.node.CWebRingAnim;
import com.brivarel.engine.parser.node.CWebSection;
import com.brivarel.engine.parser.node.CWebSelect;
import com.brivarel.engine.parser.node.CWebSlider;
import com.brivarel.engine.parser.node.CWebStyle;
import com.brivarel.engine.parser.node.CWebText;
import com.brivarel.util.L;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * M parser, building a tree of {@link CWebElement}s.
 * 
 */
public class MParser{

	/**
	 * Parsing stops early only when this tag closes while the tag stack is empty.
	 */
	private static final String TAG_ROOT = "mxml";

	/**
	 * A mapping between tag names and their handlers.
	 * 
	 */
	private static Hashtable<String, TagHandler> mKnownTags = null;

	/**
	 * The tag stack of nested tags.
	 * 
	 */
	private Vector<CWebElement> mTagStack;

	/**
	 * the top level document, i.e. the first element created.
	 * 
	 */
	private CWebElement mDocument;

	/**
	 * the document root. (typically mxml)
	 * 
	 */
	private CWebElement mRoot;

	/**
	 * This indicate whether this is the first tag being parsed
	 * 
	 */
	private boolean mFirstTag;

	/**
	 * the caller element of this parser
	 */
	private CWebElement mCaller;
	
	private volatile boolean mIsCanceled;

	/**
	 * The table is static. The first MParser builds and fills it, and all later instances share
	 * it.
	 */
	public MParser(){
		if (mKnownTags == null){
			mKnownTags = new Hashtable<String, TagHandler>();
			initKnownTags();
		}
		mTagStack = new Vector<CWebElement>();
		mIsCanceled = false;
	}

	/**
	 * Keys are lower case because parseStart looks handlers up by the lower-cased tag name. Some
	 * names share a handler type: a and p, br and blank.
	 */
	private void initKnownTags(){
		// register tags here
		registerTag("mxml", CWebDocument.initTagHandler());//0
		registerTag("body", CWebBody.initTagHandler());//1
		registerTag("section", CWebSection.initTagHandler());//2
		registerTag("div", CWebDiv.initTagHandler());//3
		registerTag("slider", CWebSlider.initTagHandler());//4
		registerTag("displace", CWebDisplace.initTagHandler());//5
		registerTag("action", CWebAction.initTagHandler());//6
		registerTag("style", CWebStyle.initTagHandler());//7
		registerTag("item", CWebActionItem.initTagHandler());
		registerTag("menu", CWebMenu.initTagHandler());
		registerTag("command", CWebCommand.initTagHandler());
		registerTag("a", CWebText.initTagHandler());
		registerTag("p", CWebText.initTagHandler());
		registerTag("br", CWebBlank.initTagHandler());
		registerTag("blank", CWebBlank.initTagHandler());
		registerTag("button", CWebButton.initTagHandler());
		registerTag("img",CWebImage.initTagHandler());
		registerTag("form", CWebForm.initTagHandler());
		registerTag("input", CWebInput.initTagHandler());
		registerTag("favorites",CWebFavorites.initTagHandler());
		registerTag("select",CWebSelect.initTagHandler());
		registerTag("option",CWebOption.initTagHandler());
		registerTag("hr",CWebHr.initTagHandler());
		registerTag("count",CWebCount.initTagHandler());
		registerTag("ringanim",CWebRingAnim.initTagHandler());
		registerTag("coverflow",CWebCoverFlow.initTagHandler());
		registerTag("lazyload", CWebLazyLoad.initTagHandler());
	}

	/**
	 * Register the tagName and its corresponding handler to the known tags
	 * 
	 * @param tagName the tag name
	 * @param tagHandler the tag handler
	 */
	public void registerTag(String tagName, TagHandler tagHandler){
		if (tagName == null || tagHandler == null)
			throw new NullPointerException("Tag name and handler cannot be null!"); //$NON-NLS-1$

		// A repeat registration replaces the earlier handler for every instance.
		mKnownTags.put(tagName, tagHandler);
	}

	/**
	 * return document
	 * 
	 * @return Object the document, null if the parsing has not started, or is not completed.
	 */
	public Object getDocument(){
		return mDocument;
	}

	/**
	 * Returns 0 when the document or the mxml root ends, -2 when canceled and -1 on any exception.
	 * The reader is closed in every case.
	 */
	public int parseDocument(InputStreamReader inputStreamReader, CWebElement root) throws UnsupportedEncodingException,
			IOException, Exception{
		String tagName = null;
		int retVal = 0;

		// All per-document state is reset, so one instance can parse several documents in turn.
		mTagStack.removeAllElements();
		mIsCanceled = false;
		mFirstTag = true;
		mRoot = root;
		mDocument = null;

		try{
			KXmlParser parser = new KXmlParser();
			parser.setInput(inputStreamReader); //NOTE Encoding is ignored here
			// relaxed mode keeps the parser from throwing errors at malformed XML
			parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);

			boolean done = false;
			// Both start at -1, so the first pass always calls next().
			int eventType = -1;
			int prevEventType = -1;

			while (!done){
				if (mIsCanceled){
					retVal = -2;
					break;
				}

				// We should not get the next event if the previous one was not handled properly.
				if (eventType == prevEventType)
					eventType = parser.next();
				// Only event types are compared. If a handler moved the parser on to an event of
				// another type, that event is dispatched without calling next().
				prevEventType = eventType;

				switch (eventType){
				case XmlPullParser.END_DOCUMENT:
					done = true;
					// A page cut short ends its open elements here, innermost first, so the
					// elements read so far reach the document.
					while (topTag() != null){
						CWebElement open = popTag();
						open.getTagHandler().handleEnd(open, topTag());
					}
					if (L.DEBUG)
						L.d("MParser", "<-End Of Document->"); //$NON-NLS-1$
					break;
				case XmlPullParser.START_TAG:
					parseStart(parser);
					break;
				case XmlPullParser.END_TAG:
					// True only when mxml closes with the stack empty. Anything after the root end
					// is never read.
					done = parseEnd(parser);
					break;
				case XmlPullParser.TEXT: // <tag> Text </tag>
					parseText(parser);
					break;
				default:
					if (L.WARN)
						L.w("MParser", "Unknown tag " + parser.getName()); //$NON-NLS-1$ // 0    //$NON-NLS-2$
					break;
				}

				if (done)
					break;
				// set default event type for next next() call
				eventType = parser.getEventType();
			}
		} catch (Exception e){
			// An exception from the XML parser or a handler stops the parse. Elements built so far
			// stay reachable through getDocument.
			retVal = -1;
			if (L.ERROR)
				L.e("MParser", "Exception in handling tag <" + tagName + ">", e); //$NON-NLS-1$ // 0    //$NON-NLS-2$
		} finally{
			// Close errors are swallowed so they cannot change the return code.
			if (inputStreamReader != null)
				try{
					inputStreamReader.close();
				} catch (Throwable t){
				}
		}

		return retVal;
	}

	private void parseStart(KXmlParser parser){
		TagHandler handler;
		CWebElement parent;
		CWebElement obj;

		String tagName = parser.getName();
		if (tagName != null){
			tagName = tagName.toLowerCase();
			handler = mKnownTags.get(tagName);
		} else{
			handler = null;
			if (L.WARN)
				L.w("MParser", "Null Opening TAG"); //$NON-NLS-1$ // 0    //$NON-NLS-2$
		}

		if (handler == null){
			if (L.WARN)
				L.w("MParser", "Unknown Opening TAG <" + tagName + ">"); //$NON-NLS-1$ // 0    //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}

		parent = topTag();
		obj = handler.handleStart(parser, parent);

		if (obj == null){
			if (L.WARN)
				L.w("MParser", "Ignored Opening TAG <" + tagName + ">"); //$NON-NLS-1$ // 0    //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}
		// parseEnd compares closing tags against this stored lower-case name.
		obj.setTagName(tagName);
		
		if (mFirstTag){
			mDocument = obj;
			mFirstTag = false;
		}
		// mRoot takes the first created element, so it is the mxml element only when mxml came
		// first. Until then it holds the root argument, which the setRoot cast below requires to
		// be a CWebDocument or null. Anything else throws ClassCastException and the parse ends
		// with -1.
		if (tagName.equals(TAG_ROOT))
			mRoot = mDocument;

		obj.setRoot((CWebDocument) mRoot);
		obj.registerID();

		// The element is pushed only after setRoot and registerID have run on it.
		pushTag(obj);
	}

	private void parseText(KXmlParser parser){
		// Text goes to the open element's own handler rather than one looked up by name. Text that
		// follows a closed child still reaches its parent, and text outside any element is
		// dropped.
		CWebElement webParent = topTag();
		if (webParent != null){
			String content = parser.getText();
			if (content.length() > 0){
				TagHandler handler = webParent.getTagHandler();
				handler.handleText(webParent, content);
			}
		}
	}

	/**
	 * 
	 * 
	 * @param parser
	 * @return boolean true if the document end
	 */
	private boolean parseEnd(KXmlParser parser){
		String tagName = parser.getName();
		CWebElement topTag = topTag();

		// A closing tag that does not name the top element is logged and the stack is left
		// unchanged. End tags of unknown or ignored start tags land here, because those tags were
		// never pushed.
		if (tagName == null || topTag == null || !tagName.toLowerCase().equals(topTag.getTagName())){ // lower-cased so that e.g. <P></p> still matches
			if (L.WARN){
				String targetTag = (topTag == null)? "none" : topTag.getTagName();
				L.w("MParser", "Unknown Closing TAG <" + tagName + ">, " + "expected <" + targetTag + ">"); //$NON-NLS-1$ // 0    //$NON-NLS-3$ //$NON-NLS-4$
			}
		}else{
			// The handler is read before popping. handleEnd then gets the element and its new
			// parent, which is null for the outermost element.
			TagHandler handler = topTag.getTagHandler();
			popTag();
			CWebElement parent = topTag();
			handler.handleEnd(topTag, parent);
		}
		// if there are no tags left, we are done
		return ((mTagStack.size() == 0) && tagName.equals(TAG_ROOT));
	}


	/**
	 * Cancels the parsing immediately.
	 * 
	 */
	public void cancel(){
		// Takes effect at the next loop pass and makes parseDocument return -2. A handler that is
		// already running is not interrupted.
		mIsCanceled = true;
	}

	/**
	 * Whether the parsing has been canceled.
	 * 
	 * @return boolean true if the page has been cancelled
	 */
	public boolean isCanceled(){
		return mIsCanceled;
	}

	// [Tag Stack Methods]

	/**
	 * @param node
	 */
	private void pushTag(CWebElement node){
		mTagStack.addElement(node);
	}

	/**
	 * Returns null when the stack is empty, e.g. for the first start tag.
	 */
	public CWebElement topTag(){
		return (mTagStack.size()>0)? mTagStack.lastElement():null;
	}

	/**
	 * Returns null and changes nothing when the stack is empty.
	 */
	private CWebElement popTag(){
		CWebElement tag = null;
		int size = mTagStack.size();
		if (size>0){
			tag = mTagStack.lastElement();
			mTagStack.removeElementAt(size - 1);
		}

		return tag;
	}	

	/**
	 * Only stored and returned; parsing never reads it.
	 */
	public CWebElement getCaller() {
		return mCaller;
	}

	public void setCaller(CWebElement mCaller) {
		this.mCaller = mCaller;
	}
	
}
