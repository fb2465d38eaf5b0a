/*
 * Holds a capped list of favorite items in memory and persists it through RMSManager. init loads
 * the stored record into an ordered Vector and an id-keyed Hashtable. add, remove and clear keep
 * both collections in step while holding one shared lock object, and get joins the content of
 * matching items into a single div stream. exit writes the table back and releases all state, so
 * init or getInstance must run before any instance method, because those methods use the static
 * tables and lock.
 */
package com.brivarel.application.favorites;

import com.brivarel.util.L;
import com.brivarel.util.RMSManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.Vector;

/*
	Keeps at most mMaxItemCount favorites, newest first; the oldest one is dropped
	when the limit is reached. The table is persisted in RMS record 5.
*/
public class FavoritesManager {

	private static final String 			mTag				= "FavoritesManager";
	/**
	 * Written as the last four bytes of every saved record and checked by verifyData on load; a
	 * record without it is ignored.
	 */
	private static final int				IDENTIFICATION		= -87032657;

	private static FavoritesManager			mSingleton			= null;
	/**
	 * Maps an id to its item so remove can find it without a scan; items with a null or empty id
	 * go only into mItemArray.
	 */
	private static Hashtable<String, FavoriteItem>
											mIndexTable			= null;
	private static Vector<FavoriteItem>		mItemArray			= null;
	/**
	 * Serves both as the initial capacity of the two collections and as the limit that add
	 * enforces.
	 */
	private static int						mMaxItemCount		= 100;
	/**
	 * Guards mIndexTable and mItemArray together so that the two collections never disagree about
	 * which items exist.
	 */
	private static Object					mTablelock			= null;

	private FavoritesManager() {
	}

	public static synchronized void init() {

		if (mSingleton == null) {
			mSingleton = new FavoritesManager();
			mIndexTable = new Hashtable<String, FavoriteItem>(mMaxItemCount);
			mItemArray = new Vector<FavoriteItem>(mMaxItemCount);
			mTablelock = new Object();
			mSingleton.loadTables();
		}
	}

	/**
	 * Both methods are synchronized on the class, so the check in init keeps a second caller from
	 * reloading the tables.
	 */
	public static synchronized FavoritesManager getInstance() {

		if (mSingleton == null) {
			init();
		}
		return mSingleton;
	}

	public static void exit() {

		if (mSingleton != null) {
			// Runs before the fields are nulled, because saveTables reads mItemArray and locks on
			// mTablelock.
			mSingleton.saveTables();
			mIndexTable = null;
			mItemArray = null;
			mTablelock = null;
			mSingleton = null;
		}
	}

	/**
	 * Returns null instead of an empty stream when no item matches; the content is concatenated
	 * newest first.
	 */
	public InputStream get(String category) {

		ByteArrayInputStream result = null;
		String content = "";

		synchronized (mTablelock) {
			int count = mItemArray.size();
			if (count == 0) {
			}
			else {
				boolean hitAll = matchAll(category);
				for (int i = 0; i < count; i++) {
					FavoriteItem fitem = mItemArray.elementAt(i);
					if (hitAll || match(fitem.getCategory(), category)) {
						content += fitem.getContent();
					}
				}
			}
		}
		if (content != null && content.length() > 0) {
			content = "<div>" + content + "</div>";
			result = new ByteArrayInputStream(content.getBytes());
		}
		return result;
	}

	public boolean add(String id, String category, String content) {

		boolean result = false;

		FavoriteItem fitem = new FavoriteItem();
		if (fitem.init(id, category, content) == false) {
		}
		else {
			synchronized (mTablelock) {
				//remove possible objects with the same id, then drop the oldest one if the table is full.
				String tempID = fitem.getID();
				// Removing an existing item with the same id first moves it to the head and keeps
				// it from being counted twice against the limit.
				remove(tempID);
				int count = mItemArray.size();
				// The oldest item sits at the tail because new items go in at index 0. With 100
				// items, adding a new id drops index 99 and inserts at 0, so the size stays at
				// 100.
				if (count >= mMaxItemCount) {
					FavoriteItem oldItem = mItemArray.lastElement();
					mItemArray.removeElement(oldItem);
					if (oldItem != null) {
						tempID = oldItem.getID();
						if (tempID != null && tempID.length() > 0) {
							mIndexTable.remove(tempID);
						}
					}
					if (L.DEBUG) {
						L.d(mTag, "removed " + oldItem);
					}
				}
				mItemArray.add(0, fitem); //add at the head
				tempID = fitem.getID();
				if (tempID != null && tempID.length() > 0) {
					mIndexTable.put(tempID, fitem);
				}
			}
			if (L.DEBUG) {
				L.d(mTag, "added " + fitem);
			}
			result = true;
		}

		return result;
	}

	public boolean remove(String id) {

		boolean result = false;

		if (id != null && id.length() > 0) {
			FavoriteItem fitem = null;

			synchronized (mTablelock) {
				fitem = mIndexTable.get(id);
				if (fitem == null) {
					if (L.DEBUG) {
						L.d(mTag, "failed to remove " + id + ", not found");
					}
					return result;
				}
				mItemArray.removeElement(fitem);
				mIndexTable.remove(id);
			}
			if (L.DEBUG) {
				L.d(mTag, "removed " + fitem);
			}
			result = true;
		}

		return result;
	}

	/**
	 * A null category, "all" or "*" in any case empties both tables; otherwise only items whose
	 * category equals the argument exactly are removed.
	 */
	public boolean clear(String category) {

		synchronized (mTablelock) {
			int count = mItemArray.size();
			if (count == 0) {
			}
			else {
				boolean hitAll = matchAll(category);
				if (hitAll) {
					mItemArray.clear();
					mIndexTable.clear();
				}
				else {
					// i only advances on a miss, because removal shifts the later items left. For
					// [a(x), b(x), c(y)] and "x", a and b are both removed at i = 0, then c is
					// passed and the loop ends with count 1.
					for (int i = 0; i < count;) {
						FavoriteItem fitem = mItemArray.elementAt(i);
						if (match(fitem.getCategory(), category)) {
							mItemArray.removeElement(fitem);
							String fid = fitem.getID();
							if (fid != null && fid.length() > 0) {
								mIndexTable.remove(fid);
							}
							count--;
						}
						else {
							i++;
						}
					}
				}
			}
		}

		return true;
	}

	private boolean matchAll(String target) {

		boolean result = true;

		if (target != null) {
			String s = target.toLowerCase();
			if (s.equals("all") || s.equals("*")) {
			}
			else {
				result = false;
			}
		}

		return result;
	}

	private boolean match(String category, String target) {

		boolean result = false;

		if (category != null) {
			// Case-sensitive, unlike matchAll; a null category matches only a null target.
			if (category.equals(target)) {
				result = true;
			}
		}
		else {
			if (target == null) {
				result = true;
			}
		}

		return result;
	}

	private boolean loadTables() {

		boolean result = false;

		byte[] data = loadFile(RMSManager.INDEX_FAVORITES);
		if (data == null) {
			if (L.WARN) {
				L.w(mTag, "failed to load tables");
			}
		}
		else {
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			try {
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);

				//read table size
				int count = dis.readInt();
				if (L.DEBUG) {
					L.d(mTag, "start parsing data table, including " + count + " units");
				}
				//read units
				for (int i = 0; i < count; i++) {
					FavoriteItem fitem = new FavoriteItem();
					// A failed item is skipped but the loop still reads the next one from the same
					// stream. Items are appended in stored order, so the newest-first order
					// survives a reload.
					if (fitem.load(dis)) {
						//put to index table
						mIndexTable.put(fitem.getID(), fitem);
						//put to item array
						mItemArray.addElement(fitem);
						if (L.DEBUG) {
							L.d(mTag, "parsed [" + i + "] " + fitem);
						}
					}
					else {
						if (L.WARN) {
							L.w(mTag, "failed to parse [" + i + "] " + fitem);
						}
					}
				}
				result = true;
			}
			catch (Exception e) {
				if (L.ERROR) {
					L.e(mTag, "exception in loading data table", e);
				}
				// Discards a partial load, so that after a parse error the manager starts empty
				// rather than half filled.
				mIndexTable.clear();
				mItemArray.removeAllElements();
			}
			finally {
				data = null;
				if (dis != null) {
					try {
						dis.close();
					} catch (Exception e) {}
				}
				if (bais != null) {
					try {
						bais.close();
					} catch (Exception e) {}
				}
			}
		}

		return result;
	}

	private byte[] loadFile(int type) {

		byte[] data = null;

		data = RMSManager.get(type);
		if (verifyData(data) == false) {
			if (L.DEBUG) {
				L.d(mTag, "found invalid TABLE DATA in loading");
			}
			data = null;
		}

		return data;
	}

	private boolean verifyData(byte[] data) {

		boolean result = false;

		if (data == null || data.length < 4) {
		}
		else {
			//the last 4 bytes hold the identification tag
			int fileTag = 0;
			for (int i = 0; i < 4; i++) {
				// Builds a big-endian int from the last four bytes, matching
				// DataOutputStream.writeInt; for example, bytes 01 02 03 04 give 0x01020304.
				fileTag <<= 8;
				fileTag |= (data[data.length - 4 + i] & 0xff);
			}
			if (fileTag == IDENTIFICATION) {
				result = true;
			}
		}

		return result;
	}

	private boolean saveTables() {

		boolean result = false;
		int saved = 0;

		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		if (L.DEBUG) {
			L.d(mTag, "save table, including " + mItemArray.size() + " units");
		}
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			synchronized (mTablelock) {
				//save table
				int count = mItemArray.size();
				// Placeholder that is overwritten below, because the number of items that save
				// successfully is known only after the loop.
				dos.writeInt(count);
				for (int i = 0; i < count; i++) {
					FavoriteItem fItem = mItemArray.elementAt(i);
					if (fItem.save(dos)) {
						saved++;
						if (L.DEBUG) {
							L.d(mTag, "saved [" + i + "] " + fItem);
						}
					}
					else {
						if (L.WARN) {
							L.w(mTag, "failed to save [" + i + "] " + fItem);
						}
					}
				}
			}

			//write identification
			dos.writeInt(IDENTIFICATION);

			byte[] data = baos.toByteArray();
			// The count written first becomes the number of items actually saved.
			ByteBuffer.wrap(data).putInt(0, saved);
			RMSManager.set(RMSManager.INDEX_FAVORITES, data);

			RMSManager.save(RMSManager.INDEX_FAVORITES);
			if (L.DEBUG) {
				L.d(mTag, "write table to file system, size = " + data.length);
			}
			result = true;
		}
		catch (Exception e) {
			if (L.ERROR) {
				L.e(mTag, "exception in saving table", e);
			}
		}
		finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e) {}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception e) {}
			}
		}

		return result;
	}
}
