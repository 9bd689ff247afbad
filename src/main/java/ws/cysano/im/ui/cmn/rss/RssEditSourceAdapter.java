/*
 * Backs an editable list of RSS sources, where a NullRssSource entry is drawn as a divider row
 * instead of a source row. Each source row shows its name, a checkbox driven by the used flag, and
 * a delete label shown when systemProvided is "0". Checkbox clicks go to RadioClickListener, which
 * picks a RssSourceDao call from the two string flags, flips used in place and redraws. Delete
 * clicks go to the caller's DeleteClickListener, which can read the row position from a keyed tag
 * on the label. The row at dividerPosition - 1 and the last row draw no separator image.
 */
package ws.cysano.im.ui.cmn.rss;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ws.cysano.im.database3.RssSourceDao;
import ws.cysano.im.ui.cmn.RssEditSourceActivity.DeleteClickListener;
import ws.cysano.im.ui.cmn.rssmodel.NullRssSource;
import ws.cysano.im.ui.cmn.rssmodel.RssSource;
import ws.cysano.privatecall.R;

/**
 * edit source listView adapter
 */
public class RssEditSourceAdapter extends BaseAdapter {
    private Context context = null;
    /**
     * Held by reference; checkbox clicks change its elements' used flags, so the caller's list
     * sees the same changes.
     */
    private List<RssSource> items = null;

    private LayoutInflater inflater = null;

    /**
     * Compared in getView: the row one above this index draws no separator image.
     */
    private int dividerPosition = 0;
    private DeleteClickListener deleteListener = null;

    public RssEditSourceAdapter(Context context, List<RssSource> items, DeleteClickListener deleteListener, int dividerPosition) {
        this.context = context;
        this.items = items;
        this.dividerPosition = dividerPosition;
        this.deleteListener = deleteListener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getSourceItem(position);
    }

    public RssSource getSourceItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final RssSource item = items.get(position);

        RssEditSourceViewHolder holder = null;
        // Listeners are attached only when a view is inflated, and per-row data reaches them
        // through keyed tags set later in getView, so a recycled view acts on the item it now
        // shows.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.cmn_rss_edit_source_item, parent, false);

            holder = new RssEditSourceViewHolder();

            RadioClickListener radioListener = new RadioClickListener();

            holder.layout = (RelativeLayout) convertView.findViewById(R.id.cmn_rss_edit_source_item_layout);
            holder.divideLayout = (RelativeLayout) convertView.findViewById(R.id.cmn_rss_edit_source_item_divide_layout);
            holder.deleteText = (TextView) convertView.findViewById(R.id.cmn_rss_edit_source_item_delete);
            holder.nameText = (TextView) convertView.findViewById(R.id.cmn_rss_edit_source_item_name);
            holder.nameLayout = (RelativeLayout) convertView.findViewById(R.id.cmn_rss_edit_source_item_name_relativelayout);
            holder.radioButton = (CheckBox) convertView.findViewById(R.id.cmn_rss_edit_source_item_radio);
            holder.dividerImage = (ImageView) convertView.findViewById(R.id.cmn_rss_edit_source_item__null_imageView);

            holder.radioButton.setOnClickListener(radioListener);
            // The plain tag holds the listener, while keyed tags set below carry the item and
            // position on the same view.
            holder.radioButton.setTag(radioListener);
            holder.deleteText.setOnClickListener(deleteListener);
            holder.deleteText.setTag(deleteListener);

            convertView.setTag(holder);
        }
        else {
            holder = (RssEditSourceViewHolder) convertView.getTag();
        }

        //divider
        if(item instanceof NullRssSource) {
            holder.layout.setVisibility(View.GONE);
            holder.divideLayout.setVisibility(View.VISIBLE);
        }
        else {
            holder.layout.setVisibility(View.VISIBLE);
            holder.divideLayout.setVisibility(View.GONE);

            //name
            holder.nameText.setText(item.name);
            holder.nameLayout.setTag(item.url);

            //delete icon
            if("0".equals(item.systemProvided)) {
                holder.deleteText.setVisibility(View.VISIBLE);
            }
            else if("1".equals(item.systemProvided)) {
                holder.deleteText.setVisibility(View.GONE);
            }

            //radio button
            if("0".equals(item.used)) {
                holder.radioButton.setChecked(false);
            }
            else if("1".equals(item.used)) {
                holder.radioButton.setChecked(true);
            }

            //divider
            if(position == dividerPosition - 1) {
                holder.dividerImage.setVisibility(View.GONE);
            }
            else if(position == items.size()-1) {
                holder.dividerImage.setVisibility(View.GONE);
            }
            else {
                holder.dividerImage.setVisibility(View.VISIBLE);
            }

            // These tags are rebound on every call, so a reused checkbox and delete label point at
            // the item and position now shown.
            holder.radioButton.setTag(R.id.cmn_rss_edit_source_item_radio, item);
            holder.deleteText.setTag(R.id.cmn_rss_edit_source_item_delete, position);
        }

        return convertView;
    }


    /**
     * Declared non-static so it can use the adapter's context and call notifyDataSetChanged.
     */
    public class RadioClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.cmn_rss_edit_source_item_radio:
                RssSource rssSource = (RssSource) v.getTag(R.id.cmn_rss_edit_source_item_radio);
                // The (used, systemProvided) pair selects the call: (0,0) enableRss, (1,0)
                // disableRss, (0,1) saveRss, (1,1) deleteRss. After each call used is flipped in
                // memory to match. Any other pair makes no DAO call but still redraws.
                if("0".equals(rssSource.used) && "0".equals(rssSource.systemProvided)) {
                    //save use = 1
                    RssSourceDao.enableRss(rssSource, context);
                    rssSource.used = "1";
                }
                else if("1".equals(rssSource.used) && "0".equals(rssSource.systemProvided)) {
                    //set use = 0
                    RssSourceDao.disableRss(rssSource, context);
                    rssSource.used = "0";
                }
                else if("0".equals(rssSource.used) && "1".equals(rssSource.systemProvided)) {
                    //save use = 1
                    RssSourceDao.saveRss(rssSource, context);
                    rssSource.used = "1";
                }
                else if("1".equals(rssSource.used) && "1".equals(rssSource.systemProvided)) {
                    //delete
                    RssSourceDao.deleteRss(rssSource, context);
                    rssSource.used = "0";
                }
                // Redrawing rebinds the checkbox from the new used flag.
                notifyDataSetChanged();
                break;
            }
        }
    }


    private static final class RssEditSourceViewHolder {
        RelativeLayout layout;
        RelativeLayout divideLayout;
        TextView deleteText;
        TextView nameText;
        RelativeLayout nameLayout;
        CheckBox radioButton;
        ImageView dividerImage;
    }
}
