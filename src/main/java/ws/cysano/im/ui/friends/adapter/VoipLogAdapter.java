package ws.cysano.im.ui.friends.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * The calls with one friend: direction icon, time and talk time per row. Missed calls are drawn
 * in red with the missed icon.
 */
public class VoipLogAdapter extends BaseAdapter {
	private Context context;
	private List<CallRecord> calls = new ArrayList<CallRecord>();

	public VoipLogAdapter(Context context) {
		this.context = context;
	}

	/**
	 * The list is copied, so later changes to the caller's list do not reach the rows.
	 */
	public void setCalls(List<CallRecord> callList) {
		calls = new ArrayList<CallRecord>();
		if (callList != null) {
			calls.addAll(callList);
		}
		notifyDataSetChanged();
	}

	public CallRecord getCall(int position) {
		return calls.get(position);
	}

	public void removeItem(int position) {
		if (position >= 0 && position < calls.size()) {
			calls.remove(position);
			notifyDataSetChanged();
		}
	}

	public void clearItems() {
		calls.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return calls.size();
	}

	@Override
	public Object getItem(int position) {
		return calls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.call_history_this_item, null);
			holder = new ViewHolder();
			holder.callBackView = (ImageView) convertView.findViewById(R.id.call_history_this_item_call_back_imageView);
			holder.callIconView = (ImageView) convertView.findViewById(R.id.call_history_item_call_icon_imageview);
			holder.timeView = (TextView) convertView.findViewById(R.id.call_history_item_time_textview);
			holder.talkTimeView = (TextView) convertView.findViewById(R.id.call_history_item_talk_time_textview);
			holder.callBackView.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CallRecord call = calls.get(position);
		holder.timeView.setText(StringUtil.formatMessageTime(call.dateText, context, false));
		boolean missed = call.missedFlag == 1;
		if (missed) {
			holder.talkTimeView.setText(R.string.missed);
			holder.callIconView.setBackgroundResource(R.drawable.ic_calllog_missed);
		} else {
			holder.talkTimeView.setText(call.durationText);
			if (call.type == 1) {
				holder.callIconView.setBackgroundResource(R.drawable.ic_calllog_incomming);
			} else {
				holder.callIconView.setBackgroundResource(R.drawable.ic_calllog_outgoing);
			}
		}
		int color = context.getResources().getColor(missed ? R.color.red : R.color.call_history_gray);
		holder.timeView.setTextColor(color);
		holder.talkTimeView.setTextColor(color);
		return convertView;
	}

	class ViewHolder {
		ImageView callBackView;
		ImageView callIconView;
		TextView timeView;
		TextView talkTimeView;
	}
}
