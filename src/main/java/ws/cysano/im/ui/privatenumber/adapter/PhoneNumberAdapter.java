/*
 * Lists the user's phone numbers and plan entries, one row per PhoneBean. A row shows the number,
 * the name, the remaining calling and texting counts, the days left before expiry, and a status
 * area chosen by the bean's sortIndex. setPhones swaps in the caller's list and notifies the view,
 * and bindView then fills each row, hiding it completely when expireTime is zero or less. The row
 * background and the refill text both hold their bean as a tag under their own view id and share
 * the listener from setItemClickListener, so the listener can read the bean back with
 * getTag(view.getId()). Three helper methods toggle the default, problem and text-min views for a
 * given row.
 */
package ws.cysano.im.ui.privatenumber.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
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
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.DateUtil;
import ws.cysano.privatecall.R;

public class PhoneNumberAdapter extends ItemAdapter {

    private Context context;
    private Paint paint;
    private List<PhoneBean> phones;
    /**
     * The same listener goes to the row background and to the refill text of case-0 rows. Each of
     * those views holds its PhoneBean as a tag keyed by its own id.
     */
    private View.OnClickListener itemClickListener;

    @Override
    public Object getItem(int position) {
        return getPhone(position);
    }

    public PhoneNumberAdapter(Context context) {
        super(context, R.layout.view_phone_number_manager_item);
        phones = new ArrayList<PhoneBean>();
        this.context = context;
        paint = new Paint();
    }

    /**
     * Empties the old list unless it is the caller's list, then keeps the caller's list by
     * reference. It must not be null, since getCount calls size() on it.
     */
    public void setPhones(List<PhoneBean> phones) {
        if (this.phones != phones) {
            this.phones.clear();
        }
        this.phones = phones;
        notifyDataSetChanged();
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        return phones.size();
    }

    public PhoneBean getPhone(int position) {
        return phones.get(position);
    }

    @Override
    public ItemHolder createViewHolder(View view) {
        return new PhoneNumberViewHolder(view);
    }

    /**
     * Each status helper wraps the row view in a new PhoneNumberViewHolder to reach the status
     * views by id, so it acts on whatever row view bindView passes in. This one hides the default
     * and problem layouts and the text-min line.
     */
    private void hideStatusViews(View view) {
        PhoneNumberViewHolder viewHolder = new PhoneNumberViewHolder(view);
        viewHolder.defaultStatusLayout.setVisibility(View.GONE);
        viewHolder.problemStatusLayout.setVisibility(View.GONE);
        viewHolder.textMinText.setVisibility(View.GONE);
    }

    /**
     * Default state: the default layout and the text-min line are shown, and the problem layout is
     * hidden.
     */
    private void showDefaultStatus(View view) {
        PhoneNumberViewHolder viewHolder = new PhoneNumberViewHolder(view);
        viewHolder.defaultStatusLayout.setVisibility(View.VISIBLE);
        viewHolder.problemStatusLayout.setVisibility(View.GONE);
        viewHolder.textMinText.setVisibility(View.VISIBLE);
    }

    /**
     * Problem state, which case 0 uses for suspended numbers: the problem layout and the text-min
     * line are shown, and the default layout is hidden.
     */
    private void showProblemStatus(View view) {
        PhoneNumberViewHolder viewHolder = new PhoneNumberViewHolder(view);
        viewHolder.defaultStatusLayout.setVisibility(View.GONE);
        viewHolder.problemStatusLayout.setVisibility(View.VISIBLE);
        viewHolder.textMinText.setVisibility(View.VISIBLE);
    }

    private class PhoneNumberViewHolder extends ItemHolder {

        private ImageView giftIcon;

        private TextView nameText;
        private TextView numberText;
        private TextView expirationText;
        private TextView textMinText;
        private TextView refillText;
        private TextView getNumberText;

        private ImageView typeIcon;
        private ImageView bottomLine;

        private RelativeLayout background;
        private RelativeLayout defaultStatusLayout;
        private TextView defaultStatusText;
        private RelativeLayout problemStatusLayout;
        private TextView problemStatusText;

        private RelativeLayout titleLayout;

        public PhoneNumberViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.tv_phone_name);
            numberText = (TextView) view.findViewById(R.id.tv_phone_number);
            expirationText = (TextView) view.findViewById(R.id.tv_phone_expiration);
            textMinText = (TextView) view.findViewById(R.id.tv_phone_text_min);
            refillText = (TextView) view.findViewById(R.id.tv_refill);
            typeIcon = (ImageView) view.findViewById(R.id.iv_phone_type);
            background = (RelativeLayout) view.findViewById(R.id.ll_bg);
            defaultStatusLayout = (RelativeLayout) view.findViewById(R.id.rl_status_default);
            defaultStatusText = (TextView) view.findViewById(R.id.tv_default_status);
            problemStatusLayout = (RelativeLayout) view.findViewById(R.id.rl_status_problem);
            problemStatusText = (TextView) view.findViewById(R.id.tv_status_problem_status);
            titleLayout = (RelativeLayout) view.findViewById(R.id.rl_title);
            getNumberText = (TextView) view.findViewById(R.id.tv_get_a_number);
            giftIcon = (ImageView) view.findViewById(R.id.gift_icon);
            bottomLine = (ImageView) view.findViewById(R.id.bottom_line);
        }

        @Override
        protected void bindView(int position, View view, ViewGroup parent) {
            final PhoneBean phoneBean = getPhone(position);

            // The background is reset to white first, and only a row with sortIndex 0 and
            // serviceFlag 0 then gets the highlighted background.
            background.setBackgroundResource(R.color.white);
            if (phoneBean.sortIndex == 0 && phoneBean.serviceFlag == 0) {
                background.setBackgroundResource(R.drawable.chat_listitem_new_background);
            }
            // The bean is tagged again on every bind, so a click always reaches the bean for the
            // row's current position.
            background.setTag(background.getId(), phoneBean);
            background.setOnClickListener(itemClickListener);

            // Hides the bottom line on the last row.
            if (position == getCount() - 1) {
                bottomLine.setVisibility(View.GONE);
            }
            // sortIndex 8 marks a gift entry: memo goes where the number would be and the name is
            // a fixed prompt. Other rows show displayName, hiding the name and the type icon when
            // it is empty. phoneNumber is formatted as international for foreign numbers and as
            // local otherwise.
            if (phoneBean.sortIndex == 8) {
                giftIcon.setVisibility(View.VISIBLE);
                numberText.setText(phoneBean.memo);
                nameText.setText(R.string.receive_gift_choose_number);
                refillText.setVisibility(View.GONE);
                numberText.setVisibility(View.VISIBLE);
            } else {
                giftIcon.setVisibility(View.GONE);
                if (StringUtil.isEmpty(phoneBean.displayName)) {
                    nameText.setVisibility(View.GONE);
                    typeIcon.setVisibility(View.INVISIBLE);
                } else {
                    nameText.setVisibility(View.VISIBLE);
                    nameText.setText(phoneBean.displayName);
                }
                if (!StringUtil.isEmpty(phoneBean.phoneNumber)) {
                    numberText.setText(phoneBean.isForeign() ? phoneBean.formatInternationalNumber() : phoneBean.formatLocalNumber());
                } else {
                    numberText.setText("");
                }
            }
            // expireTime is treated as the milliseconds left. At zero or below the whole row view
            // is hidden, and nothing else in the row is bound.
            long remainTimeMillis = (long) phoneBean.expireTime;
            if (remainTimeMillis <= 0) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                // remainCalling comes from greetingType and remainTexting from callLimit. Both
                // feed the plan text and its red highlights below.
                int remainCalling = phoneBean.greetingType;
                int remainTexting = phoneBean.callLimit;

                // Any exception while building the plan text, such as from a null planCode or a
                // span index out of range, is printed. textMinText then keeps whatever it showed
                // before.
                try {
                    // The two listed plan codes get a text with one count, and every other plan
                    // shows both the texting and the calling counts.
                    if (phoneBean.planCode.equals("CM_AND_IAP_CALLINGPLAN_11") || phoneBean.planCode.equals("CM_AND_NEWCALLINGPLAN_01")) {
                        String call_contant = context.getString(R.string.private_best_notice_desc_package, remainCalling);
                        SpannableStringBuilder ss = new SpannableStringBuilder(call_contant);

                        // At 10 or below, the count is coloured red at its first occurrence in the
                        // text, spanning two characters for 10 and one otherwise. For example, if
                        // the text begins with "7", indices 0 to 1 are coloured.
                        if (remainCalling <= 10) {
                            int textMinIndex = call_contant.indexOf("" + remainCalling);
                            ss.setSpan(new ForegroundColorSpan(Color.RED), textMinIndex, textMinIndex + (remainCalling == 10 ? 2 : 1), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                        textMinText.setText(ss);
                    } else {
                        String call_contant = context.getString(R.string.Key_5089_number_call_plan, remainTexting, remainCalling);
                        SpannableStringBuilder ss = new SpannableStringBuilder(call_contant);
                        // Highlight low remaining counts in red, only when the number precedes the suffix
                        if (remainCalling <= 10) {
                            // The span ends one character before the suffix, which leaves room for
                            // a separator after the number. For example, with the suffix at index
                            // 20, remainCalling 5 colours index 18, and 10 colours 17 to 18. The
                            // >= 0 check skips the span when the suffix is missing, where indexOf
                            // gives -1, or when it sits too near the start.
                            int textMinIndex = call_contant.indexOf(context.getString(R.string.number_call_voices_suffix));
                            if (textMinIndex - 1 - (remainCalling == 10 ? 2 : 1) >= 0) {
                                ss.setSpan(new ForegroundColorSpan(Color.RED), textMinIndex - 1 - (remainCalling == 10 ? 2 : 1), textMinIndex - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            }
                        }
                        // The texting count uses the same placement rule, measured back from the
                        // text suffix.
                        if (remainTexting <= 10) {
                            int textMinIndex = call_contant.indexOf(context.getString(R.string.number_call_text_suffix));
                            if (textMinIndex - 1 - (remainTexting == 10 ? 2 : 1) >= 0) {
                                ss.setSpan(new ForegroundColorSpan(Color.RED), textMinIndex - 1 - (remainTexting == 10 ? 2 : 1), textMinIndex - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            }
                        }
                        textMinText.setText(ss);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // At 3 days or fewer, one character at the first occurrence of the day count is
                // coloured red. Otherwise the text is set plainly in grey.
                int remainDays = DateUtil.millisToDays(remainTimeMillis);
                String expirationTime = context.getString(R.string.private_text_expireTime, remainDays);

                if (remainDays <= 3) {
                    SpannableStringBuilder ss = new SpannableStringBuilder(expirationTime);
                    int dayTempIndex = expirationTime.indexOf("" + remainDays);
                    ss.setSpan(new ForegroundColorSpan(Color.RED), dayTempIndex, dayTempIndex + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    expirationText.setText(ss);
                } else {
                    expirationText.setText(expirationTime);
                    expirationText.setTextColor(context.getResources().getColor(R.color.color_aaaaaa));
                }
                expirationText.setVisibility(View.VISIBLE);
                // The switch on sortIndex chooses the status layout, the refill link and the
                // labels. Values outside 0 to 8 match no case and set none of these.
                switch (phoneBean.sortIndex) {
                    case 0:
                        // Case 0 is an active number. The main icon shows only when primaryFlag is
                        // set, and the refill link is shown with its bean tag and the shared
                        // listener. suspendFlag chooses the problem status over the default
                        // status.
                        if (phoneBean.primaryFlag) {
                            typeIcon.setVisibility(View.VISIBLE);
                            typeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_main));
                        } else {
                            typeIcon.setVisibility(View.INVISIBLE);
                        }

                        if (phoneBean.sortIndex == 0) {
                            refillText.setVisibility(View.VISIBLE);
                            refillText.setTag(refillText.getId(), phoneBean);
                            refillText.setOnClickListener(itemClickListener);
                        }

                        if (phoneBean.suspendFlag) {
                            showProblemStatus(view);
                        } else {
                            showDefaultStatus(view);
                        }

                        refillText.setVisibility(View.VISIBLE);
                        expirationText.setTextColor(context.getResources().getColor(R.color.color_aaaaaa));
                        getNumberText.setVisibility(View.GONE);
                        break;

                    case 1:
                    case 5:
                        // Cases 1, 5, 6 and 7 use the same layout: default status with no refill
                        // link and no type icon. They differ only in the name label, which reads
                        // applying, reapplying, or plan valid with number invalid.
                        showDefaultStatus(view);
                        // Cases 1, 2, 3, 5, 6, 7 and 8 clear the refill listener, so a view
                        // previously bound as case 0 does not keep a live refill click.
                        refillText.setOnClickListener(null);
                        refillText.setVisibility(View.GONE);
                        typeIcon.setVisibility(View.INVISIBLE);
                        nameText.setText(R.string.private_applying);
                        getNumberText.setVisibility(View.GONE);
                        break;

                    case 2:
                        // Case 2 shows the number as not existing, with memo as the name and the
                        // get-number text visible. The refill link is INVISIBLE, which keeps its
                        // space, and the expiration line is hidden.
                        showDefaultStatus(view);
                        refillText.setOnClickListener(null);
                        refillText.setVisibility(View.INVISIBLE);
                        defaultStatusText.setVisibility(View.GONE);
                        getNumberText.setVisibility(View.VISIBLE);
                        typeIcon.setVisibility(View.INVISIBLE);
                        nameText.setText(phoneBean.memo);
                        nameText.setVisibility(View.VISIBLE);
                        expirationText.setVisibility(View.GONE);
                        numberText.setText(context.getResources().getString(R.string.number_not_exist));

                        break;
                    case 3:
                        // Case 3 is a failed order. The name is drawn in red, and the expiration
                        // line shows the order text built from updateTime.
                        showDefaultStatus(view);
                        refillText.setOnClickListener(null);
                        refillText.setVisibility(View.GONE);
                        typeIcon.setVisibility(View.INVISIBLE);
                        nameText.setTextColor(0xffff0000);
                        nameText.setText(R.string.private_phone_failure);
                        expirationText.setVisibility(View.VISIBLE);
                        expirationText.setText(context.getString(R.string.private_order_no, phoneBean.updateTime));
                        getNumberText.setVisibility(View.GONE);
                        break;

                    case 4:
                        // Case 4 hides all the status views and leaves the expiration line empty.
                        hideStatusViews(view);
                        refillText.setVisibility(View.GONE);
                        expirationText.setText("");
                        getNumberText.setVisibility(View.GONE);
                        break;

                    case 6:
                        showDefaultStatus(view);
                        refillText.setOnClickListener(null);
                        refillText.setVisibility(View.GONE);
                        typeIcon.setVisibility(View.INVISIBLE);
                        nameText.setText(R.string.private_reapplying);
                        getNumberText.setVisibility(View.GONE);
                        break;

                    case 7:
                        showDefaultStatus(view);
                        refillText.setOnClickListener(null);
                        refillText.setVisibility(View.GONE);
                        typeIcon.setVisibility(View.INVISIBLE);
                        nameText.setText(R.string.private_callplan_valid_number_invalid);
                        getNumberText.setVisibility(View.GONE);
                        break;

                    case 8:
                        // Case 8 keeps only the text-min line from the status area:
                        // showDefaultStatus makes it visible, and the default layout is hidden
                        // again right after.
                        showDefaultStatus(view);
                        refillText.setOnClickListener(null);
                        refillText.setVisibility(View.GONE);
                        typeIcon.setVisibility(View.INVISIBLE);
                        expirationText.setVisibility(View.VISIBLE);
                        expirationText.setTextColor(context.getResources().getColor(R.color.color_aaaaaa));
                        defaultStatusLayout.setVisibility(View.GONE);
                        getNumberText.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }
}
