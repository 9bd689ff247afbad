package ws.cysano.im.shadows;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server side of the stand-in for the native messaging core ("Cysano", see
 * ShadowJucoreAdpApi): accounts, friends, groups, queued messages and stored files, kept in memory
 * for one run, plus the REST endpoints that CommonRestCall reaches. Ids come from counters.
 * Purchase, licence and trial endpoints answer unpaid or refused. ShadowJucoreAdpApi is the only
 * client; every other account is one a test made through ShadowJucoreAdpApi's static calls.
 */
public class CysanoServer {

    /** REST error codes the stand-in answers with. */
    static final int ERR_NOT_FOUND = 404;
    static final int ERR_TOKEN = 401;
    static final int ERR_PASSWORD = 80863;
    static final int ERR_REFUSED = 402;

    private static final int PASSWORD_TRIES = 5;

    /** One account on the server. */
    static class Account {
        long userId;
        long publicId;
        String deviceId;
        String deviceName;
        String deviceModel;
        String deviceOsVer;
        String publicKey;
        String pushToken;
        String token;
        String displayName;
        String email;
        String emailMd5;
        String appPassword;
        String phoneNumber;
        boolean searchable = true;
        int presence;
        String presenceMessage = "";
        long loginTime;
        int profileVersion;
        int friendVersion;
        ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo profile;
        String headImage;
        final LinkedHashSet<Long> friends = new LinkedHashSet<Long>();
        final Map<Long, String> friendNames = new HashMap<Long, String>();
        final List<Envelope> inbox = new ArrayList<Envelope>();
        // server notices (web messages) kept until the client deletes them
        final List<ws.cysano.im.JucoreAdp.Types.DataStructs.DtWebMessage> notices =
                new ArrayList<ws.cysano.im.JucoreAdp.Types.DataStructs.DtWebMessage>();
        // super password, kept as the client sent it
        String passwordToken;
        String secureCookie;
        String secureQAs;
        String gpsHint;
        String latitude;
        String longitude;
        String spaceUrl;
        int passwordTries = PASSWORD_TRIES;
        final Map<String, byte[]> cloud = new HashMap<String, byte[]>();
        // the cloud plan a test paid for through ShadowJucoreAdpApi.grantCloudPackage, else none
        ws.cysano.im.JucoreAdp.Types.DataStructs.CloudPackage cloudPackage;
    }

    /** A group (or circle): the core addresses it as a user id of its own. */
    static class Group {
        long groupId;
        long publicId;
        String name;
        long owner;
        int type;
        int version = 1;
        String headImage;
        final LinkedHashMap<Long, String> members = new LinkedHashMap<Long, String>();
    }

    /** A message as the server keeps it until the addressee's client fetches it. */
    public static class Envelope {
        public long msgId;
        public long fromUserId;
        public long toUserId;
        /** 0 for a user message, else the group it went to. */
        public long groupId;
        public int groupVersion;
        public int msgType;
        public int msgSubType;
        public byte[] content;
        public byte[] meta;
        public long timestamp;
        public int ctrlFlag;
    }

    /** A file held for the upload and download calls. */
    static class StoredObject {
        long objectId;
        long owner;
        int contentLength;
        byte[] data = new byte[0];
        int acked;

        void write(int offset, byte[] src, int len) {
            int end = offset + len;
            if (end > data.length) {
                byte[] grown = new byte[Math.max(end, contentLength)];
                System.arraycopy(data, 0, grown, 0, data.length);
                data = grown;
            }
            System.arraycopy(src, 0, data, offset, len);
            acked = Math.max(acked, end);
        }
    }

    static final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
    static final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
    static final Map<Long, StoredObject> objects = new HashMap<Long, StoredObject>();
    private static long nextUserId;
    private static long nextPublicId;
    private static long nextGroupId;
    private static long nextObjectId;
    private static long nextServerMsgId;
    private static int nextNumber;
    private static final SecureRandom random = new SecureRandom();

    static {
        reset();
    }

    static synchronized void reset() {
        accounts.clear();
        groups.clear();
        objects.clear();
        nextUserId = 100001;
        nextPublicId = 8000001;
        nextGroupId = 500001;
        nextObjectId = 1;
        nextServerMsgId = 1;
        nextNumber = 1;
    }

    // ---------------------------------------------------------------- accounts

    static synchronized Account newAccount(String displayName) {
        Account a = new Account();
        a.userId = nextUserId++;
        a.publicId = nextPublicId++;
        a.displayName = displayName;
        a.profileVersion = 1;
        a.friendVersion = 1;
        accounts.put(a.userId, a);
        return a;
    }

    static synchronized Account account(long userId) {
        return accounts.get(userId);
    }

    static synchronized Account accountByDevice(String deviceId) {
        for (Account a : accounts.values()) {
            if (deviceId != null && deviceId.equals(a.deviceId)) {
                return a;
            }
        }
        return null;
    }

    static synchronized Account accountByEmail(String email) {
        if (email == null || email.length() == 0) {
            return null;
        }
        String md5 = md5Hex(email);
        for (Account a : accounts.values()) {
            if (email.equalsIgnoreCase(a.email) || email.equalsIgnoreCase(a.emailMd5)
                    || md5.equalsIgnoreCase(a.emailMd5 == null ? "" : a.emailMd5)) {
                return a;
            }
        }
        return null;
    }

    static synchronized Group group(long groupId) {
        return groups.get(groupId);
    }

    static synchronized Group newGroup(long owner, String name, int type) {
        Group g = new Group();
        g.groupId = nextGroupId++;
        g.publicId = nextPublicId++;
        g.owner = owner;
        g.name = name;
        g.type = type;
        groups.put(g.groupId, g);
        return g;
    }

    static synchronized long newObjectId() {
        return nextObjectId++;
    }

    static synchronized long newServerMsgId() {
        return nextServerMsgId++;
    }

    /** A number from the counter, of the given length, for numbers offered to order. */
    static synchronized String nextLocalNumber(int digits) {
        String n = String.valueOf(nextNumber++);
        StringBuilder b = new StringBuilder();
        for (int i = n.length(); i < digits; i++) {
            b.append('0');
        }
        return b.append(n).toString();
    }

    static int activationCode() {
        return 100000 + random.nextInt(900000);
    }

    static String newToken(Account a) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        a.token = a.userId + "." + hex(b);
        return a.token;
    }

    static synchronized void makeFriends(Account a, Account b) {
        if (a.friends.add(b.userId)) {
            a.friendVersion++;
        }
        if (b.friends.add(a.userId)) {
            b.friendVersion++;
        }
    }

    /** A display name as its holder set it: profile first, then the name it was created with. */
    static String nameOf(Account a) {
        if (a.profile != null && a.profile.fullName != null && a.profile.fullName.length() > 0) {
            return a.profile.fullName;
        }
        return a.displayName;
    }

    // ---------------------------------------------------------------- REST

    /**
     * Answers a common REST call in the JSON form CommonRestCBDataParser reads: Result 1 on
     * success, else Result 0 with ErrCode and Reason. caller is the account the calling client is
     * bound to (null before activation).
     */
    static synchronized String rest(String api, String body, long userIdArg, Account caller) {
        Map<String, String> p = parseForm(body);
        try {
            if (api == null) {
                return fail(ERR_NOT_FOUND, "no api");
            }
            if (api.equals("/websvr/ip2loc")) {
                JSONObject r = ok();
                // Only public addresses can be placed; this server knows none.
                r.put("QueryIPResult", new JSONObject().put("ip", nz(p.get("QueryIP"))));
                return r.toString();
            }
            if (api.equals("/pstn/share/requestTrialNumberInfo")) {
                return ok().put("freeChance", 0).toString();
            }
            if (api.equals("/gwebsvr/searchAdReport")) {
                JSONObject r = ok();
                String type = p.get("reportType") != null ? p.get("reportType") : p.get("type");
                if (type != null) {
                    r.put("reportType", toInt(type, 0));
                }
                return r.toString();
            }
            if (api.equals("/billing/coupon/get")) {
                return ok().put("coupons", new JSONArray()).toString();
            }
            if (api.equals("/billing/product/queryPurchased")) {
                JSONObject r = ok();
                r.put("svrSign", md5Hex(nz(body)));
                r.put("TrackCode", toLong(p.get("TrackCode"), 0));
                JSONArray products = new JSONArray();
                for (String id : nz(p.get("products")).split("[,;| ]")) {
                    if (id.length() > 0) {
                        products.put(new JSONObject().put("productId", id).put("status", 0));
                    }
                }
                r.put("products", products);
                return r.toString();
            }
            if (api.equals("/billing/gpiab/purchaseFailed")) {
                return ok().toString();
            }
            if (api.equals("/billing/gpiab/createOrder")) {
                // an order to be paid in the app store, named by its product, user and number;
                // nothing is paid by making it
                String productId = nz(p.get("productId"));
                return ok().put("productId", productId)
                        .put("developerPayload", productId + "." + nz(p.get("userId")) + "." + newObjectId()).toString();
            }
            if (api.startsWith("/billing/")) {
                // verification, delivery, refunds, receipts: nothing is ever paid here
                return fail(ERR_REFUSED, "payment not accepted");
            }
            if (api.equals("extendCallPlan")) {
                return fail(ERR_REFUSED, "no plan to extend");
            }

            Account a = find(p, userIdArg, caller);
            if (api.equals("setupPassword") || api.equals("linkEmail")) {
                if (a == null) {
                    return fail(ERR_NOT_FOUND, "no such user");
                }
                if (a.token == null || !a.token.equals(p.get("token"))) {
                    return fail(ERR_TOKEN, "token invalid");
                }
                a.passwordToken = nz(p.get("passwordToken"));
                a.secureCookie = p.get("secureCookie");
                if (p.get("secureQAs") != null) {
                    a.secureQAs = p.get("secureQAs");
                }
                if (p.get("gpsHint") != null) {
                    a.gpsHint = p.get("gpsHint");
                }
                if (p.get("latitude") != null) {
                    a.latitude = p.get("latitude");
                    a.longitude = p.get("longitude");
                }
                readEmailJson(a, p.get("json"));
                a.passwordTries = PASSWORD_TRIES;
                return ok().toString();
            }
            if (a == null) {
                return fail(ERR_NOT_FOUND, "no such user");
            }
            if (api.equals("checkPasswordSetup") || api.equals("isSecurePasswordSet")) {
                return a.passwordToken != null && a.passwordToken.length() > 0
                        ? ok().toString() : fail(ERR_NOT_FOUND, "super password not set");
            }
            if (api.equals("cancelSetupPassword")) {
                a.passwordToken = null;
                a.secureCookie = null;
                return ok().toString();
            }
            if (api.equals("changePassword") || api.equals("changePasswordEx")) {
                if (!passwordMatches(a, p.get("oldPasswordToken"))) {
                    return failTries(a);
                }
                a.passwordToken = nz(p.get("passwordToken"));
                if (p.get("secureCookie") != null) {
                    a.secureCookie = p.get("secureCookie");
                }
                if (p.get("secureQAs") != null) {
                    a.secureQAs = p.get("secureQAs");
                }
                return ok().toString();
            }
            if (api.equals("forgetPassword")) {
                if (a.secureQAs != null && p.get("secureQAs") != null && !a.secureQAs.equals(p.get("secureQAs"))) {
                    return failTries(a);
                }
                a.passwordToken = nz(p.get("passwordToken"));
                if (p.get("secureCookie") != null) {
                    a.secureCookie = p.get("secureCookie");
                }
                a.passwordTries = PASSWORD_TRIES;
                return ok().toString();
            }
            if (api.equals("verifyAccount") || api.equals("getSpaceUrl")) {
                if (!passwordMatches(a, p.get("passwordToken"))) {
                    return failTries(a);
                }
                a.passwordTries = PASSWORD_TRIES;
                return secureInfo(a).toString();
            }
            if (api.equals("getSecureInfo")) {
                if (a.secureQAs != null && p.get("secureQAs") != null && !a.secureQAs.equals(p.get("secureQAs"))) {
                    JSONObject r = failJson(ERR_PASSWORD, "answers do not match");
                    if (a.gpsHint != null) {
                        r.put("gpsHint", a.gpsHint);
                    }
                    return r.toString();
                }
                return secureInfo(a).toString();
            }
            if (api.equals("getSecretQuestions")) {
                JSONObject r = ok();
                JSONArray questions = new JSONArray();
                if (a.secureQAs != null) {
                    try {
                        JSONArray qas = new JSONArray(a.secureQAs);
                        for (int i = 0; i < qas.length(); i++) {
                            questions.put(qas.getJSONObject(i).optString("q"));
                        }
                    } catch (JSONException e) {
                        // not a list of question objects: no questions to give back
                    }
                }
                r.put("Questions", questions);
                if (a.gpsHint != null) {
                    r.put("gpsHint", a.gpsHint);
                }
                return r.toString();
            }
            if (api.equals("checkEmailConfirmed")) {
                return ok().put("confirmed", a.email != null || a.emailMd5 != null ? 1 : 0).toString();
            }
            if (api.equals("setSpaceUrl")) {
                a.spaceUrl = p.get("spaceUrl");
                return ok().toString();
            }
            if (api.equals("setSecureCookie")) {
                a.secureCookie = p.get("secureCookie");
                return ok().toString();
            }
            if (api.equals("checkLocation")) {
                if (a.latitude == null || a.longitude == null) {
                    return fail(ERR_NOT_FOUND, "no location stored");
                }
                boolean near = near(a.latitude, p.get("latitude")) && near(a.longitude, p.get("longitude"));
                return near ? ok().toString() : fail(ERR_PASSWORD, "location does not match");
            }
            return fail(ERR_NOT_FOUND, "unknown api " + api);
        } catch (JSONException e) {
            return "{\"Result\":0,\"ErrCode\":500,\"Reason\":\"server error\"}";
        }
    }

    private static Account find(Map<String, String> p, long userIdArg, Account caller) {
        long id = toLong(p.get("userId"), 0);
        if (id == 0) {
            id = userIdArg;
        }
        if (id != 0 && accounts.get(id) != null) {
            return accounts.get(id);
        }
        Account byMail = accountByEmail(p.get("emailMd5"));
        if (byMail != null) {
            return byMail;
        }
        return caller;
    }

    private static void readEmailJson(Account a, String json) {
        if (json == null || json.length() == 0 || "null".equals(json)) {
            return;
        }
        try {
            JSONObject o = new JSONObject(json);
            if (o.has("Email")) {
                a.email = o.getString("Email");
            }
            if (o.has("EmailMd5")) {
                a.emailMd5 = o.getString("EmailMd5");
            }
        } catch (JSONException e) {
            // no email given with this call
        }
    }

    private static boolean passwordMatches(Account a, String token) {
        return a.passwordToken != null && a.passwordTries > 0 && a.passwordToken.equalsIgnoreCase(nz(token));
    }

    private static String failTries(Account a) throws JSONException {
        if (a.passwordTries > 0) {
            a.passwordTries--;
        }
        JSONObject r = failJson(ERR_PASSWORD, "password does not match");
        r.put("leftTryTimes", a.passwordTries);
        r.put("leftLockTime", a.passwordTries == 0 ? 24 : 0);
        return r.toString();
    }

    private static JSONObject secureInfo(Account a) throws JSONException {
        JSONObject r = ok();
        r.put("userId", a.userId);
        if (a.spaceUrl != null) {
            r.put("spaceUrl", a.spaceUrl);
        }
        if (a.secureCookie != null) {
            r.put("secureCookie", a.secureCookie);
        }
        if (a.latitude != null) {
            r.put("lat", (int) toDouble(a.latitude));
            r.put("lng", (int) toDouble(a.longitude));
        }
        return r;
    }

    private static boolean near(String stored, String given) {
        return Math.abs(toDouble(stored) - toDouble(given)) < 0.05;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("Result", 1);
    }

    private static JSONObject failJson(int code, String reason) throws JSONException {
        return new JSONObject().put("Result", 0).put("ErrCode", code).put("Reason", reason);
    }

    private static String fail(int code, String reason) throws JSONException {
        return failJson(code, reason).toString();
    }

    /** Reads a "&k=v&k=v" body; values that were URL-encoded come back decoded. */
    static Map<String, String> parseForm(String body) {
        Map<String, String> map = new HashMap<String, String>();
        if (body == null) {
            return map;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String value = pair.substring(eq + 1);
            if (value.indexOf('%') >= 0) {
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (IllegalArgumentException e) {
                    // not encoded after all
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always there
                }
            }
            map.put(pair.substring(0, eq), value);
        }
        return map;
    }

    // ---------------------------------------------------------------- helpers

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static long toLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static String md5Hex(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- purchase key

    /** The server's RSA key pair (1024 bits); the core hands the public half to the client. */
    private static java.security.KeyPair purchaseKeys;

    /** The public key, X.509 in Base64, as SetSecInfo hands it to the client. */
    static synchronized String purchasePublicKey() {
        try {
            if (purchaseKeys == null) {
                java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
                g.initialize(1024, random);
                purchaseKeys = g.generateKeyPair();
            }
            return java.util.Base64.getEncoder().encodeToString(purchaseKeys.getPublic().getEncoded());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A request the client sealed with the public key (Base64, RSA/PKCS#1 in 128-byte blocks),
     * opened with the private key; null when it does not open.
     */
    static synchronized String openSealed(String base64) {
        try {
            byte[] data = java.util.Base64.getMimeDecoder().decode(base64);
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(javax.crypto.Cipher.DECRYPT_MODE, purchaseKeys.getPrivate());
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int off = 0; off < data.length; off += 128) {
                out.write(c.doFinal(data, off, Math.min(128, data.length - off)));
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
