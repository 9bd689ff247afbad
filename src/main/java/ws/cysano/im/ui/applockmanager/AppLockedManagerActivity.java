/*
 * Lists the installed packages that are locked for the current user and opens
 * AppLockSettingActivity for the one tapped. initData builds appList once through loadLockedApps
 * and hands that same list to LockedAppAdapter, and onItemClick reads the package name back out of
 * the tapped row. onResume does not rebuild the list.
 */
package ws.cysano.im.ui.applockmanager;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.adapter.LockedAppAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.privatecall.R;

/**
 * app lock list
 * 
 */
public class AppLockedManagerActivity extends BaseActivity implements OnClickListener, OnItemClickListener {
    private StretchListView listView;
    /**
     * Holds one map per listed package, with keys Itemlogo, Itemname, ItempackageName and
     * Itemcheck. The adapter receives this same list, so it must not be replaced after initData.
     */
    private ArrayList<HashMap<String, Object>> appList;
    private AppLockManager lockManager;
    private LockedAppAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_locked_app_manager);
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        listView = (StretchListView) findViewById(R.id.lv_app);
    }

    private void initData() {
        appList = new ArrayList<HashMap<String, Object>>();
        // lockManager and appList must both be set before loadLockedApps runs, since it reads
        // both.
        lockManager = AppLockManager.getInstance(this);
        loadLockedApps();
        adapter = new LockedAppAdapter(this, appList);
        listView.setAdapter(adapter);
        listView.setDivider(getResources().getDrawable(R.drawable.list_line));
    }

    private void initListeners() {
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void openLockSetting(String packageName) {
        Intent intent = new Intent();
        intent.setClass(this, AppLockSettingActivity.class);
        intent.putExtra("packageName", packageName);
        // With CLEAR_TOP, an AppLockSettingActivity already in the task is reused and everything
        // above it is removed, instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The key must match the one written in loadLockedApps.
        String packageName = (String) appList.get(position).get("ItempackageName");
        openLockSetting(packageName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_back:
            onBackPressed();
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Rebuilds appList from the installed packages, skipping this app's own package and root
     * manager packages. A package counts as locked (mp = 1) when it is in AppLockManager's list
     * for the current user, and as disabled only when the root status is 1 and the package manager
     * reports it disabled. Packages with no launcher activity are dropped unless locked or
     * disabled, and any lookup exception drops the package. Only locked packages are added at the
     * end, each with Itemcheck true.
     */
    public void loadLockedApps() {

        appList.clear();
        HashMap<String, Object> packageMap;
        PackageManager pm = getPackageManager();
        final String limitApp = getPackageName();
        int currentUserId = AppDataManager.peekInstance().getCurrentUserId();
        ArrayList<String> lockedPackageList = this.lockManager
                .getPackages(currentUserId);
        int rootStatus = AppLockManager.getRootStatus(this);
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo pi : packages) {
            packageMap = new HashMap<String, Object>();
            String packageName = pi.applicationInfo.packageName;
            if (packageName.equals(limitApp)
                    || AppLockManager.isRootManager(packageName)) {
                continue;
            }
            int mp = 0;
            // lockedPackageList may be null, which the check treats as nothing locked.
            if (lockedPackageList != null
                    && lockedPackageList.contains(packageName)) {
                mp = 1;
            }
            int disabled = 0;
            if (rootStatus == 1) {
                if (pm.getApplicationEnabledSetting(packageName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    disabled = 1;
                }
            }
            try {
                PackageInfo pack = pm.getPackageInfo(packageName, 0);

                Intent intentToResolve = new Intent(Intent.ACTION_MAIN, null);
                intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
                intentToResolve.setPackage(pack.packageName);
                List<ResolveInfo> ris = pm.queryIntentActivities(
                        intentToResolve, 0);
                if (ris == null || ris.size() == 0) {
                    if (mp == 0 && disabled == 0) {
                        continue;
                    }
                }

            } catch (Exception e) {
                continue;
            }

            // An icon that fails to load leaves Itemlogo out of the map; the row is still added.
            try {
                packageMap.put("Itemlogo", pi.applicationInfo.loadIcon(pm));
            } catch (Exception e) {
            }
            packageMap.put("Itemname", pi.applicationInfo.loadLabel(pm));
            packageMap.put("ItempackageName", packageName);
            if (mp == 1) {
                packageMap.put("Itemcheck", true);
                appList.add(packageMap);
            }
        }
    }
}
