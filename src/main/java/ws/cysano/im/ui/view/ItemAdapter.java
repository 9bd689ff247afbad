package ws.cysano.im.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter whose rows are all inflated from one layout. Each new row gets an ItemHolder from
 * createViewHolder, kept as the row's tag, and every showing of a row goes through bindView.
 */
public abstract class ItemAdapter extends BaseAdapter {

    /** the context the adapter was made with, for the rows' texts and resources */
    protected Context context;
    private LayoutInflater inflater;
    private int layoutId;

    public ItemAdapter(Context context, int layoutId) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
    }

    public abstract ItemHolder createViewHolder(View view);

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, parent, false);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        holder.bindView(position, convertView, parent);
        return convertView;
    }
}
