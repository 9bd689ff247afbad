/*
 * Screen that sets who may call one private number, either anyone or only numbers on a specified
 * white list, and whether blocked calls go to voicemail or are rejected. onCreate registers a
 * receiver, builds a loading dialog, and loads the number's phone bean and WhiteListConfig from
 * the "phone_number" extra. It then sets the row indicators from that config. Leaving the screen
 * merges the stored white list with pending shared edits and hands both lists to
 * PrivateNumberUpdater. The receiver's success broadcast and a five-second timeout race on the
 * shared progressDialog: whichever finds it still showing acts on it.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.PrivateWhiteBlackListTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.virtual_number.PhoneNumberManager;
import ws.cysano.im.model.virtual_number.PrivateNumberUpdater;
import ws.cysano.im.model.virtual_number.filter.WhiteListConfig;
import ws.cysano.im.model.virtual_number.blacklist.data.BlackWhiteListRecord;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.privatecall.R;

public class PrivateContactPermissionActivity extends BasePrivateActivity implements View.OnClickListener {
    RelativeLayout anyoneLayout;
    RelativeLayout selectNumberLayout;
    RelativeLayout listLayout;

    /**
     * Config being edited; initData also registers it with the virtual number manager under
     * phoneNumber, and every view toggle writes its flags back here.
     */
    WhiteListConfig permissionSettings;

    String phoneNumber;

    private ImageView voicemailImageView;
    private ImageView rejectImageView;

    /**
     * Each save schedules one SaveTimeoutTask here, and retries add more. onDestroy cancels the
     * timer, after which Timer.schedule would throw IllegalStateException.
     */
    Timer timer = new Timer();
    private PhoneBean phoneBean;
    /**
     * Used only by the voicemail toggle; savePermissions declares its own local updater with the
     * same name.
     */
    private PhoneNumberManager numberUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.private_contact_permit);

        // Registered before initData can finish the activity, so onDestroy always has a receiver
        // to release.
        registerBroadcast();

        createProgressDialog();

        initData();
        // the activity is already finishing when no phone bean exists
        if (phoneBean == null) {
            return;
        }

        // initView reads phoneBean.visibility, so it must not run without a bean.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterBroadcast();
        // Drops any pending timeout so it cannot open a dialog for a destroyed activity.
        timer.cancel();
    }

    /**
     * register broadcast
     */
    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        this.registerReceiver(receiver, filter);
    }

    private void unregisterBroadcast() {
        if (receiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; nulling the field makes a second call a no-op.
            try {
                this.unregisterReceiver(receiver);
                receiver = null;
            } catch (IllegalArgumentException e) {
            }
        }

    }

    private void createProgressDialog() {
        progressDialog = new LoadingDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    /**
     * Shows the save failure dialog with cancel and retry.
     */
    private void saveFailed() {
        // Called from SaveTimeoutTask on the Timer thread, so the dialog is built on the UI
        // thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MessageDialog dialog = new MessageDialog(PrivateContactPermissionActivity.this);
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.private_number_save_black_white_list_failed);
                dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Cancel discards the pending shared edits for this number and closes
                        // without saving.
                        AppDataManager.peekInstance().getVirtualNumberManager().clearNumbers(phoneNumber);
                        finish();
                    }
                });
                dialog.setPositiveButton(R.string.retry, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Retry shows the progress dialog again, because the timeout dismissed it
                        // and both the timeout and the receiver act only while it is showing.
                        if (null != progressDialog && !progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        savePermissions();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     *
     * type: 1 : white list; 2 : black list
     */
    private void savePermissions() {
        // The bean is re-read from the table; if no row exists, nothing is sent and no timeout is
        // scheduled.
        PhoneBean updatePhoneBean = PrivateNumberTableOperation.getFirstPhoneBean(String.valueOf(AppDataManager
                .peekInstance().getCurrentUserId()), phoneNumber);
        if (null != updatePhoneBean) {
            // white list phone
            ArrayList<BlackWhiteListRecord> tempList = PrivateWhiteBlackListTable.getWhiteBlackList(1, phoneNumber);
            // Edits go to a clone so that removing from the list being iterated cannot throw
            // ConcurrentModificationException.
            ArrayList<BlackWhiteListRecord> whiteList = (ArrayList<BlackWhiteListRecord>) tempList.clone();
            ArrayList<BlackWhiteListRecord> shareList = AppDataManager.peekInstance().getVirtualNumberManager()
                    .getNumbers(1, phoneNumber);
            for (BlackWhiteListRecord shareItem : shareList) {
                boolean exist = false;
                for (BlackWhiteListRecord localItem : tempList) {
                    // Example: a shared record equal to a stored one with status 2 is removed. A
                    // new shared record with status 1 is added. A status-1 match keeps the stored
                    // copy, and a status-2 record with no stored match is ignored.
                    if (localItem.equals(shareItem)) {
                        if (2 == shareItem.getStatus()) {
                            whiteList.remove(localItem);
                        }
                        exist = true;
                    }
                }
                if (!exist) {
                    if (1 == shareItem.getStatus()) {
                        whiteList.add(shareItem);
                    }
                }
            }

            // black list phone
            ArrayList<BlackWhiteListRecord> blackList = PrivateWhiteBlackListTable.getWhiteBlackList(2, phoneNumber);

            PrivateNumberUpdater numberUpdater = new PrivateNumberUpdater();
            // The black list is sent as stored, with no shared edits merged in.
            numberUpdater.syncPhoneNumbers(updatePhoneBean, whiteList, blackList, 1, true);
            // If the success broadcast has not dismissed the progress dialog within 5 seconds, the
            // task reports failure.
            timer.schedule(new SaveTimeoutTask(), 5 * 1000);
        }
    }

    class SaveTimeoutTask extends TimerTask {

        @Override
        public void run() {
            // Does nothing when the receiver already dismissed the dialog, so a late timeout
            // cannot override success.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                saveFailed();
            }
        }
    }

    private void initData() {
        // A missing extra gives null, which is passed on unchanged to the config and the table
        // lookup.
        phoneNumber = getIntent().getStringExtra("phone_number");
        permissionSettings = new WhiteListConfig(this, phoneNumber);

        AppDataManager.peekInstance().getVirtualNumberManager().putSettings(phoneNumber, permissionSettings);

        phoneBean = PrivateNumberTableOperation.getFirstPhoneBean(
                String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), phoneNumber);
        // finish() does not stop onCreate, so onCreate checks phoneBean again before building
        // views.
        if (phoneBean == null) {
            finish();
        }

        numberUpdater = new PrivateNumberUpdater();
    }

    private void initView() {
        anyoneLayout = (RelativeLayout)this.findViewById(R.id.private_call_anyone_relativelayout);
        selectNumberLayout = (RelativeLayout)this.findViewById(R.id.private_call_select_number_relativelayout);
        listLayout = (RelativeLayout)this.findViewById(R.id.private_call_list_relativelayout);

        // Must follow the three findViewById calls, because every check touches those layouts.
        this.checkIfAnyOneOrSelectNumberOrListOrNoneSelect();
        voicemailImageView = (ImageView)findViewById(R.id.private_block_call_voicemail_imageview);
        rejectImageView = (ImageView)findViewById(R.id.private_block_call_reject_imageview);
        // visibility 0 marks voicemail; any other value marks reject.
        if (phoneBean.visibility == 0) {
            voicemailImageView.setVisibility(View.VISIBLE);
            rejectImageView.setVisibility(View.GONE);
        } else {
            voicemailImageView.setVisibility(View.GONE);
            rejectImageView.setVisibility(View.VISIBLE);
        }


    }

    /**
     * If neither flag is set, the config is forced to Anyone; otherwise each row follows its own
     * flag.
     */
    private void checkIfAnyOneOrSelectNumberOrListOrNoneSelect() {
        if (this.checkIfNoneSelectIsNotSelected()) {
            this.checkIfAnyOneIsSelected();
            this.checkIfSelectNumberIsSelected();
            this.checkIfListIsSelected();
        }
    }

    private boolean checkIfNoneSelectIsNotSelected() {
        if (!permissionSettings.getEveryoneAllowed() && !permissionSettings.getSpecifiedAllowed()) {
            this.showNoneSelectBoth();
            return false;
        } else {
            return true;
        }
    }

    private void checkIfListIsSelected() {
        // list
        if (permissionSettings.getSpecifiedAllowed()) {
            listLayout.setVisibility(View.VISIBLE);
        } else {
            listLayout.setVisibility(View.GONE);
        }
    }

    private void checkIfSelectNumberIsSelected() {
        if (permissionSettings.getSpecifiedAllowed()) {
            // Child 1 of each row is the view toggled as that row's selection indicator.
            selectNumberLayout.getChildAt(1).setVisibility(View.VISIBLE);
        } else {
            selectNumberLayout.getChildAt(1).setVisibility(View.GONE);
        }
    }

    private void checkIfAnyOneIsSelected() {
        if (permissionSettings.getEveryoneAllowed()) {
            anyoneLayout.getChildAt(1).setVisibility(View.VISIBLE);
        } else {
            anyoneLayout.getChildAt(1).setVisibility(View.GONE);
        }
    }

    /**
     * Anyone and Specified are treated as exclusive: this selects Anyone, hides the list row and
     * writes both flags.
     */
    private void showNoneSelectBoth() {
        anyoneLayout.getChildAt(1).setVisibility(View.VISIBLE);
        selectNumberLayout.getChildAt(1).setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE); // disappear list layout

        // sync view to data
        permissionSettings.setEveryoneAllowed(true);
        permissionSettings.setSpecifiedAllowed(false);
    }

    /**
     * Tapping Specified while it is on falls back to Anyone; otherwise it switches from Anyone to
     * Specified.
     */
    private void checkSelectNumber() {
        if (permissionSettings.getSpecifiedAllowed()) {
            this.showNoneSelectBoth();
        } else {
            anyoneLayout.getChildAt(1).setVisibility(View.GONE);
            permissionSettings.setEveryoneAllowed(false);
            // This branch is only reached when the flag is false, so the toggle always sets it to
            // true.
            permissionSettings.setSpecifiedAllowed(permissionSettings.getSpecifiedAllowed() ? false : true);
            this.checkIfSelectNumberIsSelected();
            this.checkIfListIsSelected();
        }
    }

    /**
     * Returns true only when Anyone is off and the merged white list is empty. Example: one stored
     * number plus a shared status-2 record with the same number and country code leaves the list
     * empty, so the result is true.
     */
    private boolean checkIfSpecifyListEmpty() {
        if (!permissionSettings.getEveryoneAllowed()) {
            ArrayList<BlackWhiteListRecord> tempList = PrivateWhiteBlackListTable.getWhiteBlackList(1, phoneNumber);
            ArrayList<BlackWhiteListRecord> shareList = AppDataManager.peekInstance().getVirtualNumberManager()
                    .getNumbers(1, phoneNumber);
            if (null != shareList && shareList.size() > 0) {
                for (BlackWhiteListRecord shareItem : shareList) {
                    // Status-1 records are appended without a duplicate check, which is harmless
                    // here because only emptiness is tested.
                    if (shareItem.getStatus() == 1) {
                        // add & update
                        tempList.add(shareItem);
                    } else {
                        // delete
                        for (int i = 0; i < tempList.size(); i++) {
                            BlackWhiteListRecord localItem = tempList.get(i);
                            if (localItem.getPhoneNumber().equals(shareItem.getPhoneNumber())
                                    && localItem.getSpecifyCountryCode().equals(shareItem.getSpecifyCountryCode())) {
                                tempList.remove(i);
                                break;
                            }
                        }
                    }
                }
            }
            if (null == tempList || tempList.isEmpty()) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    private void showSpecifyListIsEmpty() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.warning);
        dialog.setMessage(R.string.private_number_specify_number_list_empty_alert);
        // The save starts only when OK is tapped; the dialog offers no way to stay on the screen.
        dialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveSpecifyList();
            }
        });
        dialog.show();
    }

    private void saveSpecifyList() {
        if (null != progressDialog && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        savePermissions();
    }

    private void saveSelect() {
        // The phone settings row is written right away in both branches, before the network save
        // is confirmed.
        if (checkIfSpecifyListEmpty()) {
            showSpecifyListIsEmpty();
            // The selection reverts to Anyone right after the warning is shown.
            showNoneSelectBoth();
        } else {
            saveSpecifyList();
        }
        // update table when exit back button
        PrivateNumberTableOperation.updatePhoneSettings(
                String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), phoneBean);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not close the screen directly. It closes through the
        // receiver's finish() or the failure dialog's Cancel.
        saveSelect();
    }

    @Override
    public void onClick(View v) {
        // Used only by the list case.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.private_call_anyone_relativelayout:
                this.showNoneSelectBoth();
                break;
            case R.id.private_call_select_number_relativelayout:
                this.checkSelectNumber();
                break;
            case R.id.private_call_list_relativelayout:
                intent.setClass(this, PrivateSetNumListActivity.class);
                intent.putExtra("phone_number", getIntent().getStringExtra(
                        "phone_number"));
                intent.putExtra("type", 1);// type: 1 : white list; 2 : black list
                this.startActivity(intent);
                break;
            case R.id.private_contact_permit_back_btn:
                saveSelect();
                break;
            case R.id.private_block_call_voicemail_relativelayout:
                voicemailImageView.setVisibility(View.VISIBLE);
                rejectImageView.setVisibility(View.GONE);
                // visibility 0 means voicemail, matching initView. The updater is called only on
                // the first switch to voicemail, when useVoicemail is not yet 1.
                phoneBean.visibility = 0;
                if (phoneBean.useVoicemail != 1) {
                    phoneBean.useVoicemail = 1;
                    numberUpdater.removePhoneNumber(1, phoneBean);
                }
                break;
            case R.id.private_block_call_reject_relativelayout:
                voicemailImageView.setVisibility(View.GONE);
                rejectImageView.setVisibility(View.VISIBLE);
                // Reject changes only visibility and leaves useVoicemail as it is; saveSelect
                // later writes the bean to the table.
                phoneBean.visibility = 1;
                break;
            default:
                break;
        }
    }

    /**
     * broadcast receiver
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                // Success needs both command tag 8 and errCode 0. A missing errCode defaults to -1
                // and counts as failure.
                if (intent.getIntExtra("command_tag", 0) == 8
                        && intent.getIntExtra("errCode", -1) == 0) {
                    // Filter refresh and clearing of shared edits happen only while the dialog is
                    // showing, that is, before the timeout fires. The screen finishes in either
                    // case.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        AppDataManager.peekInstance().getVirtualNumberManager().refreshFilter(phoneNumber, 1);
                        AppDataManager.peekInstance().getVirtualNumberManager().clearNumbers(phoneNumber);
                    }
                    finish();
                    return;
                } else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                    // Reads the boolean extra under the key as spelled here; when it is true, the
                    // current bean is written to the table.
                    boolean param_status = intent.getBooleanExtra("param_staus", false);
                    if (param_status) {
                        PrivateNumberTableOperation.updatePhoneSettings(
                                String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), phoneBean);
                    }
                }
            }
        }
    };
}
