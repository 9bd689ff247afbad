/*
 * Sets a dialog's private mShowing flag through reflection: markDialogHidden clears it, and
 * forceDismissDialog sets it again just before calling dismiss, so a dialog whose flag was cleared
 * can still be closed.
 */
package ws.cysano.im.ui.my_account.helper;

import android.content.DialogInterface;

import java.lang.reflect.Field;

/**
 * 对dialog是否show控制
 */
public class DialogShowState {

	 /**
	  * 通过反射把mShowing设为false
	  */
    public static void markDialogHidden(DialogInterface dialog) {
        Field field;
        try {

            // Only the direct superclass of the runtime class is searched; if the field is not
            // declared there, the exception is printed and the dialog is left as it was.
            field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param dialog 通过反射把mShowing设为true后关闭这个dialog
     */
    public static void forceDismissDialog(DialogInterface dialog) {
        Field field;
        try {
            // If this lookup throws, dismiss is never reached and the dialog stays open.
            field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, true);
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
