/*
 * Lets the user pick one phone number of a contact and hands it back to the activity that started
 * this screen. The "contactId" and "isHidden" extras choose the source of the numbers. A hidden
 * contact is looked up in AppDataManager's group list, and any other contact is read through
 * SystemContactsAccess. The numbers fill an InviteItemAdapter. Tapping a row returns that number
 * and its subtype with RESULT_OK, and the cancel text closes the screen without a result.
 */
package ws.cysano.im.ui.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.ui.adapter.InviteItemAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class ChoosePhoneNumberToCallActivity extends BaseActivity implements
        View.OnClickListener {
    private TextView cancelButton;
    private ListView numberListView;
    private InviteItemAdapter phoneNumberAdapter;
    /**
     * Id of the contact whose numbers are listed; it is 0 when the launching intent has no
     * "contactId" extra.
     */
    private long contactId;
    private AppDataManager contactManager;
    private boolean isHiddenContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.invite_kexin);

        initViews();
        loadData();
    }

    private void initViews() {
        cancelButton = (TextView) findViewById(R.id.invite_kexin_cancel_textview);
        cancelButton.setOnClickListener(this);
        numberListView = (ListView) findViewById(R.id.invite_kexin_number_listview);
        numberListView.setDivider(null);
        numberListView.setOnItemClickListener(itemClickListener);
    }

    private void loadData() {
        contactManager = AppDataManager.getInstance(this);
        contactId = getIntent().getLongExtra("contactId", 0);
        isHiddenContact = getIntent().getBooleanExtra("isHidden", false);

        // loadPhoneNumbers needs contactManager, contactId and isHiddenContact, so it runs only
        // after the three assignments above.
        List<ContactField> phoneNumberList = loadPhoneNumbers();
        // A missing contact or number list comes back as null; it is swapped for an empty list so
        // the adapter always gets a non-null list and the screen just shows no rows.
        if (null == phoneNumberList) {
            phoneNumberList = new ArrayList<ContactField>();
        }
        phoneNumberAdapter = new InviteItemAdapter(phoneNumberList, this);
        numberListView.setAdapter(phoneNumberAdapter);
    }

    private List<ContactField> loadPhoneNumbers() {
        List<ContactField> numberList = null;

        // Hidden contacts live only in the app's own group list, so a null contact or a null
        // number list returns null here instead of throwing.
        if (isHiddenContact) {
            ContactList contactList = contactManager.getGroups();
            Contact contact = contactList.getById(contactId);
            if (contact == null || contact.numbers == null) {
                return numberList;
            }
            numberList = contact.numbers;
        } else {
            numberList = SystemContactsAccess
                    .getPhoneNumberDetailsByContactId(this, contactId);
        }

        return numberList;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Closing without setResult makes the caller receive RESULT_CANCELED, so it can tell a
            // cancel from a chosen number.
            case R.id.invite_kexin_cancel_textview:
                finish();
                break;

            default:
                break;
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // The clicked position indexes the same list the adapter was built with, so the item
            // is always a ContactField.
            ContactField contactField = (ContactField) phoneNumberAdapter.getItem(position);
            Intent intent = new Intent();
            // The caller reads "phoneNumber" and "subType" from the result intent delivered with
            // RESULT_OK.
            intent.putExtra("phoneNumber", contactField.value);
            intent.putExtra("subType", contactField.subType);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };
}
