package ws.cysano.im.ui.login_registe;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.SoftReference;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PhoneNumber;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.ui.others.CountryListActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Phone number step: the user picks the country and types the number, the number is registered
 * with the server, which sends the activation code by SMS, and ActivateActivity takes the code.
 * With the "linkPhone" extra the number is linked to the signed-in account instead of registered.
 */
public class SetupActivity extends BaseActivity implements OnClickListener {
	public static final String TAG = "SetupActivity";

	private static final int REQUEST_COUNTRY = 1;
	private static final int MIN_NUMBER_LENGTH = 4;
	private static final int MAX_NUMBER_LENGTH = 15;

	private TextView countryTextView;
	private EditText phoneEditText;
	private LoadingDialog waitDialog;

	private Jucore jucore;
	private Country country;
	private String linkPhone;
	private boolean incompleteRestore;
	private String phoneNumber;
	private String wholePhoneNumber;
	private boolean requesting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup);

		Intent intent = getIntent();
		linkPhone = intent.getStringExtra("linkPhone");
		incompleteRestore = intent.getBooleanExtra("IncompleteRestore", false);
		Logger.info(TAG, "onCreate linkPhone:" + linkPhone + ", activate:" + intent.getBooleanExtra("activate", false)
				+ ", IncompleteRestore:" + incompleteRestore);

		jucore = Jucore.getInstance();
		country = PhoneUtil.getLocalCountry(this);
		if (country == null || country.phoneCode == null) {
			country = new Country("US");
		}

		countryTextView = (TextView) findViewById(R.id.setup_country_tv);
		countryTextView.setOnClickListener(this);
		phoneEditText = (EditText) findViewById(R.id.setup_phone_edittext);
		((Button) findViewById(R.id.setup_continue_btn)).setOnClickListener(this);
		((Button) findViewById(R.id.setup_back_btn)).setOnClickListener(this);
		waitDialog = new LoadingDialog(this);
		showCountry();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AppPackageUtil.isVaultApp(this)) {
			MyVaultClientInstCallback callback = new MyVaultClientInstCallback(this);
			callback.registHandler(handler);
			jucore.registInstCallback(callback);
		} else {
			MyClientInstCallback callback = new MyClientInstCallback(this);
			callback.registHandler(handler);
			jucore.registInstCallback(callback);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		jucore.unRegistInstCallback();
	}

	private void showCountry() {
		String name = StringUtil.isEmpty(country.englishName) ? country.domainName : country.englishName;
		countryTextView.setText(getString(R.string.setup_country_format, name, country.phoneCode));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setup_back_btn:
			finish();
			break;
		case R.id.setup_country_tv:
			Intent intent = new Intent(this, CountryListActivity.class);
			intent.putExtra("tag", TAG);
			startActivityForResult(intent, REQUEST_COUNTRY);
			break;
		case R.id.setup_continue_btn:
			if (!DoubleClickGuard.isFastDoubleClick()) {
				submitNumber(phoneEditText.getText().toString());
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_COUNTRY && resultCode == RESULT_OK && data != null) {
			Country picked = (Country) data.getSerializableExtra("country");
			if (picked != null && !StringUtil.isEmpty(picked.phoneCode)) {
				country = picked;
				showCountry();
			}
		}
	}

	/**
	 * Spaces and dashes are dropped; the rest must be 4 to 15 digits. An empty or wrong number
	 * only shows a warning.
	 */
	public void submitNumber(String input) {
		String number = PhoneUtil.removeDashes(PhoneUtil.removeSpaces(input == null ? "" : input.trim()));
		if (StringUtil.isEmpty(number)) {
			showWarning(R.string.setup_phone_empty);
			return;
		}
		if (!number.matches("[0-9]{" + MIN_NUMBER_LENGTH + "," + MAX_NUMBER_LENGTH + "}")) {
			showWarning(R.string.setup_phone_invalid);
			return;
		}
		if (!FileUtil.isNetworkAvailable(this)) {
			FileUtil.showNetworkError(this);
			return;
		}
		if (requesting) {
			return;
		}
		phoneNumber = number;
		wholePhoneNumber = buildWholeNumber(number, country.phoneCode);
		requestActivationCode();
	}

	private String buildWholeNumber(String number, String phoneCode) {
		PhoneNumber phone = new PhoneNumber();
		phone.countryCode = (short) Integer.parseInt(phoneCode);
		phone.areacode = 0;
		phone.localNumLen = (byte) number.length();
		phone.wholePhoneNum = number;
		String whole = jucore.getPhoneNumberParser().BuildWholeNumber(number, phone, 1);
		if (whole == null || whole.length() == 0) {
			whole = phoneCode + number;
		}
		return whole;
	}

	/**
	 * The first request for a code; ActivateActivity asks again when the user wants a new one.
	 */
	private void requestActivationCode() {
		AnalyticsReporter.trackOnce(this, "code1_ga", "Activation", "first_time_to_get_activate_code", null);
		IClientInstance client = jucore.getClientInstance();
		RegisterCmd cmd = new RegisterCmd();
		cmd.countryCode = Integer.parseInt(country.phoneCode);
		cmd.areaCode = 0;
		cmd.deviceOSVer = Build.VERSION.SDK;
		cmd.deviceName = Build.DISPLAY;
		cmd.deviceModel = (FileUtil.isPad(this) ? "Pad_" : "Phone_") + Build.MODEL;
		cmd.osType = 2;
		cmd.wholephoneNum = wholePhoneNumber;
		cmd.reaskActiveCode = 0;
		cmd.enum_activecode_through = 1;
		cmd.enum_activecode_language = 0;
		CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
		cryptoKeyManager.ensureRsaKeyPair(2048, this);
		cmd.publicKey = cryptoKeyManager.getPublicKeyBase64();

		if ("linkPhone".equals(linkPhone)) {
			// A linked number answers through the SMS code alone.
			client.RegisterPrimaryPhoneNumberWithDevice(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(),
					cmd.wholephoneNum, cmd.countryCode, cmd.areaCode, 1);
			openActivate();
		} else {
			requesting = true;
			waitDialog.show();
			client.Register(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), cmd);
		}
	}

	private void openActivate() {
		Intent intent = new Intent(this, ActivateActivity.class);
		intent.putExtra("country", country);
		intent.putExtra("phoneNum", phoneNumber);
		intent.putExtra("formatNum", phoneNumber);
		intent.putExtra("NumIndex", 0);
		if (linkPhone != null) {
			intent.putExtra("linkPhone", linkPhone);
			intent.putExtra("wholePhoneNumber", wholePhoneNumber);
			intent.putExtra("areaCode", 0);
		}
		startActivity(intent);
		if (incompleteRestore) {
			setResult(RESULT_OK);
			finish();
		}
	}

	private void showWarning(int messageId) {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.warning);
		dialog.setMessage(messageId);
		dialog.setSinglePositiveButton(R.string.ok, null);
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		super.onDestroy();
	}

	private Handler handler = new SetupHandler(this);

	/** What 1: the number is registered and the code is on its way. What 16: it failed. */
	private static class SetupHandler extends Handler {
		private SoftReference<SetupActivity> activityRef;

		SetupHandler(SetupActivity activity) {
			activityRef = new SoftReference<SetupActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SetupActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing() || !activity.requesting) {
				return;
			}
			switch (msg.what) {
			case 1:
				activity.requesting = false;
				activity.waitDialog.dismiss();
				activity.openActivate();
				break;
			case 16:
				activity.requesting = false;
				activity.waitDialog.dismiss();
				MessageDialog dialog = new MessageDialog(activity);
				dialog.setTitle(R.string.timeout_title);
				dialog.setMessage(R.string.timeout_content);
				dialog.setSinglePositiveButton(R.string.ok, null);
				dialog.show();
				break;
			default:
				break;
			}
		}
	}
}
