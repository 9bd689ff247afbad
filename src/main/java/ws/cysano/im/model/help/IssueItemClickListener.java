/*
 * Handles taps on the help list by opening a settings page for hidden leaf rows, and by expanding
 * or collapsing rows that have children. It edits the visible list from adapter.getItems in place
 * and pulls children from adapter.getAllItems, then calls notifyDataSetChanged so the view
 * redraws. setListView is optional and only enables scrolling to the end after an expand.
 */
package ws.cysano.im.model.help;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import ws.cysano.im.model.chat.SettingsNavigator;
import ws.cysano.im.ui.others.help.treeview.TreeViewAdapter;
import ws.cysano.im.util.StringUtil;

public class IssueItemClickListener implements AdapterView.OnItemClickListener {
    private TreeViewAdapter adapter;
    private ListView listView;

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public IssueItemClickListener(TreeViewAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HelpItem item = (HelpItem) adapter.getItem(position);
        ArrayList<HelpItem> items = adapter.getItems();
        ArrayList<HelpItem> allItems = adapter.getAllItems();
        String filterText = adapter.getFilterText();
        if (StringUtil.isEmpty(filterText)) {
            filterText = "";
        }

        // Tapping a leaf row that is not hidden does nothing.
        if (!item.hasChildren()) {
            if (item.isHidden()) {
                SettingsNavigator settingsNavigator = new SettingsNavigator();
                settingsNavigator.openSettingsPage(adapter.getContext(), item.getPosition(), filterText);
            }
        }
        else if (item.isExpanded()) {// Collapse the subtree
            item.setExpanded(false);

            ArrayList<HelpItem> itemsToRemove = new ArrayList<HelpItem>();

            // Every following row deeper than the tapped one is a descendant, so grandchildren go
            // too. For example, a tapped level-1 row at position 2, with rows 3 and 4 at level 2
            // and row 5 at level 1, removes rows 3 and 4.
            for (int i = position + 1; i < items.size(); i++) {
                if (item.getLevel() < items.get(i).getLevel()) {
                    itemsToRemove.add(items.get(i));
                }
                else {
                    break;
                }
            }

            items.removeAll(itemsToRemove);

            adapter.notifyDataSetChanged();
        }
        else { // Expand the subtree, i.e. add this item's children items
            item.setExpanded(true);

            // append direct children nodes; do not expand the children items
            int numToBeAdded = 1;
            // Only direct children are inserted, in allItems order, right after the tapped row;
            // with position 4 and two children they land at 5 and 6. Resetting expanded keeps a
            // re-shown child collapsed.
            for (HelpItem itemToAdd : allItems) {
                if (itemToAdd.getParentId() == item.getId()) {
                    itemToAdd.setExpanded(false);
                    items.add(position + numToBeAdded++, itemToAdd);
                }
            }

            adapter.notifyDataSetChanged();
            // scroll down when the row below the item is the last one
            if (position + 1 == items.size() - 1) {
                // For example, a tapped item that was the last row and gained exactly one child.
                scrollToBottom();
            }
        }
    }

    private void scrollToBottom() {
        if (listView == null) {
            return;
        }

        // Posting delays setSelection until the list has handled the data change, so getCount
        // includes the new rows.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    listView.setSelection(adapter.getCount() - 1);
                }
            }
        });
    }
}
