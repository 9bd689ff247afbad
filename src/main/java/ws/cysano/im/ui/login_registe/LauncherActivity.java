/*
 * Shows the launch logo and decides where the app goes next. onCreate runs checks that can finish
 * it early, sizes the logo, then either proceeds at once or waits for the consent dialog's agree
 * button. Navigation is posted 100 ms later and goes either to WelcomeActivity with a message
 * extra or through LauncherRouter. onActivityResult reads a returned kexinId, may add a message
 * extra for WelcomeActivity, starts it, and finishes this activity one second later.
 */
package ws.cysano.im.ui.login_registe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import ws.cysano.im.database3.MyProfileTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.consent.ConsentDialog;
import ws.cysano.im.model.consent.RequestConsentManager;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.cmn.rss2.MigrationState;
import ws.cysano.im.util.AppLaunchUtil;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.LauncherRouter;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * 显示程序logo
 */
public class LauncherActivity extends Activity {

	/**
	 * The checks run in order, and each early exit finishes and returns before any layout or
	 * dialog is created.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.info("#### UI SWITCH #### onCreate", this.getLocalClassName() + "," + this.getPackageName());

		//检测Launcher Activity是否属于当前包
		if (!AppLaunchUtil.canLaunchPackage(this, this.getPackageName())) {
			this.finish();
			return;
		}

		//判断是否需要启动，启动对应包名的Launcher Activity
		if (AppLaunchUtil.launchAnyApp(this)) {
			this.finish();
			return;
		}

		// If a MAIN/LAUNCHER intent reaches an instance that is not its task's root, only that
		// extra instance closes, so the launch flow does not run twice.
		if (!this.isTaskRoot()) {
			final Intent intent1 = getIntent();
			final String intentAction = intent1.getAction();
			if (intent1.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction.equals(Intent.ACTION_MAIN)) {
				Logger.info("restartlaunch launcheractivity", getLocalClassName() + "," + this.getPackageName());
				finish();
				return;
			}
		}

		//1.设置界面布局
		setupLayout();

		//请求数据共享权限，一旦用户选择同意，则初始化统计
		if (RequestConsentManager.getInstance().isConsentPending()) {
			// When isConsentPending() is true, the dialog is skipped and navigation starts
			// straight away.
			proceed();
		} else {
			ConsentDialog dialog = new ConsentDialog(this);
			dialog.setListener(new ConsentDialog.ConsentListener() {
				                   @Override
				                   public void onAgree() {
					                   // Analytics is initialised before the consent flag is
					                   // stored, and navigation only starts after both.
					                   dialog.dismiss();
					                   KexinApp.getInstance().initAnalytics();
					                   RequestConsentManager.getInstance().setConsent(true);
					                   proceed();
				                   }
			                   }
			).show();
		}
	}

	/**
	 * 跳转到下一个Activity
	 */
	private void proceed() {
		//2.根据情况跳转到相应Activity
		navigateDelayed();
	}

	/**
	 * 设置页面布局
	 */
	private void setupLayout() {
		setContentView(R.layout.launcher);
		ImageView imageView = (ImageView) findViewById(R.id.laucher_iv);

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// These static fields in AppDataManager are written here and read below, so the metrics
		// must be filled first.
		AppDataManager.displayWidthPixels = dm.widthPixels;
		AppDataManager.displayHeightPixels = dm.heightPixels;

		//获取size 设置显示大小
		ViewGroup.LayoutParams vg = imageView.getLayoutParams();
		// Both sides come from the width so the logo stays square; a 1080 px wide screen gives a
		// 360 × 360 px logo.
		vg.width = AppDataManager.displayWidthPixels / 3;   //宽和高根据手机屏幕的分辨率来设置
		vg.height = AppDataManager.displayWidthPixels / 3;   //宽和高根据手机屏幕的分辨率来设置
		imageView.setLayoutParams(vg);
	}

	/**
	 * 跳转到下一个页面
	 */
	private void navigateDelayed() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// isTaskRoot is checked again when the delayed task runs, so if the activity is no
				// longer root nothing happens.
				if (isTaskRoot()) {
					if (AppPackageUtil.isCmnApp(LauncherActivity.this) && AppPackageUtil.hasMultipleSuites(LauncherActivity.this)) {
						Intent intent = new Intent(LauncherActivity.this, WelcomeActivity.class);
						// The value under MigrationState.message tells WelcomeActivity which case
						// applies; this is the only value set on this path.
						intent.putExtra(MigrationState.message, 65292);
						Logger.info("LauncherActivity", "You have install multiple cysano app");
						startActivity(intent);
						finish();
					} else {
						// Otherwise LauncherRouter chooses the target, and this activity does not
						// finish itself here.
						LauncherRouter.routeLauncher(LauncherActivity.this);
					}
				}
			}
		}, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// WelcomeActivity is started for every request code; the message extra is added only in
		// the matching cases below.
		Intent intent = new Intent(LauncherActivity.this, WelcomeActivity.class);

		String kexinId = "";
		String userId = "";

		// A missing result is replaced by an empty Intent, so getStringExtra returns null instead
		// of being called on null.
		if (data == null) data = new Intent();
		switch (requestCode) {
			case 65287:
				kexinId = data.getStringExtra("kexinId");
				// A kexinId that is null, empty or "0" counts as absent; otherwise the request
				// code itself becomes the extra.
				if (kexinId == null || "".equals(kexinId) || "0".equals(kexinId)) {
					Logger.info("LauncherActivity", "onActivityResult,CMN has private data,CysaNo do not have,so CMN work normal!");
				} else {
					Logger.info("LauncherActivity", "onActivityResult,CMN has private data,CysaNo also has private data,so CMN must pop dialog!");
					intent.putExtra(MigrationState.message, 65287);
				}
				break;
			case 65289:
				kexinId = data.getStringExtra("kexinId");
				userId = MyProfileTable.loadKexinId(this);
				//首先判断返回的kexinId是否有效,再判断用户Ids是否相同
				if (kexinId == null || "".equals(kexinId) || "0".equals(kexinId)) {
					Logger.info("LauncherActivity", "onActivityResult,CysaNo has private data,CMN do not have,so CysaNo work normal!");
				} else {
					// The extra is set only when the returned id equals the stored one; a mismatch
					// is only logged.
					if (kexinId.equals(userId)) {
						Logger.info("LauncherActivity", "onActivityResult,CysaNo has private data,CMN also have the same KexinId,so CysaNo must pop dialog!");
						intent.putExtra(MigrationState.message, 65289);
					} else {
						Logger.error("LauncherActivity", "onActivityResult The situation is IMPOSSIBLE,because CysaNo and CMN can not be use alone!");
					}
				}
				break;
			case 65290:
				kexinId = data.getStringExtra("kexinId");
				if (kexinId == null || "".equals(kexinId) || "0".equals(kexinId)) {
					Logger.info("LauncherActivity", "onActivityResult,CysaNo do not have private data,CMN do not have,so CysaNo work normal!");
				} else {
					Logger.info("LauncherActivity", "onActivityResult,CysaNo do not have private data,CMN have private data,so CysaNo must pop dialog!");
					intent.putExtra(MigrationState.message, 65290);
				}
				break;
			default:
				break;
		}

		Logger.info("LauncherActivity", "onActivityResult,start WelcomeActivity");
		startActivity(intent);

		// finish is delayed by 1000 ms after WelcomeActivity starts.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 1000);
	}

	protected void onDestroy() {
		super.onDestroy();
		Logger.info("#### UI SWITCH #### onDestroy", this.getLocalClassName() + "," + this.getPackageName());
	}

}
