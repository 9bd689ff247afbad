/*
 * Lists phones with a secondary line whose content depends on mode: hidden, remaining minutes from
 * greetingType, or remaining texts from callLimit, unless the plan code marks an unlimited plan.
 * setPhones swaps in the caller's list, and getCount, getPhone and bindView all read that list
 * directly.
 */
package ws.cysano.im.ui.privatenumber.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.view.ItemAdapter;
import ws.cysano.im.ui.view.ItemHolder;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Displays phone numbers with their remaining minutes or texts.
 */
public class PhoneNumberAdapter2 extends ItemAdapter {
	private List<PhoneBean> phones = new ArrayList<PhoneBean>();
	private int mode = 0;

	public PhoneNumberAdapter2(Context context) {
		super(context, R.layout.view_private_send_phone_number_item);
	}

	/**
	 * A different list empties the previously held one first. The new list is kept by reference
	 * rather than copied, so later edits by the caller show after the next refresh.
	 */
	public void setPhones(List<PhoneBean> phoneList) {
		if (phones != phoneList) {
			phones.clear();
		}
		phones = phoneList;
		notifyDataSetChanged();
	}

	/**
	 * Sets what the valid text shows.
	 * 
	 * @param mode
	 *            0 hides it, 1 shows the remaining minutes, 2 shows the
	 *            remaining texts
	 */
	public void setMode(int mode) {
		// No refresh is triggered here, so a new mode shows only when rows are next bound.
		this.mode = mode;
	}

	@Override
	public int getCount() {
		return phones.size();
	}

	@Override
	public Object getItem(int position) {
		return getPhone(position);
	}

	public PhoneBean getPhone(int position) {
		return phones.get(position);
	}

	@Override
	public ItemHolder createViewHolder(View view) {
		return new PhoneNumberViewHolder(view);
	}

	private class PhoneNumberViewHolder extends ItemHolder {
		private TextView nameText;
		private TextView numberText;
		private TextView validText;
		public PhoneNumberViewHolder(View view) {
			super(view);
			nameText = (TextView) view.findViewById(R.id.tv_name);
			numberText = (TextView) view.findViewById(R.id.tv_phone);
			validText = (TextView) view.findViewById(R.id.tv_valid);
		}

		@Override
		protected void bindView(int position, View view, ViewGroup parent) {
			PhoneBean phone = getPhone(position);
			nameText.setText(phone.displayName);
			numberText.setText(phone.formatLocalNumber());
			// This visibility lasts only for modes 1 and 2. Mode 0 hides the line anyway, and any
			// other mode leaves the text from the row's previous bind.
			if (!StringUtil.isEmpty(phone.phoneNumber)) {
				validText.setVisibility(View.VISIBLE);
			} else {
				validText.setVisibility(View.GONE);
			}

			switch (mode) {
			case 0:
				validText.setVisibility(View.GONE);
				break;

			case 1:
				validText.setText(context.getString(
						R.string.private_text_remain_mins,
						phone.greetingType));
				break;

			case 2:
				if (!StringUtil.isEmpty(phone.planCode)
						&& (phone.planCode.equals("CM_AND_IAP_CALLINGPLAN_11") || phone.planCode
								.equals("CM_AND_NEWCALLINGPLAN_01"))) {
					// Only these two plan codes show the unlimited label; every other code,
					// including an empty one, shows the callLimit count.
					validText.setText(R.string.private_text_unlimited);
				} else {
					validText.setText(context.getString(
							R.string.private_text_remain_texts,
							phone.callLimit));
				}
				break;
			}
		}
	}
}
