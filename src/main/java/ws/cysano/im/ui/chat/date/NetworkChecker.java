/*
 * Returns the app-wide network flag; when it is false it first shows an error dialog with a single
 * OK button and logs the current stack trace.
 */
package ws.cysano.im.ui.chat.date;

import android.content.Context;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.privatecall.R;

public class NetworkChecker {

    public static boolean checkNetwork(Context context){
        AppDataManager dataManager = AppDataManager.peekInstance();

        if (!dataManager.hasNetwork) {
            MessageDialog dialog = new MessageDialog(context);
            dialog.setTitle(R.string.net_error_title);
            dialog.setMessage(R.string.net_error2);
            dialog.setSinglePositiveButton(R.string.ok, null);
            dialog.show();
            FileLogger.logStackTrace();
        }
        // The flag is read again here, so the result is its value at return.
        return dataManager.hasNetwork;
    }
}
