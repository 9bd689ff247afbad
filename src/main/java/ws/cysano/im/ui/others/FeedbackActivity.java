/*
 * Collects user feedback and hands it to a mail app as a prepared SEND intent. Submit is enabled
 * only while the text field is non-empty. An issue type can come from the launching intent or from
 * IssueTypeActivity (request 2). A few exact typed keywords run diagnostic actions instead of
 * sending. Otherwise a worker thread builds the subject and a device-info body, optionally zips
 * logs, settings and encrypted database exports as an attachment, and opens a chooser (request 1).
 * Returning from the chooser closes the screen, and handler message 1 dismisses the loading dialog
 * once the intent has been launched.
 */
package ws.cysano.im.ui.others;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.help.IssueLabels;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.push.JPushManager;
import ws.cysano.im.ui.login_registe.AdActivity;
import ws.cysano.im.ui.others.help.IssueTypeActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.ZipUtil;
import ws.cysano.privatecall.R;

/**
 * feedback page
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private Button backButton;
    private Button submitButton;
    private EditText feedbackEdit;
    private CheckBox logCheckBox;
    /**
     * Zip archive path, built in initViews from StoragePaths.logDir plus a file name chosen by app
     * variant. The same file is used as the attachment and is cleared at startup.
     */
    private String logPath;
    /**
     * Non-cancelable spinner shown while the worker thread assembles the email; it is dismissed
     * through handler message 1.
     */
    private LoadingDialog progressDialog;

    private RelativeLayout adLayout;
    private RelativeLayout recommendLayout;
    private TextView issueTypeText;
    private ImageView arrowImage;
    private RelativeLayout issueTypeLayout;
    private TextView issueTypeContentText;
    private TextView titleText;
    /**
     * Selected issue type. 0 means none is selected, which also changes the title and disables the
     * issue row.
     */
    private int issueId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedback);
        // initViews sets logPath, so it has to run before the File check below; a null path would
        // fail there.
        initViews();
        // A zip left from an earlier attachment is removed so the next export starts fresh.
        // sendFeedbackEmail does not delete the archive after attaching it.
        if (new File(logPath).exists()) {
            FileUtil.deleteFile(new File(logPath));
        }
        initAdLayout();
        initIssueId();
    }

    private void initAdLayout() {
        // This only ever makes the ad layout visible; otherwise the layout keeps the visibility
        // given in its XML.
        if (AdActivity.emptyChannel.equals(AdActivity.channel91)) {
            adLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.feedback_back_btn);
        backButton.setOnClickListener(this);
        submitButton = (Button) findViewById(R.id.feedback_submit_btn);
        submitButton.setOnClickListener(this);
        feedbackEdit = (EditText) findViewById(R.id.feedback_editview);
        feedbackEdit.addTextChangedListener(textWatcher);
        // Submit starts disabled; textWatcher toggles it as text is entered or cleared.
        submitButton.setEnabled(false);
        submitButton.setClickable(false);
        logCheckBox = (CheckBox) findViewById(R.id.feedback_checkbox);
        if (AppPackageUtil.isSentryApp(this)) {
            logPath = StoragePaths.logDir + "SentryLog.zip";
        } else {
            logPath = StoragePaths.logDir + "CysaNoLog.zip";
        }
        adLayout = (RelativeLayout) findViewById(R.id.ad_relativelayout);
        recommendLayout = (RelativeLayout) findViewById(R.id.recommand_relativelayout);
        recommendLayout.setOnClickListener(this);

        arrowImage = (ImageView) findViewById(R.id.help_feedback_arrow_imageview);

        issueTypeText = (TextView) findViewById(R.id.issue_type_textview);
        issueTypeLayout = (RelativeLayout) findViewById(R.id.issue_type_relativelayout);
        issueTypeContentText = (TextView) findViewById(R.id.issue_type_content_textview);

        titleText = (TextView) findViewById(R.id.feedback_title_textview);

        // The issue-type views are hidden when isVaultApp is true, the same case in which
        // sendFeedbackEmail leaves the type line out of the body.
        if (AppPackageUtil.isVaultApp(this)) {
            issueTypeLayout.setVisibility(View.GONE);
            issueTypeContentText.setVisibility(View.GONE);
        }
    }

    private void initIssueId() {
        Intent intent = getIntent();
        // Defaults to 0 when the launcher passed no issue id.
        issueId = intent.getIntExtra("feedback_issue_id", 0);
        showIssueType(issueId);
    }

    private void showIssueType(int issueId) {
        // Id 0 turns the screen into plain feedback: the arrow is hidden, the issue row cannot be
        // tapped, and the generic feedback title is shown. The label lookup below still runs for
        // 0.
        if (issueId == 0) {
            arrowImage.setVisibility(View.GONE);
            issueTypeLayout.setClickable(false);
            titleText.setText(getString(R.string.Key_6124_feedback));
        }
        IssueLabels issueLabel = new IssueLabels();
        String issueType = issueLabel.getIssueLabel(this, issueId);
        issueTypeText.setText(issueType);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feedback_back_btn:
                this.finish();
                break;
            case R.id.feedback_submit_btn:
                // The trimmed text is compared with exact keywords. A match opens the server
                // chooser or runs a database or settings export instead of sending feedback, and
                // no dialog or email follows.
                String tag = feedbackEdit.getText().toString().trim();
                if ("cysano.server".equals(tag)) {
                    Intent intent = new Intent(this, ChooseServerActivity.class);
                    startActivity(intent);
                } else if ("cysano.db".equals(tag)) {
                    FileUtil.exportDatabases(this);
                    BackupUtils.exportBackupDatabase(this);
                } else if ("cysano.cloud.db".equals(tag)) {
                    FileUtil.exportCloudDatabase(this, true);
                } else if ("cysano.setting".equals(tag)) {
                    FileUtil.exportSettings(this);
                } else {
                    // Normal feedback path: the dialog blocks the screen while the email is
                    // assembled on a worker thread, because assembling it can copy, export and zip
                    // files.
                    progressDialog = new LoadingDialog(this);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // The subject is "ID:" + kexinId, a space, the current date-time, a
                            // space, and a variant label. For example, id 1234 gives "ID:1234
                            // <date-time> " followed by the label. The first matching variant
                            // check wins, and the last label is the fallback.
                            String id = "ID:" + AppDataManager.peekInstance().getOrCreateUserSettings().kexinId;
                            String nowTime = id + " " + DateUtil.getCurrentDateTime();
                            String version = null;
                            if (AppPackageUtil.isCmnApp(FeedbackActivity.this)) {
                                version = nowTime + " CMN";
                            } else if (AppPackageUtil.isVaultApp(FeedbackActivity.this)) {
                                version = nowTime + " Vault";
                            } else if (AppPackageUtil.isSentryApp(FeedbackActivity.this)) {
                                version = nowTime + " Sentry";
                            } else {
                                version = nowTime + " CysaNo";
                            }

                            // The recipient depends only on the isSentryApp check; every other
                            // variant uses the second address.
                            if (AppPackageUtil.isSentryApp(FeedbackActivity.this)) {
                                String receiver[] = new String[] { "support@guard-app.example" };
                                sendFeedbackEmail(receiver, version,
                                        feedbackEdit.getText().toString());
                            } else {
                                String receiver[] = new String[] { "support@secure-chat.example" };
                                sendFeedbackEmail(receiver, version,
                                        feedbackEdit.getText().toString());
                            }
                            // Posted after sendFeedbackEmail returns. The Handler was created
                            // together with the activity on the main thread, so the dialog is
                            // dismissed there.
                            handler.sendEmptyMessage(1);
                        }
                    }).start();
                }
                break;

            case R.id.recommand_relativelayout:
                Intent intent = new Intent(this, RecommendAppActivity.class);
                startActivity(intent);
                break;

            case R.id.issue_type_relativelayout:
                Intent intent_issuetype = new Intent();
                intent_issuetype.setClass(this, IssueTypeActivity.class);
                intent_issuetype.putExtra("issue_only_get_issueId", true);
                startActivityForResult(intent_issuetype, 2);
                break;

            default:
                break;
        }

    }

    /**
     * Builds a SEND intent whose body lists device and app details, one per line as a localized
     * label, a space and the value, with CRLF separators and the user's text last. It then shows a
     * chooser with request code 1.
     */
    private boolean sendFeedbackEmail(String[] address, String title, String content) {
        Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
        mailIntent.setType("plain/text");
        TelephonyManager mgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = "";
        ConnectivityManager conMan = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        String dataNetwork = "";
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        // With no active network the data-network line is left empty.
        if (netInfo != null) {
            dataNetwork = netInfo.getTypeName();
        }
        StringBuffer feedBackString = new StringBuffer();
        String systemVersion = android.os.Build.VERSION.RELEASE;
        String appVersion = JPushManager.getVersionName(FeedbackActivity.this);
        String model = android.os.Build.MODEL;
        String spn = mgr.getSimOperatorName();
        String serviceProvider = spn;
        // When the SIM reports no operator name, its MCC+MNC string is matched against a few codes
        // that map to fixed display names. Unknown codes, or a null code, leave the provider as
        // the original null or empty name.
        if (null == spn || "".equals(spn)) {
            // the SIM operator is MCC+MNC; in China the MCC is 460
            String imsi = mgr.getSimOperator();
            if (imsi != null) {
                // Mobile
                if (imsi.equals("46000") || imsi.equals("46002")
                        || imsi.equals("46007")) {
                    serviceProvider = "中国移动";

                }
                // Unicom
                else if (imsi.equals("46001")) {
                    serviceProvider = "中国联通";
                }
                // Telecom
                else if (imsi.equals("46003")) {
                    serviceProvider = "中国电信";
                } else {
                    serviceProvider = spn;
                }
            }
        } else {
            serviceProvider = spn;
        }
        String language = Locale.getDefault().getLanguage();

        feedBackString
                .append(this.getString(R.string.feedback_system_version))
                .append(" ").append(systemVersion).append("\r\n");
        // The app version line appends AppDataManager.port after a dot; for example, version 2.1
        // with port 5 prints "2.1.5".
        feedBackString
                .append(this.getString(R.string.feedback_app_version))
                .append(" ")
                .append(appVersion)
                .append(".")
                .append(AppDataManager.port)
                .append("\r\n");
        feedBackString.append(this.getString(R.string.feedback_model))
                .append(" ").append(model).append("\r\n");
        feedBackString.append(this.getString(R.string.feedback_device_id))
                .append(" ").append(deviceId).append("\r\n");
        feedBackString
                .append(this.getString(R.string.feedback_service_provider))
                .append(" ").append(serviceProvider).append("\r\n");
        feedBackString.append(this.getString(R.string.feedback_data_network))
                .append(" ").append(dataNetwork).append("\r\n");
        feedBackString.append(this.getString(R.string.feedback_language))
                .append(" ").append(language).append("\r\n");
        // Skipped when isVaultApp is true, the same case in which the issue row is hidden.
        if (!AppPackageUtil.isVaultApp(this)) {
            IssueLabels issueLabel = new IssueLabels();
            String issueType = issueLabel.getIssueLabel(this, issueId);
            feedBackString.append(this.getString(R.string.feedback_type)).append(" ")
                    .append(issueType).append("\r\n");
        }
        feedBackString.append(this.getString(R.string.feedback_title)).append(
                " ").append(content);

        mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, address);
        mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        mailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                feedBackString.toString());

        // add attachment
        if (logCheckBox.isChecked()) {

            FileUtil.copyLogFiles(this);
            FileUtil.exportSettings(this);

            FileUtil.exportEncryptedDatabase(this, "d.enc", "kexin.db");
            FileUtil.exportEncryptedDatabase(this, "cd.enc", "MSGCloud.db");

            ZipUtil.zipDirectory(StoragePaths.logDir, new File(logPath));
            mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///"
                    + logPath));
            FileUtil.deleteExportedLogs();
            FileUtil.deleteExportedSettings();
            FileUtil.deleteLogFile("d.enc");
            FileUtil.deleteLogFile("cd.enc");
        }

        // Request code 1 ties the chooser to onActivityResult, which finishes this activity when
        // the chooser returns.
        this.startActivityForResult(
                Intent.createChooser(mailIntent,
                        getResources().getString(R.string.send)), 1);
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 1 finishes regardless of the result code, so backing out of the chooser also
        // closes feedback. Request 2 updates the issue only for a non-zero id, so leaving the
        // picker without a choice keeps the current selection.
        if (requestCode == 1) {
            this.finish();
        } else if (requestCode == 2) {
            // get issueId
            if (data != null && data.getIntExtra("feedback_issue_id", 0) != 0) {
                issueId = data.getIntExtra("feedback_issue_id", 0);
                showIssueType(issueId);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The isShowing and isFinishing checks skip a dialog that is already gone or
                    // whose activity is closing. Clearing the field lets a later submit create a
                    // new dialog.
                    if (progressDialog != null && progressDialog.isShowing() && !FeedbackActivity.this.isFinishing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;
                default:
                    break;
            }
        };
    };

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Length is measured before trimming, so whitespace alone enables submit, while the
            // keyword check in onClick trims.
            if (s.length() > 0) {
                submitButton.setEnabled(true);
                submitButton.setClickable(true);
            } else {
                submitButton.setEnabled(false);
                submitButton.setClickable(false);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is hidden whenever the screen leaves the foreground, including when the
        // chooser opens.
        KeyboardUtil.hideKeyboard(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
