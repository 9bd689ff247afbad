/*
 * Shows a chooser for attaching photos to a chat: a horizontal strip of the newest gallery images
 * plus options for existing photos, the vault, the camera and cancel. onCreate binds the views and
 * builds the strip. The PhotoAdapter reports selection changes through updateHandler, which
 * relabels the send option. Each option except cancel ends the activity with a "result" string,
 * adding the selected paths when photos were picked. A configuration change rebuilds the layout in
 * place and reattaches the same adapter, so the selection survives.
 */
package ws.cysano.im.ui.chat;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.localpic.LocalPicBean;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.HorizontalListView.HorizontalListView;
import ws.cysano.im.ui.view.HorizontalListView.PhotoAdapter;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;


public class AddPhotoActivity extends BaseActivity implements View.OnClickListener,
        android.widget.AdapterView.OnItemClickListener {
    private TextView tvChooseExist;
    private TextView tvChooseVault;
    private TextView tvTakePhoto;
    private TextView tvCancel;
    private HorizontalListView horizontalListView;
    private PhotoAdapter photoAdapter;
    /**
     * Null until setupPhotoList creates it; loadGalleryPhotos appends to it, so it must exist
     * first.
     */
    private List<LocalPicBean> photoList = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations rebuild the layout the same way; any other orientation value leaves
        // the current views unchanged.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            refreshLayout();
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            refreshLayout();
        }
    }

    private void refreshLayout() {
        // setContentView replaces every view, so initViews must run again to rebind the fields and
        // click listeners before the adapter is reattached.
        setContentView(R.layout.view_sms_select_pic);
        initViews();

        photoAdapter.setItemLayout(R.layout.view_sms_select_pic_item);
        horizontalListView.setAdapter(photoAdapter);
        photoAdapter.notifyDataSetChanged();
        int count = photoAdapter.selectedCount;
        // Counts 1 to 5 show the send label with the count and a maximum of 5; 0 or more than 5
        // shows the default label. Example: 3 selected fills the send label with 3 and 5.
        if (count > 0 && count < 6) {
            tvChooseExist.setText(getString(R.string.Key_5070_send_photos,String.valueOf(count), String.valueOf(5)));
        } else {
            tvChooseExist.setText(getString(R.string.chat_choose_visible_photo));
        }

        bindListClickListener();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_sms_select_pic);
        initViews();

        bindListClickListener();
        // Runs after initViews because it needs horizontalListView.
        setupPhotoList();
    }

    private void initViews() {

        tvChooseExist = (TextView) findViewById(R.id.tv_choose_exist);
        tvChooseExist.setOnClickListener(this);

        tvChooseVault = (TextView) findViewById(R.id.tv_choose_vault);
        tvChooseVault.setOnClickListener(this);

        tvTakePhoto = (TextView) findViewById(R.id.tv_take_photo);
        tvTakePhoto.setOnClickListener(this);

        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(this);
        horizontalListView = (HorizontalListView) findViewById(R.id.horizon_listview);

    }

    private void loadGalleryPhotos() {
        String path = "";
        // Newest images come first because the query sorts by modification date descending.
        Cursor mCursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                null, null, null, MediaStore.Images.Media.DATE_MODIFIED+" desc");

        if (mCursor != null) {

            mCursor.moveToFirst();
            // j starts at 1 and rises only for added photos, so the loop stops after 20. Rows with
            // an empty path are skipped without being counted. An empty cursor is after the last
            // row at once, so nothing is added.
            int j = 1;
            while (mCursor.isAfterLast() == false) {
                int idx = 0;

                path = mCursor.getString(mCursor
                        .getColumnIndex(Media.DATA));
                idx = mCursor.getInt(mCursor
                        .getColumnIndex(Media._ID));

                if (!StringUtil.isEmpty(path)) {
                    LocalPicBean picBean = new LocalPicBean();
                    picBean.setImgId(idx);
                    picBean.setImgPath(path);

                    photoList.add(picBean);
                    j++;
                }
                if (j == 21) {
                    break;
                }
                mCursor.moveToNext();
            }

            mCursor.close();
        }

    }

    private void setupPhotoList() {

        // Asks the media scanner to scan the camera directory before the gallery is queried.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        String imgURL = StoragePaths.DCIM_CAMERA_DIR;
        File photoFile = new File(imgURL);
        intent.setData(Uri.fromFile(photoFile));
        this.sendBroadcast(intent);
        photoList = new ArrayList<LocalPicBean>();

        loadGalleryPhotos();
        // The adapter is created even when no photos are found, so onClick and refreshLayout can
        // always call it.
        photoAdapter = new PhotoAdapter(this);
        photoAdapter.setUpdateHandler(updateHandler);

        // With no photos, the strip and its separator line are hidden and the adapter gets no
        // photo list.
        if (photoList.size() <= 0) {
            horizontalListView.setVisibility(View.GONE);
            ImageView line = (ImageView) findViewById(R.id.line);
            line.setVisibility(View.GONE);
        } else {
            photoAdapter.setPhotos(photoList);
            photoAdapter.setItemLayout(R.layout.view_sms_select_pic_item);
            horizontalListView.setAdapter(photoAdapter);
            photoAdapter.notifyDataSetChanged();
        }

    }

    private void bindListClickListener() {

        horizontalListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
    }

    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 carries the current selection count in arg1 and applies the same 1-to-5
            // label rule as refreshLayout.
            switch (msg.what) {
                case 1:
                    int count = msg.arg1;
                    if (count > 0 && count < 6) {
                        tvChooseExist.setText(getString(R.string.Key_5070_send_photos,
                                String.valueOf(count), String.valueOf(5)));
                    } else {
                        tvChooseExist.setText(getString(R.string.chat_choose_visible_photo));
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.tv_choose_exist:
                // With a selection, the paths go back under "imgpaths" with albumType "3"; without
                // one, the result only asks for "choosePhoto".
                if (photoAdapter.getSelectedPhotos().size() > 0) {
                    intent = new Intent();
                    intent.putExtra("result", "newPhoto");
                    intent.putStringArrayListExtra("imgpaths",
                            photoAdapter.getSelectedPhotos());
                    intent.putExtra("albumType", "3");
                    this.setResult(RESULT_OK, intent);
                } else {
                    intent = new Intent();
                    intent.putExtra("result", "choosePhoto");
                    this.setResult(RESULT_OK, intent);
                }
                finish();
                break;
            case R.id.tv_choose_vault: {
                intent = new Intent();
                intent.putExtra("result", "chooseHiddenPhoto");
                this.setResult(RESULT_OK, intent);
                finish();
            }
            break;
            case R.id.tv_take_photo:
                intent = new Intent();
                intent.putExtra("result", "takePhoto");
                this.setResult(RESULT_OK, intent);
                finish();
                break;
            // Finishes without setResult, so the caller receives the default canceled result.
            case R.id.tv_cancel:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
