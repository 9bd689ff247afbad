package ws.cysano.im.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import ws.cysano.privatecall.R;

/**
 * Bottom-anchored menu of a friend's actions (rename, delete, call, message, notification). A tap
 * on a row dismisses the dialog and passes the row view to the menu click listener, which tells
 * the rows apart by their ids.
 */
public class MenuDialog extends Dialog {

    private static final int[] MENU_IDS = new int[] {
            R.id.dialog_changename_relativelayout,
            R.id.dialog_delete_relativelayout,
            R.id.dialog_call_relativelayout,
            R.id.dialog_message_relativelayout,
            R.id.dialog_notification_relativelayout };

    public MenuDialog(Context context) {
        super(context, R.style.dialog_nobackground);
        setContentView(R.layout.dialog_menu_setting_item);
        setCanceledOnTouchOutside(true);

        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        win.setGravity(Gravity.BOTTOM);
        lp.width = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getWidth();
        win.setAttributes(lp);
    }

    public void setMenuClickListener(final View.OnClickListener listener) {
        for (int id : MENU_IDS) {
            View item = findViewById(id);
            if (item == null) {
                continue;
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            });
        }
    }
}
