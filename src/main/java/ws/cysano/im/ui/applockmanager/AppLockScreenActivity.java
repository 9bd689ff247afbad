/*
 * Previews and saves the lock-screen style chosen for one app package. The launching intent
 * supplies the style number ("screentype") and the package name. initViews shows one of three
 * panels (picture, body or code) and colors it for that number. Taps on the shape areas flip the
 * body and code panels between their two color variants by rewriting screenType, and the body
 * panel cycles through short talk messages that end in a heart image. On confirmation, after trial
 * and close-password checks, the current screenType is written into the package's LockAppData
 * through AppLockManager, and the activity finishes with result code 1.
 */
package ws.cysano.im.ui.applockmanager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.database3.LockAppTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.applockmanager.LockAppData;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.vault.VaultAdvancedVersionActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.privatecall.R;

/**
 * 
 * 修改锁屏界面
 * 
 */
public class AppLockScreenActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Style numbers fall into ranges: 1–3 plain colors, 4–6 pictures, 7–8 body panel, 9–10 code
	 * panel. The ranges matter beyond naming: onClick gates on screenType > 3 and > 6,
	 * getTypeBackground switches on the literal values, and saveLockSetting persists the number as
	 * text that AppLockSettingActivity parses back.
	 */
	public static int TYPE_COLOR_1 = 1;
	public static int TYPE_COLOR_2 = 2;
	public static int TYPE_COLOR_3 = 3;

	public static int TYPE_PIC_1 = 4;
	public static int TYPE_PIC_2 = 5;
	public static int TYPE_PIC_3 = 6;

	public static int TYPE_BODY_BLACK = 7;
	public static int TYPE_BODY_WHITE = 8;

	public static int TYPE_CODE_BLACK = 9;
	public static int TYPE_CODE_WHITE = 10;

	/**
	 * Current style number. It starts from the intent extra and is rewritten by the shape toggles
	 * in onClick, so the value saved is the last variant shown.
	 */
	int screenType = 0;

	/**
	 * initViews makes exactly one of these three panels visible, chosen by the range screenType
	 * falls in.
	 */
	RelativeLayout pictureLayout;
	RelativeLayout codeLayout;
	RelativeLayout bodyLayout;

	RelativeLayout bodyShapeLayout;
	TextView bodyCheckText;
	EditText talkEdit;

	RelativeLayout codeShapeLayout;
	TextView codeCheckText;
	TextView codeText;
	TextView codeTitleText;
	View codeLine;
	TextView codeDesText;

	/**
	 * Position in the talk message cycle; starting at 0 makes the first getNextTalk call return
	 * message 1.
	 */
	private int talkIndex = 0;

	/**
	 * Decoded picture-panel background, owned by this activity and recycled in onDestroy. It stays
	 * null for body and code styles and when loading fails.
	 */
	Bitmap background = null;

	/**
	 * Key into LockAppTable for the package being configured, taken from the "packageName" extra.
	 */
	private String packageName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applock_screen);
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Only the picture branch of initViews loads this bitmap, so body and code styles reach
		// here with null.
		if (background != null)
			background.recycle();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initViews() {
		Intent intent = getIntent();
		// getExtras() must be non-null here. A missing "screentype" key yields 0, which is neither
		// a body nor a code style, so the else branch shows the picture panel with
		// getTypeBackground(0), the applock_color3 default.
		screenType = intent.getExtras().getInt("screentype");
		packageName = intent.getStringExtra("packageName");
		pictureLayout = (RelativeLayout) findViewById(R.id.applock_screen_picture_relativelayout);
		codeLayout = (RelativeLayout) findViewById(R.id.applock_screen_code_relativelayout);
		bodyLayout = (RelativeLayout) findViewById(R.id.applock_screen_body_relativelayout);

		bodyShapeLayout = (RelativeLayout) findViewById(R.id.applock_screen_body_shape_relativelayout);
		bodyCheckText = (TextView) findViewById(R.id.applock_screen_body_chbg_txt);
		talkEdit = (EditText) findViewById(R.id.applock_screen_body_talktxt);

		codeShapeLayout = (RelativeLayout) findViewById(R.id.applock_screen_code_shape_relativelayout);
		codeCheckText = (TextView) findViewById(R.id.applock_screen_code_chbg_txt);
		codeText = (TextView) findViewById(R.id.applock_screen_code_txt);
		// Fixed multi-line log-style text that fills the code panel; only its colors change
		// between the two code variants.
		String s = "E/AndroidRuntime( 5196): FATAL EXCEPTION: main\n"
				+ "E/AndroidRuntime( 5196): java.lang.StackOverflowError\n"
				+ "E/AndroidRuntime( 5196):    at android.text.Styled.measureText(Styled.java:430)\n"
				+ "E/AndroidRuntime( 5196):    at android.view.View.draw(View.java:6740)\n"
				+ "E/AndroidRuntime( 5196):    at android.view.View.draw(View.java:6743)\n"
				+ "E/AndroidRuntime( 5196):    at android.view.ViewGroup.dispatchDraw(ViewGroup.java:1367)\n"
				+ "E/AndroidRuntime( 5196):    at android.view.View.draw(View.java:6743)\n"
				+ "W/ActivityManager(   71):   Force finishing activity com.baidu.test/.CloudDemActivity\n"
				+ "W/WindowManager(   71): No window to dispatch pointer action 1";
		codeText.setText(s);
		codeTitleText = (TextView) findViewById(R.id.applock_screen_code_destitle_txt);
		codeLine = (View) findViewById(R.id.applock_screen_code_line);
		codeDesText = (TextView) findViewById(R.id.applock_screen_code_des_txt);
		// For body styles, TYPE_BODY_WHITE gets a white background with black shape, text and talk
		// bubble, and TYPE_BODY_BLACK the reverse. The body toggle in onClick repeats these same
		// settings, so a change must be made in both places.
		if (screenType == TYPE_BODY_BLACK || screenType == TYPE_BODY_WHITE) {
			bodyLayout.setVisibility(View.VISIBLE);
			pictureLayout.setVisibility(View.GONE);
			codeLayout.setVisibility(View.GONE);
			if (screenType == TYPE_BODY_WHITE) {
				bodyLayout.setBackgroundColor(getResources().getColor(
						R.color.text_white));
				bodyShapeLayout
						.setBackgroundResource(R.drawable.applock_screen_shape_black);
				bodyCheckText.setTextColor(getResources().getColor(
						R.color.black));
				talkEdit.setBackgroundResource(R.drawable.applock_talk_b);
				talkEdit.setTextColor(getResources().getColor(R.color.black));
			} else if (screenType == TYPE_BODY_BLACK) {
				bodyLayout.setBackgroundColor(getResources().getColor(
						R.color.black));
				bodyShapeLayout
						.setBackgroundResource(R.drawable.applock_screen_shape_white);
				bodyCheckText.setTextColor(getResources().getColor(
						R.color.text_white));
				talkEdit.setBackgroundResource(R.drawable.applock_talk_w);
				talkEdit.setTextColor(getResources()
						.getColor(R.color.text_white));
			}

			talkEdit.setVisibility(View.VISIBLE);
			// This call comes after the color branch because setTalkText picks the heart drawable
			// from screenType.
			showNextTalk();
		} else if (screenType == TYPE_CODE_BLACK
				|| screenType == TYPE_CODE_WHITE) {
			// For code styles, TYPE_CODE_WHITE uses a blue background with yellow text, line and
			// shape, and TYPE_CODE_BLACK uses black with white. The code toggle in onClick
			// duplicates these settings.
			codeLayout.setVisibility(View.VISIBLE);
			bodyLayout.setVisibility(View.GONE);
			pictureLayout.setVisibility(View.GONE);
			if (screenType == TYPE_CODE_WHITE) {
				codeLayout.setBackgroundColor(getResources().getColor(
						R.color.text_blue));
				codeText.setTextColor(getResources()
						.getColor(R.color.text_yellow));
				codeTitleText.setTextColor(getResources().getColor(
						R.color.text_yellow));
				codeLine.setBackgroundColor(getResources().getColor(
						R.color.text_yellow));
				codeDesText.setTextColor(getResources().getColor(
						R.color.text_yellow));
				codeShapeLayout
						.setBackgroundResource(R.drawable.applock_screen_shape_yellow);
				codeCheckText.setTextColor(getResources().getColor(
						R.color.text_yellow));
			} else if (screenType == TYPE_CODE_BLACK) {
				codeLayout.setBackgroundColor(getResources().getColor(
						R.color.black));
				codeText.setTextColor(getResources()
						.getColor(R.color.text_white));
				codeTitleText.setTextColor(getResources().getColor(
						R.color.text_white));
				codeLine.setBackgroundColor(getResources().getColor(
						R.color.text_white));
				codeDesText.setTextColor(getResources().getColor(
						R.color.text_white));
				codeShapeLayout
						.setBackgroundResource(R.drawable.applock_screen_shape_white);
				codeCheckText.setTextColor(getResources().getColor(
						R.color.text_white));
			}
		} else {
			// Color and picture styles, and any unrecognised number, share the picture panel and
			// differ only in the background resource.
			pictureLayout.setVisibility(View.VISIBLE);
			bodyLayout.setVisibility(View.GONE);
			codeLayout.setVisibility(View.GONE);
			int backgroundId = getTypeBackground(screenType);
			try {
				// Any failure while loading or applying the bitmap is swallowed, and the panel
				// keeps the background from its layout.
				background = AppLockManager.loadBitmap(this, backgroundId, 2);
				if (background != null) {
					pictureLayout
							.setBackgroundDrawable(new BitmapDrawable(background));
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Advances talkIndex and returns the matching string. Normally it cycles 1..7: from 7 the
	 * increment gives 8, which wraps to 1. When the trial has expired the cycle shrinks to 1..4:
	 * from 4 the increment gives 5, which wraps to 1.
	 */
	public String getNextTalk() {
		talkIndex++;
		if (talkIndex > 7) {
			talkIndex = 1;
		}
		if (AppLockManager.isTrialExpired(this)) {
			if (talkIndex > 4) {
				talkIndex = 1;
			}
		}
		String msg;
		switch (talkIndex) {
		case 1:
			msg = getString(R.string.applock_body_talk1);
			break;
		case 2:
			msg = getString(R.string.applock_body_talk2);
			break;
		case 3:
			msg = getString(R.string.applock_body_talk3);
			break;
		case 4:
			msg = getString(R.string.applock_body_talk4);
			break;
		case 5:
			msg = getString(R.string.applock_body_talk5);
			break;
		case 6:
			msg = getString(R.string.applock_body_talk6);
			break;
		case 7:
			msg = getString(R.string.applock_body_talk7);
			break;
		default:
			msg = getString(R.string.applock_body_talk1);
			break;
		}
		return msg;
	}

	/**
	 * Renders msg into talkEdit with a heart image in place of a "[love]" marker. The heart is
	 * white for the black body style and black for the white one; only these two body styles
	 * choose a heart drawable.
	 */
	public void setTalkText(String msg) {
		int id = 0;
		if (screenType == TYPE_BODY_BLACK) {
			id = R.drawable.applock_heart_w;
		}
		if (screenType == TYPE_BODY_WHITE) {
			id = R.drawable.applock_heart_b;
		}
		Drawable d = getResources().getDrawable(id);
		// ImageSpan draws the drawable within its bounds, so the bounds are first set to its
		// natural size.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
		SpannableString spannableString;
		// New text gets the marker appended and covered. For "Hi " (length 3) the string becomes
		// "Hi [love]" and the span covers 3..9, so the six marker characters display as one heart.
		if (!msg.contains("[love]")) {
			spannableString = new SpannableString(msg + "[love]");
			try {
				spannableString.setSpan(span, msg.length(),
						msg.length() + "[love]".length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {

			}
		} else {
			// Text that already holds the marker, such as talkEdit's contents re-rendered after a
			// toggle, is taken to end with it, so the span covers its last six characters. Any
			// setSpan exception is swallowed and the text is shown without the image.
			spannableString = new SpannableString(msg);

			try {
				spannableString.setSpan(span,
						msg.length() - "[love]".length(), msg.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {

			}
		}
		talkEdit.setText(spannableString);
	}

	public void showNextTalk() {
		// The trailing space separates the message from the heart that setTalkText appends.
		String msg = getNextTalk() + " ";
		setTalkText(msg);
	}

	/**
	 * Maps a style number to its drawable. 3 and every value without a case, including 0, fall
	 * back to applock_color3. For example, 7 gives applock_body_b and 10 gives applock_code_w.
	 * AppLockSettingActivity also calls this for its preview.
	 */
	public static int getTypeBackground(int type) {
		int srcId = R.drawable.applock_color3;
		switch (type) {
		case 1:
			srcId = R.drawable.applock_color1;
			break;
		case 2:
			srcId = R.drawable.applock_color2;
			break;
		case 4:
			srcId = R.drawable.applock_pic1;
			break;
		case 5:
			srcId = R.drawable.applock_pic2;
			break;
		case 6:
			srcId = R.drawable.applock_pic3;
			break;
		case 7:
			srcId = R.drawable.applock_body_b;
			break;
		case 8:
			srcId = R.drawable.applock_body_w;
			break;
		case 9:
			srcId = R.drawable.applock_code_b;
			break;
		case 10:
			srcId = R.drawable.applock_code_w;
			break;
		}
		return srcId;
	}

	/**
	 * Builds one of two prompts. Id 0 offers the premium upgrade and opens the vault variant of
	 * the upgrade screen when AppPackageUtil reports a vault app. Id 1 covers the close-password
	 * option being off, and its OK button still saves the style, shows the toast and finishes with
	 * result 1. args is not read.
	 */
	protected void showPromptDialog(int id, final Bundle args) {
		final MessageDialog dialog = new MessageDialog(this);
		if (id == 0) {
			dialog.setTitle(R.string.applock_dialog_note_title);
			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.private_premium_tip));
			dialog.setMessage(sb.toString());
			dialog.setNegativeButton(R.string.more_activity_rate_cancel,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			dialog.setPositiveButton(R.string.applock_manager_more_dlgbtn,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							Intent intent = new Intent(
									AppLockScreenActivity.this,
									AdvancedVersionActivity.class);
							if (AppPackageUtil
									.isVaultApp(AppLockScreenActivity.this)) {
								intent = new Intent(AppLockScreenActivity.this,
										VaultAdvancedVersionActivity.class);
							}
							startActivity(intent);
						}
					});
		}
		if (id == 1) {
			dialog.setTitle(R.string.applock_dialog_note_title);
			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(
					R.string.applock_screen_close_passwd));
			dialog.setMessage(sb.toString());
			dialog.setNegativeButton(R.string.more_activity_rate_cancel,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			dialog.setPositiveButton(R.string.more_activity_rate_ok,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Confirming saves the style the same way as the direct path in
							// onClick.
							saveLockSetting(packageName, screenType);
							Toast.makeText(
									AppLockScreenActivity.this,
									AppLockScreenActivity.this
											.getString(R.string.applock_screen_setok),
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							setResult(1, intent);
							AppLockScreenActivity.this.finish();
						}
					});
		}
		dialog.show();
	}

	/**
	 * Writes the style into the package's stored row. imgPath holds the number as decimal text (8
	 * becomes "8"), imageType 1 marks it as a built-in style, and body and code styles also force
	 * showPwdInput to 1. Other styles leave showPwdInput as stored. With no row for the package
	 * nothing is written, although callers still toast and finish.
	 */
	private void saveLockSetting(String packageName, int which) {
		LockAppData lad = LockAppTable.getLockAppData(packageName);
		if (lad != null) {
			lad.setImgPath("" + which);
			if (which == TYPE_BODY_BLACK || which == TYPE_BODY_WHITE
					|| which == TYPE_CODE_BLACK
					|| which == TYPE_CODE_WHITE) {
				lad.setShowPwdInput(1);
			}
			lad.setImageType(1);
			AppLockManager.getInstance(this)
					.updateLockApp(
							AppDataManager.peekInstance().getCurrentUserId(),
							packageName, lad);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.applock_screen_cancel_relativelayout:
		case R.id.applock_screen_cancel_btn:
			this.finish();
			break;
		case R.id.applock_screen_ok_relativelayout:
		case R.id.applock_screen_ok_btn:
			// Picture, body and code styles (above 3) need an unexpired trial; with the trial
			// expired, the premium prompt appears and nothing is saved. For example, style 5 with
			// an expired trial stops here, while style 2 goes straight to the save at the end of
			// this case.
			if (screenType > 3) {
				if (AppLockManager.isTrialExpired(this)) {
					this.showPromptDialog(0, null);
					break;
				}
			}
			// Body and code styles (above 6) also need the close-password option. Without it, the
			// id 1 prompt takes over and saves only on confirmation.
			if (screenType > 6) {
				if (!AppLockManager.isClosePasswordEnabled(this)) {
					this.showPromptDialog(1, null);
					break;
				} else {
					saveLockSetting(packageName, screenType);
					Toast.makeText(
							this,
							getString(R.string.applock_screen_setok),
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					setResult(1, intent);
					this.finish();
					break;
				}
			}
			// Color styles, and picture styles with a valid trial, reach this direct save.
			saveLockSetting(packageName, screenType);
			Toast.makeText(this,
					getString(R.string.applock_screen_setok),
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			setResult(1, intent);
			this.finish();
			break;
		// Flips the body panel between its two variants. screenType is updated first, then the
		// current talk text is re-rendered so the heart matches the new colors.
		case R.id.applock_screen_body_shape_relativelayout:
			if (screenType == TYPE_BODY_BLACK) {
				screenType = TYPE_BODY_WHITE;
				bodyLayout.setBackgroundColor(getResources().getColor(
						R.color.text_white));
				bodyShapeLayout
						.setBackgroundResource(R.drawable.applock_screen_shape_black);
				bodyCheckText.setTextColor(getResources().getColor(
						R.color.black));
				talkEdit.setBackgroundResource(R.drawable.applock_talk_b);
				talkEdit.setTextColor(getResources().getColor(R.color.black));
			} else if (screenType == TYPE_BODY_WHITE) {
				screenType = TYPE_BODY_BLACK;
				bodyLayout.setBackgroundColor(getResources().getColor(
						R.color.black));
				bodyShapeLayout
						.setBackgroundResource(R.drawable.applock_screen_shape_white);
				bodyCheckText.setTextColor(getResources().getColor(
						R.color.text_white));
				talkEdit.setBackgroundResource(R.drawable.applock_talk_w);
				talkEdit.setTextColor(getResources()
						.getColor(R.color.text_white));
			}
			// toString drops the spans but keeps the "[love]" characters, so setTalkText takes its
			// marker-present branch.
			String msg = talkEdit.getText().toString();
			setTalkText(msg);
			break;

		// Each tap on the body image shows the next message in the cycle.
		case R.id.applock_screen_body_img:
			talkEdit.setVisibility(View.VISIBLE);
			showNextTalk();
			break;
		// Flips the code panel between the blue-and-yellow and black-and-white variants, mirroring
		// the colors set in initViews.
		case R.id.applock_screen_code_shape_relativelayout:
			if (screenType == TYPE_CODE_BLACK) {
				screenType = TYPE_CODE_WHITE;
				codeLayout.setBackgroundColor(getResources().getColor(
						R.color.text_blue));
				codeText.setTextColor(getResources()
						.getColor(R.color.text_yellow));
				codeTitleText.setTextColor(getResources().getColor(
						R.color.text_yellow));
				codeLine.setBackgroundColor(getResources().getColor(
						R.color.text_yellow));
				codeDesText.setTextColor(getResources().getColor(
						R.color.text_yellow));
				codeShapeLayout
						.setBackgroundResource(R.drawable.applock_screen_shape_yellow);
				codeCheckText.setTextColor(getResources().getColor(
						R.color.text_yellow));
			} else if (screenType == TYPE_CODE_WHITE) {
				screenType = TYPE_CODE_BLACK;
				codeLayout.setBackgroundColor(getResources().getColor(
						R.color.black));
				codeText.setTextColor(getResources()
						.getColor(R.color.text_white));
				codeTitleText.setTextColor(getResources().getColor(
						R.color.text_white));
				codeLine.setBackgroundColor(getResources().getColor(
						R.color.text_white));
				codeDesText.setTextColor(getResources().getColor(
						R.color.text_white));
				codeShapeLayout
						.setBackgroundResource(R.drawable.applock_screen_shape_white);
				codeCheckText.setTextColor(getResources().getColor(
						R.color.text_white));
			}
			break;
		}
	}
}
