package com.brivarel.engine.io.httpcache;

import com.brivarel.engine.io.NetConnection;
import com.brivarel.platform.Settings;
import com.brivarel.util.File;
import com.brivarel.util.L;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 缓存对象
 * 该对象提供了缓存对象数据读写的接口
 * 索引信息的格式如下:
 *
 * URL (UTF)
 * ETAG (UTF)
 * LASTMODIFIED (UTF)
 * EXPIRETIME (LONG)
 * FILENAME (UTF)
 * CONTENTTYPE (UTF)
 * CONTENTLENGTH (INT)
 * ENCODED (BOOL)
 * COMPRESSTYPE (INT)
 *
 */
public class HttpCacheObject {
	//日志标签
	private static final String mTag = "HttpCacheObject";
	//最后创建的文件名
	private static String mLastFileName = "";
	//文件名偏移量,用于最后创建的文件名形成冲突时使用
	private static int mFileNameOffset = 0;

	/** 缓存目录，用于存放缓存文件*/
	private static String mDirName = Settings.getCacheRootDir();

	/** 请求URL */
	private String mURL;
	/** HTTPCACHE文件名(文件!)*/
	private String mFileName;
	/** CONTENT TYPE */
	private String mContentType;
	/** CONTENT LENGTH */
	private int mContentLength = 0;
	/**编码或文本文件*/
	private boolean mEncoded;
	/**压缩类型*/
	private int mCompressType;	
	/**标签用于检查缓存数据的有效性 */
	private String mETAG;
	/** 被缓存内容的最近修改时间 */
	private String mLastModified;
	/** 缓存到期时间 */
	private long mExpireTime;
	
	//以下两个不访问文件或磁盘
	/** 当前缓存对象的数据 */
	private byte[] mData;
	/** 序列化后的索引信息 */
	private byte[] mSaveInfo;
	/**
	 * 构造函数
	 */
	public HttpCacheObject() {
		//都为Null
	}
	
	/**
	 * 构造函数
	 * @param url			被缓存URL, 不能为空
	 */
	public HttpCacheObject(String url) {
		// A new entry gets its own file name at once; the constructor with no arguments leaves it
		// null until load or setFileName.
		mURL = url;
		mFileName = generateCacheFileName(mURL);
	}
	
	/**
	 * 生成缓存文件的名称
	 * @param url		被缓存的文件, 不能为空
	 * @return			生成的文件
	 */
	private String generateCacheFileName(String url) {
		//取得UID
		long uniqueID = (long)url.hashCode() + System.currentTimeMillis();
		//转换成16进制表示,只保留低5个字节
		String retFileName = Long.toHexString(uniqueID & 0x000000FFFFFFFFFFL);

		//如果相同,进行偏移
		if(retFileName.equals(mLastFileName)) {
			// Only the previous name is compared. A repeat gets a counter added, so "34567890ab"
			// is followed by "34567890ab0", then "34567890ab1".
			retFileName += mFileNameOffset;
			mFileNameOffset++;
		} else {
			//更新变量
			mLastFileName = retFileName;
			// A new name resets the counter, so the next collision starts again at 0.
			mFileNameOffset = 0;
		}
		//加上目录
		retFileName = mDirName + retFileName + ".dat";
		return retFileName;
	}
	
	/**
	 * 用于辅助生成HTTP请求的上下文信息
	 * 包括 If-None-Match和If-Modified-Since两个内容
	 *
	 * @param conn			待初始化的对象
	 */
	public void setRequestProperties(Object conn) throws IOException
	{
		//设置上下文环境
		if(mLastModified != null && mETAG != null)
		{
			// Validators are sent only when both are known; if either is missing, the request
			// carries neither.
			NetConnection net = NetConnection.getInstance();
			net.setRequestProperty(conn, "If-Modified-Since", mLastModified);
			net.setRequestProperty(conn, "If-None-Match", mETAG);
		}
	}
	
	/**
	 * 从HTTP请求解析LastModified和ETAG
	 */
	public void parseHttpHeaders(Object conn) throws IOException {
		NetConnection net = NetConnection.getInstance();
		mLastModified = net.getHeaderField(conn, "Last-Modified");
		mETAG = net.getHeaderField(conn, "Etag");
	}

	/**
	 * 判断缓存是否过期
	 * @return boolean		过期为true			反之为false
	 */
	public boolean isExpired() {
		// The clock is shifted by the configured time gap. An expire time equal to that instant,
		// or the default 0, counts as expired.
		long present = System.currentTimeMillis() + Settings.getTimeGap();
		return (mExpireTime <= present) ? true : false;
	}

	/**
	 * 设置缓存过期时间
	 * @param time				时间 毫秒为单位
	 */
	public void setExpireTime(long time) {
		mExpireTime = time;
	}

	/**
	 * 从输入流中载入索引信息
	 * @param in			待读取的输入流
	 * @return boolean		从输入流中读取成功返回true 否则返回false
	 */
	public boolean load(DataInputStream in) {
		// Fields are read in exactly the order generateSaveInfo writes them; change both together.
		// On failure the fields read so far stay set.
		try {
			mURL = in.readUTF();
			mETAG = in.readUTF();
			mLastModified = in.readUTF();
			mExpireTime = in.readLong();
			mFileName = in.readUTF();
			mContentType = in.readUTF();
			mContentLength = in.readInt();
			mEncoded = in.readBoolean();
			mCompressType = in.readInt();
			
			//生成SaveInfo
			generateSaveInfo();
			
			//返回
			return true;
		} catch (Exception e) {
			if(L.WARN) {
				L.w(mTag, "failed to load HttpCacheObject" + e.toString());
			}
			return false;
		}
	}
	
	/**
	 * 将索引信息存入指定的输出流
	 * @param dos			接口DataOutputStream
	 * @return boolean		写入失败为false,否则为true
	 */
	public boolean save(DataOutputStream dos) {
		// With no serialized entry this writes nothing, yet still returns true.
		if(mSaveInfo != null) {
			try {
				//一次写入整块索引信息
				dos.write(mSaveInfo, 0, mSaveInfo.length);
				return true;
			} catch (Exception e) {
				if(L.ERROR) {
					L.e(mTag, "failed to save data", e);
				}
				return false;
			} 
		}
		//没有mSaveInfo时不写入任何内容
		return true;
	}
	
	/**
	 * 生成SAVE INFO
	 * 
	 * SaveInfo的结构:
	 *  URL (UTF)
	 *  ETAG (UTF)
	 *  LASTMODIFIED (UTF)
	 *  EXPIRETIME (LONG)
	 *  FILENAME (UTF)
	 *  CONTENTTYPE (UTF)
	 *  CONTENTLENGTH (INT)
	 *  ENCODED (BOOL)
	 *  COMPRESSTYPE (INT)
	 *  
	 */
	public void generateSaveInfo() {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			//空字段以一个空格代替,避免writeUTF写入null
			String nullString = " ";

			// Null fields are replaced in the object itself by one space, so getters return " "
			// afterwards. If writeUTF fails, mSaveInfo is left null.
			if(mURL == null) mURL = nullString;
			dos.writeUTF(mURL);
			if(mETAG == null) mETAG = nullString;
			dos.writeUTF(mETAG);
			if(mLastModified == null) mLastModified = nullString;
			dos.writeUTF(mLastModified);
			// Keep this write order identical to the read order in load.
			dos.writeLong(mExpireTime);
			if(mFileName == null) mFileName = nullString;
			dos.writeUTF(mFileName);
			if(mContentType == null) mContentType = nullString;
			dos.writeUTF(mContentType);
			dos.writeInt(mContentLength);
			dos.writeBoolean(mEncoded);
			dos.writeInt(mCompressType);

			mSaveInfo = baos.toByteArray();

		} catch (Exception e) {
			if(L.ERROR) {
				L.e(mTag, "failed to generate SAVE INFO", e);
			}
			mSaveInfo = null;
		} finally {
			//关闭
			try {
				if(dos != null) dos.close();
			} catch (Exception e) {}
			try {
				if(baos != null) baos.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * 从文件中读取数据
	 * @return byte[]			文件数据 读取失败或长度不符时为null
	 */
	public byte[] loadFile() {
		byte[] retData = null;
		
		//打开文件
		Object file = File.openFile(mFileName);

		//转换到文件流上
		if(file != null) {
			InputStream in = null;
			try {
				in = File.openInputStream(file);
				retData = File.readFile(in);
				// The stream is closed here and again in finally; an exception from the second
				// close is ignored.
				in.close();
				//如果数据错误,则返回空
				if(retData == null || retData.length != mContentLength) {
					retData = null;
				}
			} catch (Exception e) {
				retData = null;
			} finally {
				try {
					if(in != null) in.close();
				} catch (Exception e) {}
				try {
					if(file != null) File.closeFile(file);
				} catch (Exception e) {}
			}
		}
		
		return retData;
	}

	/**
	 * 将缓存数据存入文件
	 * @return boolean			保存成功为true!	保存失败为false
	 */
	public boolean saveFile() {
		Object file = File.openFile(mFileName);
		if(file != null) {
			OutputStream os = null;
			try {
				//写入流
				os = File.openOutputStream(file);
				// mData is written as is; the length check in loadFile relies on mContentLength
				// matching it.
				File.writeFile(os, mData);
				//返回!
				return true;
			} catch (Exception e) {
				if(L.ERROR) {
					L.e(mTag, "exception in saving FILE", e);
				}
			} finally {
				//释放数据,以便回收...
				mData = null;
				try {
					if(os != null) os.close();
				} catch (Exception e) {}
				try {
					if(file != null) File.closeFile(file);
				} catch (Exception e) {}
			}
		}
		return false;
	}

	/**
	 * 删除缓存文件
	 * @return boolean					删除成功为true  否则为false
	 */
	public boolean deleteFile() {
		// Only -1 counts as failure; any other result is taken as deleted.
		return (File.deleteFile(mFileName)==-1) ? false : true;
	}

	// ----------------- GET AND SET ---------------------------------------
	/** 
	 * 取得URL
	 * @return String	URL
	 */
	public String getUrl() {
		return mURL;
	}

	/**
	 * 设置URL
	 * @param url	String	待设置的URL
	 */
	public void setUrl(String url) {
		mURL = url;
	}

	/** 设置缓存数据 */
	public void setData(byte[] data) {
		mData = data;
		//重置LENGTH...
		if(data == null) {
			mContentLength = 0;
		} else {
			// Keeping the length in step with the data lets loadFile's size check match the saved
			// file.
			mContentLength = mData.length;
		}
	}

	/** 读取缓存数据 */
	public byte[] getData() {
		return mData;
	}

	/** 获取文件名 */
	public String getFileName() {
		return mFileName;
	}

	/** 设置文件名 */
	public void setFileName(String name) {
		mFileName = name;
	}

	/** 获取MIME类型 */
	public String getContentType() {
		return mContentType;
	}

	/** 设置MIME类型 */
	public void setContentType(String contentType) {
		mContentType = contentType;
	}

	/** 获取CONTENT长度 */
	public int getContentLength() {
		return mContentLength;
	}

	/** 设置CONTENT长度 */
	public void setContentLength(int size) {
		// This must equal the stored file's size, or loadFile returns null.
		mContentLength = size;
	}

	/** 是否为编码文本 */
	public boolean isEncoded() {
		return mEncoded;
	}

	/** 设置编码或文本 */
	public void setEncoded(boolean encoded) {
		mEncoded = encoded;
	}

	/** 获取压缩类型 */
	public int getCompressType() {
		return mCompressType;
	}

	/** 设置压缩类型 */
	public void setCompressType(int type) {
		mCompressType = type;
	}

	/**
	 * 将对象内容输出为String
	 * @return String	对象内容
	 */
	@Override
	public String toString() {
		return "HttpCacheObject: ContentType = " + mContentType 
			+ ", URL = " + mURL 
			+ ", ContentLength = " + mContentLength 
			+ ", Encoded = " + mEncoded 
			+ ", CompressType = " + mCompressType 
			+ ", FileName = " + mFileName
			+ ", ETAG = " + mETAG
			+ ", LastModified = " + mLastModified
			+ ", ExpireTime = " + mExpireTime;
	}

	/**
	 * 释放缓存数据和索引信息占用的内存
	 */
	public void close() {
		//清空数据
		if(mData != null) mData = null;
		//清空SaveData
		if(mSaveInfo != null) mSaveInfo = null;
	}
}
