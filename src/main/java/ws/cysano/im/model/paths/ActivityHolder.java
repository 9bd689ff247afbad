package ws.cysano.im.model.paths;

import android.app.Activity;
import android.content.Context;

/**
 * Screens that other classes reach while they are open, the positions of the fields of the
 * dot-separated secure cookie, and the price that test builds (build type 1) charge.
 *
 * A secure cookie reads version.flag.password.algver1.salt.keys, for example
 * "version2.200.&lt;password&gt;.algver1.&lt;salt&gt;.&lt;keys&gt;"; a version1 cookie may stop after the
 * password (3 fields). The flag is 100 or 200 (100: the location question is not used).
 */
public class ActivityHolder {

    /**
     * Set by the screens in onCreate and cleared by some of them in onDestroy; null otherwise.
     */
    public static Activity activity;
    public static Activity callActivity;
    public static Activity receiveCallActivity;
    public static Context callContext;

    // 安全 cookie 各字段的位置
    public static final int COOKIE_VERSION_INDEX = 0;
    public static final int COOKIE_CLOUD_FLAG_INDEX = 1;
    public static final int SALT_INDEX = 4;
    public static final int ENCRYPTED_KEY_INDEX = 5;

    public static int versionIndex = 0;
    public static int cookieVersionIndex = 0;
    public static int cookieLocationFlagIndex = 1;
    public static int passwordIndex = 2;
    public static int cookiePasswordIndex = 2;
    public static int keyPartIndex = 2;
    public static int splitIndex = 2;
    public static int algIndex = 3;
    public static int saltIndex = 4;
    public static int keyIndex = 4;
    public static int cookieDeviceTokenIndex = 4;
    public static int keysIndex = 5;
    public static int keyBlobIndex = 5;
    public static int dataIndex = 5;
    public static int cookieLocalKeyIndex = 5;

    /**
     * Price sent instead of the plan's price by test builds, the same amount the other purchase
     * screens send there.
     */
    public static String testPrice = "0.01";
    public static String price = testPrice;

    /**
     * Pattern of the full date and time that message lock times are compared in.
     */
    public static String timeFormat = "yyyy-MM-dd HH:mm:ss";
}
