/*
 * Holds one contact's full details and moves them between the Android Contacts provider and the
 * HiddenContactDao/HiddenContactDao2 store, with isLocal choosing which side is used. Reading goes
 * readFromDb → inherited loadFromCursor and collectNumbers → the per-kind loaders, which fill the
 * typed lists and append every field they accept to allItems. Writing goes insertContact →
 * insertProvider, which adds a new raw contact in one batch, or updateContact → updateProvider,
 * which deletes rows of known types for the first raw contact and inserts the current lists again.
 * The same public fields are the output of every read and the input of every write, so callers
 * fill them before inserting or updating.
 */
package ws.cysano.im.model.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ws.cysano.im.database3.HiddenContactDao;
import ws.cysano.im.database3.HiddenContactDao2;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.service.ContactsManager;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class ContactDetails extends Contact {
    /**
     * Only updateProvider and updateContact read these name parts; insertProvider writes
     * displayName as the family name instead. A null name makes updateProvider delete the
     * structured-name row.
     */
    public ContactName name = new ContactName();
    /**
     * Every field accepted by any loader is appended here in load order, tagged with a kind value
     * (email 1, IM 2, postal 3, note 4, event 5). The loaders only append and never clear it, so
     * reading the same object twice lists each field twice.
     */
    public List<ContactField> allItems = new ArrayList<ContactField>();
    /**
     * Postal addresses use ContactBackup rather than ContactField because insertProvider also
     * writes country, region, city, street and postcode. The loader fills only type and address.
     */
    public List<ContactBackup> addresses = new ArrayList<ContactBackup>();
    public List<ContactField> emails = new ArrayList<ContactField>();
    /**
     * Only entries whose type passes isValidImType are written to the provider; the IM protocol is
     * stored in the type field.
     */
    public List<ContactField> ims = new ArrayList<ContactField>();
    public List<ContactField> events = new ArrayList<ContactField>();
    /**
     * Null or an empty string means no note: updateProvider then deletes the note row.
     * insertProvider skips only null, so an empty string still adds a note row there.
     */
    public String note;

    public ContactDetails() {
    }

    /**
     * With a null contact or context the object keeps its defaults: an empty name and empty lists.
     * With isLog set, only five summary fields are copied and HiddenContactDao.loadHiddenContact
     * fills the rest. Otherwise the full record is loaded again by id through loadContact, which
     * picks the store from contact.isLocal.
     */
    public ContactDetails(Contact contact, Context context, boolean isLog) {
        if (contact == null || context == null) {
            return;
        }
        if (isLog) {
            this.contactId = contact.contactId;
            this.isLocal = contact.isLocal;
            this.displayName = contact.displayName;
            this.photoId = contact.photoId;
            this.regionId = contact.regionId;
            HiddenContactDao.loadHiddenContact(contact.contactId, this, context);
        } else {
            loadContact(contact.contactId, contact.isLocal, context);
        }
    }

    /**
     * Builds a record that carries a single list taken from the caller: type 0 sets numbers, 1
     * sets emails, 2 sets ims, and any other value keeps the defaults. The list is assigned by
     * reference, so the caller and this object share it.
     */
    public ContactDetails(Contact contact, List<ContactField> listAllData, int type) {
        contactId = contact.contactId;
        isLocal = contact.isLocal;
        this.displayName = contact.displayName;
        photoId = contact.photoId;
        regionId = contact.regionId;
        sortKey = contact.sortKey;
        switch (type) {
        case 0:
            this.numbers = listAllData;
            break;

        case 1:
            this.emails = listAllData;
            break;

        case 2:
            this.ims = listAllData;
            break;

        default:
            break;
        }

    }

    /**
     * The boolean result of loadContact is dropped. On failure the object still holds the id and
     * flag, with empty lists.
     */
    public ContactDetails(long contactId, boolean isLocal, Context context) {
        loadContact(contactId, isLocal, context);
    }

    /**
     * contactId and isLocal are set before the branch, so readFromDb and the HiddenContactDao
     * calls see the requested id. Returns false for a null context, or when a local id is not
     * found among the groups held by AppDataManager.
     */
    private boolean loadContact(long contactId, boolean isLocal,
                                Context context) {
        if (context == null)
            return false;

        this.contactId = contactId;
        this.isLocal = isLocal;
        if (isLocal) {
            // For a local id the summary fields come from the in-memory group list, not from the
            // provider.
            Contact contact = AppDataManager.getInstance(context).getGroups().getById(contactId);
            if (contact == null) {
                Logger.error("ContactDetails", "contacts == null");
                return false;
            }
            displayName = contact.displayName;
            nickname = contact.nickname;
            customName = contact.customName;
            createdTime = contact.createdTime;
            photoId = contact.photoId;
            regionId = contact.regionId;
            // The numbers list is shared with the Contact held by AppDataManager, not copied, so
            // changes made through this object show up there too.
            numbers = contact.numbers;
            modifiedTime = contact.modifiedTime;
            // persist fills the remaining detail fields from HiddenContactDao and always reports
            // success.
            return persist(context);
        }

        // A non-local id is read from the system Contacts provider.
        return readFromDb(context);
    }

    /**
     * Despite saving nothing, this only asks HiddenContactDao.loadHiddenContactDetails to fill
     * this object, then returns true whatever happened.
     */
    private boolean persist(Context context) {
        HiddenContactDao.loadHiddenContactDetails(this, context);
        return true;
    }

    /**
     * Sets the shared static ContactsManager.contactsCount to 1 before the provider insert.
     * Returns the new aggregate contact id, or 0 when the insert or the id lookup fails.
     */
    public long insertContact(Context context) {
        ContactsManager.contactsCount = 1;
        return insertProvider(context);
    }

    /**
     * Returns false only when the provider update throws. For a local contact the stored copy is
     * replaced instead, and the method returns true.
     */
    public boolean updateContact(Context context) {
        if (!isLocal) {
            try {
                // updateProvider catches errors only from its first raw-contact query; failures in
                // its later delete, insert and update calls reach this catch. Its false result for
                // a missing raw contact is not passed on, so this still returns true.
                updateProvider(contactId, context);
            } catch (Throwable e) {
                Logger.error("ContactDetails", "updateOriDb error message:" + e.getMessage());
                return false;
            }
        } else {
            // The old stored record for this id is deleted before the new one is saved, so
            // saveHiddenContact does not meet the previous copy. HiddenContactDao2 gets the name
            // parts and customName between the two calls.
            HiddenContactDao.deleteHiddenContact(contactId, context);
            HiddenContactDao2.updateContact(name.givenName, name.middleName, name.familyName, customName, this, context);
            HiddenContactDao.saveHiddenContact(contactId, this, context);
        }

        return true;
    }

    /**
     * Rewrites the provider rows of one contact: it finds the first raw contact of the aggregate,
     * sets or removes its name and note in place, and for phones, emails, addresses, IMs and
     * events deletes rows of each listed type before inserting every current entry. Only that
     * first raw contact is changed; other raw contacts joined to the same aggregate keep their
     * rows.
     */
    private boolean updateProvider(long id, Context context) {
        if (context == null)
            return false;

        // 0 stands for "no raw contact found"; provider row ids start at 1, so a real id is never
        // 0.
        long rawContactId = 0;
        ContentValues values = new ContentValues();
        Cursor cursor = null;

        try {
            // The aggregate id is put into the selection as text; only the first matching raw
            // contact is used.
            cursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
                                                        new String[] { RawContacts._ID },
                                                        RawContacts.CONTACT_ID + " = " + id,
                                                        null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    rawContactId = cursor.getLong(0); //_id.
                }
            }
        } catch (Throwable e) {
            Logger.error("ContactDetails", "updateOriDb error message:" + e.getMessage());
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // With no raw contact for this aggregate nothing is written and false is returned.
        if (rawContactId == 0)
            return false;

        // Bound arguments: the raw contact id as a string and the structured-name MIME type.
        String whereCondition1 = Data.RAW_CONTACT_ID + " = ?" + " and " + Data.MIMETYPE + " = ?";
        String[] selectionArgs1 = { "" + rawContactId, StructuredName.CONTENT_ITEM_TYPE };

        if (name != null) {
            values.clear();
            cursor = context.getContentResolver().query(Data.CONTENT_URI, null,
                                                        whereCondition1, selectionArgs1, null);
            // An insert is needed when the raw contact has no name row yet. The insert path writes
            // no suffix, while the update path below also sets the suffix.
            if (cursor.getCount() == 0) {
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                values.put(StructuredName.FAMILY_NAME, name.familyName);
                values.put(StructuredName.GIVEN_NAME, name.givenName);
                values.put(StructuredName.MIDDLE_NAME, name.middleName);
                values.put(StructuredName.PREFIX, name.prefix);
                context.getContentResolver().insert(Data.CONTENT_URI, values);
            } else {
                // The update touches every structured-name row of this raw contact and leaves the
                // display name columns to the provider.
                values.put(StructuredName.FAMILY_NAME, name.familyName);
                values.put(StructuredName.GIVEN_NAME, name.givenName);
                values.put(StructuredName.MIDDLE_NAME, name.middleName);
                values.put(StructuredName.PREFIX, name.prefix);
                values.put(StructuredName.SUFFIX, name.suffix);
                context.getContentResolver().update(Data.CONTENT_URI, values,
                                                    whereCondition1, selectionArgs1);
            }
            cursor.close();
        } else {
            context.getContentResolver().delete(Data.CONTENT_URI,
                                                whereCondition1, selectionArgs1);
        }

        // Existing rows of each known type are removed before the current values are inserted again.
        String whereCondition = null;
        // Each delete targets a single phone TYPE constant, joined into the SQL as an integer
        // literal. Phone rows whose type is not in this list stay in place, next to the reinserted
        // ones.
        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Phone.CONTENT_ITEM_TYPE + "'" + " and "
                         + Phone.TYPE + " = " + Phone.TYPE_MOBILE;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Phone.CONTENT_ITEM_TYPE + "'" + " and "
                         + Phone.TYPE + " = " + Phone.TYPE_HOME;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Phone.CONTENT_ITEM_TYPE + "'" + " and "
                         + Phone.TYPE + " = " + Phone.TYPE_WORK;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Phone.CONTENT_ITEM_TYPE + "'" + " and "
                         + Phone.TYPE + " = " + Phone.TYPE_FAX_WORK;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Phone.CONTENT_ITEM_TYPE + "'" + " and "
                         + Phone.TYPE + " = " + Phone.TYPE_FAX_HOME;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Phone.CONTENT_ITEM_TYPE + "'" + " and "
                         + Phone.TYPE + " = " + Phone.TYPE_CAR;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Phone.CONTENT_ITEM_TYPE + "'" + " and "
                         + Phone.TYPE + " = " + Phone.TYPE_OTHER;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Phone.CONTENT_ITEM_TYPE + "'" + " and "
                         + Phone.TYPE + " = " + Phone.TYPE_ASSISTANT;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Phone.CONTENT_ITEM_TYPE + "'" + " and "
                         + Phone.TYPE + " = " + Phone.TYPE_CALLBACK;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Phone.CONTENT_ITEM_TYPE + "'" + " and "
                         + Phone.TYPE + " = " + Phone.TYPE_COMPANY_MAIN;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Phone.CONTENT_ITEM_TYPE + "'" + " and "
                         + Phone.TYPE + " = " + Phone.TYPE_PAGER;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Phone.CONTENT_ITEM_TYPE + "'" + " and "
                         + Phone.TYPE + " = " + Phone.TYPE_RADIO;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Phone.CONTENT_ITEM_TYPE + "'" + " and "
                         + Phone.TYPE + " = " + Phone.TYPE_CUSTOM;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        // Every number is inserted with the type and value it holds. A number of an unlisted type
        // that still exists in the provider is therefore written a second time.
        if (null != numbers) {
            for (ContactField number : numbers) {
                values.clear();
                values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                values.put(Phone.TYPE, number.type);
                values.put(Phone.NUMBER, number.value);
                context.getContentResolver().insert(Data.CONTENT_URI, values);
            }
        }

        // Email rows of the five listed types are cleared; rows of any other type stay.
        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Email.CONTENT_ITEM_TYPE + "'" + " and "
                         + Email.TYPE + " = " + Email.TYPE_MOBILE;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Email.CONTENT_ITEM_TYPE + "'" + " and "
                         + Email.TYPE + " = " + Email.TYPE_HOME;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Email.CONTENT_ITEM_TYPE + "'" + " and "
                         + Email.TYPE + " = " + Email.TYPE_WORK;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Email.CONTENT_ITEM_TYPE + "'" + " and "
                         + Email.TYPE + " = " + Email.TYPE_CUSTOM;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Email.CONTENT_ITEM_TYPE + "'" + " and "
                         + Email.TYPE + " = " + Email.TYPE_OTHER;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        // Email.DATA is the address column; each entry becomes a new row whether or not it matches
        // one already present.
        if (null != emails) {
            for (ContactField email : emails) {
                values.clear();
                values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                values.put(Email.TYPE, email.type);
                values.put(Email.DATA, email.value);
                context.getContentResolver().insert(Data.CONTENT_URI, values);
            }
        }

        // Only home, work, other and custom postal rows are cleared. Insert writes only type and formatted
        // address here, without the split address fields.
        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId
                         + " and " + Data.MIMETYPE + " = " + "'"
                         + StructuredPostal.CONTENT_ITEM_TYPE + "'" + " and "
                         + StructuredPostal.TYPE + " = " + StructuredPostal.TYPE_HOME;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId
                         + " and " + Data.MIMETYPE + " = " + "'"
                         + StructuredPostal.CONTENT_ITEM_TYPE + "'" + " and "
                         + StructuredPostal.TYPE + " = " + StructuredPostal.TYPE_WORK;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId
                         + " and " + Data.MIMETYPE + " = " + "'"
                         + StructuredPostal.CONTENT_ITEM_TYPE + "'" + " and "
                         + StructuredPostal.TYPE + " = " + StructuredPostal.TYPE_OTHER;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId
                         + " and " + Data.MIMETYPE + " = " + "'"
                         + StructuredPostal.CONTENT_ITEM_TYPE + "'" + " and "
                         + StructuredPostal.TYPE + " = " + StructuredPostal.TYPE_CUSTOM;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        if (null != addresses) {
            for (ContactBackup address : addresses) {
                values.clear();
                values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                // The type comes straight from the entry, so a type outside home, work, other and
                // custom is inserted but is not cleared on the next update.
                values.put(StructuredPostal.TYPE, address.type);
                values.put(StructuredPostal.FORMATTED_ADDRESS, address.address);
                context.getContentResolver().insert(Data.CONTENT_URI, values);
            }
        }

        // The ten protocols deleted here are exactly the ten that isValidImType accepts, so any IM
        // row this method can insert is cleared first on the next update.
        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Im.CONTENT_ITEM_TYPE + "'" + " and "
                         + Im.PROTOCOL + " = " + Im.PROTOCOL_QQ;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Im.CONTENT_ITEM_TYPE + "'" + " and "
                         + Im.PROTOCOL + " = " + Im.PROTOCOL_MSN;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Im.CONTENT_ITEM_TYPE + "'" + " and "
                         + Im.PROTOCOL + " = " + Im.PROTOCOL_SKYPE;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Im.CONTENT_ITEM_TYPE + "'" + " and "
                         + Im.PROTOCOL + " = " + Im.PROTOCOL_GOOGLE_TALK;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Im.CONTENT_ITEM_TYPE + "'" + " and "
                         + Im.PROTOCOL + " = " + Im.PROTOCOL_JABBER;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Im.CONTENT_ITEM_TYPE + "'" + " and "
                         + Im.PROTOCOL + " = " + Im.PROTOCOL_AIM;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Im.CONTENT_ITEM_TYPE + "'" + " and "
                         + Im.PROTOCOL + " = " + Im.PROTOCOL_CUSTOM;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Im.CONTENT_ITEM_TYPE + "'" + " and "
                         + Im.PROTOCOL + " = " + Im.PROTOCOL_ICQ;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Im.CONTENT_ITEM_TYPE + "'" + " and "
                         + Im.PROTOCOL + " = " + Im.PROTOCOL_NETMEETING;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Im.CONTENT_ITEM_TYPE + "'" + " and "
                         + Im.PROTOCOL + " = " + Im.PROTOCOL_YAHOO;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        if (null != ims) {
            for (ContactField im : ims) {
                // Entries with other protocol values are skipped silently rather than stored.
                if (isValidImType(im.type)) {
                    values.clear();
                    values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
                    values.put(Data.RAW_CONTACT_ID, rawContactId);
                    values.put(Im.PROTOCOL, im.type);
                    values.put(Im.DATA, im.value);
                    context.getContentResolver().insert(Data.CONTENT_URI, values);
                }
            }
        }

        // Birthday, anniversary, other and custom events are cleared before reinsertion.
        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Event.CONTENT_ITEM_TYPE + "'" + " and "
                         + Event.TYPE + " = " + Event.TYPE_BIRTHDAY;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Event.CONTENT_ITEM_TYPE + "'" + " and "
                         + Event.TYPE + " = " + Event.TYPE_ANNIVERSARY;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Event.CONTENT_ITEM_TYPE + "'" + " and "
                         + Event.TYPE + " = " + Event.TYPE_OTHER;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Event.CONTENT_ITEM_TYPE + "'" + " and "
                         + Event.TYPE + " = " + Event.TYPE_CUSTOM;
        context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);

        if (null != events) {
            for (ContactField event : events) {
                values.clear();
                values.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                values.put(Event.TYPE, event.type);
                // The event value is written to START_DATE as the raw string the caller supplied,
                // with no date parsing.
                values.put(Event.START_DATE, event.value);
                context.getContentResolver().insert(Data.CONTENT_URI, values);
            }
        }

        // The note selection has no type filter, so it covers every note row of this raw contact.
        whereCondition = Data.RAW_CONTACT_ID + " = " + rawContactId + " and "
                         + Data.MIMETYPE + " = " + "'" + Note.CONTENT_ITEM_TYPE + "'";

        // Example: note "call after 5" with no existing row → the count is 0 → one row is
        // inserted; with one or more rows present, all of them are set to the new text.
        if (null != note && !"".equals(note)) {
            values.clear();
            values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            values.put(Note.NOTE, note);

            // Without a projection the query returns all columns; only the row count is used.
            cursor = context.getContentResolver().query(Data.CONTENT_URI, null, whereCondition,
                                                        null, null);

            if (0 == cursor.getCount()) {
                context.getContentResolver().insert(Data.CONTENT_URI, values);
            } else {
                context.getContentResolver().update(Data.CONTENT_URI, values, whereCondition, null);
            }
            cursor.close();

        } else {
            // A null or empty note removes every note row of this raw contact.
            context.getContentResolver().delete(Data.CONTENT_URI, whereCondition, null);
        }

        return true;
    }

    /**
     * Builds one batch: a raw contact with null account type and name, followed by data rows that
     * reference that raw contact through a back reference to operation index 0. After applyBatch
     * the raw contact id is turned into its aggregate contact id. contactId and isLocal are
     * overwritten in all cases reached past the null check, so on failure this object reads as a
     * non-local contact with id 0.
     */
    private long insertProvider(Context context) {
        long id = 0;
        if (context == null)
            return id;

        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        // The list is empty here, so backRefIndex is 0 and results[0] later holds the raw contact
        // URI.
        int backRefIndex = operationList.size();

        operationList.add(ContentProviderOperation
                          .newInsert(RawContacts.CONTENT_URI)
                          .withValue(RawContacts.ACCOUNT_TYPE, null)
                          .withValue(RawContacts.ACCOUNT_NAME, null)
                          .build());

        // displayName goes into the family-name column; the given, middle and prefix parts in name
        // are not used on insert.
        operationList.add(ContentProviderOperation
                          .newInsert(Data.CONTENT_URI)
                          .withValueBackReference(Data.RAW_CONTACT_ID, backRefIndex)
                          .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                          .withValue(StructuredName.FAMILY_NAME, displayName)
                          .build());

        // Phones, emails, IMs, addresses, the note and events each become one insert operation per
        // entry, all pointing at the raw contact from operation 0.
        if (null != numbers) {
            int numberCount = numbers.size();
            if (numberCount > 0) {
                for (int j = 0; j < numberCount; j++) {
                    operationList.add(ContentProviderOperation
                                      .newInsert(Data.CONTENT_URI)
                                      .withValueBackReference(Data.RAW_CONTACT_ID, backRefIndex)
                                      .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                                      .withValue(Phone.NUMBER, numbers.get(j).value)
                                      .withValue(Phone.TYPE, numbers.get(j).type)
                                      .build());
                }
            }
        }

        if (null != emails) {
            int emailCount = emails.size();
            if (emailCount > 0) {
                for (int j = 0; j < emailCount; j++) {
                    operationList
                    .add(ContentProviderOperation
                         .newInsert(Data.CONTENT_URI)
                         .withValueBackReference(Data.RAW_CONTACT_ID,
                                                 backRefIndex)
                         .withValue(Data.MIMETYPE,
                                    Email.CONTENT_ITEM_TYPE)
                         .withValue(Email.DATA, emails.get(j).value)
                         .withValue(Email.TYPE,
                                    emails.get(j).type).build());
                }
            }
        }

        if (null != ims && ims.size() > 0) {
            int imCount = ims.size();
            if (imCount > 0) {
                for (int j = 0; j < imCount; j++) {
                    // IM entries with protocols rejected by isValidImType are left out of the
                    // batch.
                    if (isValidImType(ims.get(j).type)) {
                        operationList.add(ContentProviderOperation
                                          .newInsert(Data.CONTENT_URI)
                                          .withValueBackReference(Data.RAW_CONTACT_ID, backRefIndex)
                                          .withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                                          .withValue(Im.PROTOCOL, ims.get(j).type)
                                          .withValue(Im.DATA, ims.get(j).value)
                                          .build());

                    }
                }
            }
        }

        // Unlike updateProvider, the insert also writes the split postal fields held by
        // ContactBackup.
        if (null != addresses) {
            for (ContactBackup address : addresses) {
                operationList.add(
                ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, backRefIndex)
                .withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(StructuredPostal.TYPE, address.type)
                .withValue(StructuredPostal.FORMATTED_ADDRESS, address.address)
                .withValue(StructuredPostal.COUNTRY, address.country)
                .withValue(StructuredPostal.REGION, address.region)
                .withValue(StructuredPostal.CITY, address.city)
                .withValue(StructuredPostal.STREET, address.street)
                .withValue(StructuredPostal.POSTCODE, address.postcode)
                .build());
            }
        }

        if (null != note) {
            operationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                              .withValueBackReference(Data.RAW_CONTACT_ID, backRefIndex)
                              .withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                              .withValue(Note.NOTE, note).build());
        }

        if (null != events && events.size() > 0) {
            int eventCount = events.size();
            if (eventCount > 0) {
                for (int j = 0; j < eventCount; j++) {
                    operationList
                    .add(ContentProviderOperation
                         .newInsert(Data.CONTENT_URI)
                         .withValueBackReference(Data.RAW_CONTACT_ID,
                                                 backRefIndex)
                         .withValue(Data.MIMETYPE,
                                    Event.CONTENT_ITEM_TYPE)
                         .withValue(Event.TYPE, events.get(j).type)
                         .withValue(Event.START_DATE,
                                    events.get(j).value).build());
                }
            }
        }

        Cursor cursor = null;
        // Reset before the batch so that a failure, or a raw contact whose aggregate row is not
        // found, leaves contactId at 0.
        contactId = 0;
        isLocal = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            // applyBatch sends all operations together to the contacts authority; an exception
            // from it is caught below and 0 is returned.
            ContentProviderResult[] results = resolver.applyBatch(
                                                  ContactsContract.AUTHORITY, operationList);

            if (null != results[0]) {
                // parseId reads the trailing number of the raw contact URI, e.g.
                // ".../raw_contacts/57" gives 57.
                long cid = ContentUris.parseId(results[0].uri);

                // The provider assigns the aggregate id to the new raw contact, so it is looked up
                // through RawContacts.CONTACT_ID.
                cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                                        new String[] { ContactsContract.RawContacts.CONTACT_ID },
                                        ContactsContract.RawContacts._ID + " = " + cid, null, null);

                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        contactId = cursor.getLong(0);
                    }
                    // Returns the aggregate id, or 0 if the raw contact row was not found; the
                    // cursor is closed in finally.
                    return contactId;
                }
            }
        } catch (Throwable e) {
            Logger.error("ContactsDetails", "writeOriDb error message:" + e.getMessage());
            return 0;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Loads this contact from the provider by contactId. It returns true even when no contact row
     * exists, leaving the fields unchanged. Each loader catches its own errors and its result is
     * ignored, so one failing kind does not stop the ones after it.
     */
    public boolean readFromDb(Context context) {
        if (context == null)
            return false;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Contacts.CONTENT_URI,
                                                        null,
                                                        Contacts._ID + " = " + contactId,
                                                        null, null);
            // A missing or empty result counts as success; callers cannot tell "not found" from
            // "loaded" by the return value.
            if (cursor == null) {
                return true;
            }
            if (!cursor.moveToFirst()) {
                return true;
            }
            // Summary columns are copied by the inherited loadFromCursor while the cursor sits on
            // the contact row.
            super.loadFromCursor(cursor);
            cursor.close();
            // The cursor is cleared so the finally block does not close it a second time.
            cursor = null;

            // Numbers are collected by the inherited collectNumbers, which is handed allItems as
            // well.
            super.collectNumbers(context, allItems);

            // This order fixes the order in allItems after the numbers: emails, IMs, note, postal
            // addresses, events.
            loadEmails(context);
            loadIms(context);
            loadNotes(context);
            loadPostalAddresses(context);
            loadEvents(context);

        } catch (Throwable e) {
            Logger.error("ContactsDetails", "readFromDb error message:" + e.getMessage());
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * Reads every postal row of the aggregate, filtered by contact id and postal MIME type. Each
     * row adds a ContactField of kind 3 to allItems and a ContactBackup to addresses. A null type
     * makes Integer.parseInt throw NumberFormatException, which ends the loop, keeps the rows
     * already added and returns false.
     */
    protected boolean loadPostalAddresses(Context context) {
        if (context == null) {
            return false;
        }

        Cursor cursor = null;
        try {
            String selection = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
            String[] selectionArgs = { "" + contactId,
                                       StructuredPostal.CONTENT_ITEM_TYPE };
            cursor = context.getContentResolver()
                     .query(StructuredPostal.CONTENT_URI,
                            new String[] { StructuredPostal.FORMATTED_ADDRESS,
                                           StructuredPostal.TYPE
                                         }, selection, selectionArgs, null);
            // With no rows the existing addresses list is kept, e.g. the empty list from field
            // initialization.
            if (cursor != null && cursor.moveToFirst()) {
                int phonetype;
                String address;
                // A fresh list replaces the previous one, so repeated loads do not duplicate
                // addresses, unlike allItems.
                addresses = new LinkedList<ContactBackup>();
                do {
                    ContactField contactField = new ContactField();
                    contactField.kind = 3;
                    // The lookups by DATA2 and DATA1 hit the projected columns because
                    // StructuredPostal.TYPE aliases DATA2 and FORMATTED_ADDRESS aliases DATA1.
                    phonetype = Integer.parseInt(cursor.getString(cursor
                                                 .getColumnIndex(Data.DATA2)));
                    // Only the formatted address is read; the split fields of ContactBackup stay
                    // unset.
                    address = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                    contactField.type = phonetype;
                    contactField.value = address;
                    allItems.add(contactField);

                    ContactBackup contactBackup = new ContactBackup();
                    contactBackup.type = phonetype;
                    contactBackup.address = address;
                    addresses.add(contactBackup);
                } while (cursor.moveToNext());
            }

        } catch (Throwable e) {
            Logger.error("ContactsDetails", "getAdress error message:" + e.getMessage());
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return true;
    }

    /**
     * Reads the IM rows of the aggregate. The protocol comes from DATA5, which Im.PROTOCOL
     * aliases, and the handle from DATA1. Rows with an empty protocol or one rejected by
     * isValidImType are skipped. A non-numeric protocol throws inside parseInt, ends the loop and
     * returns false.
     */
    protected boolean loadIms(Context context) {
        if (context == null)
            return false;

        Cursor cursor = null;
        try {
            String selection = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
            String[] selectionArgs = { "" + contactId, Im.CONTENT_ITEM_TYPE };
            cursor = context.getContentResolver()
                     .query(Data.CONTENT_URI,
                            new String[] { Im.PROTOCOL, Im.DATA }, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int imtype;
                String imname;
                // The list is replaced as soon as one row exists, so if every row is skipped ims
                // ends up empty instead of keeping its old content.
                ims = new LinkedList<ContactField>();
                do {
                    ContactField contactField = new ContactField();
                    contactField.kind = 2;
                    String data5 = cursor.getString(cursor.getColumnIndex(Data.DATA5));
                    // In a do-while, continue jumps to the moveToNext condition, so a skipped row
                    // still advances the cursor and the loop cannot stall.
                    if (StringUtil.isEmpty(data5))
                        continue;
                    imtype = Integer.parseInt(data5);
                    contactField.type = imtype;
                    // The field already holds its type but is dropped without being added
                    // anywhere.
                    if (!isValidImType(imtype))
                        continue;
                    imname = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                    contactField.value = imname;
                    allItems.add(contactField);
                    ims.add(contactField);
                } while (cursor.moveToNext());
            }

        } catch (Throwable e) {
            Logger.error("ContactsDetails", "getIms error message:" + e.getMessage());
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * Accepts exactly the ten protocol constants listed, including PROTOCOL_CUSTOM. Example:
     * Im.PROTOCOL_SKYPE gives true; any other int gives false. The loaders and both write paths
     * use it to filter IM entries.
     */
    public static boolean isValidImType(int type) {
        boolean result = false;
        switch (type) {
        case Im.PROTOCOL_CUSTOM:
        case Im.PROTOCOL_AIM:
        case Im.PROTOCOL_MSN:
        case Im.PROTOCOL_YAHOO:
        case Im.PROTOCOL_SKYPE:
        case Im.PROTOCOL_QQ:
        case Im.PROTOCOL_GOOGLE_TALK:
        case Im.PROTOCOL_ICQ:
        case Im.PROTOCOL_JABBER:
        case Im.PROTOCOL_NETMEETING:
            result = true;
            break;

        default:
            result = false;
            break;
        }

        return result;
    }

    /**
     * Reads event rows of the aggregate into events and allItems with kind 5. Event.TYPE aliases
     * DATA2 and START_DATE aliases DATA1, so the lookups match the projection. A null type throws
     * inside parseInt, ends the loop and returns false, keeping the events already added.
     */
    protected boolean loadEvents(Context context) {
        if (context == null)
            return false;

        Cursor cursor = null;
        try {
            String selection = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
            String[] selectionArgs = { "" + contactId, Event.CONTENT_ITEM_TYPE };
            cursor = context.getContentResolver()
                     .query(Data.CONTENT_URI,
                            new String[] { Event.START_DATE, Event.TYPE },
                            selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int eventtype;
                String date;
                // As in the other loaders, the list is replaced only when at least one row exists.
                events = new LinkedList<ContactField>();
                do {
                    ContactField contactField = new ContactField();
                    contactField.kind = 5;
                    // The type is parsed from its string form; for example "3" becomes 3. The date
                    // string is kept as stored.
                    eventtype = Integer.parseInt(cursor.getString(cursor
                                                 .getColumnIndex(Data.DATA2)));
                    date = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                    contactField.type = eventtype;
                    contactField.value = date;
                    allItems.add(contactField);
                    events.add(contactField);
                } while (cursor.moveToNext());
            }

        } catch (Throwable e) {
            Logger.error("ContactsDetails", "getEvent error message:" + e.getMessage());
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * Email.CONTENT_URI returns only email rows, so filtering on the contact id alone is enough,
     * without a MIME type condition. Rows with an empty type or address are skipped before
     * parsing, so only a non-numeric type can end the loop early.
     */
    protected boolean loadEmails(Context context) {
        if (context == null)
            return false;

        Cursor cursor = null;
        try {
            // Email.TYPE and Email.DATA alias DATA2 and DATA1, which is why the loop reads those
            // generic column names.
            cursor = context.getContentResolver()
                     .query(CommonDataKinds.Email.CONTENT_URI,
                            new String[] { Email.TYPE, Email.DATA },
                            Email.CONTACT_ID + " = " + contactId, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String emailtypestr;
                String emailDate;
                emails = new LinkedList<ContactField>();
                do {
                    emailtypestr = cursor.getString(cursor.getColumnIndex(Data.DATA2));
                    emailDate = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                    // Skipped rows still advance the cursor, because continue goes to the do-while
                    // condition.
                    if (StringUtil.isEmpty(emailtypestr) || StringUtil.isEmpty(emailDate))
                        continue;
                    ContactField contactField = new ContactField();
                    contactField.kind = 1;
                    // parseInt runs after the empty check, so only a non-numeric type can throw
                    // here; that is caught below and the method returns false.
                    contactField.type = Integer.parseInt(emailtypestr);
                    contactField.value = emailDate;
                    allItems.add(contactField);
                    emails.add(contactField);
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            Logger.error("ContactsDetails", "getEmails error message:" + e.getMessage());
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return true;
    }

    /**
     * Reads the note of the aggregate. Only the first note row is used, for both a kind 4 entry in
     * allItems and the note field. With no note row, note keeps whatever value it had.
     */
    protected boolean loadNotes(Context context) {
        if (context == null)
            return false;

        Cursor cursor = null;
        try {
            String selection = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
            String[] selectionArgs = { "" + contactId, Note.CONTENT_ITEM_TYPE };
            cursor = context.getContentResolver().query(Data.CONTENT_URI,
                                                        new String[] { Note.NOTE },
                                                        selection, selectionArgs, null);
            if (cursor != null) {
                // Note.NOTE aliases DATA1, so the same column is read once for the list entry and
                // once for the note field.
                if (cursor.moveToFirst()) {
                    ContactField contactField = new ContactField();
                    contactField.kind = 4;
                    contactField.value = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                    allItems.add(contactField);
                    note = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                }
                // Closing here and again only when still open in finally keeps the cursor from
                // being closed twice.
                cursor.close();
            }
        } catch (Throwable e) {
            Logger.error("ContactsDetails", "getNotes error message:" + e.getMessage());
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return true;
    }

}
