/*
 * Shows a bottom-anchored, full-width list of strings over an Activity, and finishes that Activity
 * whenever the dialog is dismissed. The constructor inflates the layout, sizes the window,
 * attaches an adapter that reads the items array, and registers the dialog as its own item-click
 * and dismiss listener. Callers fill the list with setItems, which also installs the key handling.
 * A tap on a row dismisses the dialog and then reports the row's position to the OnClickListener
 * given at construction. Dismissal by any path resets the key counter and finishes the host
 * Activity unless it is already finishing.
 */
package ws.cysano.im.ui.view;

import android.app.Activity;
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

public class ActivityMenuListDialog extends Dialog implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {
    private Context context;
    private Activity activity;

    private ListView listView;
    private ActivityMenuListAdapter adapter;
    private String[] items;

    /**
     * Counts every key event, both down and up, since the last dismissal; onDismiss sets it back
     * to zero.
     */
    private int keyPressCount;
    /**
     * Receives this dialog and the zero-based position of the tapped row; may be null, in which
     * case a tap only dismisses.
     */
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
     * The same Activity serves as the Context for resources and window metrics and as the Activity
     * finished on dismissal. Order matters here: setContentView must come before initViews looks
     * up views, and context must be assigned before initViews, because adjustWindow reads it.
     */
    public ActivityMenuListDialog(Activity Context, OnClickListener itemClickListener) {
        super(Context, R.style.dialog_nobackground);
        setContentView(R.layout.dialog_menu_list);
        // An outside tap cancels the dialog, and cancelling dismisses it, so onDismiss then
        // finishes the Activity.
        setCanceledOnTouchOutside(true);
        this.itemClickListener = itemClickListener;
        context = Context;
        activity = Context;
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
        // Sets the window to the full display width in pixels; together with bottom gravity, the
        // list spans the bottom edge of the screen.
        lp.width = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        win.setAttributes(lp);
    }

    private void bindListeners() {
        listView.setOnItemClickListener(this);
        setOnDismissListener(this);
    }

    private void setupAdapter() {
        // Starts with an empty array, so getCount returns 0 and the list is empty until setItems
        // is called.
        items = new String[] {};
        adapter = new ActivityMenuListAdapter(context);
        listView.setAdapter(adapter);
    }

    public void setTitleText(String string) {
        ((TextView) findViewById(R.id.tv_title)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_title)).setText(string);
    }

    /**
     * @param items
     */
    public void setItems(String[] items) {
        // Must not be null, because getCount reads its length; the adapter reads this field
        // directly rather than keeping its own copy.
        this.items = items;
        // Installed on every call, replacing any earlier key listener.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                keyPressCount++;
                // Traces for a key other than back: the down event brings the count to 1 and
                // cancels nothing, and the matching up event brings it to 2 and cancels the
                // dialog.
                if (keyPressCount > 1 && event.getAction() == KeyEvent.ACTION_UP) {
                    cancel();
                }
                // Back cancels on its first event, the down event, whatever the count.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    cancel();
                }
                // Returning false leaves the event unconsumed, so the dialog's default key
                // handling still runs.
                return false;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // The dialog is dismissed before the listener runs, so the listener is called on a dialog
        // that is already closing, and the dismissal also leads to onDismiss finishing the
        // Activity.
        dismiss();
        if (itemClickListener != null) {
            itemClickListener.onClick(this, position);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        keyPressCount = 0;
        Activity a = activity;
        // The isFinishing check keeps finish from being requested again for an Activity that is
        // already going away.
        if (a != null && !a.isFinishing()) {
            a.finish();
        }
    }

    // ########################################################
    // ########## menu list items ##########
    // ########################################################
    private class ActivityMenuListAdapter extends ItemAdapter {

        public ActivityMenuListAdapter(Context context) {
            super(context, R.layout.dialog_menu_list_item);
        }

        @Override
        public int getCount() {
            // Reads the outer dialog's current array, so the count follows whatever setItems last
            // stored.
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
                // Fills the row's cached text view with the string at this position of the outer
                // items array.
                itemText.setText(getItemText(position));
            }
        }
    }

}
