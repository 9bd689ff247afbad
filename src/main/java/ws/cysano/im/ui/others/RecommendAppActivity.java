/*
 * Shows a list of recommended apps in a ListView through RecommendAppAdapter, with a back button
 * that closes the screen. initViews builds each entry with a name, description, download link,
 * icon and file name, then puts the chosen entries into a list that is handed to the adapter. Two
 * entries are always listed, and a third is added only when FileUtil.getChannel returns one
 * particular channel name.
 */
package ws.cysano.im.ui.others;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.FileUtil;
import ws.cysano.privatecall.R;

public class RecommendAppActivity extends BaseActivity implements View.OnClickListener {
	private Button backButton;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature is requested before setContentView, which Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.recommendapp);
		
		initViews();
	}
	
	private void initViews () {
		backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.lv);
		
		// data
		List<RecommendApp> appList = new ArrayList<RecommendApp>();
		
		RecommendApp zhushouBaidu = new RecommendApp();
		zhushouBaidu.name = "百度手机助手";
		zhushouBaidu.description = "百度手机助手，酷炫你的手机";
		zhushouBaidu.downloadUrl = "http://dl.ops.baidu.com/appsearch_AndroidPhone_1426l.apk";
		zhushouBaidu.iconResId = R.drawable.recommendapp_anzhi;
		zhushouBaidu.fileName = "baiduzhushou";
		
		RecommendApp zhushou91 = new RecommendApp();
		zhushou91.name = "91手机助手";
		zhushou91.description = "智能手机领域最著名，资源最全的市场";
		zhushou91.downloadUrl = "http://dl.sj.91.com/msoft/91assistant_3.9.1_295_1227.apk";
		zhushou91.iconResId = R.drawable.recommendapp_anzhi;
		zhushou91.fileName = "91zhushou";
		
		RecommendApp anzhuo = new RecommendApp();
		anzhuo.name = "安卓市场";
		anzhuo.description = "好软件不再错过，软件游戏应有尽有";
		anzhuo.downloadUrl = "http://cdn.market.hiapk.com/data/upload/marketClient/HiMarket4.2_1231145057_50.apk";
		anzhuo.iconResId = R.drawable.recommendapp_anzhi;
		anzhuo.fileName = "anzhuo";
		
		RecommendApp anzhi = new RecommendApp();
		anzhi.name = "安智市场";
		anzhi.description = "安卓手机必备的软件游戏下载和管理利器！";
		anzhi.downloadUrl = "http://apk.goapk.com/apk/201310/09/AnZhi_ShouFaTongYongBao_V4.4.1_20131008_1381285971.apk";
		anzhi.iconResId = R.drawable.recommendapp_anzhi;
		anzhi.fileName = "anzhi";
		
		RecommendApp zhihuiyun = new RecommendApp();
		zhihuiyun.name = "智慧云";
		zhihuiyun.description = "贴心应用 随手可得！";
		zhihuiyun.downloadUrl = "http://bb.vmall.com/Hispace.apk";
		zhihuiyun.iconResId = R.drawable.recommendapp_anzhi;
		zhihuiyun.fileName = "zhihuiyun";
		
		RecommendApp ydmm = new RecommendApp();
		ydmm.name = "移动MM应用商城";
		ydmm.description = "移动MM应用商城，提供丰富的Android应用推荐、下载和评测";
		ydmm.downloadUrl = "http://apk.mmarket.com/rs/publish1/prepublish6/21/2014/05/14/a201/209/35209201/MM4.1.0_online_hd_nolog_5410007927.apk";
		ydmm.iconResId = R.drawable.recommendapp_anzhi;
		ydmm.fileName = "ydmm";
		
		RecommendApp tianya = new RecommendApp();
		tianya.name = "天涯社区－微论";
		tianya.description = "天涯社区-微论，全球移动兴趣社交平台";
		tianya.downloadUrl = "http://www.tianya.cn/mobile/client/tianya-android.apk";
		tianya.iconResId = R.drawable.recommendapp_tianya;
		tianya.fileName = "tianya";
		
		RecommendApp shaishufang = new RecommendApp();
		shaishufang.name = "晒书房";
		shaishufang.description = "晒书房：整理藏书，与附近书友分享";
		shaishufang.downloadUrl = "http://shaishufang.com/assets/shaishufang3_3.apk";
		shaishufang.iconResId = R.drawable.recommendapp_shaishufang;
		shaishufang.fileName = "shaishufang";
		
		// The order of these calls sets the display order; these two entries always appear first.
		appList.add(tianya);
		appList.add(shaishufang);
		
		// The channel check decides whether one more entry is listed; equals compares the names
		// case-sensitively.
		String channelName = FileUtil.getChannel(this);
		if (channelName.equals("zhihuiyun")) {
			appList.add(zhihuiyun);
		}
		
		// The adapter receives the finished list, and nothing is added to it afterwards.
		RecommendAppAdapter adapter = new RecommendAppAdapter(this, appList);
		
		listView.setAdapter(adapter);
	}

	/**
	 * Only the back button is handled; other view ids are ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}
}
