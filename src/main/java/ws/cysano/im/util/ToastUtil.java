/*
 * Shows short toasts through one shared Toast object. The first call creates it with the given
 * context; later calls reuse it and replace its text when the text differs from the last one.
 */
package ws.cysano.im.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    protected static Toast toast = null;
    private static long lastShowTime = 0;
    private static long currentTime = 0;
    private static String lastText;

    public static void show(Context context, String text) {
        if (toast == null) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.show();
            lastShowTime = System.currentTimeMillis();
        } else {
            currentTime = System.currentTimeMillis();
            if (text.equals(lastText)) {
                if (currentTime - lastShowTime > 0) {
                    toast.show();
                }
            } else {
                lastText = text;
                toast.setText(text);
                toast.show();
            }
        }
        lastShowTime = currentTime;
    }

    /**
     * Resolves a string resource id and shows it like plain text.
     */
    public static void show(Context context, int id) {
        show(context, context.getString(id));
    }
}
