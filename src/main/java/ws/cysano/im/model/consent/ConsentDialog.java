/*
 * Shows a modal consent dialog that can be left only through its agree button. onCreate inflates
 * the layout, fills the text views with sentences that embed a tappable privacy-policy link, sizes
 * the window, and then wires the button and the key handling. Tapping the link starts
 * WebViewGdprActivity from the hosting activity. Tapping agree only calls the ConsentListener
 * given to setListener, so saving consent and dismissing the dialog are up to that listener. The
 * listener can be set before or after show(), because the click handler reads the field at click
 * time.
 */
package ws.cysano.im.model.consent;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import ws.cysano.im.ui.messages.WebViewGdprActivity;
import ws.cysano.privatecall.R;

public class ConsentDialog extends Dialog {
    /**
     * Kept because the string lookups and the link's startActivity call need the hosting activity,
     * not just the dialog's context.
     */
    private Activity activity;
    private boolean agreed;
    private ConsentHost host;
    private Button agreeButton;

    private TextView text1View;
    private TextView text2View;
    private TextView text3View;

    public ConsentDialog(Activity activity) {
        super(activity, R.style.MyDialog);

        this.activity = activity;
        this.agreed = agreed;
        this.host = host;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_request_consent);
        // Together with the back-key listener, this keeps the dialog open until the listener acts.
        setCanceledOnTouchOutside(false);
        initViews();
        adjustWindow();
        bindListeners();
    }

    private void initViews() {
        agreeButton = (Button) findViewById(R.id.gdpr_agree_btn);
        text1View = (TextView) findViewById(R.id.gdpr_text_1);
        text2View = (TextView) findViewById(R.id.gdpr_text_2);
        text3View = (TextView) findViewById(R.id.gdpr_text_3);

        setConsentText(text1View, activity.getString(R.string.gdpr_dialog_text_1), activity.getString(R.string.gdpr_dialog_text_1_1));
        setConsentText(text2View, activity.getString(R.string.gdpr_dialog_text_2), activity.getString(R.string.gdpr_dialog_text_2_2));
    }

    /**
     * Builds "text + space + link + text2". No separator is put between the link and text2, so any
     * spacing after the link has to be part of text2.
     */
    private void setConsentText(TextView textView, String text, String text2) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(text);
        spannableStringBuilder.append(" ");
        SpannableString spannableString = new SpannableString(activity.getResources().getString(R.string.gdpr_dialog_privacy_policy));
        int length = spannableString.length();
        // The span covers the whole policy string, from 0 to its length. EXCLUSIVE_EXCLUSIVE keeps
        // text inserted at its edges out of the link.
        spannableString.setSpan(new LinkSpan(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("type", "3");
                intent.setClass(activity, WebViewGdprActivity.class);
                activity.startActivity(intent);
            }
        }), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(spannableString);
        spannableStringBuilder.append(text2);
        textView.setText(spannableStringBuilder);
        // Without LinkMovementMethod the ClickableSpan would still be drawn but would not react to
        // taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * The width is 80% of the shorter screen side, so the dialog keeps the same width in portrait
     * and landscape. For example, a 1080x1920 display gives (int)(1080*0.8) = 864 px.
     */
    private void adjustWindow() {
        int screenWidth = 0;
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth() > display.getHeight() ? display.getHeight() : display.getWidth();

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = (int) (screenWidth * 0.8);
        lp.dimAmount = 0.5f;
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        getWindow().setAttributes(lp);
        // Runs after setAttributes and sets the window gravity to center, which replaces the
        // LEFT|CENTER_VERTICAL value set above.
        getWindow().setGravity(Gravity.CENTER);
    }

    public ConsentListener listener;

    public ConsentDialog setListener(ConsentListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * bind event listeners
     */
    private void bindListeners() {
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAgree();
                }
            }
        });

        setOnKeyListener(keyListener);
    }


    /**
     * Returns true for back events with a repeat count of 0, which covers both the down and the up
     * event, so back never cancels the dialog. All other keys return false and get the default
     * handling.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                return true;
            }

            return false;
        }
    };


    public interface ConsentListener {
        public void onAgree();
    }

    public interface ConsentHost {

    }

    /**
     * Adapts a View.OnClickListener to ClickableSpan. The single onClick(View) satisfies both
     * supertypes and forwards to the wrapped listener, which therefore must be non-null.
     */
    class LinkSpan extends ClickableSpan implements View.OnClickListener {

        private final View.OnClickListener clickListener;

        public LinkSpan(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            clickListener.onClick(v);

        }
    }
}
