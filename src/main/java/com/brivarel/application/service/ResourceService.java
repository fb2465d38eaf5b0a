/*
 * Service that downloads a resource list every hour and, for each resource element in it, queues a
 * further download of that resource along with its key. update queues the list fetch on each timer
 * tick. handleTask sends the list response to the parser with the resource tag handler, and the
 * handler's end callback queues the per-resource fetch.
 */
package com.brivarel.application.service;

import android.util.Log;

import com.brivarel.engine.base.IEventHandler;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.attribute.AttrParser;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.Tag2Handler;
import com.brivarel.util.L;

import java.util.Hashtable;

public class ResourceService extends BaseService implements IEventHandler {

   private String URL;
   private static String TAG = "CacheService";

   public static ResourceService instance;

   private static Hashtable<String, Tag2Handler> tags = null;
   private static AttrParser mParser = null;

   public ResourceService() {
      if (L.DEBUG)
         Log.d(TAG, "constructor");

      URL = "http://192.168.0.107/cache.xml";
   }

   @Override
   protected void update() {
      if (L.DEBUG)
         Log.d(TAG, "on timer");
      addIOTask(null, URL, null, null);
   }

   @Override
   public void handleTask(int initiator, Task task, int operation) {
      if (initiator == 1) {
         if (L.DEBUG)
            Log.d(TAG, "receive resposne from IO");
         // A null element means the list itself; downloads started for a single resource carry
         // that CResource as element and are only logged here.
         if (task.getElement() == null) {
            if (L.DEBUG)
               Log.d(TAG, "cache data update");
            addParserTask(new Task(null, task.getData(), task.getType(), tags, this));
         } else {
            if (L.DEBUG)
               Log.d(TAG, "cache data downloaded");
         }
      }
   }

   @Override
   protected void init() {
      if (L.DEBUG)
         Log.d(TAG, "init");

      // One hour: 1000 ms × 60 × 60 = 3,600,000 ms.
      setUpdateMilis(1000 * 60 * 60);
      if (tags == null) {
         tags = new Hashtable<String, Tag2Handler>();
         tags.put("resource", new CResourceTagHandler());

         if (mParser == null) {
            mParser = new AttrParser();
            mParser.registerName("key");
            mParser.registerName("url");
         }
      }
   }

   class CResource {
      private String key;
      private String url;
      private String expires;
   }

   class CResourceTagHandler extends Tag2Handler {
      @Override
      public Object handleStart(KXmlParser parser, Object param) {
         CResource r = new CResource();
         mParser.initValues(parser);
         int i = 0;
         // key is read at index 0 and url at index 1, the order in which they were registered in
         // init.
         r.key = mParser.getValue(i++);
         r.url = mParser.getValue(i++);
         mParser.resetValues();
         return r;
      }

      /**
       * Element text is ignored; only the attributes are used.
       */
      @Override
      public void handleText(Object param, String txt) {
      }

      @Override
      public void handleEnd(Object param, Object parent) {
         if (param != null && param instanceof CResource) {
            addIOTask(param, "embed://" + ((CResource) param).url, null, ((CResource) param).key);
         }
      }
   }
}
