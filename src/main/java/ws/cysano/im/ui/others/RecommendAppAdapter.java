package ws.cysano.im.ui.others;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * Rows of the recommended apps: icon, name, description and a button that downloads the app's apk
 * through the download manager, or opens the installer once the apk is in the download folder.
 */
public class RecommendAppAdapter extends BaseAdapter {
	private Context context;
	private List<RecommendApp> apps;

	public RecommendAppAdapter(Context context, List<RecommendApp> apps) {
		this.context = context;
		this.apps = apps;
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			holder.icon = new ImageView(context);
			row.addView(holder.icon);
			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(LinearLayout.VERTICAL);
			holder.name = new TextView(context);
			holder.description = new TextView(context);
			texts.addView(holder.name);
			texts.addView(holder.description);
			row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			holder.download = new Button(context);
			row.addView(holder.download);
			row.setTag(holder);
			convertView = row;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final RecommendApp app = apps.get(position);
		holder.icon.setImageResource(app.iconResId);
		holder.name.setText(app.name);
		holder.description.setText(app.description);
		final File apk = new File(DownloadHelper.getDownloadDir() + app.fileName + ".apk");
		holder.download.setText(apk.exists() ? R.string.recommend_app_install : R.string.recommend_app_download);
		holder.download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (apk.exists()) {
					DownloadHelper.installApk(context, apk.getPath());
				} else {
					long id = DownloadHelper.enqueueVisibleDownload(context, app.downloadUrl, app.fileName);
					Logger.log("RecommendAppAdapter", "download " + app.fileName + " id: " + id);
				}
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView description;
		Button download;
	}
}
