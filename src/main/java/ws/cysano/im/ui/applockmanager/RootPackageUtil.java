/*
 * Runs package-manager commands through a root shell: each method starts su, writes the commands
 * followed by exit to its standard input, and uses its exit code. checkRootAccess runs on the
 * caller's thread and stores the outcome as AppLockManager's root status, while disablePackage,
 * enablePackage and enablePackages each start their own thread. The single-package methods report
 * through the given Handler with message codes 1 to 4 and the package name; enablePackages reports
 * nothing.
 */
package ws.cysano.im.ui.applockmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class RootPackageUtil {

	/**
	 * Try running an "su" command. Stores the resulting root status.
	 * 
	 * @return true for success.
	 */
	public static boolean checkRootAccess(Context context) {
		// Access counts as granted when su starts, both lines are written without an exception
		// and su exits with 0.
		boolean accessGranted;
		// The command's output is never read; only su's exit value decides the result.
		String command = "pm list packages ";
		int suexitvalue = -1;
		try {
			Process suProcess = Runtime.getRuntime().exec("su"); // may stall
																	// here
			DataOutputStream os = new DataOutputStream(suProcess
					.getOutputStream());
			// The calling thread blocks for at least 500 ms, plus any wait inside exec and until su exits.
			Thread.sleep(500);
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
			suexitvalue = suProcess.waitFor();
		} catch (IOException e1) {
			// exec throws IOException if su is not available
			suexitvalue = -1;
		} catch (Exception e) {
			e.printStackTrace();
			suexitvalue = -1;
		}
		if (suexitvalue == 0) {
			accessGranted = true;
		} else {
			accessGranted = false;
		}
		// 1 rooted, 2 not rooted, 3 root access lost after being rooted
		int rootStatus = 1;
		// The stored status chooses between 2 and 3 on failure: stored 1 with su now exiting
		// nonzero gives 3 and clears the root tip flag, so the tip counts as not shown again; a
		// failure with stored 2 or 3 gives 2.
		int status = AppLockManager.getRootStatus(context);
		if(accessGranted) {
			rootStatus = 1;
		} else if(status == 1) {
			AppLockManager.setRootTipShown(context, false);
			rootStatus = 3;
		} else {
			rootStatus = 2;
		}
		AppLockManager.setRootStatus(context, rootStatus);
		return accessGranted;
	}

	/**
	 * Runs pm disable on a background thread and returns at once; a non-null handler receives what
	 * 3 on exit code 0 and 4 otherwise, with the package name in obj.
	 */
	public static void disablePackage(Context context, final String packageName,
			final Handler handler) {
		new Thread() {
			// Stays -1 when su cannot start or waitFor is interrupted, which is reported as
			// failure.
			int suexitvalue = -1;
			Handler h = handler;

			@Override
			public void run() {
				Process process = null;
				DataOutputStream localDataOutputStream = null;
				try {
					String cmd = "pm disable " + packageName;
					process = Runtime.getRuntime().exec("su"); // may stall here
					localDataOutputStream = new DataOutputStream(
							process.getOutputStream());
					localDataOutputStream.writeBytes(cmd + "\n");
					localDataOutputStream.writeBytes("exit\n");
					localDataOutputStream.flush();
					suexitvalue = process.waitFor();
				} catch (IOException e) {
				} catch (Exception e) {
				} finally {
					try {
						if (localDataOutputStream != null) {
							localDataOutputStream.close();
						}
						// Exceptions during cleanup are swallowed, so the result message is still
						// sent.
						process.destroy();
					} catch (Exception e) {
					}
				}
				if (h != null) {
					Message msg = h.obtainMessage();
					if (suexitvalue == 0) {
						msg.what = 3;
					} else {
						msg.what = 4;
					}
					msg.obj = packageName;
					h.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * Same flow as disablePackage but with pm enable, reporting 1 on success and 2 on failure, so
	 * one handler can tell all four outcomes apart.
	 */
	public static void enablePackage(Context context,
			final String packageName, final Handler handler) {
		new Thread() {
			int suexitvalue = -1;
			Handler h = handler;

			@Override
			public void run() {
				Process process = null;
				DataOutputStream localDataOutputStream = null;
				try {
					String cmd = "pm enable " + packageName;
					process = Runtime.getRuntime().exec("su"); // may stall here
					localDataOutputStream = new DataOutputStream(
							process.getOutputStream());
					localDataOutputStream.writeBytes(cmd + "\n");
					localDataOutputStream.writeBytes("exit\n");
					localDataOutputStream.flush();
					suexitvalue = process.waitFor();
				} catch (IOException e) {
				} catch (Exception e) {
				} finally {
					try {
						if (localDataOutputStream != null) {
							localDataOutputStream.close();
						}
						process.destroy();
					} catch (Exception e) {
					}
				}
				if (h != null) {
					Message msg = h.obtainMessage();
					if (suexitvalue == 0) {
						msg.what = 1;
					} else {
						msg.what = 2;
					}
					msg.obj = packageName;
					h.sendMessage(msg);
				}
			}
		}.start();
	}

	public static void enablePackages(Context context, final ArrayList<String> packageNames) {
		new Thread() {
			int suexitvalue = 0;

			@Override
			public void run() {
				Process process = null;
				DataOutputStream localDataOutputStream = null;
				try {
					String cmd = "";
					// All commands go into one script, so a single su session handles every
					// package; e.g. [a, b] gives "pm enable a\npm enable b\n". An empty list still
					// starts su and sends only exit.
					for(int i = 0; i < packageNames.size(); i++) {
						cmd = cmd + "pm enable " + packageNames.get(i) + "\n";
					}
					process = Runtime.getRuntime().exec("su"); // may stall here
					localDataOutputStream = new DataOutputStream(
							process.getOutputStream());
					localDataOutputStream.writeBytes(cmd);
					localDataOutputStream.writeBytes("exit\n");
					localDataOutputStream.flush();
					process.waitFor();
				} catch (IOException e) {
				} catch (Exception e) {
				} finally {
					try {
						if (localDataOutputStream != null) {
							localDataOutputStream.close();
						}
						process.destroy();
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}
}
