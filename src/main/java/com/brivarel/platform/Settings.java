/*
 * Holds app-wide configuration in static fields plus one instance built by init(Context). On the
 * first call, init roots every path under "Brivarel/" on external storage, reads the device
 * identifiers and loads the user record from the RMS store or the settings file. It then builds
 * the HTTP headers and clears the cache directory when the installed version differs from the one
 * last stored. The user record holds a font index, a cache index and a client ID; saveUserSettings
 * writes it, loadUserSettings reads it back, and getDefaultSetting turns the two indexes into a
 * font size and a cache limit. Getters that read instance fields need init to have run first.
 */
package com.brivarel.platform;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.brivarel.entry.R;
import com.brivarel.keystore.HandleKey;
import com.brivarel.util.CryptUtil;
import com.brivarel.util.File;
import com.brivarel.util.GZip;
import com.brivarel.util.RMSManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * All user-related settings are defined here.
 */
public class Settings {
	
	/**
	 * Persisted as one byte. getDefaultSetting maps 0, 1 and 2 to font size 15, 18 and 25, and any
	 * other value, including -1 from a short record, to 15.
	 */
	public static int fontIndex;
	private static final String mCacheFile="localcache/cache.properties";
	/**
	 * 3600 days × 86,400,000 ms per day = 311,040,000,000 ms.
	 */
	private static final long mLocalExpired=311040000000L;
	/**
	 * Base time subtracted in generateClientID; while it is zero the difference is the whole epoch
	 * time in milliseconds.
	 */
	private static long mTimeStamp;
	/**
	 * Filled from the asset list at index 7; getNotificationTime ignores it while it still
	 * contains its own key name.
	 */
	private static String notificationtime;
	/**
	 * Filled from the asset list at index 6; getNotificationUrl ignores it while it still contains
	 * its own key name.
	 */
	private static String notificationurl;
    // number of concurrent network io connections allowed
	private static int maxIOConnections = 4;

    // How many redirects to follow?
    private static int maxNetworkRedirects = 7;

    // How many connection tries?
	private static int maxNetworkRetries = 3; 

    // Delay after failed network connection.
    private static int networkRetryDelay = 300;
	
	/**
	 * Null until the first init call, so getInstance also returns null before then.
	 */
	private static Settings instance=null;

	/** The folder to contain downloaded files */
	private static String downloadDIR = "";

	/**
	 * Copy of the user record on external storage, read only when the RMS slot is empty.
	 */
	private static String userSettingsFile = "";
	private static String domain = "";
	
	/** User Agent , used by protocol of http*/
	private static String mUserAgent = "";
	
	private static String rmsNamePrefix = "APHRMS";
	
	/** image Icon cache setting */
	private static int maxIconCacheSize = 2048 * 1024; // total cache size 2M
	private static int maxIconCacheUnitCount = 1024; // file icon cache count,
														// 1024
	private static long maxIconDownloadTime = 2048; // download time(ms) limit,
													// 2s
	
	/** cache setting */
	private static int maxCacheSize = 20480 * 1024; // total cache size 20M
	private static int maxCacheUnitSize = 1024 * 1024; // single node cache
														// size, default 1M
	private static int maxCacheItemSize = 1000; // max cache directory
	
	/** time gap between client and server */
	private static int timegap = 0; //default to be 0

	/**
	 * Zero until a setter runs; the headers take whatever values are current when generateHeaders
	 * runs.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static String fontsize_TC = "";
	private static String fontsize_EN = "";
	/**
	 * Chooses the mapping table in mapFontSize; loadUserSettings overwrites it through
	 * getDefaultSetting.
	 */
	private static int customerFontSize = 18;

    
    /**
     * Raw device ID from TelephonyManager, which may be null. It is appended to new client IDs and
     * sent in the headers.
     */
    private String imei = "";
    private String phonenum = "";
	private String apkCache = "";    	
	private String mExternalRoot = "";
	
	public static String DeviceType = "ANDROID";
	public static String shopVersion = "1.1.0";
	public static String shopTitle = "悦淘";
	public static String shopAdd = "";
	public static String shopFamily = "BrivaRel";
	/**
	 * Together with shopFamily and the version, it goes into getShopInfo and so into the user
	 * agent; initShopInfo may replace it by list position.
	 */
	public static String shopId = "1";
	public static String shopMPartner = null;
	public static String shopKey = null;
	
	/**
	 * This is the value getNetworkRetryDelay returns, not networkRetryDelay.
	 */
	private static int retryDelay = 300;
	/**
	 * Persisted as one byte; index 3 gives 10 × 1 MiB in getDefaultSetting.
	 */
	public static int cacheIndex = 3; //default 10M

	/**
	 * Stored with writeUTF in the user record; the load step fills it if it comes back empty.
	 */
	private static String clientID = "";
	
	/** encrypted flag, default is true */
	private boolean isEncrypted = true;
	
	/** HTTP Header Info */ 
	private Hashtable<String, String> httpHeaders;
	
	/** application context */
	private Context mContext;

    /**
     * Private, so init is the only place an instance is created.
     */
    private Settings() {
    }
    
    public static Settings getInstance() {
    	return instance;
    }

    /**
     * initial global settings
     * @param context
     *      Application Context
     * */
    public static boolean init(Context context) {
    	
    	boolean res = true;
    	
	    // Only the first call builds the instance; later calls just rebuild the headers, for
	    // example after the screen size has been set.
	    if(instance == null) {
	    	
            instance=new Settings();
            if(instance == null) {
            	return false; // memory alloc failed
            }
            
            instance.mContext = context;
            
            // Every other path, including the cache root, is built from this root, so it must be
            // set before the loads below.
            instance.mExternalRoot = Environment.getExternalStorageDirectory().getPath() + "/Brivarel/";
            instance.apkCache = instance.mExternalRoot + "version.dat";
	    	downloadDIR = instance.mExternalRoot + "download/"; 

	    	userSettingsFile =instance.mExternalRoot + "settings.dat";

	    	domain = "shop-domain.example"; 

	    	//read device info (IMEI, phone number)
	    	instance.getDeviceInfo(); 
	    	// getDeviceInfo has to come first so a new client ID can end with the IMEI. This load
	    	// then sets clientID and the font size that generateHeaders sends.
	    	instance.loadUserSettings();

	    	instance.generateHeaders(); // generate HTTP headers first

	    	// The version check sets shopVersion from the package, so the user agent built after
	    	// it carries the installed versionName.
	    	instance.checkVersion(); // right after load user settings, check version
	    	
	    	//build the User Agent from the shop info
	        mUserAgent = "Brivarel V" + Settings.getShopInfo() + " " +  "Mozilla/4.0 (compatible; MSIE 6.0; Profile/MIDP-2.0 Configuration/CLDC-1.0)";
	    }        
	    else {
	    	// Headers only; the paths, the user record and the user agent keep their values from
	    	// the first call.
	    	instance.generateHeaders(); // re-generate HTTP headers
	    }
    	
    	return res;
    }
    
    /**
     * data stored before exiting
     */
    public static void exit() {
		// Writes the current font index, cache index and client ID to RMS and to the settings
		// file.
		saveUserSettings();
    }
    
    /**
     * Compares the installed versionName with the text kept in version.dat. On a mismatch it
     * deletes the cache tree and stores the new version. Exceptions are swallowed, and if the
     * package lookup fails, shopVersion keeps its default.
     */
    private void checkVersion() {
    	
    	//get version
    	InputStream in = null;
    	OutputStream out = null;
    	try {
    		shopVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		    Object rootFile = File.openFile(apkCache);
		    in = File.openInputStream(rootFile);
		    byte[] buf = File.readFile(in);

		    String oldVersion = null;
		    // On the first run there is no stored text, so oldVersion stays null and the
		    // comparison below fails, which clears the cache.
		    if(buf != null){
			    oldVersion = new String(buf);
		    }

		    // version changed: clear the cache and store the new version
		    if(shopVersion == null || !shopVersion.equals(oldVersion)){
		    	File.deleteDir(getCacheRootDir());
		    	
			    out = File.openOutputStream(rootFile);
				// When shopVersion is null the cache is still cleared, but nothing is written, so
				// the next start clears it again.
				if (out != null && shopVersion != null) {
					File.writeFile(out, shopVersion.getBytes());
					out.close();
					out = null;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (IOException e) {
		} finally {
			try {
				if(in != null){
					in.close();
				}
				if(out != null){
					out.close();
				}
			} catch (IOException e) {
			}
		}
    }

    /**
     * @return number of maximum IO connections
     * */
    public static int getMaxIOConnections() {
    	return maxIOConnections;
    }

    /**
     * @return number of network redirects to attempt.
     */
    public static int getMaxNetworkRedirects() {
        // Zero or negative values fall back to 7.
        return maxNetworkRedirects <= 0 ? 7 : maxNetworkRedirects;
    }

    /**
     * @return number of network attempts to try.
     */
    public static int getMaxNetworkRetries() {
        // Only negative values fall back to 3; zero is returned as is.
        return maxNetworkRetries < 0 ? 3 : maxNetworkRetries;
    }

	public static String getRmsNamePrefix() {
		return rmsNamePrefix;
	}

	/** get the total cache size of the icon  */
	public static int getMaxIconCacheSize() {
		return maxIconCacheSize;
	}

	/** get the total cache count of the icon */
	public static int getMaxIconCacheUnitCount() {
		return maxIconCacheUnitCount;
	}

	/** get the download time number of the icon */
	public static long getMaxIconDownloadTime() {
		return maxIconDownloadTime;
	}
	
	/** local cache record file name **/
	public static String getCachefile() {
		return mCacheFile;
	}
	
	/** local cache expire time 3600 days **/
	public static long getLocalexpired() {
		return mLocalExpired;
	}

	/** get the node cache size **/
	public static int getMaxCacheUnitSize() {
		return maxCacheUnitSize;
	}

	/** set the node cache size to parameters**/
	public static void setMaxCacheUnitSize(int maxCacheUnitSize) {
		Settings.maxCacheUnitSize = maxCacheUnitSize;
	}

	/** get the total cache size **/
	public static int getMaxCacheSize() {
		return maxCacheSize;
	}

	/** set the total cache size to parameters **/
	public static void setMaxCacheSize(int maxCacheSize) {
		Settings.maxCacheSize = maxCacheSize;
	}

	/** get the max cache directory**/
	public static int getMaxCacheItemSize() {
		return maxCacheItemSize;
	}
	
	/** get files path **/
	public static String getFileUrl(){
		return downloadDIR;
	}

	public static String getProgramRootDir() {
		return instance.mExternalRoot;
	}

	/**
	 * Dereferences instance, so init must have run.
	 */
	public static String getCacheRootDir() {
		return instance.mExternalRoot + "cache/";
	}

	/**
	* get the timegap between client and server
	* @return 
	*       the timegap
	*/
	public static int getTimeGap() {
		return timegap;
	}

	public static int getScreenWidth(){
		return screenWidth;
	}
	
	public static void setScreenWidth(int scrwidth){
		screenWidth = scrwidth;
	}
	
	public static int getScreenHeight(){
		return screenHeight;
	}
	
	public static void setScreenHeight(int scrheight){
		screenHeight = scrheight;
	}
	
	public String getFontsize_TC(){
		return fontsize_TC;
	}
	
	public String getFontsize_EN(){
		return fontsize_EN;
	}
	
	public static void setCustomerFontSize(int fontSize) {
		customerFontSize = fontSize;
	}
	
	/**
	 * Shifts a size on the ladder 15, 18, 25, 40 one step down when customerFontSize is 15 and one
	 * step up when it is 25; 18 and any other setting leave it unchanged. Values not in the table
	 * stay the same. For example, with 25, input 18 gives 25; with 15, input 15 stays 15.
	 */
	public static int mapFontSize(int fontsize) {
		
		switch (customerFontSize) {
		case 15:
			// small, medium, big
			switch (fontsize) {
			case 18:
				fontsize = 15;
				break;
			case 25:
				fontsize = 18;
				break;
			case 40:
				fontsize = 25;
				break;
			default:
				break;
			}
			
			break;
		case 18:
			// default
			break;
		case 25:
			// small, medium, big
			switch (fontsize) {
			case 15:
				fontsize = 18;
				break;
			case 18:
				fontsize = 25;
				break;
			case 25:
				fontsize = 40;
				break;
			default:
				break;
			}
			
			break;

		default:
			break;
		}
		
		return fontsize;
	}
	
	public static String getKey() {
		return shopKey;
	}
	
	/**
	 * Reads the asset oobe_info.txt into a list and assigns its entries by position, index 0 to
	 * title through index 7 to notification time. A shorter list leaves the later fields at their
	 * defaults, and extra entries are ignored. Any exception leaves the fields as they were. Only
	 * values read before the first init reach the user agent.
	 */
	public static void initShopInfo() {
		
    	Vector<String> detailinfoList = null;
		InputStream in = null;
    	try {
    		in = File.getAssetsFile("oobe_info.txt");
    		if (in != null) {
    			detailinfoList = File.getProperties(in);
			}
    		
    		if (detailinfoList != null) {
    			int count = detailinfoList.size();
    			for (int i = 0; i < count; i++) {
    				switch (i) {
					case 0:
						shopTitle = detailinfoList.elementAt(0);
						break;
					case 1:
						shopAdd = detailinfoList.elementAt(1);
						break;
					case 2:
						shopFamily = detailinfoList.elementAt(2);
						break;
					case 3:
						shopId = detailinfoList.elementAt(3);
						break;
					case 4:
						shopMPartner = detailinfoList.elementAt(4);
						break;
					case 5:
						shopKey = detailinfoList.elementAt(5);
						break;
					case 6:
						notificationurl = detailinfoList.elementAt(6);
						break;
					case 7:
						notificationtime = detailinfoList.elementAt(7);
						break;
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();} 
				catch (Exception e) {
				}
			}
		}
		
	}
	
	public static String getShopInfo() {
		
		// With the defaults this gives "1.1.0 BrivaRel 1 ANDROID"; init replaces the version with
		// the package versionName.
		return shopVersion + " " + shopFamily + " " + shopId + " " + DeviceType;
	}
	
	public boolean isEncrypted() {
		return isEncrypted;
	}

	public static int getNetworkRetryDelay() {
		return retryDelay;
	}

	/**
	 * Fixed at 6; no field backs it.
	 */
	public static int getMaxBackStackSize() {
		return 6;
	}
	
	/**
	 * Reads the whole raw resource, treats the bytes as UTF-8 text, decrypts them with the page
	 * key, gunzips the result and decodes it as UTF-8. Any failure returns null. It needs the
	 * context that init sets.
	 */
	public static String getErrorPage() {
		
        String html = null;
        
        try {
        	//read the encrypted, zipped error page
            int id = R.raw.z999_home_z_errorpagedat;
            InputStream iis = instance.mContext.getResources().openRawResource(id);
	        byte[] buffer = new byte[4096];
	        int readlen = -1;
	        ByteArrayOutputStream bout = new ByteArrayOutputStream();
	        while ((readlen = iis.read(buffer)) != -1) {
	            bout.write(buffer, 0, readlen);
	        }
	        byte[] htmlbyte = bout.toByteArray();
	        iis.close();
            bout.close();
            String enchtml = new String(htmlbyte, "utf-8");
          	byte[] unencryptedhtmlByte = CryptUtil.decryptString(enchtml,HandleKey.getPageKey());
	        unencryptedhtmlByte = GZip.unZip(unencryptedhtmlByte);
	        html = new String(unencryptedhtmlByte, "utf-8");
	        
        	
        }catch (Exception e) {
				return null;
		}

        return html;
    }
	
	/**
	 * Same pipeline as getErrorPage, applied to the error-widget resource; any failure returns
	 * null.
	 */
	public static String getErrorWidget() {
		
        String html = null;
        
        try {
        	//read the encrypted, zipped error widget
            int id = R.raw.zz_zhome_z_errorwidget;
            InputStream iis = instance.mContext.getResources().openRawResource(id);
	        byte[] buffer = new byte[4096];
	        int readlen = -1;
	        ByteArrayOutputStream bout = new ByteArrayOutputStream();
	        while ((readlen = iis.read(buffer)) != -1) {
	            bout.write(buffer, 0, readlen);
	        }
	        byte[] htmlbyte = bout.toByteArray();
	        iis.close();
            bout.close();
            String enchtml = new String(htmlbyte, "utf-8");
          	byte[] unencryptedhtmlByte = CryptUtil.decryptString(enchtml,HandleKey.getPageKey());
	        unencryptedhtmlByte = GZip.unZip(unencryptedhtmlByte);
	        html = new String(unencryptedhtmlByte, "utf-8");
	        
        	
        }catch (Exception e) {
				return null;
		}

        return html;
    }
	
	/**
	 * save the user settings to RMS and to the settings file
	 */
	public static synchronized boolean saveUserSettings() {
		// Record layout: write(int) keeps only the low 8 bits of each index, then writeUTF adds a
		// two-byte length and the text. For example, font 1, cache 3 and ID "ab" give the bytes 01
		// 03 00 02 61 62.
		DataOutputStream dos = null;
		byte [] data = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (baos != null) {
			dos = new DataOutputStream(baos);
			if (dos != null) {
				try {
					dos.write(fontIndex);
					dos.write(cacheIndex);
					dos.writeUTF(clientID);
				} 
				catch (Exception e) {
					return false;
				}					
			}
			data = baos.toByteArray();
			
			if (baos != null) {
				try {
					baos.close();
					baos = null;					
				} 
				catch (Exception e) {
				}
			}
			
			// write the user settings entry into ROM
			RMSManager.set(RMSManager.INDEX_USERINFO, data);
			// The same bytes then also go to the settings file, so loadUserSettings can fall back
			// to it when the RMS slot is empty.
			RMSManager.save(RMSManager.INDEX_USERINFO);
			
			//save to sdcard
			Object settingfile = File.openFile(userSettingsFile);
			OutputStream out = File.openOutputStream(settingfile);
			File.writeFile(out, data);
			try {
				out.close();
			} catch (Exception e) {
			}
		}
				
		try {
			dos.close();
			baos.close();
		} catch (Exception e) {
		}
			
		return true;
	}
	
	/**
	 * Prefers the RMS record and falls back to the settings file. read() returns -1 past the end,
	 * so a missing index becomes -1, which getDefaultSetting treats as font 15 and 20 MiB cache.
	 * If readUTF hits the end, an EOFException triggers a new client ID.
	 */
	private void loadUserSettings() {
			
		DataInputStream dis = null;	
		ByteArrayInputStream bais = null;
		
		byte [] data = RMSManager.get(RMSManager.INDEX_USERINFO);
		
		try {
			if (data == null) {
				// read nonsecure data
				Object settingfile = File.openFile(userSettingsFile);
				InputStream in = File.openInputStream(settingfile);
				data = File.readFile(in);
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (data != null) {
				bais = new ByteArrayInputStream(data);				
				dis = new DataInputStream(bais);
			}
			
			if (dis != null) {
				// An unsigned byte value, 0 to 255, or -1 when the data has run out.
				fontIndex = dis.read();
				cacheIndex = dis.read();
				clientID = dis.readUTF();
				if (clientID == null || clientID.length() == 0) {
					clientID = generateClientID();
				}
				
			}
		} catch (EOFException e) {
			clientID = generateClientID();
		} catch (Exception e) {
		} finally {
			if (bais != null) {
				try {
					bais.close();
					bais = null;
				} catch (Exception e) {
				}
			}
			if (dis != null) {
				try {
					dis.close();
					dis = null;
				} catch (Exception e) {
				}
			}
			
			// Sits in finally so that the client ID is non-empty and the defaults are applied even
			// when no data was found or any other exception was swallowed.
			if (clientID == null || "".equals(clientID)) {
				clientID = generateClientID();
			}
			
			getDefaultSetting();
		}
	}		
	
	/**
	 * get the default settings
	 */
	private void getDefaultSetting() {
		// get the font size based on the font index
		switch (fontIndex) {
		case 0:
			customerFontSize = 15;
			break;
		case 1:
			customerFontSize = 18;
			break;
		case 2:
			customerFontSize = 25;
			break;
		default:
			customerFontSize = 15;
			break;
		}
		
		// The unit is 1 MiB: indexes 0 to 3 give 1, 2, 4 and 10 MiB, and any other value gives 20
		// MiB.
		int defaultcachesize = 1 * 1024 * 1024;
		
		//get default cache size
		switch(cacheIndex) {
		case 0:
			maxCacheSize = defaultcachesize;
			break;
		case 1:
			maxCacheSize = 2 * defaultcachesize;
			break;
		case 2:
			maxCacheSize = 4 * defaultcachesize;
			break;
		case 3:
			maxCacheSize = 10 * defaultcachesize;
			break;
		default:
			maxCacheSize = 20 * defaultcachesize;
		}
		
	}
	
    public Hashtable<String, String> getHeaders() {
        return httpHeaders;
    }

	/**
	 * Joins the current millis, the time elapsed since mTimeStamp left-padded with zeros to six
	 * digits, and the IMEI. For example, an elapsed time of 42 gives "000042". Longer counts get
	 * no padding because len is then zero or negative, and a null IMEI appends "null".
	 */
	private String generateClientID() {

		long t = System.currentTimeMillis();
		String countString = String.valueOf(t - mTimeStamp);
		int len = 6 - countString.length();
		String prefix = "";
		for(int i = 0; i < len; i++){
			prefix += "0";
		}
		countString = prefix + countString;
		
        return String.valueOf(System.currentTimeMillis()) + countString + imei;
    }
    
    /**
     * Encrypts the IMEI with the page key, using "NULL" when it is absent, and returns the
     * unencrypted text if encryption yields null.
     */
    private String getImei(String imeibk) {
    	
    	if (imeibk == null) {
    		imeibk = "NULL";
    	}    	
    	String newImei = CryptUtil.encryptString(imeibk, HandleKey.getPageKey());
    	
    	if (newImei == null) {
    		newImei = imeibk;
    	}
    	
    	return newImei;
    }
    
    public void setImei(String imei) {
    	this.imei = imei;
    }
    
    public void setPhonenum(String phone) {
    	this.phonenum = phone;
    }
    
	/** 
	 * create http headers 
	 */
	public void generateHeaders() {
        
        httpHeaders = new Hashtable<String, String>();
        httpHeaders.put("scrwidth", String.valueOf(screenWidth));
        httpHeaders.put("scrheight", String.valueOf(screenHeight));
        
        // Sizes for big, medium and small after mapping: "25,18,15" by default, "40,25,18" when
        // customerFontSize is 25, and "18,15,15" when it is 15.
        String fontsize = "" + mapFontSize(25) + "," + mapFontSize(18) + "," + mapFontSize(15);
        httpHeaders.put("cfontSize", fontsize);
        httpHeaders.put("efontSize", fontsize);
        httpHeaders.put("clientid", clientID);
        httpHeaders.put("imei", imei == null?"NULL":imei);
        httpHeaders.put("imeibk",getImei(imei));
        // Omitted when the partner value is unset, is "NULL", or still holds the asset placeholder
        // name.
        if (shopMPartner != null && !shopMPartner.equals("NULL") && !shopMPartner.equals("ShopMPartner")) {
        	httpHeaders.put("MPartner", shopMPartner);
        }
    }
	
	/**
	 * Does nothing without a context. The values returned may be null, and they are stored on the
	 * singleton.
	 */
	private void getDeviceInfo(){
		if(mContext == null){
			return; 
		}
		
        TelephonyManager telMgr =(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String imei=telMgr.getDeviceId();
        String phone=telMgr.getLine1Number();
        
		Settings setting = getInstance();
		setting.setImei(imei);
		setting.setPhonenum(phone);
    }
	
	public static long getTimeStamp() {
		return mTimeStamp;
	}

	public static void setTimeStamp(long timeStamp) {
		mTimeStamp = timeStamp;
	}
	
	public static String getDomain() {
		return domain;
	}

	public static String getUserAgent() {
		return mUserAgent;
	}
	
	public static String getNotificationUrl() {
		// An unset value, or one that still contains its key name, falls back to the built-in push
		// URL.
		return (notificationurl != null && notificationurl.indexOf("notificationurl") == -1) ? notificationurl : "http://mwp.shop-domain.example/Client-Push-index";
	}
	
	/**
	 * The asset holds seconds; the default is 3600 s, giving 3,600,000 ms, and unparsable text
	 * keeps that default.
	 */
	public static int getNotificationTime() {
		int time = 3600;
		if (notificationtime != null && notificationtime.indexOf("notificationtime") == -1) {
			try {
				time = Integer.parseInt(notificationtime);
			} catch (Exception e) {
			}
		}
		return time*1000;
	}
	
	public boolean checkNetworkInfo() {
		boolean result = true;
		
		ConnectivityManager con=(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo info=con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		android.net.NetworkInfo.State mobile=info==null?null:info.getState();
		// True when either the mobile or the Wi-Fi network is connected; mobile is checked first.
		// A network the device does not have counts as not connected.
		if(mobile!=android.net.NetworkInfo.State.CONNECTED)
		{  
		info=con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		android.net.NetworkInfo.State wifi=info==null?null:info.getState();
		if(wifi!=android.net.NetworkInfo.State.CONNECTED)
		  {
			result=false;
		  }
		}
		
		return result;
	}
	
	/**
	 * Returns null when the GPS provider is disabled, so callers must check before use.
	 */
	public LocationManager getLocationManager(){
		LocationManager manager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		if(!manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)){
			return null;
		}
		return manager;
	}
	
}
