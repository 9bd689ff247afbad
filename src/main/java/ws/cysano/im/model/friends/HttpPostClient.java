/*
 * Sends a form-encoded POST and returns the response body as a UTF-8 string, or null when the
 * response has no entity. It uses a new DefaultHttpClient for each call, and any failure reaches
 * the caller unchanged through Lombok.sneakyThrow.
 */
package ws.cysano.im.model.friends;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Lombok;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HttpPost 请求
 */
public class HttpPostClient {

    public static String postForm(String url, Map<String, String> params) throws IOException {

        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost request = new HttpPost(url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // Each map entry becomes one form field. A null value is passed to BasicNameValuePair
            // as is.
            for (String key : params.keySet()) {
                nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
            }
            UrlEncodedFormEntity urlEntity = null;
            urlEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            request.setEntity(urlEntity);

            HttpParams httpParameters = httpClient.getParams();
            // The connect timeout is 6000 ms, and the read timeout is 6 * 1000 * 3 / 4 = 4500 ms
            // in integer arithmetic.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 6 * 1000);
            HttpConnectionParams.setSoTimeout(httpParameters, 6 * 1000 * 3 / 4);

            HttpResponse response = httpClient.execute(request);
            String result;
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                result = null;
            } else {
                // Buffering reads the whole entity into memory before it is consumed.
                BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);

                InputStream is = bufferedEntity.getContent();
                byte[] buffer = new byte[1024];
                int len;
                byte[] total = new byte[0];
                // Each chunk of up to 1024 bytes is appended by copying into a new array. The loop
                // stops when read returns -1 at end of stream.
                while ((len = is.read(buffer)) > 0) {
                    byte[] temp = new byte[total.length + len];
                    System.arraycopy(total, 0, temp, 0, total.length);
                    System.arraycopy(buffer, 0, temp, total.length, len);
                    total = temp;
                }
                result = new String(total, "utf-8");
                if (is != null) {
                    is.close();
                }
            }

            // Aborting after the body has been fully read releases the request's connection.
            request.abort();
            return (result);
        } catch (Throwable t) {
            // sneakyThrow rethrows the original Throwable unwrapped, including checked exceptions
            // other than IOException. Callers therefore see the real exception type even though it
            // is not declared.
            throw Lombok.sneakyThrow(t);
        }
    }
}
