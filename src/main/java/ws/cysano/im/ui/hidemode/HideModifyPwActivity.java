/*
 * Lets the user replace the launch key for the hidden app. The text in the edit box is checked for
 * emptiness and length and then saved through HideAppUtil.saveLaunchKey. Only a key that passes
 * the checks is saved, and only then does the screen close.
 */
package ws.cysano.im.ui.hidemode;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import ws.cysano.im.model.hide_app.HideAppUtil;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

public class HideModifyPwActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText passwordEditText;

	private HideAppUtil hideAppModel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modify_hide_password);

		initViews();
	}

	private void initViews() {
		Button backBtn = (Button) findViewById(R.id.modify_hide_pw_back_btn);
		Button sureBtn = (Button) findViewById(R.id.modify_hide_pw_sure_btn);

		backBtn.setOnClickListener(this);
		sureBtn.setOnClickListener(this);

		passwordEditText = (EditText) findViewById(R.id.modify_hide_password_edittext);

		// Created once in initViews so that saveHidePassword can reuse it; it is null until
		// onCreate has run.
		hideAppModel = new HideAppUtil();
	}

	/**
	 * 验证密码合法性
	 */
	private boolean isValidPassword(String psw) {
		boolean flag = true;
		// Emptiness is checked first, so an empty entry shows only the "not null" toast and never
		// reaches the length check.
		if (StringUtil.isEmpty(psw)) {
			ToastUtil.show(this, R.string.password_acitivity_password_notnull);
			flag = false;
		} else {
			if (!StringUtil.isValidLength(psw)) {
				ToastUtil.show(this, R.string.password_acitivity_password_error_tip);
				flag = false;
			}
		}

		return flag;
	}

	private void saveHidePassword(String launchKey) {
		hideAppModel.saveLaunchKey(launchKey, this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.modify_hide_pw_back_btn:
			finish();
			break;
		case R.id.modify_hide_pw_sure_btn:
			String keyString = passwordEditText.getText().toString();
			// When the check fails, the toast is already shown and the screen stays open so the
			// user can correct the entry.
			if (isValidPassword(keyString)) {
				saveHidePassword(keyString);

				finish();
			}

			break;
		default:
			break;
		}
	}
}
