/*
 * Supplies rows for a list of friend requests. Each row shows either the request's label or an
 * "ID: " line built from its timestamp field, plus a divider that is hidden under the final row.
 * Inflated row views are reused through a ViewHolder stored as the view's tag, so the findViewById
 * lookups run once per row view, not once per bind.
 */
package ws.cysano.im.ui.guide_page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.FriendMessage;
import ws.cysano.privatecall.R;

public class FriendRequestAdapter extends BaseAdapter {
    LayoutInflater inflater;
    private ArrayList<FriendMessage> friendRequests;
    private AppDataManager accountManager;

    public FriendRequestAdapter(ArrayList<FriendMessage> friendRequests,
                                Context context) {
        this.inflater = LayoutInflater.from(context);
        this.friendRequests = friendRequests;
        accountManager = AppDataManager.peekInstance();
    }

    @Override
    public int getCount() {
        return friendRequests.size();
    }

    @Override
    public Object getItem(int position) {
        return friendRequests.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id only stays tied to the same request while the list is
        // not reordered or changed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A null convertView means no recycled row is available; the new row keeps its holder in
        // the tag so later recycled passes can skip the lookups.
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.guide_page_friend_request_item, null);
            holder = new ViewHolder();
            holder.idText = (TextView) convertView
                    .findViewById(R.id.friend_request_id_textview);
            holder.dividerLine = (ImageView) convertView
                    .findViewById(R.id.divide_line_imageview);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The divider is set on every bind, not only on inflation, because a recycled view may
        // have been the last row before.
        if (position == friendRequests.size() - 1) {
            holder.dividerLine.setVisibility(View.GONE);
        } else {
            holder.dividerLine.setVisibility(View.VISIBLE);
        }

        FriendMessage friend = friendRequests.get(position);
        long id = friend.timestamp;
        // A zero timestamp selects the label; otherwise a timestamp of, for example, 1024 is shown
        // as "ID: 1024".
        if (0 == id) {
            holder.idText.setText(friend.label);
        } else {
            holder.idText.setText("ID: " + id);
        }

        return convertView;
    }

    public class ViewHolder {
        TextView idText;
        ImageView dividerLine;
    }
}
