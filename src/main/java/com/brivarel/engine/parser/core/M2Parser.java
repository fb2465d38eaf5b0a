package com.brivarel.engine.parser.core;

import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.util.L;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * M parser 2, working on plain objects through {@link Tag2Handler}s.
 */
public class M2Parser{
	/**
	 * Parsing stops early only when this tag closes while the tag stack is empty. The comparison
	 * uses the lower-cased name.
	 */
	private static final String TAG_ROOT = "mxml";

	/**
	 * a mapping between tag names and their handlers.
	 */
	private static Hashtable<String, Tag2Handler> mKnownTags = null;

	/**
	 * The tag stack of nested tags.
	 * 
	 */
	private Vector mTagStack;

	/**
	 * The lower-cased names of the pushed tags, in step with mTagStack.
	 */
	private Vector mNameStack;

	/**
	 * the top level document, i.e. the first element created.
	 * 
	 */
	private Object mDocument;

	/**
	 * the document root. (typically mxml)
	 * 
	 */
	private Object mRoot;

	/**
	 * This indicate whether this is the first tag being parsed
	 * 
	 */
	private boolean mFirstTag;

	private volatile boolean mIsCanceled;

	/**
	 * name of the currently open tag, used to find the handler for its text
	 */
	private String curName;

	/**
	 * The handler table is static, so every M2Parser shares it. It is created empty once and never
	 * filled here, so handlers come only from registerTag or setTags.
	 */
	public M2Parser(){
		if (mKnownTags == null){
			mKnownTags = new Hashtable<String, Tag2Handler>();
		}
		mTagStack = new Vector();
		mNameStack = new Vector();
		mIsCanceled = false;
	}

	private void initKnownTags(){
	}

	/**
	 * Register the tagName and its corresponding handler to the known tags
	 * 
	 * @param tagName
	 *            the tag name
	 * @param tagHandler
	 *            the tag handler
	 */
	public void registerTag(String tagName, Tag2Handler tagHandler){
		if (tagName == null || tagHandler == null)
			throw new NullPointerException("Tag name and handler cannot be null!"); //$NON-NLS-1$

		// Lookups use the lower-cased tag name, so a name registered with capitals never matches.
		// A second registration for the same name replaces the first for every instance.
		mKnownTags.put(tagName, tagHandler);
	}

	/**
	 * return document
	 * 
	 * @return Object the document, null if the parsing has not started, or is
	 *         not completed.
	 */
	public Object getDocument(){
		return mDocument;
	}

	/**
	 * Returns 0 when the document or the mxml root ends, -2 when canceled and -1 on any exception.
	 * The reader is closed in every case.
	 */
	public int parseDocument(InputStreamReader inputStreamReader, CWebElement root) throws UnsupportedEncodingException, IOException, Exception{
		String tagName = null;
		int retVal = 0;

		// All per-document state is reset, so one instance can parse several documents in turn.
		mTagStack.removeAllElements();
		mNameStack.removeAllElements();
		mIsCanceled = false;
		mFirstTag = true;
		mRoot = root;
		mDocument = null;

		try{
			KXmlParser parser = new KXmlParser();
			parser.setInput(inputStreamReader); // NOTE Encoding is ignored here
			// relaxed mode keeps the parser from throwing errors at malformed XML
			parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);

			// Both start at -1, so the first pass always calls next().
			boolean done = false;
			int eventType = -1;
			int prevEventType = -1;
			while (!done){
				if (mIsCanceled){
					retVal = -2;
					break;
				}else{
					// We should not get the next event if the
					// previous one was not handled properly.
					if (eventType == prevEventType)
						eventType = parser.next();
					// Only event types are compared. If a handler moved the parser on to an event
					// of another type, that event is dispatched without calling next().
					prevEventType = eventType;
	
					switch (eventType){
					case XmlPullParser.END_DOCUMENT:
						done = true;
						if (L.DEBUG)
							L.d("MParser", "<-End Of Document->"); //$NON-NLS-1$
						break;
					case XmlPullParser.START_TAG:
						parseStart(parser);
						break;
					case XmlPullParser.END_TAG:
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
			}
		} catch (Exception e){
			retVal = -1;
			if (L.ERROR)
				L.e("MParser", "Exception in handling tag <" + tagName + ">", e); //$NON-NLS-1$ // 0    //$NON-NLS-2$
		} finally{
			if (inputStreamReader != null)
				try{
					inputStreamReader.close();
				} catch (Throwable t){
				}
		}
		return retVal;
	}

	private void parseStart(KXmlParser parser){
		Tag2Handler handler;
		Object obj;
		Object parent;

		String tagName = parser.getName();		
		curName = tagName;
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
		// The handler gets the parser on the start tag so it can read attributes. parent is null
		// for the outermost element.
		obj = handler.handleStart(parser, parent);

		// Nothing is pushed, so children of this tag get the enclosing object as their parent.
		if (obj == null){
			if (L.WARN)
				L.w("MParser", "Ignored Opening TAG <" + tagName + ">"); //$NON-NLS-1$ // 0    //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}

		if (mFirstTag){
			mDocument = obj;
			mFirstTag = false;
		}
		// mRoot takes the first created object, not obj. It is the mxml element only when mxml was
		// the first tag.
		if (tagName.equals(TAG_ROOT))
			mRoot = mDocument;

		pushTag(obj);
		mNameStack.addElement(tagName);
	}

	/**
	 * Text goes to the handler named by the last start tag and is applied to the top stacked
	 * object. Text outside any element is dropped.
	 */
	private void parseText(KXmlParser parser){
		Object parent = topTag();
		String tagName = curName;
		Tag2Handler handler;
		if (tagName != null){
			tagName = tagName.toLowerCase();
			handler = mKnownTags.get(tagName);
		} else{
			handler = null;
			if (L.WARN)
				L.w("MParser", "Null Opening TAG"); //$NON-NLS-1$ // 0    //$NON-NLS-2$
		}
		String content = parser.getText();
		if (parent != null && content.length()>0){
			if(handler!=null)handler.handleText(parent, content);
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
		Tag2Handler handler;
		Object topTag;
		Object parent;

		// Any end tag clears curName. Text that follows a closed child inside its parent therefore
		// finds no handler and is ignored.
		curName = null;
		if (tagName != null){
			tagName = tagName.toLowerCase();
			handler = mKnownTags.get(tagName);
		} else{
			if (L.WARN)
				L.w("MParser", "Null Opening TAG"); //$NON-NLS-1$ // 0    //$NON-NLS-2$
		}
		topTag = topTag();
		
		// End tags of unknown or ignored start tags were never pushed, so they leave the stack alone.
		if (tagName == null || topTag == null || !tagName.equals(mNameStack.lastElement())){
			if (L.WARN){
				String targetTag = topTag == null ? "none" : topTag.toString();
				L.w("MParser", "Unknown Closing TAG <" + tagName + ">, " + "expected <" + targetTag + ">"); //$NON-NLS-1$ // 0    //$NON-NLS-3$ //$NON-NLS-4$
			}
		}else{
			handler = mKnownTags.get(tagName);
			// Only the end tag naming the top object pops it.
			popTag();
			mNameStack.removeElementAt(mNameStack.size() - 1);
			parent = topTag();
			// handleEnd gets the popped object and the new top, which is null when the popped one
			// was outermost.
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
	private void pushTag(Object node){
		mTagStack.addElement(node);
	}

	public Object topTag(){
		return (mTagStack.size() > 0) ? mTagStack.lastElement() : null;
	}

	private Object popTag(){
		Object tag = null;
		int size = mTagStack.size();
		if (size > 0){
			tag = mTagStack.lastElement();
			mTagStack.removeElementAt(size - 1);
		}
		return tag;
	}

	/**
	 * Replaces the table for every instance, dropping handlers registered earlier.
	 */
	public void setTags(Hashtable<String, Tag2Handler> tags){		
		M2Parser.mKnownTags = tags;
	}

}
