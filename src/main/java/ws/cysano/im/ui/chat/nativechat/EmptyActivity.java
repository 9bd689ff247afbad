/*
 * Activity that finishes itself as soon as it is created, without showing any content.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.os.Bundle;

import ws.cysano.im.ui.view.BaseActivity;

public class EmptyActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.finish();
    }
}
