/*
 * Lists RSS sources in a slide menu, showing each name and keeping the source URL in the name
 * view's tag. In edit mode every row also shows delete and menu icons. A delete click removes the
 * source through RssSourceDao. When that call reports success, it sends an empty message with what
 * 65280 to the Handler given at construction; the adapter's own list is not changed here.
 */
package ws.cysano.im.ui.cmn.rss;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ws.cysano.im.database3.RssSourceDao;
import ws.cysano.im.ui.cmn.rssmodel.RssSource;
import ws.cysano.privatecall.R;

/**
 * slide menu listView adapter
 */
public class SlideMenuAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private Context context = null;
    private Handler handler = null;
    private List<RssSource> items = null;
    
    /**
     * Starts false and is read on every getView call, so a change appears only after the rows are
     * rebound.
     */
    private boolean editMode = false;

    public SlideMenuAdapter(Context context, List<RssSource> items, Handler handler) {
        this.items = items;
        this.context = context;
        this.handler = handler;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    public RssSource getMenuItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RssSource item = items.get(position);

        SlideMenuViewHolder holder = null;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.cmn_rss_left_slidemenu_item, parent, false);

            holder = new SlideMenuViewHolder();
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.left_slideMenu_item_delete);
            holder.menuIcon = (ImageView) convertView.findViewById(R.id.left_slideMenu_item_menu);
            holder.nameText = (TextView) convertView.findViewById(R.id.left_slideMenu_item_name);

            convertView.setTag(holder);
        }
        else {
            holder = (SlideMenuViewHolder) convertView.getTag();
        }

        // delete and menu icons are shown only in edit mode
        if(editMode) {
            holder.deleteIcon.setVisibility(View.VISIBLE);
            holder.menuIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.deleteIcon.setVisibility(View.GONE);
            holder.menuIcon.setVisibility(View.GONE);
        }

        //name
        holder.nameText.setText(item.name);
        holder.nameText.setTag(item.url);

        // A new listener is set on each bind, because a listener left on a recycled view would
        // still hold the item it was first bound to.
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only url and name are copied into a fresh RssSource for the DAO call.
                RssSource rssSource = new RssSource();
                rssSource.url = item.url;
                rssSource.name = item.name;

                boolean success = RssSourceDao.deleteRss(rssSource, context);
                // Nothing is sent when the delete fails, so the handler hears only of deletions
                // that succeeded.
                if(success) {
                    handler.sendEmptyMessage(65280);
                }
            }
        });

        return convertView;
    }


    private static final class SlideMenuViewHolder {
        ImageView deleteIcon;
        ImageView menuIcon;
        TextView nameText;
    }

}
