/*
 * Receives Google Cloud Messaging callbacks for the sender ID in GcmConfig. Incoming messages are
 * unpacked from the intent's extras into a message type, a user ID, metadata and text fields, then
 * passed to PushMessageFormatter.handleMessage; a reset command re-registers instead. When
 * registration completes, the new ID is stored in GcmConfig and, if push is enabled, sent to the
 * server through PushManager.
 */
package ws.cysano.im.model.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.Set;

import org.json.JSONObject;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.util.Logger;

public class GCMIntentService extends GCMBaseIntentService {
    
    public GCMIntentService() {
        // GcmConfig's static block runs on its first access here, so the sender ID already
        // reflects the package name.
        super(GcmConfig.senderId);
    }
    
    @Override
    public void onError(Context context,String errorId)
    {
        Logger.info("GCMIntentService","Received error: "+errorId);
    }
    
    @Override
    protected void onMessage(Context context,Intent intent)
    {
        Bundle bundle = intent.getExtras();
        if (bundle == null)
        {
            Logger.info("GCMIntentService","Received message, but bundle is null.");
        }else
        {
            Logger.info("GCMIntentService","Received message : "+bundleToString(bundle));
            try {
                String command = bundle.getString("CMD");
                // A missing CMD makes command null and the contains call throws; the empty catch
                // swallows this and normal parsing continues.
                if (command.contains("RST_FULL")) {
                    GCMRegistrar.register(context, GcmConfig.senderId);

                    return;
                }
            } catch (Exception e) {
            }

            // Bundle.getString returns null for a missing key rather than throwing, so each field
            // below can end up null instead of its empty default.
            String msgType = "";
            try {
                msgType = bundle.getString("msgType");
            } catch (Exception e) { 
                msgType = "";
            }

            // A message with no msgType is dropped without a log line.
            if (msgType != null) {
                String badge = "";
                try {
                     badge = bundle.getString("badge");
                } catch (Exception e) {
                    badge = "";
                }
            	
            	String metaData = "";
            	try {
            		metaData = bundle.getString("metaData");
                } catch (Exception e) {
                	metaData = "";
                }

                String kexinId = "";
                try {
                	// Type 253 carries the user ID inside the metaData JSON under "k2". If
                	// metaData is null or not JSON, the catch leaves the ID empty.
                	if (msgType.equals("253")) {
						JSONObject jsonUserData = new JSONObject(metaData);
						kexinId = jsonUserData.getString("k2");
					} else {
						kexinId = bundle.getString("dingtoneId");
						if (kexinId == null) {
							kexinId = "";
						}
					}
                } catch (Exception e) {
                	kexinId = "";
                }

                String lk = "";
                try {
                	if (bundle.containsKey("lk")) {
                		lk = bundle.getString("lk");
                	}
                } catch (Exception e) {
                	lk = "";
                }
				
                String content = "";
				try {
					content = bundle.getString("content");
				} catch (Exception e) {
					content = "";
				}
					
				String template = "";	
				try {
					template = bundle.getString("template");
				} catch (Exception e) {
					template = "";
				}

				// Types 252, 250 and 181 are handled without a user ID, and every other type needs
				// one. Example: msgType "6" with no dingtoneId is logged as an error and not
				// handled.
				if (kexinId.length() > 0 || msgType.equals("252") ||
						msgType.equals("250") || msgType.equals("181")) {
					PushMessageFormatter.handleMessage(context, msgType, kexinId, metaData, lk, content, template);
                } else {
                    Logger.error("GCMIntentService", "get kexinId failed!");
                }
            }
        }
    }

    @Override
    protected void onDeletedMessages(Context context,int total)
    {
        Logger.info("GCMIntentService","Received deleted messages notification");
    }
    
    @Override
    protected boolean onRecoverableError(Context context,String errorId)
    {
        Logger.info("GCMIntentService","Received recoverable error: "+errorId);
        return super.onRecoverableError(context,errorId);
    }
    
    @Override
    protected void onRegistered(Context context,String regId)
    {
    	Logger.info("GCMIntentService","Device registered: regId = "+regId);
        // Stored before the enabled check, so the ID is kept even when push is off.
        GcmConfig.regId = regId;
        if(AppDataManager.getInstance(context).pushEnabled)
        	PushManager.registerPushToken();
    }
    
    @Override
    protected void onUnregistered(Context context,String regId)
    {
    	Logger.info("GCMIntentService","Device unregistered");
    }

    private String bundleToString(Bundle bundle)
    {
        StringBuilder sb = new StringBuilder();
        Set<String> keys = bundle.keySet();
        for (String key : keys)
        {
            // getString yields null for values that are not strings, so those are logged as null.
            sb.append("\nkey:"+key+", value:"+bundle.getString(key));
        }
        
        return sb.toString();
    }
}
