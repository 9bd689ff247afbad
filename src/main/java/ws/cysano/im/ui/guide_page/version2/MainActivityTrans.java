package ws.cysano.im.ui.guide_page.version2;

import android.content.Intent;
import android.os.Bundle;

import ws.cysano.im.ui.call.CallHistoryManagerActivity;
import ws.cysano.im.ui.chat.nativechat.ChatActivity;
import ws.cysano.im.ui.others.firstguide.FirstGuideActivity;
import ws.cysano.im.ui.vault.SafeboxActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * show activity to open page by index, or show first guide page
 */
public class MainActivityTrans extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No layout is set; this activity only starts other activities.
        handleIntent();
    }

    private void handleIntent() {
        // -1 is returned when the extra is absent and matches no page.
        int index = getIntent().getIntExtra("index", -1);

        // open first guide page
        if (openFirstGuide()) {
            return;
        }

        openPageByIndex(index);
    }

    /**
     * show first guide page
     *
     * @return true once the guide page is started
     */
    private boolean openFirstGuide() {

        Intent intent = new Intent(this, FirstGuideActivity.class);
        startActivity(intent);

        return true;
    }

    /**
     * Only 0 (chat), 1 (call) and 3 (vault) start an activity; any other index, including 2 and
     * -1, starts nothing.
     */
    private void openPageByIndex(int index) {
        switch (index) {
        case 0:
            // private chat
            Intent chatInent = new Intent(this, ChatActivity.class);
            startActivity(chatInent);
            break;

        case 1:
            // private call
            Intent callInent = new Intent(this,
                    CallHistoryManagerActivity.class);
            startActivity(callInent);

            break;
        case 3:
            // vault
            Intent vaultInent = new Intent(this, SafeboxActivity.class);
            startActivity(vaultInent);
            break;
        }
    }
}
