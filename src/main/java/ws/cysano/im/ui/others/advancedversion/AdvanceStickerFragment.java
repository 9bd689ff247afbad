/*
 * Page offering a download of eight sticker archives, "Aa1-1.bin" through "Aa1-8.bin", with a
 * button in one of three states: 0 idle, 1 downloading, 2 done. onStart derives the state from the
 * files on disk. refreshHandler switches to done when a download task posts a message. The
 * "click_sticker_download" flag lets onResume restart missing downloads after the user has once
 * tapped download.
 */
package ws.cysano.im.ui.others.advancedversion;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.singleton.SingletonHelper;
import ws.cysano.im.ui.chat.media.FileUtil;
import ws.cysano.im.ui.chat.media.StickerZipDownloadTask;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class AdvanceStickerFragment extends Fragment implements View.OnClickListener{
	private LayoutInflater inflater;
	private ScrollView scrollView;
	private Button downloadButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.chat_face_stick_gridview, null);
		scrollView = (ScrollView) v.findViewById(R.id.stick_introduce_scrollview);
		downloadButton = (Button) v.findViewById(R.id.stick_introduce_bottom_download_btn);
		downloadButton.setOnClickListener(this);
		updateDownloadButton();
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		checkDownloadState();
	}

	@Override
	public void onResume() {
		super.onResume();
		SingletonHelper.getInstance().setChannel("AdvanceStickerFragment");
		scrollView.smoothScrollTo(0, 0);
		// Restarts only when no task is running and the user has tapped download before;
		// startDownloads skips files that already exist.
		if(!StickerZipDownloadTask.isDownloading){
			Logger.log("AdvanceStickerFragment", "reDownloadAfterLoginAgain");
			boolean clicked = PreferenceKeys.getBooleanDefaultFalse(
					"click_sticker_download", this.getActivity());
			if(clicked){
				startDownloads();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		SingletonHelper.getInstance().setCampaign("AdvanceStickerFragment");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Drops pending messages with what 0, so a message arriving while stopped does not change
		// the button.
		if(refreshHandler != null) refreshHandler.removeMessages(0);
	}

	/**
	 * The button is shown when premium is purchased, or when premium is in use and the trial has
	 * not expired; otherwise it is hidden.
	 */
	private void updateDownloadButton() {
		boolean isPremiumInUse = PremiumFeatures.isPremiumInUse();
		boolean isTrialExpired = PremiumFeatures.isTrialExpired();
		boolean purchased = PremiumFeatures.isPremiumPurchased();

		if (purchased) {
			downloadButton.setVisibility(View.VISIBLE);
		} else {
			if (isPremiumInUse && !isTrialExpired) {
				downloadButton.setVisibility(View.VISIBLE);
			} else {
				downloadButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.stick_introduce_bottom_download_btn:
			// Records the tap so that onResume can resume later, and resets the shared task
			// counter. It then starts all eight tasks, even for files already on disk, unlike
			// startDownloads.
			PreferenceKeys.putBoolean2(
					"click_sticker_download", true, this.getActivity());
			setDownloadState(1);
			StickerZipDownloadTask.count = 0;
			for (int i = 1; i <= 8; i++) {
				String originalUrl = "Aa1-" + i + ".bin";
				new StickerZipDownloadTask(originalUrl, refreshHandler)
						.startDownload(new String[] { originalUrl });
			}
			break;
		default:
			break;
		}
	}
	
	private void checkDownloadState(){
		// Eight .bin files means done (extracting them first if the extracted directory is
		// incomplete). No .bin files but some temp files means in progress. None at all means
		// idle. Any count from 1 to 7 means in progress.
		int num = FileUtil.countBinFiles();
		// all eight sticker files are downloaded
		if (8 == num) {
			// unzip them if the extracted directory is incomplete
			if (!FileUtil.isFullDirectory()) {
				FileUtil.unzipBinFiles();
			}
			setDownloadState(2);
			
		} else if (num == 0){
			if(FileUtil.countBinTmpFiles() > 0){
				setDownloadState(1);
			}else{
				setDownloadState(0);
			}
		}else{
			setDownloadState(1);
		}
	}
	
	/**
	 * Text and background are set only while the fragment is attached, because getResources needs
	 * an attached fragment. State 0 does not restore the background that states 1 and 2 replace.
	 */
	private void setDownloadState(int state){
		switch (state) {
		case 0:
			downloadButton.setClickable(true);
			if (isAdded()) downloadButton.setText(getResources().getString(R.string.settings_sticker_zip_download));
			break;
		case 1:
			downloadButton.setClickable(false);
			if (isAdded()) {
				downloadButton.setText(getResources().getString(R.string.settings_sticker_zip_downloading));
				downloadButton.setBackgroundResource(R.drawable.bluebutton_no);
			}
			break;
		case 2:
			downloadButton.setClickable(false);
			if (isAdded()){
				downloadButton.setText(getResources().getString(R.string.settings_sticker_zip_downloaded));
				downloadButton.setBackgroundResource(R.drawable.bluebutton_no);
			}
			break;
		}
	}
	
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message marks the download as done, whatever its content.
			if(isAdded()) setDownloadState(2);
		};
	};
	
	private void startDownloads(){
		FileUtil fu = new FileUtil();
		for (int i = 1; i <= 8; i++) {
			String originalUrl = "Aa1-" + i + ".bin";
			// Starts a task only for archives missing from chatStickerDir.
			if(!fu.exists(StoragePaths.chatStickerDir + originalUrl))
				new StickerZipDownloadTask(originalUrl, refreshHandler)
					.startDownload(new String[] { originalUrl });
		}
	}
}
