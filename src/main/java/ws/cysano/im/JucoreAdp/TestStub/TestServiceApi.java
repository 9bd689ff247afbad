/*
 * Static helpers that write a test message id, plus either message type fields or a wait time,
 * into the public static fields of TestServiceMainThread, whose polling loop reads them. Every
 * testCallBack overload returns true. The shortcut methods map register, message in, group message
 * in, delivery ack and disconnect to ids 101, 201, 202, 203 and 211.
 */
package ws.cysano.im.JucoreAdp.TestStub;

public class TestServiceApi {
	public static boolean testCallBack(int mTestMsgId) {
		TestServiceMainThread.mTestMsgId = mTestMsgId;
		return true;
	}
	
	public static boolean testCallBack(int mTestMsgId, int msgType, int msgSubType, Object reserved) {
		TestServiceMainThread.mTestMsgId = mTestMsgId;
		TestServiceMainThread.msgType = msgType;
		TestServiceMainThread.msgSubType = msgSubType;
		TestServiceMainThread.reserved = reserved;
		return true;
	}
	
	/**
	 * Also sets needWaiting, so the polling loop waits ms before the next round and then restores
	 * its 500 ms default.
	 */
	public static boolean testCallBack(int mTestMsgId, long ms) {
		TestServiceMainThread.mTestMsgId = mTestMsgId;
		TestServiceMainThread.sleepTime = ms;
		TestServiceMainThread.needWaiting = true;
		return true;
	}
	
	public static void testOnRegist(long ms) {
		TestServiceApi.testCallBack(101, ms);
	}
	
	public static void testOnMsgIn(long ms) {
		TestServiceApi.testCallBack(201, ms);
	}
	
	public static void testOnGroupMsgIn(long ms) {
		TestServiceApi.testCallBack(202, ms);
	}
	
	public static void testOnMsgDeliverAckConfirm(long ms) {
		TestServiceApi.testCallBack(203, ms);
	}
	
	public static void testOnClientDisconnected(long ms) {
		TestServiceApi.testCallBack(211, ms);
	}
	
	
}
