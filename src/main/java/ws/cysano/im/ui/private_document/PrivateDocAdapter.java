/*
 * Turns a list of PrivateDocData into rows for an Android list view, with every folder row placed
 * before every file row. rebuildItems splits docs by their type into folderItems and fileItems and
 * joins them into items, which is the only list getCount, getItem and getView read. New data must
 * go through setDocuments, since the adapter keeps its own derived list and does not watch docs.
 * In selection mode file rows report themselves disabled, so only folder rows react to taps.
 */
package ws.cysano.im.ui.private_document;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.private_doc.DocListItem;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.privatecall.R;

public class PrivateDocAdapter extends BaseAdapter {
    private Context context;
    private List<PrivateDocData> docs;
    /**
     * Display order that list positions index into; each entry's type is 1 for a folder and 2 for
     * a file.
     */
    private List<DocListItem> items;
    private boolean selectionMode = false;

    private List<DocListItem> fileItems;
    private List<DocListItem> folderItems;

    /**
     * Items are built at once, so getCount is valid right after construction; a null or empty docs
     * list gives an adapter with no rows.
     */
    public PrivateDocAdapter(Context context, List<PrivateDocData> docs) {
        this.context = context;
        this.docs = docs;
        items = new ArrayList<DocListItem>();
        fileItems = new ArrayList<DocListItem>();
        folderItems = new ArrayList<DocListItem>();
        this.rebuildItems();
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
        // The position doubles as the id, so ids are not stable when setDocuments changes the
        // order or contents.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // 选择模式下文件项(2)不可点击
        return !selectionMode || items.get(position).type != 2;
    }

    /**
     * Only stores the flag; rows re-read it through isEnabled when the view next asks, for example
     * after notifyDataSetChanged.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * items is always cleared, so null or empty docs leaves no rows. Within each group the input
     * order is kept: docs [fileA, folderB, fileC] gives items [folderB, fileA, fileC]. Any type
     * other than "folder" becomes a file row, and doc.type must not be null because equals is
     * called on it.
     */
    private void rebuildItems() {
        items.clear();
        if (docs != null && docs.size() > 0) {
        	this.folderItems.clear();
            this.fileItems.clear();
        	for (PrivateDocData doc : docs) {
                if (doc.type.equals("folder")) {
                    DocListItem listItem = new DocListItem();
                    listItem.type = 1;
                    listItem.data = doc;
                    this.folderItems.add(listItem);
                } else {
                    DocListItem listItem = new DocListItem();
                    listItem.type = 2;
                    listItem.data = doc;
                    this.fileItems.add(listItem);
                }
            }
            this.items.addAll(this.folderItems);
            this.items.addAll(this.fileItems);
        }
    }

    /**
     * Replaces the reference and rebuilds items but does not call notifyDataSetChanged; the caller
     * must do that for the list to redraw.
     */
    public void setDocuments(List<PrivateDocData> newDocs) {
        docs = newDocs;
        rebuildItems();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater mInflater = LayoutInflater.from(context);
            convertView = mInflater.inflate(R.layout.document_item, null);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.document_item_imageView);
            viewHolder.arrowView = (ImageView) convertView.findViewById(R.id.document_item_defalt_folder_arrow);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.document_item_name_textview);
            viewHolder.sizeView = (TextView) convertView.findViewById(R.id.document_item_size_textview);
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.document_item_date_textview);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DocListItem item = (DocListItem) this.getItem(position);
        if (item.type == 1) {
            PrivateDocData doc = (PrivateDocData) item.data;
            // 图片
            if (doc.name.equals(context.getString(R.string.privatedoc_my_folder))) {
            	viewHolder.iconView.setBackgroundResource(R.drawable.icon_defalt_folder);
			}else {
				viewHolder.iconView.setBackgroundResource(R.drawable.icon_folder);
			}
			viewHolder.arrowView.setVisibility(View.VISIBLE);
            viewHolder.nameView.setText(doc.name);
            viewHolder.sizeView.setVisibility(View.GONE);
            viewHolder.dateView.setVisibility(View.GONE);
        } else if (item.type == 2) {
            PrivateDocData doc = (PrivateDocData) item.data;
            // 图片
            viewHolder.iconView.setBackgroundResource(R.drawable.icon_document);
            viewHolder.arrowView.setVisibility(View.GONE);
            viewHolder.nameView.setText(doc.name);
            viewHolder.sizeView.setVisibility(View.VISIBLE);
            // formatSize returns only the number, with no unit appended.
            viewHolder.sizeView.setText(PrivateDocUtils.formatSize(doc.size));
            if (doc.createTime != null) {
                viewHolder.dateView.setVisibility(View.VISIBLE);
                String time = doc.createTime;
                // Only the text before the first space is shown; a value with no space is shown
                // whole.
                String[] arr = time.split(" ");
                time = arr[0];
                viewHolder.dateView.setText(time);
            }
        }
        return convertView;
    }

    /**
     * Cached in the row's tag so findViewById runs only when a row is first inflated.
     */
    public class ViewHolder {
        ImageView iconView;
        /**
         * 文件夹的向右箭头图标
         */
        ImageView arrowView;
        TextView nameView;
        TextView sizeView;
        TextView dateView;
    }
}
