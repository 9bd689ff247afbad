package ws.cysano.im.ui.applockmanager;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.LockAppTable;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.applockmanager.LockAppData;
import ws.cysano.im.ui.graphical_psw.DrawDotLockActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Put by CMCoreService over a locked app ("packageName"), on the lock screen chosen for it
 * (AppLockSettingActivity). When the app asks for the password and the account has a dot lock,
 * the pattern must be drawn (DrawDotLockActivity); otherwise the unlock button opens it. Once
 * unlocked the service leaves the app alone until another app comes to the front; backing out
 * goes to the home screen.
 */
public class AppLockPwdActivity extends BaseActivity implements View.OnClickListener {
    /** The app this screen currently covers. */
    public static String lockedPackageName;

    private static final int REQUEST_DOT_LOCK = 1;
    private Bitmap background;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_lock_pwd);
        ((Button) findViewById(R.id.app_lock_pwd_unlock_btn)).setOnClickListener(this);
        showLockedApp(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showLockedApp(intent);
    }

    private void showLockedApp(Intent intent) {
        lockedPackageName = intent.getStringExtra("packageName");
        TextView nameView = (TextView) findViewById(R.id.app_lock_pwd_name_textview);
        ImageView iconView = (ImageView) findViewById(R.id.app_lock_pwd_icon_imageview);
        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(lockedPackageName, 0);
            nameView.setText(info.loadLabel(pm));
            iconView.setImageDrawable(info.loadIcon(pm));
        } catch (Exception e) {
            nameView.setText(lockedPackageName);
        }

        int lockType = AppLockScreenActivity.TYPE_COLOR_3;
        LockAppData lad = lockedPackageName == null ? null : LockAppTable.getLockAppData(lockedPackageName);
        if (lad != null && lad.getImageType() == 1 && !StringUtil.isEmpty(lad.getImgPath())) {
            try {
                lockType = Integer.parseInt(lad.getImgPath());
            } catch (NumberFormatException e) {
                lockType = AppLockScreenActivity.TYPE_COLOR_3;
            }
        }
        if (background != null) {
            background.recycle();
        }
        background = AppLockManager.loadBitmap(this, AppLockScreenActivity.getTypeBackground(lockType), 2);
        if (background != null) {
            RelativeLayout root = (RelativeLayout) findViewById(R.id.app_lock_pwd_root_layout);
            root.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
        }
    }

    private boolean needsPattern() {
        LockAppData lad = lockedPackageName == null ? null : LockAppTable.getLockAppData(lockedPackageName);
        if (lad == null || lad.getShowPwdInput() != 1) {
            return false;
        }
        String[] info = AccountStore.getDotLockInfo(AppDataManager.peekInstance().getCurrentUserId(), this);
        return !StringUtil.isEmpty(info[4]);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.app_lock_pwd_unlock_btn) {
            if (needsPattern()) {
                Intent intent = new Intent(this, DrawDotLockActivity.class);
                intent.putExtra("need_open_door", false);
                startActivityForResult(intent, REQUEST_DOT_LOCK);
            } else {
                unlock();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DOT_LOCK && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("input_correct", false)) {
            unlock();
        }
    }

    private void unlock() {
        PreferenceKeys.putBoolean2("applock_pwdstatus", true, this);
        PreferenceKeys.putString2("applock_openpackname", lockedPackageName, this);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (background != null) {
            background.recycle();
            background = null;
        }
        super.onDestroy();
    }
}
