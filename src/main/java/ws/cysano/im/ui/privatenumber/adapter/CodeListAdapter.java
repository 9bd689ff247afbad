/*
 * Feeds a list view with CodeBean rows like CodeAdapter, and adds city names, a divider between
 * rows, and methods to replace or empty the data. In single mode the rows come from the list
 * passed to setCodes, which the adapter keeps by reference. setCheckedStates switches to multi
 * mode and snapshots a caller map's keys as the rows. toggleSelection marks one code true in that
 * map and the previous one false, and bindView reads the map back to check each toggle.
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

public class CodeListAdapter extends ItemAdapter {
	private boolean multiSelect;
	private List<CodeBean> codes ;
	private CodeBean selectedCode;

	/**
	 * Shared with the caller by reference, so toggleSelection and clearAll change the caller's
	 * map.
	 */
	private LinkedHashMap<CodeBean, Boolean> checkedStates;
	private List<CodeBean> selectableCodes ;
	private Context context;

	public CodeListAdapter(Context context) {
		super(context, R.layout.view_private_country_code_item_new);
		this.context = context;
		codes = new ArrayList<CodeBean>();
		selectableCodes = new ArrayList<CodeBean>();
	}

	@Override
	public Object getItem(int position) {
		return getCodeAt(position);
	}

	/**
	 * Empties both row lists, including a list handed to setCodes. The map, mode and selection are
	 * reset only when a map was set; without one, multiSelect keeps its value.
	 */
	public void clearAll() {
		codes.clear();
		selectableCodes.clear();
		if (checkedStates != null) {
			checkedStates.clear();
			multiSelect = false;
			if (selectedCode != null) {
				selectedCode = null;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * A different previous list is emptied before it is replaced, so a list passed in earlier is
	 * cleared too. The adapter then shares the caller's list and returns to single mode.
	 */
	public void setCodes(List<CodeBean> codes) {
		if (this.codes != codes) {
			this.codes.clear();
		}
		this.codes = codes;
		multiSelect = false;
		notifyDataSetChanged();
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public boolean getMultiSelect() {
		return multiSelect;
	}

	/**
	 * Must run before any multi-mode bind or toggle, since both read checkedStates; the rows
	 * follow the map's insertion order.
	 */
	public void setCheckedStates(LinkedHashMap<CodeBean, Boolean> checkedStates) {
		this.checkedStates = checkedStates;
		multiSelect = true;
		selectableCodes.clear();
		selectableCodes.addAll(checkedStates.keySet());
		notifyDataSetChanged();
	}

	/**
	 * Unlike a toggle, a tap always selects. The previous code is set false and the tapped one
	 * true, so tapping the selected code again keeps it selected.
	 */
	public void toggleSelection(int position) {
		if (selectedCode != null) {
			checkedStates.put(selectedCode, false);
		}
		selectedCode = getCodeAt(position);
		checkedStates.put(selectedCode, true);
		notifyDataSetChanged();
	}

	public CodeBean getSelectedCode() {
		return selectedCode;
	}

	@Override
	public int getCount() {
		// Both getCount and getCodeAt pick the list by multiSelect, so binding indexes the same
		// list that was counted.
		return multiSelect ? selectableCodes.size() : codes.size();
	}

	public CodeBean getCodeAt(int position) {
		return multiSelect ? selectableCodes.get(position) : codes.get(position);
	}


	@Override
	public ItemHolder createViewHolder(View view) {
		return new CityCodeViewHolder(view);
	}

	private class CityCodeViewHolder extends ItemHolder {
		private TextView codeText;
		private TextView phoneText, cityText;
		private ToggleButton selectToggle;
		private RelativeLayout phoneRow;
		private ImageView nextIcon;
		private ImageView divider;
		public CityCodeViewHolder (View convertView) {
			super(convertView);
			codeText = (TextView) convertView.findViewById(R.id.tv_code);
			phoneText = (TextView) convertView.findViewById(R.id.tv_phone);
			phoneRow = (RelativeLayout) convertView.findViewById(R.id.rl_phone);
			selectToggle = (ToggleButton) convertView.findViewById(R.id.tb_select);
			nextIcon = (ImageView) convertView.findViewById(R.id.iv_next);
			cityText = (TextView) convertView.findViewById(R.id.tv_city_name);
			divider = (ImageView) convertView.findViewById(R.id.null_imageView);
		}

		@Override
		protected void bindView(int position, View view, ViewGroup parent) {
			try {
				CodeBean code = getCodeAt(position);
				view.setBackgroundResource(R.drawable.chat_listitem_background);
				if (multiSelect) {
					if (code.enabled) {
						nextIcon.setVisibility(View.VISIBLE);
						// For enabled local codes the toggle is removed entirely (GONE) and the
						// next arrow shown; foreign codes keep an invisible toggle that still
						// takes space.
						selectToggle.setVisibility(code.isForeign() ? View.INVISIBLE : View.GONE);
					}
					codeText.setVisibility(View.GONE);
					phoneRow.setVisibility(View.VISIBLE);
					if (checkedStates.containsKey(code) && checkedStates.get(code)) {
						selectToggle.setChecked(true);
					} else {
						selectToggle.setChecked(false);
					}
					phoneText.setText(code.isForeign() ? code.formatInternational() : code.formatNumberWithDashes());
					// cityText is made visible only for non-foreign codes, but its text is set for
					// every code.
					if (!code.isForeign()) cityText.setVisibility(View.VISIBLE);
					cityText.setText(code.cityName);
					// Hides the divider under the last row only. With 5 rows, position 4 hides it
					// and positions 0 to 3 show it.
					if (getCount() - 1 == position) {
						divider.setVisibility(View.GONE);
					} else {
						divider.setVisibility(View.VISIBLE);
					}
				} else {
					// Enabled codes show a masked number with the arrow. Disabled codes show a
					// single line from note, areaCode and remark, with the city hidden.
					if (code.enabled) {
						phoneRow.setVisibility(View.VISIBLE);
						nextIcon.setVisibility(View.VISIBLE);
						selectToggle.setVisibility(View.GONE);
						codeText.setVisibility(View.GONE);
						cityText.setVisibility(View.GONE);
						phoneText.setText(code.formatMaskedNumber());
					} else {
						codeText.setText(codeText.getContext().getString(R.string.private_code_format, code.note, code.areaCode, code.remark));
						codeText.setVisibility(View.VISIBLE);
						phoneRow.setVisibility(View.GONE);
						cityText.setVisibility(View.GONE);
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
