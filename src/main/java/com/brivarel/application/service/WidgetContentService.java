/*
 * Service that fetches a widget description every hour, parses it into a CWebWidget of items,
 * downloads each item's image, and keeps the most recently parsed widget in the static mWidget for
 * readers. update queues the XML download. handleTask sends each IO response, by its element and
 * content type, either to the parser or to the image decoder, and falls back to a built-in error
 * widget. The tag handlers build items, attach them to their widget and swap the widget into
 * mWidget when it closes, and both stop and each swap recycle the old widget's bitmaps.
 */
package com.brivarel.application.service;

import android.graphics.Bitmap;

import com.brivarel.engine.base.IEventHandler;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.attribute.AttrParser;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.Tag2Handler;
import com.brivarel.platform.Settings;
import com.brivarel.util.ImageUtil;
import com.brivarel.util.L;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class WidgetContentService extends BaseService implements IEventHandler {

    private String URL = null;
    private static String TAG = "WidgetContentService";

    public static WidgetContentService instance;
    public static int links = 0;

    private static Hashtable<String, Tag2Handler> tags = null;
    private static AttrParser mParser = null;

    public static CWebWidget mWidget = null;
    /**
     * Limit passed to ImageUtil.decode: 100 × 1024 = 102,400.
     */
    private static final int MaxImageSize = 100 * 1024;

    public WidgetContentService() {
        URL = "http://widget.example/Taobao-InfoRelease-getInfo-shopid-1";
        if (L.DEBUG)
            L.d(TAG, "WidgetContentService");
        instance = this;
    }

    @Override
    protected void init() {
        if (L.DEBUG)
            L.d(TAG, "init");

        // ImageUtil is initialised with this service before any download is queued.
        ImageUtil.init(this);
        setUpdateMilis(1000 * 60 * 60);
        if (tags == null) {
            tags = new Hashtable<String, Tag2Handler>();
            tags.put("item", new CWidgetItemTagHandler());
            tags.put("widget", new CWebWidgetTagHandler());

            if (mParser == null) {
                mParser = new AttrParser();
                mParser.registerName("type");
                mParser.registerName("href");
                mParser.registerName("img");
                mParser.registerName("msg");
                mParser.registerName("condition");
                mParser.registerName("price");
                mParser.registerName("date");
            }
        }
    }

    @Override
    public void update() {
        if (L.DEBUG)
            L.d(TAG, "on timer");
        addIOTask(null, URL, null, null);
    }

    @Override
    public void stop() {
        // Bitmaps are recycled and the widget dropped before the base service stops.
        if (mWidget != null) {
            mWidget.removeAll();
            mWidget = null;
        }
        super.stop();
    }

    @Override
    public void handleTask(int initiator, Task task, int operation) {
        if (initiator == 1) {
            if (L.DEBUG)
                L.d(TAG, "receive resposne from IO");

            // Failure is checked first, so a failed task never reaches the type checks.
            if (task.isFailed()) {
                loadErrorPage();
                return;
            } else
                if ((task.getElement() instanceof CWebWidgetItem) && task.getType().startsWith("image/")) {
                CWebWidgetItem wi = (CWebWidgetItem) task.getElement();
                InputStream is = (InputStream) task.getData();
                try {
                    wi.bitmap = ImageUtil.decode(is, MaxImageSize);
                } catch (Exception e) {
                    if (L.DEBUG)
                        L.d(TAG, "Iamge decode Exception");
                } finally {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            } else
                if ((task.getElement() == null) && task.getType().equals("application/xml")) {
                if (L.DEBUG)
                    L.d(TAG, "WidgetContent update");

                addParserTask(new Task(null, task.getData(), task.getType(), tags, this));
            } else {
                loadErrorPage();
            }
        }
    }

    // parses the built-in error widget unless a widget is already loaded
    private void loadErrorPage() {
        // Because a loaded widget blocks this, a later failed refresh leaves the previous content
        // on show.
        if (mWidget == null) {
            String errorWidget = Settings.getErrorWidget();
            // The error widget text goes through the same tag table as a downloaded one.
            InputStream is = new ByteArrayInputStream(errorWidget.getBytes());
            addParserTask(new Task(null, is, "application/xml", tags, this));
        }
    }

    class CWebWidgetItem {
        public String type;
        public String href;
        public String img;
        public String msg;
        public String condition;
        public String price;
        public String date;
        public Bitmap bitmap;
    }

    class CWebWidget {
        private Vector<CWebWidgetItem> items;

        protected void add(CWebWidgetItem item) {
            if (items == null)
                items = new Vector<CWebWidgetItem>();
            items.add(item);
        }

        public int getItemsNum() {
            if (items == null)
                return 0;
            return items.size();
        }

        public CWebWidgetItem getItem(int index) {
            // An out-of-range index or an empty widget gives null instead of throwing.
            if (items != null && index >= 0 && index < items.size())
                return items.elementAt(index);
            return null;
        }

        protected void removeAll() {
            if (items != null) {
                // Each item's exception is swallowed, so an item without a decoded bitmap does not
                // stop the others from being recycled.
                for (int i = 0; i < items.size(); i++) {
                    try {
                        items.elementAt(i).bitmap.recycle();
                    } catch (Exception e) {
                    }
                }
                items.removeAllElements();
            }
        }
    }

    class CWidgetItemTagHandler extends Tag2Handler {
        @Override
        public Object handleStart(KXmlParser parser, Object param) {
            CWebWidgetItem wi = new CWebWidgetItem();
            mParser.initValues(parser);
            int i = 0;
            wi.type = mParser.getValue(i++);
            wi.href = mParser.getValue(i++);
            wi.img = mParser.getValue(i++);
            wi.msg = mParser.getValue(i++);
            wi.condition = mParser.getValue(i++);
            wi.price = mParser.getValue(i++);
            wi.date = mParser.getValue(i++);
            mParser.resetValues();
            // The image download is queued with the item as its element, so its response comes
            // back through the image branch of handleTask and fills in bitmap; an absent or empty
            // img skips the download.
            if (wi.img != null && !"".equals(wi.img)) {
                addIOTask(wi, wi.img, null, null);
            }
            return wi;
        }

        @Override
        public void handleText(Object param, String txt) {
        }

        @Override
        public void handleEnd(Object param, Object parent) {
            // An item is kept only when its parent is a CWebWidget; items outside a widget element
            // are dropped.
            if (parent != null && param != null && parent instanceof CWebWidget && param instanceof CWebWidgetItem) {
                ((CWebWidget) parent).add((CWebWidgetItem) param);
            }
        }
    }

    class CWebWidgetTagHandler extends Tag2Handler {
        @Override
        public Object handleStart(KXmlParser parser, Object param) {
            return new CWebWidget();
        }

        @Override
        public void handleText(Object param, String txt) {
        }

        @Override
        public void handleEnd(Object param, Object parent) {
            if (param != null && param instanceof CWebWidget) {
                // The previous widget's bitmaps are recycled before the new widget replaces it.
                if (mWidget != null)
                    mWidget.removeAll();
                mWidget = (CWebWidget) param;
            }
        }
    }
}
