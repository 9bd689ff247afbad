/*
 * Holds the pattern-lock helpers: a per-section flag set, its packing into an int bitmask and
 * back, and a six-digit random code. checkDotLock reads the current user's stored lock info,
 * decodes the section flags and opens DrawDotLockActivity for a result only when the requested
 * section is locked. Type 15 bypasses the flags and always prompts whenever a lock exists.
 */
package ws.cysano.im.ui.graphical_psw.lock;

import android.app.Activity;
import android.content.Intent;

import java.security.SecureRandom;
import java.util.Random;

import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.graphical_psw.DrawDotLockActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class DotLockHelper {
	
	/**
	 * In-memory flags saying which sections require the pattern; one bit each in the encoded int.
	 */
	public static class DotLockState{
		public boolean photoFlag;
		public boolean videoFlag;
		public boolean notepadFlag;
		public boolean docFlag;
		public boolean pwFlag;
		public boolean recFlag;
		public boolean applockFlag;
		public void clear() {
			docFlag = false;
			notepadFlag =  false;
			videoFlag = false;
			photoFlag = false;
			pwFlag = false;
			recFlag = false;
			applockFlag = false;
		}
	}
	
	// six distinct random digits
	public static String generateRandomCode() {
		// A partial Fisher-Yates shuffle. Each step picks from the first 10-j slots and swaps the
		// pick to the end so it cannot repeat. For example, j=0 with i=3 appends 3 and swaps s[3]
		// with s[9], leaving slots 0..8 for the next pick. A leading 0 is possible, so the result
		// is kept as a string.
		StringBuilder sb = new StringBuilder();
		
		int[] s = {0,1,2,3,4,5,6,7,8,9};
		Random rand = new SecureRandom();
		for (int j = 0; j < 6; ++j) {
			int i = rand.nextInt(10 - j);

			sb.append(s[i]);
			int t = s[i];
			s[i] = s[10 - 1 - j];
			s[10 - 1 - j] = t;
		}
		
		return sb.toString();

	}
	/**
	 * Bit layout: photo 1, video 2, notepad 4, doc 8, pw 16, rec 32, applock 64. A null state
	 * encodes as 0. For example, photo and doc set gives 1|8 = 9.
	 */
	public static int encodeState(DotLockState state){
		int ret = 0;
		if(state != null){
			ret |= (state.photoFlag ? 1 : 0);
			ret |= (state.videoFlag ? 1 : 0) << 1;
			ret |= (state.notepadFlag ? 1 : 0) << 2;
			ret |= (state.docFlag ? 1 : 0) << 3;
			ret |= (state.pwFlag ? 1 : 0) << 4;
			ret |= (state.recFlag ? 1 : 0) << 5;
			ret |= (state.applockFlag ? 1 : 0) << 6;

		}
		return ret;
	}
	
	/**
	 * Inverse of encodeState; ds must not be null, and bits above 64 are ignored.
	 */
	public static void decodeState(int state, DotLockState ds) {
		ds.photoFlag = ((state & 1) == 1);
		ds.videoFlag = ((state & 2) == 2);
		ds.notepadFlag = ((state & 4) == 4);
		ds.docFlag = ((state & 8) == 8);
		ds.pwFlag = ((state & 0x10) == 0x10);
		ds.recFlag = ((state & 0x20) == 0x20);
		ds.applockFlag = ((state & 0x40) == 0x40);
	}
	
	public static void checkDotLock(Activity activity, int requestCode, int type) {
		if (activity == null) {
			return;
		}
		String[] info = AccountStore.getDotLockInfo(AppDataManager.peekInstance().getCurrentUserId(), activity);
		Logger.debug("checkDotLock","UserTableOperation.getDotLockInfo");

		// A non-empty info[4] is taken to mean a lock is set up; otherwise nothing is prompted.
		if (!StringUtil.isEmpty(info[4])) {
			Logger.debug("checkDotLock","info[4]" + (info[4] == null ? " null " : info[4].length()));
			// Type 15 prompts regardless of which section flags are set.
			if (type == 15) {
				activity.startActivityForResult(new Intent(activity,DrawDotLockActivity.class), requestCode);
			} else if (!StringUtil.isEmpty(info[1])) {
				int lockData = 0;
				try {
					// info[1] holds the encoded flags. A parse failure leaves 0, so no section
					// counts as locked.
					lockData = Integer.valueOf(info[1]);
				} catch (Throwable e) {
					Logger.debug("checkDotLock","error dotlock parse");
				}
				DotLockState ds = new DotLockState();

				decodeState(lockData, ds);
				// For example, info[1]="5" (photo 1 + notepad 4) with type 4 prompts, while type 2
				// does not.
				if (isPermitted(ds, type)) {
					activity.startActivityForResult(new Intent(activity,DrawDotLockActivity.class),requestCode);
				}
			}

		}
	}
	
	// check if there is corresponding lock
		/*
			1 photoFlag
			2 videoFlag
			4 notepadFlag
			8 docFlag
			15 always
			16 pwFlag
			32 recFlag
			64 applockFlag
		 */
		private static boolean isPermitted(DotLockState state, int type) {
			// The switch compares exact values, so a combined type such as 3 falls through and
			// returns false. Only 15 is treated as "always".
			boolean ret = false;
			if (state != null) {
				switch (type) {
				case 1:
					ret = state.photoFlag;
					break;
				case 2:
					ret = state.videoFlag;
					break;
				case 4:
					ret = state.notepadFlag;
					break;

				case 8:
					ret = state.docFlag;
					break;
					
				case 16:
					ret = state.pwFlag;
					break;

				case 32:
					ret = state.recFlag;
					break;
				case 64:
					ret = state.applockFlag;
					break;
				case 15:
					ret = true;
					break;
				}
			}

			return ret;
		}
}
