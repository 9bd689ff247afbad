/*
 * Lists a contact's fields for inviting, one row per ContactField, with a localized label for the
 * field type on the left and the raw value on the right. getView inflates the row once and caches
 * its two text views in a holder kept as the view tag, so recycled rows only have their text
 * replaced. labelForType turns the numeric type into the label.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ws.cysano.im.model.contact.ContactField;
import ws.cysano.privatecall.R;

public class InviteItemAdapter extends BaseAdapter {

    /**
     * Kept by reference; a null list shows no rows.
     */
    private List<ContactField> items;
    private Context context;
    private LayoutInflater inflater;

    public InviteItemAdapter(List<ContactField> data, Context context) {
        this.items = data;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int index) {
        // Returns the ContactField itself, or null when no list was given.
        return items != null ? items.get(index) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {
        InviteItemViewHolder viewHolder;
        if (convertView == null) {
            // Only new rows are inflated; recycled rows reuse the holder stored in their tag
            // below.
            convertView = inflater.inflate(R.layout.invite_kexin_item, null);
            viewHolder = new InviteItemViewHolder();
            viewHolder.tipView = (TextView) convertView.findViewById(R.id.invite_kexin_item_tip_textview);
            viewHolder.valueView = (TextView) convertView.findViewById(R.id.invite_kexin_item_value_textview);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (InviteItemViewHolder) convertView.getTag();
        }
        ContactField field = this.items.get(index);
        // Both texts are set on every bind, so a recycled row never keeps the previous field's
        // label or value.
        viewHolder.tipView.setText(labelForType(field.type));
        viewHolder.valueView.setText(field.value);

        return convertView;
    }

    /**
     * Covers types 1 to 10, 14 and 19, reading each label from the string resources at call time
     * so the current locale applies; any other type returns null.
     */
    private String labelForType(int type) {
        String label = null;
        switch (type) {
            case 1:
                label = this.context.getResources().getString(R.string.number_tip_familyphone);
                break;
            case 2:
                label = this.context.getResources().getString(R.string.number_tip_mobile);
                break;
            case 3:
                label = this.context.getResources().getString(R.string.number_tip_workphone);
                break;
            case 4:
                label = this.context.getResources().getString(R.string.number_tip_workfax);
                break;
            case 5:
                label = this.context.getResources().getString(R.string.number_tip_familyfax);
                break;
            case 6:
                label = this.context.getResources().getString(R.string.number_tip_pager);
                break;
            case 7:
                label = this.context.getResources().getString(R.string.number_tip_otherphone);
                break;
            case 8:
                label = this.context.getResources().getString(R.string.number_tip_callback);
                break;
            case 9:
                label = this.context.getResources().getString(R.string.number_tip_carphone);
                break;
            case 10:
                label = this.context.getResources().getString(R.string.number_tip_companymain);
                break;
            case 14:
                label = this.context.getResources().getString(R.string.number_tip_radio);
                break;
            case 19:
                label = this.context.getResources().getString(R.string.number_tip_assistant);
                break;
            default:
                break;
        }

        return label;
    }

    class InviteItemViewHolder {
        TextView tipView;
        TextView valueView;
    }
}
