package ws.cysano.im.ui.albums;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.privatecall.R;

/**
 * Shares the hidden photos or the video passed in "datas" (AlbumData) with a friend: the friend
 * (or circle) is chosen in ChooseFriendActivity, then its chat opens and sends them, photos as
 * album type "1", a video as a video share.
 */
public class ShareActivity extends BaseActivity {
    private ArrayList<AlbumData> shareDatas;
    private MenuListDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            shareDatas = bundle.getParcelableArrayList("datas");
        }
        if (shareDatas == null || shareDatas.size() == 0) {
            finish();
            return;
        }
        showShareChoice();
    }

    private void showShareChoice() {
        shareDialog = new MenuListDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(ShareActivity.this, ChooseFriendActivity.class);
                    intent.putExtra("from", "ShareActivity");
                    intent.putParcelableArrayListExtra("datas", shareDatas);
                    startActivityForResult(intent, 9);
                } else {
                    finish();
                }
            }
        });
        shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        shareDialog.setItems(new String[] { getString(R.string.share_send_to_kexin_friend), getString(R.string.cancel) });
        shareDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9 && resultCode == Activity.RESULT_OK && data != null) {
            Intent intent = new Intent(this, ChatListViewActivity.class);
            intent.putExtra("groupType", data.getIntExtra("groupType", 0));
            intent.putExtra("groupId", data.getStringExtra("groupId"));
            intent.putExtra("groupName", data.getStringExtra("groupName"));
            AlbumData first = shareDatas.get(0);
            if (first.order == 1) {
                // a hidden video: its encrypted file and its length in seconds ("mm:ss")
                intent.putExtra("message_params_video_share_type", first.thumbnail);
                intent.putExtra("path", first.thumbnail);
                intent.putExtra("timeDuration", toSeconds(first.name));
            } else {
                intent.putExtra("albumType", "1");
                intent.putParcelableArrayListExtra("datas", shareDatas);
            }
            startActivity(intent);
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    private static int toSeconds(String duration) {
        int seconds = 0;
        if (duration != null) {
            try {
                for (String part : duration.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                seconds = 0;
            }
        }
        return seconds;
    }
}
