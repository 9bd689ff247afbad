/*
 * Shows a bottom-anchored, full-width list of strings and reports which row was tapped, as a
 * dialog that can be kept and shown again. The constructor inflates the layout, sizes the window,
 * attaches an adapter that reads the items array directly, and registers the dialog as its own
 * item-click and dismiss listener. Callers supply the rows with setItems, and can later refresh
 * and reopen the same instance with showAgain, refit it with refreshLayout, or flip it with
 * toggleVisibility. An optional string tag lets a caller tell its dialogs apart.
 */
package ws.cysano.im.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import ws.cysano.privatecall.R;

public class MenuListDialog extends Dialog implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {

    /**
     * A free-form label that only setTag and getTag touch; the dialog never reads it itself.
     */
    private String tag;
    private Context context;

    private ListView listView;
    private MenuListAdapter adapter;
    private String[] items;

    private int keyPressCount;
    private OnClickListener itemClickListener;

    // newest image control
    private TableLayout newestTable;
    private ImageView newestImage;
    private String text1;
    private String text2;
    private String text3;
    private String text4;
    private int spareFlag;
    private int spareCount;

    /**
     * Order matters here: setContentView must come before any view lookup, and context must be
     * assigned before initViews, because adjustWindow reads it.
     */
    public MenuListDialog(Context Context, OnClickListener itemClickListener) {
        super(Context, R.style.dialog_nobackground);
        setContentView(R.layout.dialog_menu_list);
        // Outside taps do not close this dialog; it closes through a row tap, a key event or a
        // direct dismiss call.
        setCanceledOnTouchOutside(false);

        this.itemClickListener = itemClickListener;
        context = Context;
        initViews();
        setupAdapter();
        bindListeners();
    }

    private void initViews() {
        adjustWindow();
        text1 = "";
        text2 = "";
        text3 = "";
        text4 = "";
        listView = (ListView) findViewById(R.id.lv_dialog);
        newestTable = (TableLayout) findViewById(R.id.newest_table);
        newestImage = (ImageView) findViewById(R.id.newest1_img);
        spareCount = 0;
        spareFlag = 0;
    }

    public void adjustWindow() {
        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        win.setGravity(Gravity.BOTTOM);
        // Sets the window to the full display width in pixels, and bottom gravity anchors it to
        // the bottom edge.
        lp.width = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getWidth();
        win.setAttributes(lp);
    }

    private void bindListeners() {
        listView.setOnItemClickListener(this);
        setOnDismissListener(this);
    }

    private void setupAdapter() {
        // Starts with an empty array, so the list shows no rows until setItems is called.
        items = new String[] {};
        adapter = new MenuListAdapter(context);
        listView.setAdapter(adapter);
    }

    public void setTitleText(String string) {
        ((TextView) findViewById(R.id.tv_title)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_title)).setText(string);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Shows a dialog built before again, with the items it holds now.
     */
    public void showAgain() {
        // Tells the list to query the adapter again, so rows stored by setItems since the last
        // showing are drawn.
        adapter.notifyDataSetChanged();
        show();
    }

    /**
     * Fits the window to the display again, e.g. after a rotation.
     */
    public void refreshLayout() {
        // Reads the display width again, so the window matches the current orientation.
        adjustWindow();
    }

    /**
     * Based on isShowing, so calling it twice returns the dialog to its starting state.
     */
    public void toggleVisibility() {
        if (isShowing()) {
            dismiss();
        } else {
            show();
        }
    }

    /**
     * @param items
     */
    public void setItems(String[] items) {
        // Must not be null, because getCount reads its length; each call also installs a new key
        // listener that replaces the previous one.
        this.items = items;
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Every key event, both down and up, is counted. For a key other than back, the
                // down event brings the count to 1 and its up event brings it to 2, which cancels
                // the dialog. Back cancels on its first event. Returning false lets default
                // handling go on.
                keyPressCount++;
                if (keyPressCount > 1 && event.getAction() == KeyEvent.ACTION_UP) {
                    cancel();
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    cancel();
                }
                return false;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // The dialog is dismissed before the listener is told the position, so a listener that
        // opens another dialog does so with this one already closing.
        dismiss();
        if (itemClickListener != null) {
            itemClickListener.onClick(this, position);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only the key counter is reset, so the dialog keeps its items and adapter and can be
        // shown again.
        keyPressCount = 0;
    }

    // ########################################################
    // ########## menu list items ##########
    // ########################################################
    private class MenuListAdapter extends ItemAdapter {

        public MenuListAdapter(Context context) {
            super(context, R.layout.dialog_menu_list_item);
        }

        @Override
        public int getCount() {
            // Follows the current array stored by setItems.
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return getItemText(position);
        }

        public String getItemText(int position) {
            return items[position];
        }

        @Override
        public ItemHolder createViewHolder(View parentView) {
            return new MenuItemHolder(parentView);
        }

        private class MenuItemHolder extends ItemHolder {

            private TextView itemText;

            public MenuItemHolder(View parentView) {
                super(parentView);
                itemText = (TextView) parentView.findViewById(R.id.tv_item);
            }

            @Override
            protected void bindView(int position, View convertView, ViewGroup parent) {
                // Fills the cached text view with the string at this position of the outer items
                // array.
                itemText.setText(getItemText(position));
            }
        }
    }

}
