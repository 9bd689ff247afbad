/*
 * Activity-group base that applies the same pending background lock as BaseActivity. It shows
 * LockoutActivity on resume when a timed-out lock is waiting, and sets suppressLock when it stops
 * under the same foreground check.
 */
package ws.cysano.im.ui.view;

import android.app.ActivityGroup;
import android.content.Intent;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.service.ScreenLockouter;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.util.AppStateUtil;

public class BaseActivityGroup extends ActivityGroup 
{
	
	@Override
	protected void onResume() 
	{		
		super.onResume();
		
		boolean unlock=AppDataManager.peekInstance().unLockInActivity;
		// An unlock already in progress skips the lock. Otherwise the pending flag is cleared, so
		// the lock screen appears once.
		if (AppDataManager.peekInstance().isBackLocked && !unlock) 
		{
			ScreenLockouter.suppressLock = false;
			AppDataManager.peekInstance().isBackLocked = false;
			Intent i = new Intent(this, LockoutActivity.class);
			// NO_HISTORY keeps the lock screen off the back stack once the user leaves it.
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
		}

	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		
		if (AppStateUtil.isAppRunningForeground(this, "MainActivity")) 
		{
			ScreenLockouter.suppressLock = true;  
		}
	}
}
