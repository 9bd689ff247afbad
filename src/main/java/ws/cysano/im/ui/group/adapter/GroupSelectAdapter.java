/*
 * Lists circles from a FriendListCache for choosing one, each row showing a rounded avatar, the
 * circle name and an arrow image. getItem always returns null and getItemId always returns 0, so
 * callers work from positions and the cache rather than from the adapter's items. setFriends swaps
 * the cache and redraws.
 */
package ws.cysano.im.ui.group.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.privatecall.R;

/**
 * Adapter used to show list of circles in circle selection
 */
public class GroupSelectAdapter extends BaseAdapter {
    Context context;
    /**
     * The holder is a field that each getView call overwrites with the holder of the row being
     * bound, so it is valid only during that call.
     */
    GroupSelectViewHolder holder;
    private FriendListCache friends;

    public GroupSelectAdapter(Context c, FriendListCache friends) {
        context = c;
        this.friends = friends;
    }

    /**
     * Get total count of displayed circles
     */
    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setFriends(FriendListCache friends) {
        this.friends = friends;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.groupselect_item, null);
            holder = new GroupSelectViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.group_listview_item_imageView);
            holder.nameView = (TextView) convertView.findViewById(R.id.group_listview_item_textview);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.group_listview_item_arrows_imageview);
            convertView.setTag(holder);
        } else {
            holder = (GroupSelectViewHolder) convertView.getTag();
        }

        // set circle avatar
        Circle circle = friends.get(position);
        Bitmap bitmap = circle.getBitmap();
        if (bitmap != null) {
            holder.avatar.setImageBitmap(BitmapUtil.toRoundedBitmap(bitmap, 2000));
        } else {
            // Clearing the drawable when the circle has no bitmap keeps a recycled row from
            // showing the previous circle's avatar.
            holder.avatar.setImageDrawable(null);
        }
        // set display name of circle
        holder.nameView.setText(circle.circleName);


        return convertView;
    }

    /**
     * View holder class for circle item view
     */

    public class GroupSelectViewHolder {
        ImageView avatar;
        TextView nameView;
        ImageView arrowView;
    }

}
