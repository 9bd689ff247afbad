/*
 * Lets the user pick one of four countries from rows that each carry a check image. When the
 * screen opens, it shows the check for the index passed in the "selectIndex" extra. Tapping a row
 * moves the check there and returns that row's index (usa 0, china 1, canada 2, mexico 3) under
 * the same "selectIndex" key with RESULT_OK, then closes. The back button closes the screen
 * without setting a result. The image views must be bound before the initial selection is drawn.
 */
package ws.cysano.im.ui.privatenumber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class PrivateSelectCountryActivity extends BaseActivity  implements View.OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_private_select_country);
		//初始化控件
		initViews();			
		//初始化选择原位置
		selectInitialCountry();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 初始化国家选中图标
	 */
	private void initViews() {		
		usaImage = (ImageView)findViewById(R.id.private_select_country_usa_imageview);
		chinaImage = (ImageView)findViewById(R.id.private_select_country_china_imageview);
		canadaImage = (ImageView)findViewById(R.id.private_select_country_canada_imageview);
		mexicoImage = (ImageView)findViewById(R.id.private_select_country_mexico_imageview);
	}
	
	/**
	 * Check marks for the four rows; bound once in initViews and only toggled between VISIBLE and
	 * GONE after that.
	 */
	private ImageView usaImage;
	private ImageView chinaImage;
	private ImageView canadaImage;
	private ImageView mexicoImage;
	
	/**
	 * Needs the image views that initViews() binds, so onCreate calls that first.
	 */
	private void selectInitialCountry(){
		Intent intent = getIntent();
		if(null != intent){
			int index = intent.getIntExtra("selectIndex", 0);
			// 0 maps to usa, 1 to china and 3 to mexico; every other value falls to canada, so 2,
			// a negative value or 7 all check canada. A missing extra reads as 0 and checks usa.
			if(0 == index){
				usaImage.setVisibility(View.VISIBLE);
			}else if(1 == index){
				chinaImage.setVisibility(View.VISIBLE);
			}else if(3 == index){
				mexicoImage.setVisibility(View.VISIBLE);
			}else {
				canadaImage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onClick(View v){
		// Each row hides the other three checks so only one shows, stores its index in the result
		// intent, and closes the screen; the visibility changes matter only until finish takes
		// effect.
		Intent intent = new Intent();
		switch(v.getId()) {
			case R.id.private_select_country_back_btn:
				finish();
				break;
			case R.id.private_select_country_usa_relativelayout:
				usaImage.setVisibility(View.VISIBLE);
				chinaImage.setVisibility(View.GONE);
				canadaImage.setVisibility(View.GONE);
				mexicoImage.setVisibility(View.GONE);
				intent.putExtra("selectIndex", 0);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			case R.id.private_select_country_china_relativelayout:
				usaImage.setVisibility(View.GONE);
				chinaImage.setVisibility(View.VISIBLE);
				canadaImage.setVisibility(View.GONE);
				mexicoImage.setVisibility(View.GONE);
				intent.putExtra("selectIndex", 1);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			case R.id.private_select_country_canada_relativelayout:
				usaImage.setVisibility(View.GONE);
				chinaImage.setVisibility(View.GONE);
				canadaImage.setVisibility(View.VISIBLE);
				mexicoImage.setVisibility(View.GONE);
				intent.putExtra("selectIndex", 2);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			case R.id.private_select_country_mexico_relativelayout:
				usaImage.setVisibility(View.GONE);
				chinaImage.setVisibility(View.GONE);
				canadaImage.setVisibility(View.GONE);
				mexicoImage.setVisibility(View.VISIBLE);
				intent.putExtra("selectIndex", 3);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;			
		}
	}
}
