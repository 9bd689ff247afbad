package ws.cysano.im.ui.applockmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ws.cysano.im.database3.LockAppTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.applockmanager.LockAppData;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.vault.VaultAdvancedVersionActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * App lock manager: every launchable app of the device (not this one, not the root managers)
 * with its lock state. A tap locks or unlocks the app for the current account (LockAppTable
 * through AppLockManager) and tells CMCoreService, which watches the apps in front and puts
 * AppLockPwdActivity over a locked one. Locking needs the trial or premium; the trial starts
 * with the first lock.
 */
public class AppLockManagerActivity extends BaseActivity implements OnClickListener, OnItemClickListener {
    private static final String TAG = "AppLockManagerActivity";

    private ListView listView;
    private TextView countView;
    private AppListAdapter adapter;
    private AppLockManager lockManager;
    private final ArrayList<AppEntry> apps = new ArrayList<AppEntry>();

    static class AppEntry {
        String packageName;
        CharSequence label;
        ApplicationInfo info;
        boolean locked;
    }

    /** Our app left the screen: the lock watcher runs again. */
    public static void onAppBackground(Context context) {
        startLockService(context);
    }

    /** Our app was stopped: the lock watcher runs again. */
    public static void onAppStopped(Context context) {
        startLockService(context);
    }

    private static void startLockService(Context context) {
        if (AppLockManager.getInstance(context).count() > 0) {
            Intent serviceIntent = new Intent(context, CMCoreService.class);
            serviceIntent.putExtra("startReason", "startOnInitLock");
            try {
                context.startService(serviceIntent);
            } catch (Exception e) {
                Logger.info(TAG, "lock service not started: " + e.getMessage());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_lock_manager);
        ((Button) findViewById(R.id.app_lock_manager_back_btn)).setOnClickListener(this);
        ((Button) findViewById(R.id.app_lock_manager_locked_btn)).setOnClickListener(this);
        countView = (TextView) findViewById(R.id.app_lock_manager_count_textview);
        listView = (ListView) findViewById(R.id.app_lock_manager_listview);
        listView.setOnItemClickListener(this);
        lockManager = AppLockManager.getInstance(this);
        adapter = new AppListAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadApps();
    }

    private void loadApps() {
        apps.clear();
        PackageManager pm = getPackageManager();
        String ownPackage = getPackageName();
        ArrayList<String> locked = lockManager.getPackages(AppDataManager.peekInstance().getCurrentUserId());
        Intent launcher = new Intent(Intent.ACTION_MAIN, null);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> infos = pm.queryIntentActivities(launcher, 0);
        ArrayList<String> seen = new ArrayList<String>();
        for (ResolveInfo ri : infos) {
            String packageName = ri.activityInfo.packageName;
            if (packageName.equals(ownPackage) || AppLockManager.isRootManager(packageName)
                    || seen.contains(packageName)) {
                continue;
            }
            seen.add(packageName);
            AppEntry entry = new AppEntry();
            entry.packageName = packageName;
            entry.info = ri.activityInfo.applicationInfo;
            entry.label = ri.loadLabel(pm);
            entry.locked = locked != null && locked.contains(packageName);
            apps.add(entry);
        }
        // locked apps first, then by name
        Collections.sort(apps, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry a, AppEntry b) {
                if (a.locked != b.locked) {
                    return a.locked ? -1 : 1;
                }
                return String.valueOf(a.label).compareToIgnoreCase(String.valueOf(b.label));
            }
        });
        countView.setText(String.valueOf(lockManager.count()));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        AppEntry entry = apps.get(position);
        boolean lock = !entry.locked;
        if (lock && AppLockManager.isTrialExpired(this)) {
            showPremiumDialog();
            return;
        }
        if (lock && AppLockManager.getFirstTimeMillis(this) <= 0) {
            // the trial counts from the first lock, in seconds (see AppLockManager.isTrialExpired)
            AppLockManager.setFirstTimeMillis(this, System.currentTimeMillis() / 1000);
        }
        int userId = AppDataManager.peekInstance().getCurrentUserId();
        LockAppData data = LockAppTable.getLockAppData(entry.packageName);
        if (data == null) {
            data = new LockAppData();
            data.setPackageName(entry.packageName);
            data.setAppName(String.valueOf(entry.label));
            data.setAuthorityId(userId);
        }
        data.setIsLockOn(lock ? 1 : 0);
        if (lockManager.updateLockApp(userId, entry.packageName, data)) {
            entry.locked = lock;
            countView.setText(String.valueOf(lockManager.count()));
            adapter.notifyDataSetChanged();
            Intent serviceIntent = new Intent(this, CMCoreService.class);
            serviceIntent.putExtra("startReason", "startOnAppLock");
            serviceIntent.putExtra("packageName", entry.packageName);
            serviceIntent.putExtra("isCheck", lock);
            try {
                startService(serviceIntent);
            } catch (Exception e) {
                Logger.info(TAG, "lock service not started: " + e.getMessage());
            }
        }
    }

    private void showPremiumDialog() {
        if (isFinishing()) {
            return;
        }
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.applock_dialog_note_title);
        dialog.setMessage(getString(R.string.private_premium_tip));
        dialog.setNegativeButton(R.string.more_activity_rate_cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(R.string.applock_manager_more_dlgbtn, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(AppLockManagerActivity.this,
                        AppPackageUtil.isVaultApp(AppLockManagerActivity.this)
                                ? VaultAdvancedVersionActivity.class : AdvancedVersionActivity.class);
                startActivity(intent);
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.app_lock_manager_back_btn:
            finish();
            break;
        case R.id.app_lock_manager_locked_btn:
            startActivity(new Intent(this, AppLockedManagerActivity.class));
            break;
        default:
            break;
        }
    }

    private class AppListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(AppLockManagerActivity.this)
                        .inflate(R.layout.locked_app_manager_item, null);
            }
            AppEntry entry = apps.get(position);
            ImageView logo = (ImageView) convertView.findViewById(R.id.Itemlogo);
            TextView name = (TextView) convertView.findViewById(R.id.Itemname);
            TextView check = (TextView) convertView.findViewById(R.id.Itemcheck);
            try {
                logo.setImageDrawable(entry.info.loadIcon(getPackageManager()));
            } catch (Exception e) {
                logo.setImageDrawable(null);
            }
            name.setText(entry.label);
            check.setText(entry.locked ? R.string.applock_locked : R.string.applock_unlocked);
            check.setBackgroundResource(entry.locked ? R.drawable.group_check_on : R.drawable.group_check);
            return convertView;
        }
    }
}
