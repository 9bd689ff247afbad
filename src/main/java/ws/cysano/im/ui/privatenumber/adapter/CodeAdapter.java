/*
 * Feeds a list view with CodeBean rows in one of two modes. Single mode reads from the adapter's
 * own codes list. Multi-select mode reads from the keys of a checked-state map handed in by the
 * caller. setCheckedStates turns multi mode on and snapshots the map's keys; toggleSelection then
 * writes true and false into that same map and tracks the current pick in selectedCode. getCount,
 * getCodeAt and the view holder's bindView all branch on multiSelect, so they index the same list.
 */
package ws.cysano.im.ui.privatenumber.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.ui.view.ItemAdapter;
import ws.cysano.im.ui.view.ItemHolder;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class CodeAdapter extends ItemAdapter {
	private boolean multiSelect;
	private List<CodeBean> codes = new ArrayList<CodeBean>();
	private CodeBean selectedCode;

	/**
	 * Caller-owned map, kept by reference: toggleSelection writes flags into it and bindView reads
	 * them back to check each row's toggle.
	 */
	private LinkedHashMap<CodeBean, Boolean> checkedStates;
	/**
	 * Snapshot of the map's keys in its insertion order; it is the row source in multi mode and
	 * does not follow keys added to the map later.
	 */
	private List<CodeBean> selectableCodes = new ArrayList<CodeBean>();

	public CodeAdapter(Context context) {
		super(context, R.layout.view_private_country_code_item);
	}

	@Override
	public Object getItem(int position) {
		return getCodeAt(position);
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public boolean getMultiSelect() {
		return multiSelect;
	}

	/**
	 * Must run before any multi-mode bind or toggle, since both read checkedStates.
	 */
	public void setCheckedStates(LinkedHashMap<CodeBean, Boolean> checkedStates) {
		this.checkedStates = checkedStates;
		multiSelect = true;
		selectableCodes.clear();
		selectableCodes.addAll(checkedStates.keySet());
		notifyDataSetChanged();
	}

	/**
	 * Clears the old pick's flag first, then deselects if the same code was tapped again or marks
	 * the new one. Example: with A picked, tapping B sets A false and B true; tapping B again sets
	 * B false and leaves selectedCode null.
	 */
	public void toggleSelection(int position) {
		if (selectedCode != null) {
			checkedStates.put(selectedCode, false);
		}
		if (selectedCode != null && selectedCode.equals(getCodeAt(position))) {
			selectedCode = null;
		} else {
			selectedCode = getCodeAt(position);
			checkedStates.put(selectedCode, true);
		}
		notifyDataSetChanged();
	}

	public CodeBean getSelectedCode() {
		return selectedCode;
	}

	@Override
	public int getCount() {
		// Flipping setMultiSelect alone changes which list positions refer to, so a refresh must
		// follow.
		return multiSelect ? selectableCodes.size() : codes.size();
	}

	public CodeBean getCodeAt(int position) {
		return multiSelect ? selectableCodes.get(position) : codes.get(position);
	}

	@Override
	public ItemHolder createViewHolder(View view) {
		return new CodeViewHolder(view);
	}

	private class CodeViewHolder extends ItemHolder {
		private TextView codeText;

		private TextView phoneText;
		private RelativeLayout phoneRow;

		private ToggleButton selectToggle;

		private ImageView nextIcon;

		public CodeViewHolder(View convertView) {
			super(convertView);
			codeText = (TextView) convertView.findViewById(R.id.tv_code);
			phoneText = (TextView) convertView.findViewById(R.id.tv_phone);
			phoneRow = (RelativeLayout) convertView.findViewById(R.id.rl_phone);
			selectToggle = (ToggleButton) convertView.findViewById(R.id.tb_select);
			nextIcon = (ImageView) convertView.findViewById(R.id.iv_next);
		}

		@Override
		protected void bindView(int position, View view, ViewGroup parent) {
			// An exception while binding, such as a position past the end of the list, is logged
			// and the row is left partly bound.
			try {
				CodeBean code = getCodeAt(position);
				view.setBackgroundResource(R.drawable.chat_listitem_background);
				if (multiSelect) {
					if (code.enabled) {
						nextIcon.setVisibility(View.GONE);
						// INVISIBLE hides a foreign code's toggle but keeps its layout space,
						// unlike GONE.
						selectToggle.setVisibility(code.isForeign() ? View.INVISIBLE : View.VISIBLE);
					}
					codeText.setVisibility(View.GONE);
					phoneRow.setVisibility(View.VISIBLE);
					if (checkedStates.containsKey(code) && checkedStates.get(code)) {
						selectToggle.setChecked(true);
					} else {
						selectToggle.setChecked(false);
					}

					// Even positions get the alternate background and odd ones keep the default
					// set above, so positions 0, 2 and 4 differ from 1 and 3.
					if (position % 2 == 0) {
						view.setBackgroundResource(R.drawable.list_item_background);
					}
					phoneText.setText(code.isForeign() ? code.formatInternational() : code.formatNumberWithDashes());
				} else {
					// Enabled codes show a masked number with the next arrow. Disabled codes
					// instead show one text line built from note, areaCode and remark.
					if (code.enabled) {
						phoneRow.setVisibility(View.VISIBLE);
						nextIcon.setVisibility(View.VISIBLE);

						selectToggle.setVisibility(View.GONE);
						codeText.setVisibility(View.GONE);
						phoneText.setText(code.formatMaskedNumber());
					} else {
						codeText.setText(codeText.getContext().getString(R.string.private_code_format, code.note, code.areaCode, code.remark));
						codeText.setVisibility(View.VISIBLE);
						phoneRow.setVisibility(View.GONE);
					}
				}
				// Runs after both branches, so a foreign code's toggle ends up invisible whichever
				// mode set it.
				if (code.isForeign()) {
					selectToggle.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				Logger.log("PrivateSelectCodeAdapter", e.toString());
			}
		}
	}
}
