/*
 * Shows one server push as a SecretaryDialog, then routes the user's response. loadIntent reads
 * the "from" extra: "push" shows the raw pushContent text. "pushAfterLogin" sorts the PushMessage
 * list, deletes the first entry through Jucore, and shows it either as a link dialog (type 1) or
 * as localized text (type 2). Dialog buttons and in-text links both end in handleAction, which
 * maps action codes "20" to "23" to a browser or an app screen and then finishes. Empty push
 * content, an empty list, an unknown type or an unknown loc key finish the activity at once.
 */
package ws.cysano.im.ui.chat.secretary;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collections;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.push.message.PushMessage;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.chat.date.RingtoneHelper;
import ws.cysano.im.ui.others.UpgradeFormalVersionActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.vault.VaultAdvancedVersionActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.privatecall.R;

public class ServerSecretaryActivity extends BaseActivity {

    private String from;
    private String pushContent;

    private ArrayList<PushMessage> messages;
    /**
     * Set by buildLinkText to the text between the tags and read later by the link dialog's
     * button.
     */
    private String linkText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.server_secretary);
        loadIntent();
    }

    private void loadIntent() {
        Intent intent = getIntent();
        from = intent.getStringExtra("from");

        if ("push".equals(from)) {
            pushContent = intent.getStringExtra("pushContent");
        } else if ("pushAfterLogin".equals(from)) {
            messages = (ArrayList<PushMessage>) intent.getSerializableExtra("list");
            if (messages != null) {
                // Sorting uses PushMessage's own ordering, which therefore decides which message
                // is shown.
                Collections.sort(messages);
            }
        }

        if ("push".equals(from)) {
            if (!StringUtil.isEmpty(pushContent)) {
                showPushContentDialog();
            } else {
                finish();
            }
        } else if ("pushAfterLogin".equals(from)) {
            if (messages != null && !messages.isEmpty()) {
                // only the first message after sorting is shown
                PushMessage pushMessage = messages.get(0);
                // The chosen message is deleted by its id before its dialog is built; the other
                // entries in the list are neither shown nor deleted here.
                Jucore.getInstance()
                        .getMessageInstance()
                        .DelWebOfflineMessageByID(0, 0, pushMessage.getMsgId(), true);
                if (pushMessage.getType() == 1) {
                    showLinkDialog(pushMessage.getLink(), pushMessage.getText());
                } else if (pushMessage.getType() == 2) {
                    showPushDialog(pushMessage);
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }

    }// end of loadIntent();

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showPushDialog(PushMessage collapseMessage) {
        String message = "";
        String loc_key = collapseMessage.getLocKey();
        final String link = collapseMessage.getLink();
        // Only the keys p2, p3 and p4 map to text; any other key leaves message empty, and the
        // activity finishes without a dialog.
        if ("p2".equals(loc_key)) {
            message = getResources().getString(R.string.push_181_p2);
        } else if ("p3".equals(loc_key)) {
            message = getResources().getString(R.string.push_181_p3);
        } else if ("p4".equals(loc_key)) {
            message = getResources().getString(R.string.push_181_p4);
        }

        if (!StringUtil.isEmpty(message)) {
            dismissNotifications();
            SecretaryDialog dialog = new SecretaryDialog(this);
            dialog.setMessage(false, message);
            dialog.setClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The link is passed as the action code with an empty string. For "20" there
                    // is then no URL to open and the activity just finishes, while "21" to "23"
                    // open their screens.
                    handleAction(link, "");
                }
            });
            dialog.show();
        } else {
            finish();
        }
    }

    /**
     * Plays the default ringtone through RingtoneHelper before each dialog; any exception is
     * printed and ignored, so the dialog still appears.
     */
    private void dismissNotifications() {
        RingtoneHelper messageNotealert = new RingtoneHelper();
        try {
            messageNotealert.playDefaultRingtone(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLinkDialog(final String link, String message) {
        SpannableStringBuilder stringBuilder = buildLinkText(message, link);
        // An empty builder means the text was empty or lacked a full tag pair; in that case no
        // dialog is shown and this method leaves the activity open.
        if (stringBuilder.length() != 0) {
            dismissNotifications();
            SecretaryDialog dialog = new SecretaryDialog(this);
            dialog.setRichMessage(false, stringBuilder);
            dialog.setClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads linkText, which buildLinkText set during the call above.
                    handleAction(link, linkText);
                }
            });
            dialog.show();
        }
    }

    private void showPushContentDialog() {
        dismissNotifications();
        SecretaryDialog dialog = new SecretaryDialog(this);
        dialog.setMessage(false, pushContent);
        dialog.setClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtil.setFlag(true);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Turns the first tag pair into a clickable span and keeps the text around it; 11 and 12 are
     * the lengths of the opening and closing tags. For "Tap <inapplink>here</inapplink> now",
     * begin is 4, end is 19, linkText is "here" and the tail is " now". The closing tag must
     * follow the opening one for the substrings to be valid.
     */
    private SpannableStringBuilder buildLinkText(String message, String action) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        if (StringUtil.isEmpty(message))
            return stringBuilder;
        int begin = message.indexOf("<inapplink>");
        int end = message.indexOf("</inapplink>");
        if (-1 != begin && -1 != end) {
            stringBuilder.append(message.substring(0, begin));
            linkText = message.substring(begin + 11, end);
            SpannableString clickableSpan = new SpannableString(linkText);
            int length = clickableSpan.length();
            // The span carries the link code as its action and linkText as its string, so tapping
            // it does the same thing as the dialog button.
            clickableSpan.setSpan(new InAppLinkSpan(action, linkText), 0, length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.append(clickableSpan);
            stringBuilder.append(message.substring(end + 12));
        }
        return stringBuilder;
    }

    /**
     * A single onClick serves both as the span callback and as a View listener, since both
     * signatures take a View.
     */
    class InAppLinkSpan extends ClickableSpan implements OnClickListener {
        String action;
        String url;

        public InAppLinkSpan(String action, String url) {
            this.action = action;
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            handleAction(action, url);
        }
    }

    public void onDialogCancelled() {
        finish();
    }

    /**
     * Dispatches on the action code; every branch, including unknown codes and an empty or
     * unopenable URL, ends by finishing the activity.
     */
    private void handleAction(String action, String string) {
        if ("20".equals(action)) {// open a URL
            if (!StringUtil.isEmpty(string)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(string));
                    // Targets the stock browser component by name. If it can't be started any
                    // handler for the URL is tried, and the activity still finishes.
                    intent.setClassName("com.android.browser",
                            "com.android.browser.BrowserActivity");
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        intent.setComponent(null);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                }
            }
            finish();
        } else if ("21".equals(action)) {// upgrade to formal version
            startActivity(new Intent(this, UpgradeFormalVersionActivity.class));
            finish();
        } else if ("22".equals(action)) {// advanced version
            Intent vip = new Intent(this, AdvancedVersionActivity.class);
            // In the vault app the vault screen replaces the standard advanced-version screen.
            if (AppPackageUtil.isVaultApp(this)) {
                Intent vault = new Intent(this, VaultAdvancedVersionActivity.class);
                vip = vault;
            }

            startActivity(vip);
            finish();
        } else if ("23".equals(action)) {// app lock manager
            Intent intent = new Intent(this, AppLockManagerActivity.class);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

}// end of activity
