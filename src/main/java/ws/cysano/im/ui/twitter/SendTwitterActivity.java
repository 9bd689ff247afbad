/*
 * Posts a text status to Twitter using an OAuth access token and secret received as intent extras.
 * onCreate fills the editor with a share text and wires up two buttons: cancel closes the screen,
 * and send starts ShareTask only when the text is not empty. ShareTask shows a progress dialog and
 * captures the text on the UI thread, then builds a Twitter client and calls updateStatus in the
 * background. onPostExecute toasts the outcome and closes the activity either way.
 */
package ws.cysano.im.ui.twitter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URL;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class SendTwitterActivity extends BaseActivity {
    private String accessToken;
    private String accessTokenSecret;
    /**
     * Static client, rebuilt from the current tokens on every shareStatus call.
     */
    private static Twitter twitter;
    private EditText messageEdit;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_send_image);

        Intent intent = getIntent();
        // Both tokens are read once here and passed unchanged to the configuration builder later.
        accessToken = intent.getStringExtra("accessToken");
        accessTokenSecret = intent.getStringExtra("accessTokenSecret");

        messageEdit = (EditText) findViewById(R.id.send_editview);
        String text = getResources().getString(R.string.sina_share);
        messageEdit.setText(text);

        // One local variable is reused for the cancel button and then the send button.
        Button btn_send = (Button) findViewById(R.id.btn_cancel);
        btn_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_send = (Button) findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String str = messageEdit.getText().toString();
                // Only the exact empty string is rejected; text made of spaces still starts a
                // share.
                if (!"".equals(str)) {
                    new ShareTask().execute();
                }
            }
        });
    }

    private class ShareTask extends AsyncTask<URL, Integer, Long> {
        /**
         * Copied from the editor in onPreExecute on the UI thread, so doInBackground never reads
         * the EditText.
         */
        private String messageText;

        @Override
        protected Long doInBackground(URL... params) {
            return shareStatus(params);
        }

        protected void updateProgress(Integer... progress) {
        }

        protected void showResult(Long result) {
            progressDialog.cancel();
            // A result of 1 means updateStatus returned normally; 0 means it threw.
            String msgStr = (result == 1) ? "Share success" : "Failed to share";
            Toast.makeText(getApplicationContext(), msgStr, Toast.LENGTH_LONG).show();
            finish();
        }

        /**
         * Share status
         */
        protected Long shareStatus(URL... profileImage) {
            // Stays 0 unless updateStatus completes without an exception, after which it becomes
            // 1.
            long statusID = 0;
            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(TwitterConfig.consumerKey);
            builder.setOAuthConsumerSecret(TwitterConfig.consumerSecret);
            builder.setOAuthAccessToken(accessToken);
            builder.setOAuthAccessTokenSecret(accessTokenSecret);
            // The consumer key and secret from TwitterConfig are combined with this user's access
            // token pair.
            Configuration configuration = builder.build();
            TwitterFactory factory = new TwitterFactory(configuration);
            twitter = factory.getInstance();
            try {
                twitter.updateStatus(messageText);
                statusID = 1;
            } catch (Exception e) {
                Logger.error("AndroidTwitpic", "Failed to share");
                progressDialog.cancel();
                e.printStackTrace();
            }
            return statusID;

        }

        @Override
        protected void onPreExecute() {
            // ProgressDialog.show already displays the dialog; making it non-cancelable keeps it
            // up until showResult cancels it.
            progressDialog = ProgressDialog.show(SendTwitterActivity.this, "", "Sending...", true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            messageText = messageEdit.getText().toString();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }

        /**
         * Gives user feed back on task result, cancel progress dialog and show
         * brief result message
         *
         * @param result
         *            result message from task
         */
        protected void onPostExecute(Long result) {
            // Runs on the UI thread after doInBackground and passes the 0 or 1 result to
            // showResult.
            showResult(result);
        }

    }

}
