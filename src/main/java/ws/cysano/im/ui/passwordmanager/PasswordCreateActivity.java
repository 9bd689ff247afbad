package ws.cysano.im.ui.passwordmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.security.SecureRandom;

import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

/**
 * Makes a random password for an empty password field of a record ("item" at "groupId" /
 * "index"): lower-case letters plus, as chosen, upper-case letters, digits and symbols, 6 to 32
 * characters. "Use" returns it as "password" with the item and its place.
 */
public class PasswordCreateActivity extends BaseActivity implements View.OnClickListener {
	private static final String LOWER = "abcdefghijkmnopqrstuvwxyz";
	private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final String DIGITS = "23456789";
	private static final String SYMBOLS = "!@#$%^&*-_=+?";
	private static final int MIN_LENGTH = 6;

	private final SecureRandom random = new SecureRandom();
	private TextView valueView;
	private TextView lengthView;
	private SeekBar lengthBar;
	private CheckBox upperBox;
	private CheckBox digitsBox;
	private CheckBox symbolsBox;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_create);

		valueView = (TextView) findViewById(R.id.password_create_value_textview);
		lengthView = (TextView) findViewById(R.id.password_create_length_textview);
		lengthBar = (SeekBar) findViewById(R.id.password_create_length_seekbar);
		upperBox = (CheckBox) findViewById(R.id.password_create_upper_checkbox);
		digitsBox = (CheckBox) findViewById(R.id.password_create_digits_checkbox);
		symbolsBox = (CheckBox) findViewById(R.id.password_create_symbols_checkbox);
		((Button) findViewById(R.id.password_create_back_btn)).setOnClickListener(this);
		((Button) findViewById(R.id.password_create_refresh_btn)).setOnClickListener(this);
		((Button) findViewById(R.id.password_create_ok_btn)).setOnClickListener(this);

		lengthBar.setMax(32 - MIN_LENGTH);
		lengthBar.setProgress(12 - MIN_LENGTH);
		upperBox.setChecked(true);
		digitsBox.setChecked(true);
		lengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				generate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		CompoundButton.OnCheckedChangeListener regenerate = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				generate();
			}
		};
		upperBox.setOnCheckedChangeListener(regenerate);
		digitsBox.setOnCheckedChangeListener(regenerate);
		symbolsBox.setOnCheckedChangeListener(regenerate);
		generate();
	}

	private void generate() {
		int length = lengthBar.getProgress() + MIN_LENGTH;
		password = generate(length, upperBox.isChecked(), digitsBox.isChecked(), symbolsBox.isChecked());
		lengthView.setText(String.valueOf(length));
		valueView.setText(password);
	}

	/** A password of length characters with at least one of each chosen kind. */
	String generate(int length, boolean upper, boolean digits, boolean symbols) {
		StringBuilder all = new StringBuilder(LOWER);
		StringBuilder sb = new StringBuilder();
		sb.append(pick(LOWER));
		if (upper) {
			all.append(UPPER);
			sb.append(pick(UPPER));
		}
		if (digits) {
			all.append(DIGITS);
			sb.append(pick(DIGITS));
		}
		if (symbols) {
			all.append(SYMBOLS);
			sb.append(pick(SYMBOLS));
		}
		while (sb.length() < length) {
			sb.append(pick(all.toString()));
		}
		// shuffle so the guaranteed characters are not always first
		for (int i = sb.length() - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			char c = sb.charAt(i);
			sb.setCharAt(i, sb.charAt(j));
			sb.setCharAt(j, c);
		}
		return sb.toString();
	}

	private char pick(String chars) {
		return chars.charAt(random.nextInt(chars.length()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.password_create_back_btn:
			finish();
			break;
		case R.id.password_create_refresh_btn:
			generate();
			break;
		case R.id.password_create_ok_btn:
			Intent data = new Intent();
			PasswordItem item = getIntent().getParcelableExtra("item");
			data.putExtra("item", item);
			data.putExtra("password", password);
			data.putExtra("groupId", getIntent().getIntExtra("groupId", 1));
			data.putExtra("index", getIntent().getIntExtra("index", 0));
			setResult(Activity.RESULT_OK, data);
			finish();
			break;
		default:
			break;
		}
	}
}
