/*
 * Lets the user choose a lock level for a chat (0 to 3) and, for level 1, a lock time in minutes
 * from a fixed set of nine values. The incoming intent supplies the current level, time,
 * sync-delete state and chat group id. Most choices immediately return lockLevel and
 * lockTimeChoose to the caller as an OK result and close the screen. Choosing level 1 instead
 * reveals the time row and waits for a time tap. Toggling the sync-delete checkbox is separate
 * from that result: it writes the new state straight to the chat group's data1 field. The three
 * option blocks are repositioned in code, stacked in portrait and arranged side by side in
 * landscape, both at creation and on each configuration change.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.privatecall.R;

public class ChatChooseLockActivity extends BaseActivity implements View.OnClickListener
{
    private TextView msgTextView;
    private TextView protectMsgTextView;
    private TextView copyTextView;
    private TextView destroyTextView;

    private TextView time5MinsView;
    private TextView time15MinsView;
    private TextView time30MinsView;
    private TextView time1HourView;
    private TextView time3HoursView;
    private TextView time12HoursView;
    private TextView time1DayView;
    private TextView time7DaysView;
    private TextView time30DaysView;

    private ImageView greenChosenImageView;
    private ImageView blueChosenImageView;
    private ImageView yellowChosenImageView;
    private ImageView redChosenImageView;

    private RelativeLayout chooseLock2Layout;
    private RelativeLayout chooseLock3Layout;

    private RelativeLayout chooseLock1Layout;

    /**
     * Lock level shown by the chosen checkmark: 0 blue with the protect text, 1 yellow with the
     * copy text and the time row, 2 red with the destroy text, 3 green with the message text; -1
     * when the intent has none, which highlights nothing.
     */
    int lockLevel;
    /**
     * Lock time in minutes (5, 15, 30, 60, 180, 720, 1440, 10080 or 43200); -1 when absent from
     * the intent, and turned into 5 only if selectLockTime runs.
     */
    int lockTime;

    ImageView infoImageView;
    public RelativeLayout talkLayout;

    private ImageView syncDeleteTipImageView;
    private CMCheckBox syncDeleteCheckBox;
    private TextView syncDeleteTextView;
    /**
     * 1 when sync delete is on, 0 when off, -1 when the intent lacks the extra, which displays as
     * unchecked.
     */
    private int synDeleteState;
    /**
     * Row id of the chat group whose data1 field receives the sync-delete state; -1 when the
     * intent lacks it.
     */
    private int chatGroupId;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Reapplies the orientation-specific layout params, since they are set in code and would
        // otherwise stay as built for the previous orientation.
        int orientation = getResources().getConfiguration().orientation;
        updateLayoutForOrientation(orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Request no title before setContentView
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.chat_choose_lock_activity);

        bindViews();
        // Intent data is applied after binding because it sets colors, visibility and checkbox
        // state on the bound views; layout params are set last.
        loadIntentData();

        int orientation = getResources().getConfiguration().orientation;
        updateLayoutForOrientation(orientation);
    }

    private void bindViews()
    {
        msgTextView = (TextView) findViewById(R.id.pop_lock_msg_textview);
        protectMsgTextView = (TextView) findViewById(R.id.pop_lock_protect_msg_textview);
        copyTextView = (TextView) findViewById(R.id.pop_lock_copy_textview);
        destroyTextView = (TextView) findViewById(R.id.pop_lock_destory_textview);

        time5MinsView = (TextView) findViewById(R.id.pop_lock_time_5mins);
        time5MinsView.setOnClickListener(this);
        time15MinsView = (TextView) findViewById(R.id.pop_lock_time_15mins);
        time15MinsView.setOnClickListener(this);
        time30MinsView = (TextView) findViewById(R.id.pop_lock_time_30mins);
        time30MinsView.setOnClickListener(this);
        time1HourView = (TextView) findViewById(R.id.pop_lock_time_1hours);
        time1HourView.setOnClickListener(this);
        time3HoursView = (TextView) findViewById(R.id.pop_lock_time_3hours);
        time3HoursView.setOnClickListener(this);
        time12HoursView = (TextView) findViewById(R.id.pop_lock_time_12hours);
        time12HoursView.setOnClickListener(this);
        time1DayView = (TextView) findViewById(R.id.pop_lock_time_1days);
        time1DayView.setOnClickListener(this);
        time7DaysView = (TextView) findViewById(R.id.pop_lock_time_7days);
        time7DaysView.setOnClickListener(this);
        time30DaysView = (TextView) findViewById(R.id.pop_lock_time_30days);
        time30DaysView.setOnClickListener(this);

        greenChosenImageView = (ImageView) findViewById(R.id.green_lock_choosed_imageview);
        blueChosenImageView = (ImageView) findViewById(R.id.blue_lock_choosed_imageview);
        yellowChosenImageView = (ImageView) findViewById(R.id.yellow_lock_choosed_imageview);
        redChosenImageView = (ImageView) findViewById(R.id.red_lock_choosed_imageview);

        chooseLock1Layout = (RelativeLayout) findViewById(R.id.chat_choose_lock_1_relativelayout);
        chooseLock2Layout = (RelativeLayout) findViewById(R.id.chat_choose_lock_2_relativelayout);

        infoImageView = (ImageView) findViewById(R.id.pop_lock_info_imageview);
        infoImageView.setOnClickListener(this);

        talkLayout = (RelativeLayout) findViewById(R.id.chat_talk_relativelayout);
        talkLayout.setOnClickListener(this);

        chooseLock3Layout = (RelativeLayout) findViewById(R.id.chat_choose_lock_3_relativelayout);

        syncDeleteTipImageView = (ImageView) findViewById(R.id.message_setting_sycdelete_tip_imageview);
        syncDeleteTipImageView.setOnClickListener(this);
        syncDeleteCheckBox = (CMCheckBox) findViewById(R.id.message_setting_sycdelete_checkbox);
        syncDeleteCheckBox.setOnCheckedChangeListener(syncDeleteListener);
        syncDeleteTextView = (TextView) findViewById(R.id.message_setting_sycdelete_textview);
    }

    private void loadIntentData()
    {
        Intent intent = getIntent();
        // Both values must be stored before selectLockLevel runs, because level 1 reads lockTime
        // to highlight the matching time entry.
        lockLevel = intent.getIntExtra("lockLevel", -1);
        lockTime = intent.getIntExtra("lockTimeChoose", -1);

        selectLockLevel(lockLevel);
        // selectLockLevel only ever shows the time row, never hides it, so this call is what hides
        // it when the incoming level is not 1.
        updateTimeVisibility(lockTime);
        updateCopyText(lockTime);

        readSyncDeleteExtras(intent);
    }

    /**
     * Fills the copy option's text with a duration label picked from the time in minutes, for
     * example 1440 uses array_chat_lock_time_4 and 30 uses array_chat_lock_time_7; the label
     * indices do not follow time order. Any unlisted time, such as -1, gets the same label as 5.
     * It runs only while loading the intent, so later time taps do not change this text.
     */
    private void updateCopyText(int time)
    {
        switch (time)
        {
            case 5:
                copyTextView.setText(
                        getString(R.string.pop_lock_copy, getString(R.string.array_chat_lock_time_0))
                );
                break;
            case 15:
                copyTextView.setText(
                        getString(R.string.pop_lock_copy, getString(R.string.array_chat_lock_time_1))
                );
                break;
            case 30:
                copyTextView.setText(getString(R.string.pop_lock_copy,
                        getString(R.string.array_chat_lock_time_7)));
                break;
            case 60:
                copyTextView.setText(getString(R.string.pop_lock_copy,
                        getString(R.string.array_chat_lock_time_2)));
                break;
            case 180:
                copyTextView.setText(getString(R.string.pop_lock_copy,
                        getString(R.string.array_chat_lock_time_8)));
                break;
            case 720:
                copyTextView.setText(getString(R.string.pop_lock_copy,
                        getString(R.string.array_chat_lock_time_3)));
                break;
            case 1440:
                copyTextView.setText(getString(R.string.pop_lock_copy,
                        getString(R.string.array_chat_lock_time_4)));
                break;
            case 10080:
                copyTextView.setText(getString(R.string.pop_lock_copy,
                        getString(R.string.array_chat_lock_time_5)));
                break;
            case 43200:
                copyTextView.setText(getString(R.string.pop_lock_copy,
                        getString(R.string.array_chat_lock_time_6)));
                break;
            default:
                copyTextView.setText(
                        getString(R.string.pop_lock_copy, getString(R.string.array_chat_lock_time_0))
                );
                break;
        }
    }

    /**
     * Decides from the lockLevel field, not from the argument; the argument is only the time to
     * highlight when the row is shown.
     */
    private void updateTimeVisibility(int lockTime)
    {
        if (1 == lockLevel)
        {
            chooseLock2Layout.setVisibility(View.VISIBLE);
            selectLockTime(lockTime);
        } else
        {
            chooseLock2Layout.setVisibility(View.GONE);
        }
    }

    private void selectLockLevel(int level)
    {
        // All four checkmarks are hidden and all four texts reset before one is highlighted, so at
        // most one level ever appears selected.
        lockLevel = level;
        greenChosenImageView.setVisibility(View.GONE);
        blueChosenImageView.setVisibility(View.GONE);
        yellowChosenImageView.setVisibility(View.GONE);
        redChosenImageView.setVisibility(View.GONE);

        resetLevelColors(level);

        switch (level)
        {
            case 0:
                blueChosenImageView.setVisibility(View.VISIBLE);
                protectMsgTextView.setTextColor(getResources().getColor(R.color.color_3bb0ff));
                break;
            case 1:
                yellowChosenImageView.setVisibility(View.VISIBLE);
                copyTextView.setTextColor(getResources().getColor(R.color.color_ffba00));
                // Level 1 needs a time, so the time row is shown and the current lockTime
                // highlighted, for example -1 becomes 5 here.
                updateTimeVisibility(lockTime);
                break;
            case 2:
                redChosenImageView.setVisibility(View.VISIBLE);
                destroyTextView.setTextColor(getResources().getColor(R.color.color_ff3b30));
                break;
            case 3:
                greenChosenImageView.setVisibility(View.VISIBLE);
                msgTextView.setTextColor(getResources().getColor(R.color.color_5dc68f));
                break;
            default:
                break;

        }
    }

    /**
     * Resets all four level texts to the neutral color; the level argument is not used.
     */
    private void resetLevelColors(int level)
    {
        msgTextView.setTextColor(getResources().getColor(R.color.color_333333));
        protectMsgTextView.setTextColor(getResources().getColor(R.color.color_333333));
        copyTextView.setTextColor(getResources().getColor(R.color.color_333333));
        destroyTextView.setTextColor(getResources().getColor(R.color.color_333333));
    }

    /**
     * Every time entry is reset to neutral first, then the one matching the minutes is
     * highlighted. An unlisted value falls to the default, which highlights 5 minutes and stores
     * 5. For example, -1 from a missing extra leaves lockTime at 5, so a level 1 result always
     * carries one of the nine listed times.
     */
    private void selectLockTime(int time)
    {
        time5MinsView.setTextColor(getResources().getColor(R.color.color_333333));
        time15MinsView.setTextColor(getResources().getColor(R.color.color_333333));
        time1HourView.setTextColor(getResources().getColor(R.color.color_333333));
        time12HoursView.setTextColor(getResources().getColor(R.color.color_333333));
        time1DayView.setTextColor(getResources().getColor(R.color.color_333333));
        time7DaysView.setTextColor(getResources().getColor(R.color.color_333333));
        time30DaysView.setTextColor(getResources().getColor(R.color.color_333333));
        time30MinsView.setTextColor(getResources().getColor(R.color.color_333333));
        time3HoursView.setTextColor(getResources().getColor(R.color.color_333333));
        switch (time)
        {
            case 5:
                time5MinsView.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;
            case 15:
                time15MinsView.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;
            case 30:
                time30MinsView.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;
            case 60:
                time1HourView.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;
            case 180:
                time3HoursView.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;
            case 720:
                time12HoursView.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;
            case 1440:
                time1DayView.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;
            case 10080:
                time7DaysView.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;
            case 43200:
                time30DaysView.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;
            default:
                time = 5;
                time5MinsView.setTextColor(getResources().getColor(R.color.color_ffba00));
                break;

        }
        lockTime = time;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent;

        switch (v.getId())
        {
            // Returns the level and time as they currently stand, without changing either.
            case R.id.chat_talk_relativelayout:
                returnResult();
                break;
            case R.id.pop_lock_info_imageview:
                intent = new Intent(this, ChatLockIllustrateActivity.class);

                startActivity(intent);

                break;
            case R.id.pop_lock_msg_relativelayout:
                selectLockLevel(3);
                returnResult();
                break;
            case R.id.pop_lock_protect_msg_relativelayout:
                selectLockLevel(0);
                returnResult();
                break;
            // Level 1 does not return yet: the user must still pick a time, and that tap returns
            // the result.
            case R.id.pop_lock_copy_relativelayout:
                selectLockLevel(1);
                break;
            case R.id.pop_lock_destory_relativelayout:
                selectLockLevel(2);
                returnResult();
                break;
            // Time taps keep the current level and return at once; the time row they sit in is
            // made visible only for level 1.
            case R.id.pop_lock_time_5mins:
                selectLockTime(5);
                returnResult();
                break;
            case R.id.pop_lock_time_15mins:
                selectLockTime(15);
                returnResult();
                break;
            case R.id.pop_lock_time_30mins:
                selectLockTime(30);
                returnResult();
                break;
            case R.id.pop_lock_time_1hours:
                selectLockTime(60);
                returnResult();
                break;
            case R.id.pop_lock_time_3hours:
                selectLockTime(180);
                returnResult();
                break;
            case R.id.pop_lock_time_12hours:
                selectLockTime(720);
                returnResult();
                break;
            case R.id.pop_lock_time_1days:
                selectLockTime(1440);
                returnResult();
                break;
            case R.id.pop_lock_time_7days:
                selectLockTime(10080);
                returnResult();
                break;
            case R.id.pop_lock_time_30days:

                selectLockTime(43200);
                returnResult();

                break;
            // Only shows an explanation dialog with a single OK button; the sync-delete state is
            // unchanged.
            case R.id.message_setting_sycdelete_tip_imageview:
                MessageDialog dialog = new MessageDialog(ChatChooseLockActivity.this);
                dialog.setTitle(R.string.message_setting_syndelete);
                dialog.setMessage(getString(R.string.message_setting_syndelete_tip));
                dialog.setSinglePositiveButton(R.string.ok, null);
                dialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * The intent only carries the result extras back through setResult; it is not used to start
     * ChatListViewActivity. Finishing right after is what delivers the result.
     */
    private void returnResult()
    {
        Intent intent = new Intent(this, ChatListViewActivity.class);
        intent.putExtra("lockLevel", lockLevel);
        intent.putExtra("lockTimeChoose", lockTime);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void updateLayoutForOrientation(int orientation)
    {
        // Portrait builds new full-width params and stacks the blocks: block 2 below block 1,
        // block 3 below block 2 with side margins. New params replace any rules from the layout
        // file.
        if (Configuration.ORIENTATION_PORTRAIT == orientation)
        {
            RelativeLayout.LayoutParams chooseLock1Params = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            chooseLock1Params.topMargin = getResources().getDimensionPixelSize(R.dimen.space_20);
            chooseLock1Layout.setLayoutParams(chooseLock1Params);

            RelativeLayout.LayoutParams chooseLock2Params = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            chooseLock2Params.topMargin = getResources().getDimensionPixelSize(R.dimen.space_5);
            chooseLock2Params.addRule(RelativeLayout.BELOW, R.id.chat_choose_lock_1_relativelayout);
            chooseLock2Layout.setLayoutParams(chooseLock2Params);

            RelativeLayout.LayoutParams chooseLock3Params = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            chooseLock3Params.topMargin = getResources().getDimensionPixelSize(R.dimen.space_5);
            chooseLock3Params.addRule(RelativeLayout.BELOW, R.id.chat_choose_lock_2_relativelayout);
            chooseLock3Params.leftMargin = getResources().getDimensionPixelSize(R.dimen.space_15);
            chooseLock3Params.rightMargin = getResources().getDimensionPixelSize(R.dimen.space_15);
            chooseLock3Layout.setLayoutParams(chooseLock3Params);
            syncDeleteTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimensionPixelSize(R.dimen.text_size_15));

        } else
        {
            // Landscape width defaults to space_250, but uses half of
            // ChatListViewActivity.imageHeight when that static is non-zero, for example 800 px
            // gives 400 px per block.
            int chooseLockwidth = getResources().getDimensionPixelSize(R.dimen.space_250);
            if (ChatListViewActivity.imageHeight != 0)
            {
                chooseLockwidth = ChatListViewActivity.imageHeight / 2;
            }

            RelativeLayout.LayoutParams chooseLock1Params = new RelativeLayout.LayoutParams(
                    chooseLockwidth,
                    LayoutParams.WRAP_CONTENT);
            // Block 1 is pinned to the right edge, block 2 sits to its left, and block 3 also sits
            // to its left and below block 2, forming two columns.
            chooseLock1Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            chooseLock1Params.topMargin = getResources().getDimensionPixelSize(R.dimen.space_20);
            chooseLock1Layout.setLayoutParams(chooseLock1Params);

            RelativeLayout.LayoutParams chooseLock2Params = new RelativeLayout.LayoutParams(
                    chooseLockwidth,
                    LayoutParams.WRAP_CONTENT);
            chooseLock2Params.topMargin = getResources().getDimensionPixelSize(R.dimen.space_20);
            chooseLock2Params.addRule(RelativeLayout.LEFT_OF, R.id.chat_choose_lock_1_relativelayout);
            chooseLock2Layout.setLayoutParams(chooseLock2Params);

            RelativeLayout.LayoutParams chooseLock3Params = new RelativeLayout.LayoutParams(
                    chooseLockwidth,
                    LayoutParams.WRAP_CONTENT);
            chooseLock3Params.topMargin = getResources().getDimensionPixelSize(R.dimen.space_20);
            chooseLock3Params.addRule(RelativeLayout.LEFT_OF, R.id.chat_choose_lock_1_relativelayout);
            chooseLock3Params.addRule(RelativeLayout.BELOW, R.id.chat_choose_lock_2_relativelayout);
            chooseLock3Params.leftMargin = getResources().getDimensionPixelSize(R.dimen.space_15);
            chooseLock3Params.rightMargin = getResources().getDimensionPixelSize(R.dimen.space_15);
            chooseLock3Layout.setLayoutParams(chooseLock3Params);
            syncDeleteTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimensionPixelSize(R.dimen.text_size_15));
        }
    }

    /**
     * Only a state of 1 checks the box, so both 0 and -1 show it unchecked.
     */
    private void updateSyncDeleteCheck(int state)
    {
        if (1 == state)
        {
            syncDeleteCheckBox.setChecked(true);
        } else
        {
            syncDeleteCheckBox.setChecked(false);
        }
    }

    private CMCheckBox.OnCheckedChangeListener syncDeleteListener = new CMCheckBox.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CMCheckBox checkBox, boolean isChecked)
        {
            switch (checkBox.getId())
            {
                case R.id.message_setting_sycdelete_checkbox:
                    if (isChecked)
                    {
                        // The checked state maps to 1 or 0 and is stored right away as the string
                        // "1" or "0" in the group's data1 field. That write happens even if the
                        // user then leaves without returning a lock result.
                        synDeleteState = 1;
                    } else
                    {
                        synDeleteState = 0;
                    }
                    updateSyncDeleteCheck(synDeleteState);
                    ChatGroupDao.updateStringField(ChatChooseLockActivity.this, chatGroupId,
                            "" + synDeleteState, "data1");

                    break;

                default:
                    break;
            }
        }
    };

    private void readSyncDeleteExtras(Intent intent)
    {
        // chatGroupId is read before the checkbox state is applied, so a later toggle writes to
        // the group given in the intent.
        synDeleteState = intent.getIntExtra("synDelete", -1);
        chatGroupId = intent.getIntExtra("chatGroupId", -1);
        updateSyncDeleteCheck(synDeleteState);
    }

}
