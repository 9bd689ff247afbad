/*
 * Lists the hidden contacts from AppDataManager's group list and lets the user select up to five
 * of them, then delete them or move them out. The move and delete buttons first open
 * EditHiddenContactsPopActivity for confirmation. A RESULT_OK from it leads to a further dialog,
 * and then to a worker thread that runs behind a non-cancelable LoadingDialog. Each worker reads
 * the adapter's selectedItems (list positions) against listedContacts, changes friendList and the
 * message, call-log and matched-friend data, and then posts messages to handler. handler, on the
 * main thread, rebuilds listedContacts from friendList and refreshes the list and buttons.
 */
package ws.cysano.im.ui.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ws.cysano.im.database3.MatchedFriendDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.call.CallLogUtil;
import ws.cysano.im.ui.chat.sms.SmsUtil;
import ws.cysano.im.ui.contacts.adapter.ContactsAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.im.util.ContactSaver;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class EditHiddenContactsActivity extends BaseActivity implements View.OnClickListener {

    private StretchListView contactsListView;
    private Button moveButton;
    private Button deleteButton;
    private Button backButton;

    /**
     * Request codes for the confirmation activity; onActivityResult tells the two flows apart by
     * them.
     */
    private final int requestDelete = 1;
    private final int requestMove = 2;

    private LoadingDialog progressDialog = null;

    private ContactsAdapter contactsAdapter;
    private ContactList friendList;
    /**
     * The rows the list view shows: a copy of friendList, which the worker threads change, that
     * only the main thread fills, when loading and on the done messages.
     */
    private final ArrayList<Contact> listedContacts = new ArrayList<Contact>();

    /**
     * Message codes for handler. msgRefreshService broadcasts a matched-friend update, and the two
     * done codes rebuild the list after a worker finishes.
     */
    private final int msgRefreshService = 0x333;
    private final int msgMoveDone = 0x444;
    private final int msgDeleteDone = 0x555;

    /**
     * resultNone is the only deleteType that showDeleteConfirm acts on.
     */
    private final int resultNone = 0;
    /**
     * Case keys for showConvertDialog: moveTip1State opens the first move question and
     * moveTip2State opens the save-or-delete follow-up.
     */
    private final int moveTip1State = 1 + (1 << 29);
    private final int moveTip2State = 2 + (1 << 29);
    /**
     * Chooses what MoveContactsThread does with each moved contact's messages and call logs. When
     * true they are restored; it is set false only by the delete choice in the second move dialog.
     */
    private boolean saveContacts = true;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_hidden_contacts);
        initViews();
        loadData();
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.back_button);
        deleteButton = (Button) findViewById(R.id.delete_btn);
        moveButton = (Button) findViewById(R.id.move_btn);
        contactsListView = (StretchListView) findViewById(R.id.contcats_listview);
        contactsListView.setDivider(null);
        backButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        // Both action buttons stay disabled until a row is selected. itemClickListener and
        // refreshList keep them in step with the selection.
        moveButton.setEnabled(false);
        deleteButton.setEnabled(false);
    }

    private void loadData() {
        // friendList is the shared group list itself, which the workers change. The adapter is
        // given the separate listedContacts copy.
        friendList = AppDataManager.peekInstance().getGroups();
        listedContacts.addAll(friendList);
        contactsAdapter = new ContactsAdapter(this, listedContacts);
        contactsListView.setAdapter(contactsAdapter);
        contactsListView.setOnItemClickListener(itemClickListener);
    }

	@Override
	public void onClick(View v) {
		// DoubleClickGuard drops a click that comes too soon after the previous one, so a double
		// tap cannot open two confirmation screens.
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}
		Intent intent;
		switch (v.getId()) {
		case R.id.back_button:
			setResult(Activity.RESULT_OK);
			finish();
			break;

        case R.id.move_btn:
            intent = new Intent(this, EditHiddenContactsPopActivity.class);
            // Type 1 makes the pop activity show the move options and type 2 the delete options;
            // it returns RESULT_OK only when its first option is chosen.
            intent.putExtra("type", 1);
            startActivityForResult(intent, requestMove);
            break;
        case R.id.delete_btn:
            intent = new Intent(this, EditHiddenContactsPopActivity.class);
            intent.putExtra("type", 2);// delete
            startActivityForResult(intent, requestDelete);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case requestDelete:
            // Any result other than RESULT_OK, such as cancelling the pop dialog, ends the flow
            // here with no change.
            if (resultCode == RESULT_OK) {
                showDeleteConfirm(resultNone);
            }
            break;
        case requestMove:
            if (resultCode == RESULT_OK) {
                showConvertDialog(moveTip1State, this);
            }
            break;
        default:
            break;
        }
    }

    private void startDeleteThread() {
        // One LoadingDialog is created lazily and reused by both workers. It is non-cancelable so
        // the user waits until handler dismisses it on the done message.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        new DeleteContactsThread().start();
    }

    /**
     * Clears the enabled state along with the redraw, because handler empties the selection before
     * calling this.
     */
    private void refreshList() {
        contactsAdapter.notifyDataSetChanged();
        moveButton.setEnabled(false);
        deleteButton.setEnabled(false);
    }

    /**
     * Linear scan that returns the first Friend whose contactsId equals id, or null when there is
     * none.
     */
    private Friend findFriendByContactId(ArrayList<Friend> cList, long id) {
        Friend result = null;
        for (Friend fc : cList) {
            if (fc.contactsId == id) {
                result = fc;
                break;
            }
        }
        return result;
    }

    private class DeleteContactsThread extends Thread {
        @Override
        public void run() {
            int userId = AppDataManager.peekInstance().getCurrentUserId();
            SmsUtil smsUtil = new SmsUtil();
            CallLogUtil callLogUtil = new CallLogUtil();
            ArrayList<Friend> fList = MatchedFriendDao.getByAuthorityId(userId,
                    EditHiddenContactsActivity.this);
            boolean contactRemoved = false;

            // The selected contacts are collected first, by position, from listedContacts. The
            // thread does not change that list, so the positions stay valid while friendList is
            // edited below.
            Iterator<Integer> ti = contactsAdapter.selectedItems.keySet().iterator();
            ArrayList<Contact> selectedContacts = new ArrayList<Contact>();
            while (ti.hasNext()) {
                int index = ti.next();
                Contact c = listedContacts.get(index);
                selectedContacts.add(c);
            }
            int size = contactsAdapter.selectedItems.size();
            for (int i = 0; i < size; i++) {
                Contact c = selectedContacts.get(i);
                // Removes the contact from the shared group list, which is what the list is
                // rebuilt from once msgDeleteDone arrives.
                friendList.removeContact(c, EditHiddenContactsActivity.this);
                if (c.numbers != null) {
                    for (int j = 0; j < c.numbers.size(); j++) {
                        String number = c.numbers.get(j).value;
                        if (!StringUtil.isEmpty(number)) {
                            // Deletes the messages kept for each non-empty number, under the
                            // current user and the removed contact's id.
                            smsUtil.deleteSmsForNumber(EditHiddenContactsActivity.this, number,
                                    userId, c.contactId);
                        }
                    }
                }
                // The last argument here is false, while the move worker passes saveContacts.
                callLogUtil.exportCallLogs(EditHiddenContactsActivity.this, c, c.contactId, false);
                // Delete from the matched_friend table.
                if (findFriendByContactId(fList, c.contactId) != null) {
                    MatchedFriendDao.deleteByLocalId(c.contactId, EditHiddenContactsActivity.this);
                    contactRemoved = true;
                }
            }
            if (contactRemoved) {
                Message updateMsg = handler.obtainMessage();
                updateMsg.what = msgRefreshService;
                handler.sendMessage(updateMsg);
            }
            // msgDeleteDone is sent whether or not anything was removed, so the loading dialog is
            // always dismissed.
            Message completeMsg = handler.obtainMessage();
            completeMsg.what = msgDeleteDone;
            handler.sendMessage(completeMsg);
        }
    }

    /**
     * Start move thread.
     */
    private void startMoveThread() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        new MoveContactsThread().start();
    }

    private class MoveContactsThread extends Thread {

		@Override
		public void run() {
			int userId = AppDataManager.peekInstance().getCurrentUserId();
			ArrayList<Friend> fList = MatchedFriendDao.getByAuthorityId(userId, EditHiddenContactsActivity.this);
			SmsUtil smsUtil = new SmsUtil();
			CallLogUtil callLogUtil = new CallLogUtil();
			boolean contactChanged = false;
			long contactId = 0;

			// Same position-to-contact snapshot as in the delete worker.
			Iterator<Integer> ti = contactsAdapter.selectedItems.keySet().iterator();
			ArrayList<Contact> selectedContacts = new ArrayList<Contact>();
			while (ti.hasNext()) {
				int index = ti.next();
				Contact c = listedContacts.get(index);
				selectedContacts.add(c);
			}
			int size = contactsAdapter.selectedItems.size();
			for (int i = 0; i < size; i++) {
				Contact c = selectedContacts.get(i);
				// contactId keeps the old (hidden) id of the last contact handled. It is assigned
				// before the save, so a failed last save still leaves its id for the done message.
				ContactDetails cd = new ContactDetails(c, EditHiddenContactsActivity.this, true);
                Friend matchedFriend = findFriendByContactId(fList, cd.contactId);
				
				contactId = cd.contactId;
				// A result of zero or less means the save failed. That contact is skipped and left
				// in friendList, so it stays listed.
				long newContactId = ContactSaver.saveContact(cd, false, EditHiddenContactsActivity.this);
				if (newContactId <= 0) {
					continue;
				}
				
				if (newContactId > 0 && AppDataManager.peekInstance().getFilteredGroups() != null) {
					// The old id is dropped from the filtered groups' index once the contact has a
					// new saved id.
					AppDataManager.peekInstance().getFilteredGroups().removeFromIndex(contactId);
				}
				
                if (matchedFriend != null && newContactId > 0) {
                    // Re-points the matched friend from the old id to newContactId.
                    MatchedFriendDao.updateFriend(matchedFriend.id, newContactId, true, EditHiddenContactsActivity.this);
                    contactChanged = true;
                }
                List<ContactField> phoneNumbers = cd.numbers;
                if (phoneNumbers != null) {
                    for (int j = 0; j < phoneNumbers.size(); j++) {
                        String number = phoneNumbers.get(j).value;
                        if (!StringUtil.isEmpty(number)) {
                            // Messages are looked up under the old contactId. They are restored
                            // when saveContacts is true and deleted when it is false.
                            if (saveContacts) {
                                smsUtil.restoreSmsForNumber(EditHiddenContactsActivity.this, number, userId, contactId);
                            } else {
                                smsUtil.deleteSmsForNumber(EditHiddenContactsActivity.this, number, userId, contactId);
                            }
                        }
                    }
                }
                // Export call logs.
                c.contactId = newContactId;
                callLogUtil.exportCallLogs(EditHiddenContactsActivity.this, c, contactId, saveContacts);
                
                friendList.remove(c);
            }
            if (contactChanged) {
                Message updateMsg = handler.obtainMessage();
                updateMsg.what = msgRefreshService;
                handler.sendMessage(updateMsg);
            }
            Message completeMsg = handler.obtainMessage();
            completeMsg.what = msgMoveDone;
            // The old id is boxed as a Long; handler unboxes it for removeContact. With nothing
            // selected it stays 0.
            completeMsg.obj = contactId;
            completeMsg.arg1 = 1;
            handler.sendMessage(completeMsg);
        }
    }

    /**
     * Broadcasts the call info update for the specified contact and resets the
     * selection buttons.
     * 
     * @param contactId
     *            The contact ID.
     */
    private void removeContact(long contactId) {
        Bundle bundle = new Bundle();
        bundle.putLong("contact_id", contactId);
        BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateFriendsContactsCallinfo, this,
                bundle);

        contactsAdapter.notifyDataSetChanged();
        moveButton.setEnabled(false);
        deleteButton.setEnabled(false);
    }

	/**
	 * Shows the delete confirmation.
	 */
    protected void showDeleteConfirm(int deleteType) {
        // Only resultNone shows the dialog; every other value does nothing.
        switch (deleteType) {
        case resultNone:
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.contacts_context_menu_delete);
            dialog.setMessage(R.string.contacts_delete_context);
            dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DoubleClickGuard.isFastDoubleClick()) {
                        return;
                    }
                    // The OK button disables itself before the worker starts, so a second tap
                    // cannot start another delete thread.
                    v.setEnabled(false);
                    startDeleteThread();
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
            break;

        default:
            break;
        }
    }

    /**
     * Show dialog before converting.
     */
    private void showConvertDialog(int messageId, final EditHiddenContactsActivity eActivity) {
        switch (messageId) {
        // First question: Yes moves with saveContacts unchanged. No opens the second dialog, whose
        // save choice also moves as is, while its delete choice first sets saveContacts to false.
        case moveTip1State:
            MessageDialog moveDialog = new MessageDialog(this);
            moveDialog.setTitle(R.string.info);
            moveDialog.setMessage(R.string.pull_in_convert_tip1);
            moveDialog.setPositiveButton(R.string.pull_in_convert_yes, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMoveThread();
                }
            });
            moveDialog.setNegativeButton(R.string.pull_in_convert_no, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConvertDialog(moveTip2State, eActivity);
                }
            });
            moveDialog.show();

            break;
        case moveTip2State:
            MessageDialog moveAction = new MessageDialog(this);
            moveAction.setTitle(R.string.info);
            moveAction.setMessage(R.string.pull_in_convert_tip2);
            moveAction.setPositiveButton(R.string.pull_in_convert_save, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMoveThread();
                }
            });
            moveAction.setNegativeButton(R.string.pull_in_convert_delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveContacts = false;
                    startMoveThread();
                }
            });
            moveAction.show();

            break;

        default:
            break;
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case msgRefreshService:
                BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateMatchfriendData,
                        EditHiddenContactsActivity.this);
                break;

            case msgDeleteDone:
                // The selection is cleared before the list is rebuilt, because its positions refer
                // to the old rows. listedContacts is refilled from friendList here on the main
                // thread.
                contactsAdapter.selectedItems.clear();
                listedContacts.clear();
                listedContacts.addAll(friendList);
                refreshList();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;
            case msgMoveDone:
                contactsAdapter.selectedItems.clear();
                listedContacts.clear();
                listedContacts.addAll(friendList);
                // removeContact broadcasts the update for this id and resets the buttons. The
                // adapter is then notified again after the dialog is dismissed.
                long contactId = (Long) msg.obj;
                removeContact(contactId);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                contactsAdapter.notifyDataSetChanged();
                break;
            default:
                break;
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ContactsAdapter.ViewHolder viewHolder = (ContactsAdapter.ViewHolder) view.getTag();
            ImageView checkImage = viewHolder.checkImage;
            long contactId = viewHolder.contactId;
            // Selection count before this click; at most five contacts can be selected.
            int selectedCount = contactsAdapter.selectedItems.size();
            // Tapping a selected row always deselects it. An unselected row is selected only while
            // fewer than five are chosen, so at five extra taps are ignored.
            if (contactsAdapter.selectedItems.containsKey(position)) {
                checkImage.setBackgroundResource(R.drawable.circle_check);
                contactsAdapter.selectedItems.remove(position);
                // The whole list is redrawn only when the count crosses the limit: 5 to 4 here and
                // 4 to 5 below. Other taps change only this row's check image.
                if (selectedCount == 5) {
                    contactsAdapter.notifyDataSetChanged();
                }
            } else if (selectedCount != 5) {
                checkImage.setBackgroundResource(R.drawable.circle_check_on);
                // The key is the list position, which the worker threads use to index listedContacts.
                // The value is the row's contact id.
                contactsAdapter.selectedItems.put(position, contactId);
                if (selectedCount == 4) {
                    contactsAdapter.notifyDataSetChanged();
                }
            }
            // After each tap both buttons are enabled exactly when at least one row is selected.
            if (contactsAdapter.selectedItems.size() == 0) {
                moveButton.setEnabled(false);
                deleteButton.setEnabled(false);
            } else {
                moveButton.setEnabled(true);
                deleteButton.setEnabled(true);
            }

        }
    };

}
