package ws.cysano.im.model.paths;

/**
 * Positions of the fields of a dot-separated secure cookie
 * (version.flag.password.algver1.salt.cipher), as ActivityHolder describes it.
 */
public class CryptoPara {

    public static int versionIndex = 0;
    public static int keyIndex = 2;
    public static int saltIndex = 4;
    public static int cipherIndex = 5;
}
