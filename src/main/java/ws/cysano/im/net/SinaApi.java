package ws.cysano.im.net;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.util.Logger;

/**
 * The weibo open API as this app uses it: holds the token of the web login and posts a status
 * for it. The API address and the login's redirect address are settings ("sina_api_url",
 * "sina_redirect_url" in the app preferences).
 */
public class SinaApi {
    private static final String TAG = "SinaApi";

    public static final String KEY_API_URL = "sina_api_url";
    public static final String KEY_REDIRECT_URL = "sina_redirect_url";

    private static SinaApi instance;

    private OAuthToken token;

    private SinaApi() {
    }

    public static synchronized SinaApi getInstance() {
        if (instance == null) {
            instance = new SinaApi();
        }
        return instance;
    }

    public void setToken(OAuthToken token) {
        this.token = token;
    }

    public OAuthToken getToken() {
        return token;
    }

    /** The callback address the auth page redirects to once the user has answered. */
    public String getRedirectUrl() {
        return PreferenceKeys.getString2(KEY_REDIRECT_URL, AppDataManager.peekInstance().getContext());
    }

    /**
     * Posts status as a new weibo of the token's account, through statuses/update.json of the API
     * address. That call takes text only, so imagePath is not sent.
     */
    public String share(Context context, String accessToken, String secret, String status,
                        String imagePath) throws SinaException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("status", status));
        String postData = encodeParams(params);
        return request(context, PreferenceKeys.getString2(KEY_API_URL, context) + "statuses/update.json",
                null, postData, new OAuthToken(accessToken, secret));
    }

    /**
     * One API call with the token in the Authorization header: a POST of the form data postData,
     * or a GET when postData is null. Gives the response body; an answer other than 200 becomes a
     * SinaException with the server's error text and error_code.
     */
    public String request(Context context, String url, SinaAccount account, String postData,
                          OAuthToken token) throws SinaException {
        HttpUriRequest httpRequest;
        if (postData == null) {
            httpRequest = new HttpGet(url);
        } else {
            HttpPost post = new HttpPost(url);
            post.setEntity(new org.apache.http.entity.StringEntity(postData, "UTF-8"));
            post.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httpRequest = post;
        }
        if (token != null && token.getAccessToken() != null) {
            httpRequest.setHeader("Authorization", "OAuth2 " + token.getAccessToken());
        }
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(httpRequest);
            int statusCode = response.getStatusLine().getStatusCode();
            String result = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            if (statusCode != 200) {
                Logger.warn(TAG, "request " + url + " : " + statusCode + " " + result);
                throw parseError(result, statusCode);
            }
            return result;
        } catch (IOException e) {
            throw new SinaException(e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    private static SinaException parseError(String result, int statusCode) {
        try {
            JSONObject json = new JSONObject(result);
            return new SinaException(json.optString("error", result), json.optInt("error_code", statusCode));
        } catch (JSONException e) {
            return new SinaException(result, statusCode);
        }
    }

    private static String encodeParams(List<NameValuePair> params) throws SinaException {
        try {
            return EntityUtils.toString(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (IOException e) {
            throw new SinaException(e);
        }
    }
}
