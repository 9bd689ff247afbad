package ws.cysano.im.ui.private_document;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.im.model.private_doc.DocListItem;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.privatecall.R;

/**
 * Rows of the multi-select document list, in the order given: a folder (type 1) or a file (type
 * 2), each with a check icon whose tag is the row position. The top-level "my folder" row has no
 * check icon.
 */
public class DocumentListAdapter extends BaseAdapter {
    private Context context;
    private List<DocListItem> items = new ArrayList<DocListItem>();
    /** Keys are positions; only checked rows are kept. */
    private HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();

    public DocumentListAdapter(Context context, List<PrivateDocData> documents) {
        this.context = context;
        if (documents != null) {
            for (PrivateDocData doc : documents) {
                DocListItem item = new DocListItem();
                item.type = "folder".equals(doc.type) ? 1 : 2;
                item.data = doc;
                items.add(item);
            }
        }
    }

    public void setCheckedStates(HashMap<Integer, Boolean> states) {
        checkedStates = states != null ? states : new HashMap<Integer, Boolean>();
    }

    public HashMap<Integer, Boolean> getCheckedStates() {
        return checkedStates;
    }

    public boolean isChecked(int position) {
        Boolean checked = checkedStates.get(position);
        return checked != null && checked;
    }

    public void setCheckIcon(ImageView checkView, boolean checked) {
        checkView.setImageResource(checked ? R.drawable.circle_check_on : R.drawable.circle_check);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.document_item, null);
            holder = new ViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.document_item_imageView);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.document_item_defalt_folder_arrow);
            holder.nameView = (TextView) convertView.findViewById(R.id.document_item_name_textview);
            holder.sizeView = (TextView) convertView.findViewById(R.id.document_item_size_textview);
            holder.dateView = (TextView) convertView.findViewById(R.id.document_item_date_textview);
            holder.checkView = (ImageView) convertView.findViewById(R.id.document_item_checkView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DocListItem item = items.get(position);
        PrivateDocData doc = (PrivateDocData) item.data;
        holder.arrowView.setVisibility(View.GONE);
        holder.nameView.setText(doc.name);
        holder.checkView.setTag(position);
        if (item.type == 1) {
            boolean myFolder = context.getString(R.string.privatedoc_my_folder).equals(doc.name);
            holder.iconView.setBackgroundResource(myFolder ? R.drawable.icon_defalt_folder : R.drawable.icon_folder);
            holder.sizeView.setVisibility(View.GONE);
            holder.dateView.setVisibility(View.GONE);
            holder.checkView.setVisibility(myFolder ? View.GONE : View.VISIBLE);
        } else {
            holder.iconView.setBackgroundResource(R.drawable.icon_document);
            holder.sizeView.setVisibility(View.VISIBLE);
            holder.sizeView.setText(PrivateDocUtils.formatSize(doc.size));
            if (doc.createTime != null) {
                holder.dateView.setVisibility(View.VISIBLE);
                holder.dateView.setText(doc.createTime.split(" ")[0]);
            } else {
                holder.dateView.setVisibility(View.GONE);
            }
            holder.checkView.setVisibility(View.VISIBLE);
        }
        setCheckIcon(holder.checkView, isChecked(position));
        return convertView;
    }

    class ViewHolder {
        ImageView iconView;
        ImageView arrowView;
        TextView nameView;
        TextView sizeView;
        TextView dateView;
        ImageView checkView;
    }
}
