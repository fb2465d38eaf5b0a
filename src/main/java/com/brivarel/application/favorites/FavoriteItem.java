/*
 * Holds one favorite entry (ID, content and category) and its binary form: three writeUTF strings
 * in the order ID, content, category, which load reads back in the same order. generateSaveInfo
 * caches those bytes in mSaveInfo, and save writes the cache, so after the setters change a field
 * the cache must be regenerated before saving.
 */
package com.brivarel.application.favorites;

import com.brivarel.util.L;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FavoriteItem
{
    private static final String mTag = "FavoriteItem";
    
    private String mID;
    private String mContent;
    private String mCategory;
    private byte[]  mSaveInfo;
    
    
    /**
     * Rejects null content, the one field an entry cannot lack. A null ID or category is accepted
     * and later stored as an empty string.
     */
    public boolean init(String id, String category, String content)
    {
        if ( content == null ) {
            return false;
        }

        mID = id;
        mContent = content;
        mCategory = category;
        generateSaveInfo();
        
        return true;
    }
    
    
    
    public String getID()
    {
        return mID;
    }
    public void setID(String id)
    {
        mID = id;
    }
    
    public String getContent()
    {
        return mContent;
    }
    public void setContent(String content)
    {
        mContent = content;
    }
    
    public String getCategory()
    {
        return mCategory;
    }
    public void setCategory(String category)
    {
        mCategory = category;
    }
    
    /**
     * Any read failure, such as end of stream, is logged and reported as false, and fields read
     * before the failure stay overwritten.
     */
    public boolean load(DataInputStream in)
    {
        boolean ret = false;
        
        try {
            mID = in.readUTF();
            mContent = in.readUTF();
            mCategory = in.readUTF();
            generateSaveInfo();
            ret = true;
        }
        catch ( Exception e) {
            if ( L.WARN) L.w(mTag, "failed to load data" + e.toString());
        }
        return ret;
    }
    
    /**
     * Writes the cached bytes, not the current fields, so edits made through the setters appear
     * only after generateSaveInfo.
     */
    public boolean save( DataOutputStream dos)
    {
        boolean ret = false;
        if ( mSaveInfo != null) 
        try {
            dos.write(mSaveInfo, 0, mSaveInfo.length);
        }
        catch (Exception e) {
            if ( L.ERROR) L.e(mTag, "failed to save data", e);
            return ret;
        }
        ret = true;
        return ret;
    }
    
    public void generateSaveInfo()
    {
        DataOutputStream dos = null ;
        ByteArrayOutputStream baos = null ;
        
        // With null content nothing is serialized, and any earlier cache is left as it was.
        if ( mContent != null ) {
            try {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                
                // writeUTF cannot take null, so a missing ID or category is replaced by an empty
                // string, both in the output and in the field itself.
                if ( mID == null) mID = "";
                dos.writeUTF(mID);
                dos.writeUTF(mContent);
                if ( mCategory == null )mCategory = "";
                dos.writeUTF(mCategory);
                
                mSaveInfo = baos.toByteArray();
            }
            catch ( Exception e) {
                if ( L.ERROR) L.e(mTag, "failed to generate SAVE INFO" , e);
                mSaveInfo = null;
            }
            finally {
                if ( dos !=null ) {
                    try { dos.close(); }
                    catch (Exception e) {}
                }
                if ( baos !=null ) {
                    try { baos.close(); }
                    catch (Exception e) {}
                }
            }
        }
    }
    
    public String toString() 
    {
        return "FavoriteItem: ID = " + mID + ", Category = " + mCategory + ", Content = " + mContent;
    }
}
