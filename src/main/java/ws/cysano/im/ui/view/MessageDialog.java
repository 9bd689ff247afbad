/*
 * Builds a general-purpose message dialog from one inflated layout whose sections (title, message,
 * edit field or progress bar, list, and two button rows) start in the state the layout gives them
 * and are shown or hidden by the setter methods. Calling setPositiveButton or setNegativeButton
 * shows the two-button row and hides the single-button row, while setSinglePositiveButton and
 * setSingleButtonMode do the reverse, so the last such call decides which row is visible. One
 * shared click listener sends button taps to the stored positive or negative listener and then
 * dismisses the dialog. The window is sized to 80% of the display's shorter side. Touch events are
 * also passed on to the hosting Activity, and back presses finish the share or pay Activity if one
 * has been set.
 */
package ws.cysano.im.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.model.FileLogger;
import ws.cysano.im.ui.albums.ShareActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class MessageDialog extends Dialog {
    private Context context;
    private int themeResId;

    /**
     * The root of the inflated layout; bindViews looks up every section and control inside it.
     */
    private View contentView;
    public RelativeLayout messageLayout;
    private RelativeLayout editLayout;
    private RelativeLayout progressLayout;
    private RelativeLayout listItemLayout;
    private LinearLayout phoneNumberLayout;
    private RelativeLayout titleLayout;

    private TextView messageText;
    private TextView titleText;

    private Button negativeButton;
    private Button positiveButton;
    private Button singlePositiveButton;
    private EditText editText;
    private ListView listView;
    private ProgressBar progressBar;

    /**
     * Shared by the two-button positive button and the single positive button, so setting either
     * one replaces the listener for both.
     */
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private ShareActivity shareActivity;
    private AndroidPayMainActivity payActivity;

    /**
     * The positive button in the two-button row dismisses the dialog only while this is true; it
     * starts true.
     */
    private boolean dismissOnPositive = true;
    /**
     * Read by bindViews, so the second constructor sets it before calling bindViews.
     */
    private boolean showProgress = false;

    public MessageDialog(Context context) {
        super(context, R.style.MyDialog);

        this.context = context;
        this.themeResId = R.style.MyDialog;
        contentView = LayoutInflater.from(context).inflate(R.layout.kexin_dialog, null);
        this.getWindow().setContentView(contentView);

        bindViews();
        setupWindowLayout();
    }
    
    /**
     * The same as the first constructor, except that when showProgress is true the progress bar
     * replaces the edit field from the start.
     */
    public MessageDialog(Context context, boolean showProgress) {
        super(context, R.style.MyDialog);

        this.context = context;
        this.themeResId = R.style.MyDialog;
        contentView = LayoutInflater.from(context).inflate(R.layout.kexin_dialog, null);
        this.getWindow().setContentView(contentView);

        this.showProgress = showProgress;

        bindViews();
        setupWindowLayout();

    }

    public void setShareActivity(ShareActivity activity) {
        shareActivity = activity;
    }

    public void setPayActivity(AndroidPayMainActivity activity) {
        payActivity = activity;
    }
    
    public void disableCancelOnTouchOutside() {
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * Button listner.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each case runs the caller's listener first and dismisses afterwards, so the listener
            // can still read the edit field while the dialog is open. The single and negative
            // buttons dismiss unconditionally; the two-button positive button dismisses only while
            // dismissOnPositive is true.
            switch (v.getId()) {
            case R.id.kexin_dialog_positive_button:
                if (positiveListener != null) {
                    positiveListener.onClick(v);
                }
                if (dismissOnPositive) {
                    dismiss();
                }
                break;

            case R.id.kexin_dialog_single_positive_button:
                if (positiveListener != null) {
                    positiveListener.onClick(v);
                }
                dismiss();
                break;
            case R.id.kexin_dialog_negative_button:
                if (negativeListener != null) {
                    negativeListener.onClick(v);
                }
                dismiss();
                break;
            default:
                break;
            }
        }
    };

    private void setupWindowLayout() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();

        int defaultWidth = 0;
        // Takes the shorter side of the display, so the width does not grow in landscape.
        if (display.getWidth() > display.getHeight()) {
            defaultWidth = display.getHeight();
        } else {
            defaultWidth = display.getWidth();
        }

        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // For example, a 1080 by 1920 pixel display gives a dialog width of 864 pixels.
        params.width = (int) (defaultWidth * 0.8);
        params.dimAmount = 0.5f;
        params.gravity = Gravity.LEFT | Gravity.CENTER;
        getWindow().setAttributes(params);
        // The window gravity set here replaces the LEFT | CENTER value written into params just
        // above, so the dialog is centered.
        getWindow().setGravity(Gravity.CENTER);
    }

    private void bindViews() {
        messageLayout = (RelativeLayout) (contentView.findViewById(R.id.kexin_dialog_message_relativelayout));
        editLayout = (RelativeLayout) (contentView.findViewById(R.id.kexin_dialog_edit_relativelayout));
        listItemLayout = (RelativeLayout) (contentView.findViewById(R.id.kexin_dialog_listitem_relativelayout));
        phoneNumberLayout = (LinearLayout) (contentView.findViewById(R.id.kexin_dialog_pn_linearlayout));
        progressLayout = (RelativeLayout) (contentView.findViewById(R.id.kexin_dialog_pb_relativelayout));
        // Found through the dialog rather than contentView; this works because contentView was
        // already set as the window's content.
        titleLayout = (RelativeLayout) (findViewById(R.id.kexin_dialog_title_relativelayout));

        titleText = (TextView) (contentView.findViewById(R.id.kexin_dialog_title));
        messageText = (TextView) (contentView.findViewById(R.id.kexin_dialog_message_text));

        editText = (EditText) (contentView.findViewById(R.id.kexin_dialog_edittext));
        listView = (ListView) (contentView.findViewById(R.id.kexin_dialog_listview));
        progressBar = (ProgressBar) (contentView.findViewById(com.facebook.share.R.id.progress_horizontal));

        // Shows the progress bar in place of the edit field when the dialog was constructed with
        // showProgress set.
        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
        }

        negativeButton = (Button) (contentView.findViewById(R.id.kexin_dialog_negative_button));
        negativeButton.setOnClickListener(buttonClickListener);

        positiveButton = (Button) (contentView.findViewById(R.id.kexin_dialog_positive_button));
        positiveButton.setOnClickListener(buttonClickListener);

        singlePositiveButton = (Button) (findViewById(R.id.kexin_dialog_single_positive_button));
        singlePositiveButton.setOnClickListener(buttonClickListener);
    }

    /**
     * Uses the edit section to show the bar instead of the text field, and returns the bar so the
     * caller can update its progress.
     */
    public ProgressBar showProgressBar() {
        editLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        editText.setVisibility(View.GONE);
        return progressBar;
    }

    public EditText showEditText() {
        editLayout.setVisibility(View.VISIBLE);
        // Hides the list section so that the edit field takes its place.
        listItemLayout.setVisibility(View.GONE);
        return editText;
    }

    public EditText showPasswordEditText() {
        editLayout.setVisibility(View.VISIBLE);
        listItemLayout.setVisibility(View.GONE);
        // Masks the typed characters; the returned field is the same one that showEditText
        // returns.
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        return editText;
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        phoneNumberLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);

        // A null or empty label keeps the text the layout gives the button; only the listener is
        // replaced.
        if (text != null && !"".equals(text)) {
            positiveButton.setText(text);
        }

        positiveListener = listener;
    }

    public void setPositiveButton(int id, View.OnClickListener listener) {
        phoneNumberLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        // Resolves the resource into a string first, and then applies the same empty-label rule as
        // the String overload.
        String text = context.getString(id);
        if (text != null && !"".equals(text)) {
            positiveButton.setText(text);
        }

        positiveListener = listener;
    }

    public void setSinglePositiveButton(String text, View.OnClickListener listener) {
        // Hides the two-button row and shows the single-button row, the reverse of
        // setPositiveButton.
        phoneNumberLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        if (text != null && !"".equals(text)) {
            singlePositiveButton.setText(text);
        }
        positiveListener = listener;
    }

    public void setSinglePositiveButton(int id, View.OnClickListener listener) {
        phoneNumberLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        String text = context.getString(id);
        if (text != null && !"".equals(text)) {
            singlePositiveButton.setText(text);
        }

        positiveListener = listener;
    }

    /**
     * Shows the single button in place of the positive and negative pair, as
     * setSinglePositiveButton does, without changing its label or listener.
     */
    public void setSingleButtonMode() {
        phoneNumberLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Like setPositiveButton, this shows the two-button row, so both buttons appear together.
     */
    public void setNegativeButton(int id, View.OnClickListener listener) {
        phoneNumberLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        String text = context.getString(id);
        if (text != null && !"".equals(text)) {
            negativeButton.setText(text);
        }

        negativeListener = listener;
    }

    public void setTitleText(String string) {
        titleLayout.setVisibility(View.VISIBLE);
        titleText.setText(string);
    }

    @Override
    public void setTitle(int id) {
        titleLayout.setVisibility(View.VISIBLE);
        titleText.setText(context.getText(id));
    }

    public void setMessage(String message) {
        // message must not be null, because equals is called on it. If it matches the timeout
        // string, that fact and a stack trace are logged before the message is shown.
        if (message.equals(context.getString(R.string.timeout_content))) {
            Logger.log("MyDialog timeout", "WHAT_Response_Timeout");
            FileLogger.logStackTrace();
        }
        messageLayout.setVisibility(View.VISIBLE);
        messageText.setText(message);
    }

    public void setMessage(int resId) {
        // Compares resource ids, so the timeout logging runs only when this exact resource is
        // passed, not for other text that reads the same.
        if (resId == R.string.timeout_content) {
            Logger.log("MyDialog timeout", "WHAT_Response_Timeout");
            FileLogger.logStackTrace();
        }
        messageLayout.setVisibility(View.VISIBLE);
        messageText.setText(context.getText(resId));
    }

    public void setUnderlinedMessage(String message) {
        messageLayout.setVisibility(View.VISIBLE);
        messageText.setText(message);
        // setFlags replaces all of the paint's flags with the underline flag. The underline and
        // the blue color stay on the message view for any later setMessage call on this dialog.
        messageText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        messageText.setTextColor(context.getResources().getColor(R.color.text_color_blue));
    }

    public void setMessageSpanned(Spanned text) {
        messageLayout.setVisibility(View.VISIBLE);
        messageText.setText(text);
    }

    public void setTitleSpanned(Spanned text) {
        titleLayout.setVisibility(View.VISIBLE);
        titleText.setText(text);
    }

    public void setEditHint(int resId) {
        editLayout.setVisibility(View.VISIBLE);
        // Showing a hint also makes the edit section visible.
        editText.setHint(context.getText(resId));
    }

    public void setPositiveEnabled(boolean enable) {
        // Changes clickability, the enabled state and the background together, so a disabled
        // button both ignores taps and looks inactive.
        if (enable) {
            positiveButton.setClickable(true);
            positiveButton.setEnabled(true);
            positiveButton.setBackgroundResource(R.drawable.bt_clear_dlg);
        } else {
            positiveButton.setClickable(false);
            positiveButton.setEnabled(false);
            positiveButton.setBackgroundResource(R.drawable.bt_clear_noclick);
        }
    }

    /**
     * Sets the message be left aligned.
     */
    public void alignMessageLeft() {
        // Replaces the message view's layout params, so any params it had from the layout are
        // lost; the left margin of 5 is in pixels.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 0, 0, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        messageText.setGravity(Gravity.LEFT);
        messageText.setLayoutParams(params);
    }

    // Also passes a down event at (0, 0) on to the hosting activity.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // context must be an Activity, or this cast fails on every touch. The copy made by obtain
        // keeps the original's other fields, and only its action, edge flags and position are
        // rewritten.
        Activity a = (Activity) context;
        if (a != null) {
            MotionEvent me = MotionEvent.obtain(ev);
            me.setAction(MotionEvent.ACTION_DOWN);
            me.setEdgeFlags(0);
            me.setLocation(0f, 0f);
            a.dispatchTouchEvent(me);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // The base class handles the back press first, and then each attached Activity is finished
        // unless it is already finishing.
        super.onBackPressed();
        if (shareActivity != null && !shareActivity.isFinishing()) {
            shareActivity.finish();
        }
        if (payActivity != null && !payActivity.isFinishing()) {
            payActivity.finish();
        }
    }

}
