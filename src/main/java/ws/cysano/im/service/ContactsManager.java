package ws.cysano.im.service;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;

/**
 * Holds a ContentObserver for the system contacts URI. start and stop are empty; the observer is
 * registered only while a contacts screen is shown, between resume and pause.
 */
public class ContactsManager {
	private ContactsObserver observer;
	private Context context;
	private AppDataManager userData;
	private Uri contactsUri;
	private boolean observing;
	public static int contactsCount;
	public ContactsManager(Context context){
		this.context=context;
		init();
	}
	private void init(){
		observer = new ContactsObserver(context,new Handler());
		contactsUri = ContactsContract.Contacts.CONTENT_URI;
		userData=AppDataManager.getInstance(context);
	}
	public void start(){
	}
	public void stop(){
	}
	/**
	 * A contacts screen came to the front: changes of the system contacts are watched while it
	 * shows.
	 */
	public void resume(){
		if(!observing){
			context.getContentResolver().registerContentObserver(contactsUri, true, observer);
			observing=true;
		}
	}
	public void pause(){
		if(observing){
			context.getContentResolver().unregisterContentObserver(observer);
			observing=false;
		}
	}

	class ContactsObserver extends ContentObserver {
		private Context context;
		public ContactsObserver(Context context,Handler handler) {
			super(handler);
			this.context=context;
		}
		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}
		@Override
		public void onChange(boolean selfChange) {
			Logger.log("ContactsManager", "--------------------contacts-----onChange----------");
			if(!AppStateUtil.isAppRunningForeground(context, "ContactsManager")){
				Logger.log("ContactsManager","--------------------可信在前台，不处理联系人库表的变化,-----onChange----------");
			}
		}
	}
}
