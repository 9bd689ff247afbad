/*
 * Backs a list of past cloud backups, one row per BlockItem. Each row shows the start time, a
 * colored status, the duration and size for finished runs, and a description of what was backed
 * up. Callers push data through updateRecords, which copies the entries into the adapter's own
 * list and refreshes the view. getView reuses recycled rows through a cached holder and then binds
 * the record at that position.
 */
package ws.cysano.im.ui.cloud.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.block.BlockItem;
import ws.cysano.im.model.block.BlockItemList;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.privatecall.R;

public class BackupHistoryAdapter extends BaseAdapter {
	/**
	 * The adapter owns this list. updateRecords refills it in place, and the reference is never
	 * swapped.
	 */
	private BlockItemList records;
	private Context context;
	private LayoutInflater inflater;

	public BackupHistoryAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		records = new BlockItemList();
	}

	public void updateRecords(BlockItemList recordes) {
		// A null or empty update keeps the rows already shown. The data-set notification is still
		// sent either way.
		if (recordes != null && recordes.size() > 0) {
			records.clear();
			records.addAll(recordes);
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return records.size();
	}

	public BlockItem getRecord(int position) {
		return records.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getRecord(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// inflateView guarantees the returned view carries a HistoryItemHolder tag, so the cast
		// below holds.
		view = inflateView(view);
		HistoryItemHolder holder = (HistoryItemHolder) view.getTag();
		bindRecord(position, view, holder);
		return view;
	}

	private void bindRecord(int position, View view, HistoryItemHolder holder) {
		BlockItem record = getRecord(position);

		holder.timeView.setText(DateTimeUtil.formatDateTimeAmPm(BackupUtils.formatDateTime(record.timestamp), context));

		// msgType 0 to 4 blank the status label. Status 5 (succeeded) is green, and 6 (paused) and
		// 7 (canceled) are red. Other values leave the label as the recycled row had it.
		switch (record.msgType) {
		case 0:
			holder.typeView.setText("");
			break;
		case 1:
			holder.typeView.setText("");
			break;
		case 2:
			holder.typeView.setText("");
			break;
		case 3:
			holder.typeView.setText("");
			break;
		case 4:
			holder.typeView.setText("");
			break;
		case 5:
			holder.typeView.setText(R.string.Key_6251_succeed);
			holder.typeView.setTextColor(context.getResources().getColor(R.color.color_5dc68f));
			break;
		case 6:
			holder.typeView.setText(R.string.Key_6238_paused);
			holder.typeView.setTextColor(context.getResources().getColor(R.color.color_ff3b30));
			break;
		case 7:
			holder.typeView.setText(R.string.Key_6252_canceled);
			holder.typeView.setTextColor(context.getResources().getColor(R.color.color_ff3b30));
			break;
		default:
			break;
		}

		// Duration and size are shown only for finished backups
		if (5 == record.msgType) {
			// The run length is endTime minus the start timestamp, e.g. a start of 1000 and an end
			// of 61000 give 60000, which is formatted together with the size.
			long duration = record.endTime - record.timestamp;
			holder.durationView.setVisibility(View.VISIBLE);
			holder.durationView.setText(BackupUtils.formatDurationAndSize(context, duration, record.size));
		} else {
			holder.durationView.setVisibility(View.GONE);
		}

		// The content text depends on count. With 0 it is described as type "1", with 1 the
		// record's content is read as a type code, and with more it is blank.
		if (record.count == 0) {

			String s = describeType(context, "1");
			holder.contentView.setText(s);
		} else if (record.count == 1) {
			String s = describeType(context, record.content);
			holder.contentView.setText(s);
		} else {
			holder.contentView.setText("");
		}
	}

	/**
	 * Builds a newline-separated list of backup parts. Type "0" gives two lines, "1" gives three,
	 * and "2" or "3" give four. Any other code gives "".
	 */
	private String describeType(Context context, String type) {
		String desc = "";
		if (type.equals("0")) {
			desc = context.getString(R.string.Key_6247_basic_information) + "\n";
			desc += context.getString(R.string.Key_6249_sent_received_attachments);

		} else if (type.equals("1")) {
			desc = context.getString(R.string.Key_6247_basic_information) + "\n";
			desc += context.getString(R.string.Key_6351_notes_password_manager) + "\n";
			desc += context.getString(R.string.Key_6249_sent_received_attachments);
		} else if (type.equals("3") || type.equals("2")) {
			desc = context.getString(R.string.Key_6247_basic_information) + "\n";
			desc += context.getString(R.string.Key_6351_notes_password_manager) + "\n";
			desc += context.getString(R.string.Key_6249_sent_received_attachments) + "\n";
			desc += context.getString(R.string.Key_6250_media_in_cysano_vault);
		}

		return desc;
	}

	private View inflateView(View view) {
		HistoryItemHolder holder = null;
		// A holder is created and tagged only for freshly inflated rows. Recycled rows already
		// carry theirs.
		if (view == null) {
			holder = new HistoryItemHolder();
			view = inflater.inflate(R.layout.view_backup_history_item, null);

			holder.timeView = (TextView) view.findViewById(R.id.back_item_time);
			holder.typeView = (TextView) view.findViewById(R.id.back_item_type);
			holder.durationView = (TextView) view.findViewById(R.id.back_item_duration_size);
			holder.contentView = (TextView) view.findViewById(R.id.back_item_content);

			view.setTag(holder);
		} else {
			holder = (HistoryItemHolder) view.getTag();
		}
		return view;
	}

	class HistoryItemHolder {
		TextView timeView;
		TextView typeView;
		TextView durationView;
		TextView contentView;
	}
}
