/*
 * Binds a list of phone plans into rows that show the number, the remaining allowance, the expiry
 * and a refill control. setData copies the caller's list into phones and stores a query type;
 * getCount and getPhone then serve the holder's bindView, which reads one PhoneBean per row.
 * bindView picks its path from filterString. The plan path colours low counts red and sets
 * isNeedShowRefillBtn, while the "is_show_sim" path shows a plain row, and the flag then decides
 * whether the refill text is finally visible. Clicks on the row background and on the refill text
 * all go to the single itemClickListener, each tagged with the row's PhoneBean.
 */
package ws.cysano.im.ui.privatenumber.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.view.ItemAdapter;
import ws.cysano.im.ui.view.ItemHolder;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Displays the phone numbers with their state information.
 */
public class ManagePhoneAdapter extends ItemAdapter {

	/**
	 * setData clears and refills this list, so later edits to the list passed in do not reach the
	 * rows.
	 */
	private List<PhoneBean> phones = new ArrayList<PhoneBean>();
	private View.OnClickListener itemClickListener;
	private String queryType;

	private Context context;

	public ManagePhoneAdapter(Context context) {
		super(context, R.layout.view_select_phone_number_to_use_manager_item);
		this.context = context;
		// Starts empty so that the equals checks in bindView have a string to compare before
		// setData is first called.
		queryType = "";
	}

	public void setData(List<PhoneBean> phones, String type) {
		this.phones.clear();
		this.phones.addAll(phones);
		this.queryType = type;

		notifyDataSetChanged();
	}

	public void setItemClickListener(View.OnClickListener listener) {
		itemClickListener = listener;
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
		return new ManagePhoneViewHolder(view);
	}

	/**
	 * Each of these three helpers wraps the row view in a fresh holder only to reach its child
	 * views, then applies one visibility combination. The default form shows the default status
	 * and the remaining text, the problem form swaps the default status for the problem status,
	 * and the no-refill form shows the default status but hides the remaining text.
	 */
	private void showDefaultStatus(View convertView) {
		ManagePhoneViewHolder holder = new ManagePhoneViewHolder(convertView);

		holder.defaultStatusLayout.setVisibility(View.VISIBLE);
		holder.problemStatusLayout.setVisibility(View.GONE);
		holder.remainingText.setVisibility(View.VISIBLE);
	}

	private void showProblemStatus(View convertView) {
		ManagePhoneViewHolder holder = new ManagePhoneViewHolder(convertView);

		holder.defaultStatusLayout.setVisibility(View.GONE);
		holder.problemStatusLayout.setVisibility(View.VISIBLE);
		holder.remainingText.setVisibility(View.VISIBLE);
	}

	private void showDefaultNoRefill(View convertView) {
		ManagePhoneViewHolder holder = new ManagePhoneViewHolder(convertView);

		holder.defaultStatusLayout.setVisibility(View.VISIBLE);
		holder.problemStatusLayout.setVisibility(View.GONE);
		holder.remainingText.setVisibility(View.GONE);
	}

	private class ManagePhoneViewHolder extends ItemHolder {
		private RelativeLayout background;
		private TextView nameText;
		private TextView numberText;
		private ImageView typeImage;
		private TextView expirationText;
		private TextView remainingText;
		private TextView refillText;
		private ImageView bottomLine;

		private RelativeLayout defaultStatusLayout;
		private TextView defaultStatusText;
		private RelativeLayout problemStatusLayout;
		private TextView problemStatusText;

		public ManagePhoneViewHolder(View view) {
			super(view);

			nameText = (TextView) view.findViewById(R.id.tv_phone_name);
			numberText = (TextView) view.findViewById(R.id.tv_phone_number);
			expirationText = (TextView) view
					.findViewById(R.id.tv_phone_expiration);
			remainingText = (TextView) view
					.findViewById(R.id.tv_phone_text_min);
			refillText = (TextView) view.findViewById(R.id.tv_refill);
			typeImage = (ImageView) view.findViewById(R.id.iv_phone_type);
			background = (RelativeLayout) view.findViewById(R.id.ll_bg);

			defaultStatusLayout = (RelativeLayout) view
					.findViewById(R.id.rl_status_default);
			defaultStatusText = (TextView) view
					.findViewById(R.id.tv_default_status);
			problemStatusLayout = (RelativeLayout) view
					.findViewById(R.id.rl_status_problem);
			problemStatusText = (TextView) view
					.findViewById(R.id.tv_status_problem_status);

			bottomLine = (ImageView) view.findViewById(R.id.bottom_line);

		}

		@Override
		protected void bindView(int position, View view, ViewGroup parent) {
			PhoneBean phone = getPhone(position);
			boolean isNeedShowRefillBtn = false;
			view.setVisibility(View.VISIBLE);
			numberText.setVisibility(View.VISIBLE);
			// The PhoneBean is stored as a tag keyed by the background's own id, so
			// itemClickListener can recover which phone was tapped; refillText later uses the same
			// scheme with its own id.
			background.setTag(background.getId(), phone);
			background.setOnClickListener(itemClickListener);

			if (StringUtil.isEmpty(phone.displayName)) {
				nameText.setVisibility(View.GONE);

			} else {
				nameText.setVisibility(View.VISIBLE);
				nameText.setText(phone.displayName);
			}

			if (!StringUtil.isEmpty(phone.phoneNumber)) {
				if (phone.isForeign()) {
					numberText.setText(phone.formatInternationalNumber());
				} else {
					numberText.setText(phone.formatLocalNumber());
				}
			} else {
				numberText.setText("");
			}

			// Any filterString other than exactly "is_show_sim", including an empty one, takes the
			// plan path; only that exact value reaches the plain-row branch below.
			if (StringUtil.isEmpty(phone.filterString)
					|| !phone.filterString.equals("is_show_sim")) {
				refillText.setVisibility(View.VISIBLE);
				long lefTime = (long) phone.expireTime;
				// When no time is left, the whole row is hidden, although it still counts in
				// getCount, and all text and status updates for it are skipped.
				if (lefTime <= 0) {
					view.setVisibility(View.GONE);
				} else {
					// greetingType fills the minutes count and callLimit fills the texts count in
					// the strings below.
					int leftMin = phone.greetingType;
					int lefText = phone.callLimit;

					// Any exception in this block, such as one from a null planCode, is printed
					// and binding continues with the expiry date; remainingText then keeps
					// whatever it showed before.
					try {
						// Plan type is package
						if (phone.planCode
								.equals("CM_AND_IAP_CALLINGPLAN_11")
								|| phone.planCode
										.equals("CM_AND_NEWCALLINGPLAN_01")) {
							String remainTextTemp = context.getString(
									R.string.private_best_notice_desc_package,
									leftMin);
							SpannableStringBuilder styleRemainText = new SpannableStringBuilder(
									remainTextTemp);
							// Colours the first occurrence of the number in the formatted text,
							// two characters wide for 10 and one otherwise. For example, leftMin 7
							// found at index 12 colours only index 12.
							if (leftMin <= 10) {
								int ch = remainTextTemp.indexOf(leftMin + "");
								ForegroundColorSpan redSingStartForMin = new ForegroundColorSpan(
										Color.RED);
								styleRemainText.setSpan(redSingStartForMin, ch,
										ch + (leftMin == 10 ? 2 : 1),
										Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
								isNeedShowRefillBtn = true;
							}
							remainingText.setText(styleRemainText);
						} else {
							// Voice plus text
							String remainTextTemp = context.getString(
									R.string.Key_5089_number_call_plan, lefText,
									leftMin);
							SpannableStringBuilder styleRemainText = new SpannableStringBuilder(
									remainTextTemp);

							if (leftMin <= 10) {
								int chVoices = remainTextTemp
										.indexOf(context
												.getString(R.string.number_call_voices_suffix));
								ForegroundColorSpan redSingStartForMin = new ForegroundColorSpan(
										Color.RED);
								// The red span ends one character before the suffix and covers the
								// one or two characters before that gap; for example, a suffix at
								// index 20 with leftMin 7 colours index 18. A missing suffix gives
								// -1 and a negative start, so no span is set, but the refill flag
								// is still raised.
								if (chVoices - 1 - (leftMin == 10 ? 2 : 1) >= 0) {
									styleRemainText
											.setSpan(
													redSingStartForMin,
													chVoices
															- 1
															- (leftMin == 10 ? 2
																	: 1),
													chVoices - 1,
													Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
								}
								isNeedShowRefillBtn = true;
							}

							// Applies the same rule to the texts count, located by the texts
							// suffix.
							if (lefText <= 10) {
								int chMins = remainTextTemp
										.indexOf(context
												.getString(R.string.number_call_text_suffix));
								ForegroundColorSpan redSingStartForTex = new ForegroundColorSpan(
										Color.RED);
								if (chMins - 1 - (lefText == 10 ? 2 : 1) >= 0) {
									styleRemainText.setSpan(
											redSingStartForTex,
											chMins - 1
													- (lefText == 10 ? 2 : 1),
											chMins - 1,
											Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
								}
								isNeedShowRefillBtn = true;
							}
							remainingText.setText(styleRemainText);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					int remainDays = DateUtil.millisToDays(lefTime);
					String expiryDateTemp = context.getString(
							R.string.private_text_expireTime, remainDays);
					// Three days or fewer colours one character at the first occurrence of the day
					// count and asks for the refill control; for example, 2 days colours that "2".
					if (remainDays <= 3) {
						SpannableStringBuilder styleDateText = new SpannableStringBuilder(
								expiryDateTemp);
						int ch = expiryDateTemp.indexOf(remainDays + "");
						ForegroundColorSpan redSingStart = new ForegroundColorSpan(
								Color.RED);
						styleDateText.setSpan(redSingStart, ch, ch + 1,
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						expirationText.setText(styleDateText);
						isNeedShowRefillBtn = true;
					} else {
						expirationText.setText(expiryDateTemp);
					}

					// Only sortIndex 0 wires the refill text to the click listener and sets the
					// status layouts. Any other value clears the refill tag and listener, although
					// the refill text can still be made visible below.
					switch (phone.sortIndex) {
					case 0:
						if (phone.primaryFlag) {
							typeImage.setVisibility(View.VISIBLE);
							typeImage.setImageResource(R.drawable.icon_main);
						} else {
							typeImage.setVisibility(View.GONE);
						}

						refillText.setVisibility(View.VISIBLE);
						refillText.setTag(refillText.getId(), phone);
						refillText.setOnClickListener(itemClickListener);

						expirationText.setTextColor(context.getResources()
								.getColor(R.color.color_aaaaaa));

						// A suspended number shows the problem status
						if (phone.suspendFlag) {
							showProblemStatus(view);
						} else {
							showDefaultStatus(view);
							// The default status background changes only when queryType is exactly
							// "query_text" or "query_min"; any other value leaves it as it was.
							if (queryType.equals("query_text")) {
								defaultStatusText
										.setBackgroundResource(R.drawable.icon_package_text);
							} else if (queryType.equals("query_min")) {
								defaultStatusText
										.setBackgroundResource(R.drawable.icon_package_minute);
							}
						}
						break;
					default:
						refillText.setTag(refillText.getId(), null);
						refillText.setOnClickListener(null);
						break;
					}
				}
			} else {
				// The SIM row shows no remaining text, has no refill handler and is never flagged
				// for refill, whatever its counts.
				showDefaultNoRefill(view);
				refillText.setOnClickListener(null);
				typeImage.setImageResource(R.drawable.icon_my_phone);

				if (StringUtil.isEmpty(phone.phoneNumber)) {
					numberText.setVisibility(View.GONE);
				} else {
					numberText.setVisibility(View.VISIBLE);
				}
				if (queryType.equals("query_text")) {
					defaultStatusText
							.setBackgroundResource(R.drawable.icon_package_text);
				}
				refillText.setVisibility(View.GONE);
				isNeedShowRefillBtn = false;
			}

			// The flag overrides every earlier refill visibility, so the refill text shows only
			// when a count or the expiry crossed its threshold on the plan path.
			if (isNeedShowRefillBtn) {
				refillText.setVisibility(View.VISIBLE);
			} else {
				refillText.setVisibility(View.GONE);
			}

			// Runs for every row, so the default status text ends up hidden whichever branch ran
			// above.
			defaultStatusText.setVisibility(View.GONE);

			// Only the last position changes the bottom line, and that change is to hide it.
			if (position == getCount() - 1) {
				bottomLine.setVisibility(View.GONE);
			}
		}
	}
}
