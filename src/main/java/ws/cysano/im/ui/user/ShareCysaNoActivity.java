/*
 * Opens no layout of its own; it shows a menu dialog for sharing the id passed in the "kexinID"
 * long extra. Copy puts the id's text on the clipboard. SMS and email start SelectPhoneActivity or
 * SelectContactActivity without passing the id. Any choice or a cancel of the dialog ends the
 * activity.
 */
package ws.cysano.im.ui.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Window;

import ws.cysano.im.ui.contacts.SelectContactActivity;
import ws.cysano.im.ui.contacts.SelectPhoneActivity;
import ws.cysano.im.ui.view.ActivityMenuListDialog;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class ShareCysaNoActivity extends BaseActivity{
	/**
	 * The id to share; -1 means the extra was absent.
	 */
	private long kexinId;
	private ActivityMenuListDialog shareDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadKexinId();
		shareDialog = new ActivityMenuListDialog(this, new ShareOptionClickListener());
		shareDialog.setTitleText(getResources().getString(R.string.share_cysano_id));
		shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				ShareCysaNoActivity.this.finish();
			}
		});
		// The order of these labels fixes the indices that ShareOptionClickListener switches on: 0
		// copy, 1 SMS, 2 email, 3 cancel.
		shareDialog.setItems(new String[]{getResources().getString(R.string.share_cysano_id_copy)
				,getResources().getString(R.string.share_cysano_id_sms)
				,getResources().getString(R.string.share_cysano_id_email),getResources().getString(R.string.cancel)} );
		shareDialog.show();
	}
	private void loadKexinId(){
		// A missing extra gives -1, which requests finish.
		kexinId = this.getIntent().getLongExtra("kexinID", -1);
		if(-1==kexinId){
			this.finish();
		}
	}
	/**
	 * Index 3 (cancel) matches no case, so it only reaches the finish call below.
	 */
	private class ShareOptionClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			switch (which) {
				case 0:
					ShareCysaNoActivity.copyToClipboard(kexinId+"",ShareCysaNoActivity.this);
					
					break;
				case 1:
					Intent intent1 = new Intent(ShareCysaNoActivity.this, SelectPhoneActivity.class);
					startActivity(intent1);
					
					break;
				case 2:
					Intent intent2 = new Intent(ShareCysaNoActivity.this, SelectContactActivity.class);
					startActivity(intent2);
					
					break;
			}
			// Runs after every choice, so the activity ends once a pick is handled or launched.
			ShareCysaNoActivity.this.finish();
		}
	}
	/**
	 * 
	 * @param s 需要复制的内容
	 */
	public static void copyToClipboard(String s,Context context) {
	 // Uses the android.text.ClipboardManager service; surrounding whitespace is trimmed before
	 // the text is stored.
	 ClipboardManager cmb = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
	 cmb.setText(s.trim());
	}
}
