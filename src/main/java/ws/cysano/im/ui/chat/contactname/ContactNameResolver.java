/*
 * Resolves a display name for one phone number on this background looper thread and reports the
 * outcome to a handler the caller supplies. After start(), startLookup posts to a handler bound to
 * this thread's looper. handleMessage then runs resolveName on this thread and sends message 37,
 * after which getDisplayName holds the result. The lookup tries hidden contacts first, then system
 * contacts by the full number, then by the number with its country code stripped.
 */
package ws.cysano.im.ui.chat.contactname;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import ws.cysano.im.database3.HiddenContactDao2;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.util.StringUtil;

/**
 * Look up contact names from phone numbers.
 */
public class ContactNameResolver extends HandlerThread implements Handler.Callback {
    private String phoneNumber;
    private Context context;
    private Handler callbackHandler;
    private String displayName = "";
    private Handler workHandler;

    public ContactNameResolver(String phoneNumber, Handler callbackHandler,
            Context context) {
        super("");
        this.phoneNumber = phoneNumber;
        this.context = context;
        this.callbackHandler = callbackHandler;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean handleMessage(Message msg) {
        resolveName();
        callbackHandler.sendEmptyMessage(37);
        return true;
    }

    public void startLookup() {
        if (workHandler == null) {
            // Created on the first call and reused afterwards; getLooper yields no looper until
            // start() has run, so start() must come first.
            workHandler = new Handler(getLooper(), this);
        }
        workHandler.sendEmptyMessage(0);
    }

    private void resolveName() {
        Contact contact = HiddenContactDao2.getContactByPhoneNumber(
                phoneNumber, context);
        if (contact == null) {
            contact = SystemContactsAccess.getContactByPhoneNumber(context,
                    phoneNumber);
            if (contact == null) {
                contact = SystemContactsAccess.getContactByPhoneNumber(context,
                        PhoneNumberUtils.stripCountryCode(phoneNumber));

            }
            if (contact != null) {
                displayName = contact.displayName;
            }
        } else {
            displayName = contact.getDisplayName(context);
        }
        // When no source gave a name, message 44 is sent before the formatted number is used, so
        // the callback handler receives 44 ahead of 37.
        if (StringUtil.isEmpty(displayName)) {
            if (callbackHandler != null) {
                callbackHandler.sendEmptyMessage(44);
            }
            displayName = PhoneNumberUtils.formatDisplay(phoneNumber);
        }
    }
}
