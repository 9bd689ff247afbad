/*
 * Shows applications as rows of logo and name, reading each row from a map with keys "Itemlogo" (a
 * Drawable) and "Itemname" (a String). The constructor copies the given entries into the adapter's
 * own list, and getView binds a recycled or newly inflated row from the entry at that position
 * through a cached holder.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.privatecall.R;

public class LockedAppAdapter extends BaseAdapter {
    /**
     * Starts empty and is never null, so getCount and getItem work even when the constructor gets
     * null.
     */
    private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
    private Context context;

    class LockedAppViewHolder {
        ImageView logoView;
        TextView nameView;
        TextView checkView;
    }

    public LockedAppAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
        this.context = context;
        // Copies the entry references into the adapter's own list, so later adds or removes on the
        // caller's list do not change what is shown; the maps themselves are shared.
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LockedAppViewHolder holder;

        if (convertView == null) {
            holder = new LockedAppViewHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.locked_app_manager_item, null);
            holder.logoView = (ImageView) convertView.findViewById(R.id.Itemlogo);
            holder.nameView = (TextView) convertView.findViewById(R.id.Itemname);
            holder.checkView = (TextView) convertView.findViewById(R.id.Itemcheck);

            convertView.setTag(holder);
        } else {
            holder = (LockedAppViewHolder) convertView.getTag();
        }

        // Visibility and enabled state are reset on every bind so a recycled row comes back fully
        // shown and clickable; checkView is made visible but its text is not set here.
        holder.logoView.setVisibility(View.VISIBLE);
        holder.nameView.setVisibility(View.VISIBLE);
        holder.checkView.setVisibility(View.VISIBLE);

        convertView.setEnabled(true);

        Drawable drawable = (Drawable) items.get(position).get("Itemlogo");
        // A missing logo leaves the image view as it was, so a recycled row can still show the
        // previous app's logo.
        if (drawable != null) {
            holder.logoView.setImageDrawable(drawable);
        }

        holder.nameView.setText((String) items.get(position).get("Itemname"));

        return convertView;
    }
}
