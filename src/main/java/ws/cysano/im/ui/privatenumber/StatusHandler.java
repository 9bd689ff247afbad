/*
 * An Android Handler that also carries a url, a path and an int status set by callers. The getters
 * return "-1" in place of an empty url and "" in place of an empty path, so callers never get an
 * empty string back.
 */
package ws.cysano.im.ui.privatenumber;

import android.os.Handler;

import ws.cysano.im.util.StringUtil;

public class StatusHandler extends Handler {
    private String url;
    private String path ;
    private int status;
    public void setUrl(String aUrl){
        url = aUrl;
    }
    
    public String getUrl(){
        return StringUtil.isEmpty(url)? "-1":url;
    }
    
    public void setPath(String aPath){
        path = aPath;
    }
    
    public String getPath(){
        return StringUtil.isEmpty(path)? "":path;
    }
    
    public int getStatus(){
        return status;
    }
    
    public void setStatus(int b){
        status = b;
    }
}
