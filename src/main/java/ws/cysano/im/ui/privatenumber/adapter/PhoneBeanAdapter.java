/*
 * Binds a list of PhoneBean records to rows that show a name, a number, an expiry line and a
 * status icon. setPhones adopts the caller's list, and getCount and getPhoneAt read it directly.
 * bindView first fills the name and number, then the expiry text from expireTime. A switch on
 * sortIndex then picks the icon, extra labels and which lines stay visible. Cases 0 and 4 also
 * decide a low-plan marker from the plan code and limits.
 */
package ws.cysano.im.ui.privatenumber.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.view.ItemAdapter;
import ws.cysano.im.ui.view.ItemHolder;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class PhoneBeanAdapter extends ItemAdapter {
	private List<PhoneBean> phones = new ArrayList<PhoneBean>();
	private Context context;

	public PhoneBeanAdapter(Context context) {
		super(context, R.layout.view_private_phone_number_manager_item);
		this.context = context;
	}

	@Override
	public Object getItem(int position) {
		return getPhoneAt(position);
	}

	/**
	 * A different previous list is emptied before the caller's list is adopted, so a list passed
	 * in earlier is cleared too; passing the same list again only refreshes.
	 */
	public void setPhones(List<PhoneBean> phones) {
		if (this.phones != phones) {
			this.phones.clear();
		}
		this.phones = phones;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return phones.size();
	}

	public PhoneBean getPhoneAt(int position) {
		return phones.get(position);
	}

	@Override
	public ItemHolder createViewHolder(View view) {
		return new PhoneViewHolder(view);
	}

	private class PhoneViewHolder extends ItemHolder {
		private LinearLayout rowBackground;

		private TextView nameText;
		private TextView numberText;
		private TextView dateText;

		private ImageView typeIcon;
		private ImageView deleteIcon;

		public PhoneViewHolder(View convertView) {
			super(convertView);
			nameText = (TextView) convertView.findViewById(R.id.tv_name);
			numberText = (TextView) convertView.findViewById(R.id.tv_phone);
			dateText = (TextView) convertView.findViewById(R.id.tv_date);
			typeIcon = (ImageView) convertView.findViewById(R.id.iv_type);
			deleteIcon = (ImageView) convertView.findViewById(R.id.iv_delete);
			rowBackground = (LinearLayout) convertView.findViewById(R.id.ll_bg);
		}

		@Override
		protected void bindView(int position, View convertView, ViewGroup parent) {
			int notValidID = R.drawable.icon_not_valid;
			PhoneBean phone = getPhoneAt(position);
			rowBackground.setBackgroundResource(R.drawable.chat_listitem_background);
			// The alternate background applies only when sortIndex and serviceFlag are both 0.
			if (phone.sortIndex == 0 && phone.serviceFlag == 0) {
				rowBackground.setBackgroundResource(R.drawable.chat_listitem_new_background);
			}
			if (phone.sortIndex == 8) { // gift entry
				nameText.setVisibility(View.VISIBLE);
				nameText.setText(phone.memo);
				numberText.setText(context.getString(R.string.receive_gift_choose_number));
			} else {
				if (StringUtil.isEmpty(phone.displayName)) {
					nameText.setVisibility(View.GONE);
				} else {
					nameText.setVisibility(View.VISIBLE);
					nameText.setText(phone.displayName);
				}
				if (!StringUtil.isEmpty(phone.phoneNumber)) {
					numberText.setText(phone.formatLocalNumber());
				} else {
					numberText.setText("");
				}
			}
			// The date line starts hidden on every bind; only cases 0, 2, 3 and 4 of the switch
			// show it, and cases 2 and 3 replace the text set here.
			dateText.setVisibility(View.GONE);
			// The cast truncates toward zero, so an expireTime of 0.9 or -0.5 becomes 0 and reads
			// as expired.
			if ((long) phone.expireTime <= 0) { // phone number is expired
				dateText.setTextColor(context.getResources().getColor(R.color.red));
				dateText.setText(R.string.private_text_expired);
			} else {
				dateText.setTextColor(context.getResources().getColor(R.color.color_59));
				dateText.setText(context.getString(R.string.private_text_expireTime,
						DateUtil.millisToDays((long) phone.expireTime)));
			}

			// Reset before the switch because case 3 turns the name red and the low-plan icon sits
			// on the number; a reused row would otherwise keep them.
			nameText.setTextColor(Color.BLACK);
			numberText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			switch (phone.sortIndex) {
				case 0:
				case 4:
					// An expireTime of exactly -0.5 keeps the date hidden, although it reads as
					// expired above.
					if (phone.expireTime != -0.5) {
						dateText.setVisibility(View.VISIBLE);
					}
					if (phone.suspendFlag) { // phone number is suspended
						if (phone.primaryFlag)
							typeIcon.setImageResource(R.drawable.icon_main_suspend);
						else
							typeIcon.setImageResource(R.drawable.icon_pause_small);
					} else { // phone number is not suspended
						// sortIndex 4 never gets the active icons, whatever expireTime holds.
						if (phone.sortIndex != 4) {
							if ((long) phone.expireTime > 0) {
								typeIcon.setImageResource(phone.primaryFlag ? R.drawable.icon_main
										: R.drawable.icon_list_num);
							} else {
								typeIcon.setImageResource(phone.primaryFlag ?
										R.drawable.icon_main_expired : notValidID);
							}
						} else {
							typeIcon.setImageResource(phone.primaryFlag ?
									R.drawable.icon_main_expired : notValidID);
						}
					}
					// For the two plan codes named here, only greetingType under 10 adds the
					// low-plan icon. Other plans add it when greetingType or callLimit is under
					// 10. Example: greetingType 20 with callLimit 5 shows the icon only for other
					// plans.
					if (!StringUtil.isEmpty(phone.planCode) && (phone.planCode.equals("CM_AND_IAP_CALLINGPLAN_11") || phone.planCode.equals("CM_AND_NEWCALLINGPLAN_01"))) {
						if (phone.greetingType < 10) {
							numberText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_low_plan, 0);
						} else {
							numberText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						}
					} else {
						if (phone.greetingType < 10 || phone.callLimit < 10) {
							numberText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_low_plan, 0);
						}
					}
					break;
				case 1:
				case 5: // applying
					nameText.setVisibility(View.VISIBLE);
					nameText.setText(R.string.private_applying);
					typeIcon.setImageResource(R.drawable.icon_not_valid);
					break;
				case 2: // number needs to be reselected
					nameText.setVisibility(View.VISIBLE);
					nameText.setText(R.string.private_callplan_valid_number_invalid);
					// The date line is reused here for the reselect prompt, coloured red.
					dateText.setVisibility(View.VISIBLE);
					dateText.setText(context.getString(R.string.private_reselect));
					typeIcon.setImageResource(R.drawable.icon_not_valid);
					dateText.setTextColor(context.getResources().getColor(R.color.red));
					break;
				case 3: // failure
					nameText.setTextColor(Color.RED);
					nameText.setVisibility(View.VISIBLE);
					nameText.setText(R.string.private_phone_failure);
					typeIcon.setImageResource(R.drawable.icon_not_valid);
					dateText.setVisibility(View.VISIBLE);
					// updateTime is formatted into the order-number text.
					dateText.setText(context.getString(R.string.private_order_no, phone.updateTime));
					break;
				case 6: // reapplying
					nameText.setVisibility(View.VISIBLE);
					nameText.setText(R.string.private_reapplying);
					typeIcon.setImageResource(R.drawable.icon_not_valid);
					break;
				case 7: // number invalid
					nameText.setVisibility(View.VISIBLE);
					nameText.setText(R.string.private_callplan_valid_number_invalid);
					if (phone.suspendFlag) {
						typeIcon.setImageResource(R.drawable.icon_pause_small);
					} else {
						// A suspended invalid number shows the pause icon whether or not it is
						// primary.
						typeIcon.setImageResource(phone.primaryFlag ? R.drawable.icon_main_expired : notValidID);
					}
					break;
				case 8: // gift entry
					typeIcon.setImageResource(R.drawable.sms_icon_gift);
					break;
				default:
					break;
			}
		}
	}

}
