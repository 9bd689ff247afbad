package ws.cysano.im.model.push;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.util.Logger;

/**
 * Keeps the push provider of this install and its token, and registers the token with the
 * server. pushProvider is the value sent as the provider field of the activation and login
 * commands. The provider is chosen once per process by loadPushProvider from the stored
 * "pushProvider" preference; without one GCM is used.
 */
public class PushManager {
    private static final String TAG = "PushManager";

    public static final int PROVIDER_GCM = 1;
    public static final int PROVIDER_BAIDU = 2;
    public static final int PROVIDER_JPUSH = 3;
    public static final int PROVIDER_PARSE = 4;

    public static int pushProvider = PROVIDER_GCM;

    /**
     * Reads the provider and, for GCM, asks for a registration id. The id arrives later in
     * GCMIntentService.onRegistered, which keeps it in GcmConfig.regId.
     */
    public static void loadPushProvider(Context context) {
        String stored = PreferenceKeys.getString2("pushProvider", context);
        int provider = PROVIDER_GCM;
        if (stored != null && stored.length() > 0) {
            try {
                provider = Integer.parseInt(stored);
            } catch (NumberFormatException e) {
                provider = PROVIDER_GCM;
            }
        }
        if (provider < PROVIDER_GCM || provider > PROVIDER_PARSE) {
            provider = PROVIDER_GCM;
        }
        pushProvider = provider;
        Logger.info(TAG, "push provider = " + pushProvider);

        if (pushProvider == PROVIDER_GCM) {
            try {
                GCMRegistrar.register(context, GcmConfig.senderId);
            } catch (Exception e) {
                Logger.error(TAG, "GCM register failed: " + e.getMessage());
            }
        }
    }

    /**
     * The token of the current provider, "" while none has been received.
     */
    public static String getPushToken() {
        String token;
        switch (pushProvider) {
            case PROVIDER_BAIDU:
                token = BaiduPushManager.token;
                break;
            case PROVIDER_JPUSH:
                token = JPushManager.registrationId;
                break;
            case PROVIDER_PARSE:
                token = ParsePushManager.parseToken;
                break;
            case PROVIDER_GCM:
            default:
                token = GcmConfig.regId;
                break;
        }
        return token == null ? "" : token;
    }

    /**
     * Sends the current token to the server; OnRegistPushTokenResponse then marks it registered.
     * Nothing is sent while there is no token or no client instance.
     */
    public static void registerPushToken() {
        String token = getPushToken();
        if (token.length() == 0) {
            Logger.info(TAG, "no push token yet, register later");
            return;
        }
        IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
        if (clientInstance == null) {
            return;
        }
        Logger.info(TAG, "register push token, provider = " + pushProvider);
        clientInstance.RegistPushToken(0, 0, token, pushProvider);
    }

    public static boolean isPushRegistered(Context context) {
        switch (pushProvider) {
            case PROVIDER_BAIDU:
                return BaiduPushManager.isRegisteredOnServer(context);
            case PROVIDER_JPUSH:
                return JPushManager.isRegisteredOnServer(context);
            case PROVIDER_PARSE:
                return ParsePushManager.isRegisteredOnServer(context);
            case PROVIDER_GCM:
            default:
                return "true".equals(PreferenceKeys.getString2("gcmTokenRegOnServer", context));
        }
    }

    public static void setPushRegistered(Context context, boolean registered) {
        switch (pushProvider) {
            case PROVIDER_BAIDU:
                BaiduPushManager.setRegisteredOnServer(context, registered);
                break;
            case PROVIDER_JPUSH:
                JPushManager.setRegisteredOnServer(context, registered);
                break;
            case PROVIDER_PARSE:
                ParsePushManager.setRegisteredOnServer(context, registered);
                break;
            case PROVIDER_GCM:
            default:
                PreferenceKeys.putString2("gcmTokenRegOnServer", String.valueOf(registered), context);
                break;
        }
    }

    /**
     * With Baidu as provider, picks the Baidu key pair for the running app.
     */
    public static void checkBaiduPushAccount(Context context) {
        if (pushProvider == PROVIDER_BAIDU) {
            BaiduPushManager.configureApiKey(context);
        }
    }
}
