package ws.cysano.im.ui.albums;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.privatecall.R;

/**
 * Full-screen preview of one photo of a picker ("imgurl", at "pos"). A hidden or password photo
 * is decrypted first. The action button closes the preview with RESULT_OK and "pos" (as text):
 * the photo pickers take it as "select this one", the password detail page (which passes its
 * photo list as "albumData") as "remove this one".
 */
public class SelectSendSinglePhotoActivity extends BaseActivity implements View.OnClickListener {
    private int position;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dropbox_single_photo);

        Intent intent = getIntent();
        position = intent.getIntExtra("pos", 0);
        String imgUrl = intent.getStringExtra("imgurl");
        boolean removeMode = intent.getSerializableExtra("albumData") != null;

        Button backButton = (Button) findViewById(R.id.select_sendphoto_back_btn);
        backButton.setOnClickListener(this);
        Button selectButton = (Button) findViewById(R.id.singlephoto_down_btn);
        selectButton.setOnClickListener(this);
        Button removeButton = (Button) findViewById(R.id.chatsinglephoto_single_delete_btn);
        removeButton.setOnClickListener(this);
        selectButton.setVisibility(removeMode ? View.GONE : View.VISIBLE);
        removeButton.setVisibility(removeMode ? View.VISIBLE : View.GONE);

        TextView nameText = (TextView) findViewById(R.id.chatsinglephoto_name_textview);
        nameText.setText(imgUrl == null ? "" : new File(imgUrl).getName());

        ImageView photoView = (ImageView) findViewById(R.id.select_sendphoto_select_imageview);
        bitmap = decode(imgUrl);
        if (bitmap != null) {
            photoView.setImageBitmap(bitmap);
        }
    }

    /** Decrypts a hidden or password photo; a system photo is read as it is. */
    private Bitmap decode(String path) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Bitmap result = new LocalCrypto().decryptPic(path, metrics.heightPixels, metrics.widthPixels,
                AppDataManager.peekInstance().getCurrentUserId());
        if (result == null) {
            result = BitmapFactory.decodeFile(path);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_sendphoto_back_btn:
                finish();
                break;
            case R.id.singlephoto_down_btn:
            case R.id.chatsinglephoto_single_delete_btn:
                Intent data = new Intent();
                data.putExtra("pos", String.valueOf(position));
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        BitmapUtils.recycleBitmap(bitmap);
        super.onDestroy();
    }
}
