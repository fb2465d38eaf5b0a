/*
 * Carries out favorite-list commands carried in an action parameter and reports the outcome in an
 * alert dialog. The parameter has the form command:key=value&key=value. Each parse method takes
 * one value from the remaining text, stores it in a field and returns the text after it. execute
 * chains these steps per command, then calls FavoritesManager's add, remove or clear.
 */
package com.brivarel.application.favorites;

import com.brivarel.engine.parser.action.ActionHandler;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.engine.render.dialog.MAlertDialogParameters;

public class FavoritesActionHandler extends ActionHandler
{
    private static final String rightMessage = "恭喜：操作成功！";
    private static final String wrongMessage = "抱歉：操作失败！";
    
    /**
     * Parse results persist in these fields between calls. Each parse step resets its field to
     * null when its key is absent.
     */
    private String mCommand;
    private String mID;
    private String mCategory;
    private String mContent;
    
    /**
     * Only param is used. The result picks the success or failure text, and the dialog is posted
     * whatever the outcome.
     */
    public boolean execute(CWebElement actor, String type, String url, String param) 
    {
        boolean ret = execute(param);
        ScreenManager.postMessage(2, new MAlertDialogParameters("bulb.png", "提示：", (ret ? rightMessage : wrongMessage), true));
        return ret;
    }             
    
    private boolean execute(String data)
    {
        boolean ret = false;
        if ( data != null && data.length()>0 ) {
            data = parseCommand(data);
            // For add, "add:id=7&category=news&content=a&b" gives mID 7, mCategory news and
            // mContent a&b. The category must be followed by &, or the remaining text becomes null
            // and add is never reached.
            if ( mCommand != null && data != null) {
                FavoritesManager favMgr = FavoritesManager.getInstance();
                if ( mCommand.equals("add")) {
                    data = parseID(data);
                    if ( data != null ) {
                        data = parseCategory(data);
                        if ( data != null) {
                            data = parseContent(data);
                            if ( mContent != null && data != null) {
                                ret = favMgr.add(mID, mCategory, mContent);
                            }
                        }
                    }
                }
                else if ( mCommand.equals("remove")) {
                    // remove and clear need only their one key, so that key may end the text, as
                    // in remove:id=7 or clear:category=news.
                    data = parseID(data);
                    if ( mID != null ) {
                        ret = favMgr.remove(mID);
                    }
                }
                else if  ( mCommand.equals("clear")) {
                    data = parseCategory(data);
                    if ( mCategory != null) {
                        ret = favMgr.clear(mCategory);
                    }
                }
            }
        }
        
        return ret;
    }
    
    private String parseCommand(String data)
    {
        int end;
        
        
        // A missing colon or an empty command leaves mCommand null and returns the text unchanged.
        // Otherwise the command is lower-cased, so ADD matches add.
        end = data.indexOf(":");
        if ( end == -1 ) {
            mCommand = null;
        }
        else if ( end == 0 ) {
            mCommand = null;
        }
        else {
            mCommand = data.substring(0, end);
            if ( mCommand != null ) {
                mCommand = mCommand.toLowerCase();
            }
            data = data.substring(end+1);
        }
        
        return data;
    }
    
    private String parseID(String data)
    {
        int start, end;
        // The key is found anywhere in the remaining text. A value that runs to the end of the
        // text makes the method return null, which tells callers that nothing follows it.
        start = data.indexOf("id=");
        if ( start == -1 ) {
            mID = null;
        }
        else {
            end = data.indexOf("&", start);
            if ( end == -1) {
                mID = data.substring(start+3); 
                data = null;
            }
            else {
                mID = data.substring(start+3, end);
                data = data.substring(end+1);
            }
        }
        
        return data;
    }
    
    private String parseCategory(String data)
    {
        int start, end;
        start = data.indexOf("category=");
        if ( start == -1 ) {
            mCategory = null;
        }
        else {
            end = data.indexOf("&", start);
            if ( end == -1) {
                mCategory = data.substring(start+9); 
                data = null;
            }
            else {
                mCategory = data.substring(start+9, end);
                data = data.substring(end+1);
            }
        }
        
        return data;
    }
    
    private String parseContent(String data)
    {
        int start;
        start = data.indexOf("content=");
        if ( start == -1 ) {
            mContent = null;
        }
        else {
            // Content takes everything after content=, so it may itself contain & or =. The text
            // is returned unchanged.
            mContent = data.substring(start+8); 
        }
        
        return data;
    }
}
