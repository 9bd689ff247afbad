package ws.cysano.im.util;

import android.content.Context;

import ws.cysano.im.database3.HiddenContactDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;

/**
 * Moves contacts between the phone's address book and the app's hidden (encrypted) contacts.
 * Each move stores the contact with its details and photo on the other side, removes it from
 * the side it came from, and returns the id the contact has now (0 or less when nothing was
 * stored). The details object is left with the new id.
 */
public class ContactSaver {
    private static final String TAG = "ContactSaver";

    /** Loads the hidden contact lists ahead, so the first move does not wait for them. */
    public static void init(Context context) {
        AppDataManager data = AppDataManager.getInstance(context);
        data.getGroups();
        data.getPrivateGroups();
    }

    /**
     * toHidden: from the address book into the hidden contacts, the address book entry deleted.
     * Otherwise: from the hidden contacts back into the address book.
     */
    public static long saveContact(ContactDetails details, boolean toHidden, Context context) {
        if (toHidden) {
            return saveContact(details, context, true);
        }
        return moveToAddressBook(details, context);
    }

    /**
     * From the address book into the hidden contacts; the address book entry is deleted only
     * with deleteFromAddressBook.
     */
    public static long saveContact(ContactDetails details, Context context, boolean deleteFromAddressBook) {
        if (details == null || context == null) {
            return 0;
        }
        long oldId = details.contactId;
        byte[] photo = details.loadPhoto(context);

        ContactList hidden = AppDataManager.getInstance(context).getGroups();
        long newId = hidden.addContact(details.name.givenName, details.name.middleName,
                details.name.familyName, details.customName, details, details, context);
        if (newId <= 0) {
            Logger.error(TAG, "hidden insert failed for contact " + oldId);
            return newId;
        }
        details.contactId = newId;
        details.isLocal = true;
        if (photo != null) {
            HiddenContactDao.savePhoto(newId, photo, context);
        }
        if (deleteFromAddressBook) {
            SystemContactsAccess.deleteRawContactsByContactId(context, oldId);
        }
        Logger.info(TAG, "contact " + oldId + " hidden as " + newId);
        return newId;
    }

    private static long moveToAddressBook(ContactDetails details, Context context) {
        if (details == null || context == null) {
            return 0;
        }
        long oldId = details.contactId;
        byte[] photo = HiddenContactDao.loadPhoto(oldId, context);

        details.isLocal = false;
        long newId = SystemContactsAccess.insertContactDetails(context, details);
        if (newId <= 0) {
            details.isLocal = true;
            Logger.error(TAG, "address book insert failed for hidden contact " + oldId);
            return newId;
        }
        details.contactId = newId;
        if (photo != null) {
            details.savePhoto(photo, context);
        }

        ContactList hidden = AppDataManager.getInstance(context).getGroups();
        Contact cached = hidden.getById(oldId);
        if (cached != null) {
            hidden.removeContact(cached, context);
        } else {
            HiddenContactDao.deletePhoto(oldId, context);
        }
        HiddenContactDao.deleteHiddenContact(oldId, context);
        Logger.info(TAG, "hidden contact " + oldId + " restored as " + newId);
        return newId;
    }
}
