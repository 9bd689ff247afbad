/*
 * Supplies the five cells of the main bottom tab bar. Each cell gets its title, an on or off icon
 * chosen by comparing its position with selectedPosition, a count badge for the first three tabs,
 * and, for tab 4, an extra icon driven by NotificationSettings. The cell count comes from fixed
 * five-entry resource arrays, so titles must hold at least five strings. One holder field is
 * shared across calls: it ends up pointing at the most recently bound cell, and hideUnreadBadge
 * acts on that cell only. In do-not-disturb mode, badges are hidden and tab 4's icon is left as it
 * was.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SecretaryDao;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.privatecall.R;

public class MainBottomAdapter extends BaseAdapter {
    private Context context;
    private String[] titles;
    private int[] activeIconIds;
    private int[] activeBackgroundIds;
    private int[] inactiveIconIds;
    private int[] inactiveBackgroundIds;
    /**
     * Not per cell: each getView call overwrites it, and setImageVisibility and hideUnreadBadge
     * read it afterward.
     */
    private MainBottomHolder holder;
    /**
     * -1 leaves every tab in its inactive look until setSelectedPosition is called.
     */
    private int selectedPosition = -1;

    public MainBottomAdapter(Context context, String[] titles) {
        this.context = context;
        this.titles = titles;
        initResources();
    }

    /**
     * Builds four parallel five-entry arrays indexed by tab position, so reordering one array
     * means reordering all of them and titles.
     */
    private void initResources() {
        activeBackgroundIds = new int[] { R.drawable.bottom_friend_bg_on,
                R.drawable.bottom_friend_bg_on, R.drawable.bottom_friend_bg_on,
                R.drawable.bottom_friend_bg_on, R.drawable.bottom_friend_bg_on };
        activeIconIds = new int[] { R.drawable.contact_message_log_on,
                R.drawable.contact_call_log_on, R.drawable.contact_friend_log_on,
                R.drawable.contact_album_log_on, R.drawable.contact_more_log_on };

        inactiveBackgroundIds = new int[] { R.drawable.bottom_friend_bg_in, R.drawable.bottom_friend_bg_in,
                R.drawable.bottom_friend_bg_in, R.drawable.bottom_friend_bg_in, R.drawable.bottom_friend_bg_in };
        inactiveIconIds = new int[] { R.drawable.contact_message_log_in,
                R.drawable.contact_call_log_in, R.drawable.contact_friend_log_in,
                R.drawable.contact_album_log_in, R.drawable.contact_more_log_in };

    }

    @Override
    public int getCount() {
        // Always five here; every array and titles are indexed by the same position.
        return inactiveBackgroundIds.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns a drawable id rather than a model object.
        return inactiveBackgroundIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Assigning the shared field here is what lets the helpers below reach the cell
            // currently being bound.
            holder = new MainBottomHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.main_bottom, null);
            holder.iconView = (ImageView) convertView.findViewById(R.id.grid_imageView);
            holder.backgroundView = (ImageView) convertView.findViewById(R.id.grid_content_imageView);
            holder.wuraoView = (ImageView) convertView.findViewById(R.id.wurao_imageview);
            holder.titleText = (TextView) convertView.findViewById(R.id.grid_textView);
            holder.countText = (TextView) convertView.findViewById(R.id.count_textView);
            convertView.setTag(holder);

        } else {
            holder = (MainBottomHolder) convertView.getTag();
        }
        // The selected tab gets the "on" icon as its background and blue title text; every other
        // tab gets the "in" icon and light gray text.
        if (position == selectedPosition) {
            holder.backgroundView.setBackgroundResource(activeIconIds[position]);
            holder.titleText.setTextColor(context.getResources().getColor(R.color.text_blue));
        } else {
            holder.backgroundView.setBackgroundResource(inactiveIconIds[position]);
            holder.titleText.setTextColor(context.getResources().getColor(R.color.contact_text_color_light_gray));
        }
        // Under do-not-disturb only the badge is hidden; wuraoView is not touched, so it keeps
        // whatever visibility the recycled cell had.
        if (AppDataManager.peekInstance().userSettings.isDoNotDisturb(context)) {
            holder.countText.setVisibility(View.GONE);
        } else {
            setBadgeCount(holder.countText, position);
            setImageVisibility(holder.wuraoView, position);
        }
        holder.titleText.setText(titles[position]);
        return convertView;
    }

    /**
     * Only stores the index. The caller must call notifyDataSetChanged() to repaint the cells.
     */
    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
    }

    class MainBottomHolder {
        ImageView iconView;
        ImageView backgroundView;
        ImageView wuraoView;
        TextView titleText;
        TextView countText;
    }

    /**
     * Only tab 4 can show the icon, and only when needNotification("", 6) returns false. When it
     * returns true, the icon and the current cell's badge are both hidden, whatever
     * clickInAccountViewFlag holds. All other tabs hide the icon.
     */
    private void setImageVisibility(ImageView view, int position) {
        switch (position) {
        case 4:
            if (!new NotificationSettings().needNotification("", 6)) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
                if (SettingDao.getBooleanSetting(PreferenceKeys.clickInAccountViewFlag, context)) {
                    holder.countText.setVisibility(View.GONE);
                } else {
                    holder.countText.setVisibility(View.GONE);
                }
            }
            break;
        default:
            view.setVisibility(View.GONE);
            break;
        }
    }

    /**
     * Tab 0 counts messages plus unread secretary items, and tab 1 counts unread calls; both cap
     * at "99+". For example, 120 + 3 = 123 shows "99+" and 42 shows "42". Tab 2 shows the friend
     * count uncapped (150 shows "150"). Zero or negative counts and tabs 3 and 4 hide the badge.
     */
    private void setBadgeCount(TextView txt, int position) {
        int tabPos = position;
        switch (tabPos) {
        case 0:
            int msgCount = AppDataManager.peekInstance().getTotalMessageCount() + SecretaryDao.countUnreadSecretary(context);
            if (msgCount > 0) {
                String text = "";
                if (msgCount > 99) {
                    text = "99+";
                } else {
                    text = msgCount + "";
                }
                txt.setVisibility(View.VISIBLE);
                txt.setText(text);
                // Small horizontal padding keeps the number off the badge edges.
                txt.setPadding(3, 0, 3, 0);
            } else {
                txt.setVisibility(View.GONE);
            }
            break;
        case 1:
            int callCount = AppDataManager.peekInstance().getTotalUnread();
            if (callCount > 0) {
                String text = "";
                if (callCount > 99) {
                    text = "99+";
                } else {
                    text = callCount + "";
                }
                txt.setVisibility(View.VISIBLE);
                txt.setText(text);
                txt.setPadding(3, 0, 3, 0);
            } else {
                txt.setVisibility(View.GONE);
            }
            break;
        case 2:
            int friendCount = AppDataManager.peekInstance().getFriendCount();
            if (friendCount > 0) {
                txt.setVisibility(View.VISIBLE);
                txt.setText(friendCount + "");
                txt.setPadding(3, 0, 3, 0);
            } else {
                txt.setVisibility(View.GONE);
            }
            break;
        default:
            txt.setVisibility(View.GONE);
            break;
        }
    }

    /**
     * Outside the vault app, hides the badge of the last cell bound by getView only. It does
     * nothing before any cell has been bound.
     */
    public void hideUnreadBadge() {
        if (!AppPackageUtil.isVaultApp(context)) {
            if (null == holder) {
                return;
            }
            if (null == holder.countText) {
                return;
            }
            holder.countText.setVisibility(View.GONE);
        }
    }
}
