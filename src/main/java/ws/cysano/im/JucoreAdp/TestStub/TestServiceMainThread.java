/*
 * Polls Jucore forever from testServer. It holds this instance's monitor, waits sleepTime ms, then
 * calls the instance, session and message callback getters in that order. After each round it
 * either clears needWaiting and keeps the current id, or restores sleepTime to 500 and sets
 * mTestMsgId to -1. An interrupt only restarts the loop, and the method never returns.
 */
package ws.cysano.im.JucoreAdp.TestStub;

import android.content.Context;

import ws.cysano.im.JucoreAdp.Jucore;

public class TestServiceMainThread {
	public static int mTestMsgId = 0;
	public static int msgType = 0;
	public static int msgSubType = 0;
	public static Object reserved = null;
	public static long sleepTime = 500;
	public static boolean needWaiting = false;
	
	@SuppressWarnings("unused")
	private Context context;
	
	public TestServiceMainThread(Context contex) {
		this.context = contex;
	}
	
	public boolean testServer() {
		Jucore jucore = Jucore.getInstance();
		
		synchronized(this) {
        	while(true) {
        		try {				
					this.wait(sleepTime);
					jucore.getInstCallback();
					jucore.getSessionCallback();
					jucore.getMessageCallback();
						
		        } catch (InterruptedException e) {
		        	e.printStackTrace();
		        	continue;
		        }// end of try
        		
        		// Trace for testCallBack(101, 2000): the current 500 ms round ends and sees
        		// needWaiting, clears it and keeps id 101. The next round waits 2000 ms, then
        		// resets sleepTime to 500 and the id to -1.
        		if (needWaiting) {
        			needWaiting = false;
        			continue;
        		}
        		
        		if (sleepTime != 500) {
        			sleepTime = 500;
        		}
        		
        		mTestMsgId = -1;
        	}
        }
	}
}
