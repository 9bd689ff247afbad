/*
 * Adapts walkie-talkie operations to the Jucore singleton, and most methods pass their arguments
 * on to the API returned by getJucoreAdpApi. It keeps a stream ID, a mode and a recording flag,
 * and SetStreamID must be called before WTStopRecord so the intended stream is stopped and left.
 * The create and both transfer methods return true whatever the API does, and DestroyWalkieTalkie
 * returns true without calling it. The play, pause, stop and buffer methods return the API's own
 * result.
 */
package ws.cysano.im.JucoreAdp.WalkieTalkie;

import ws.cysano.im.JucoreAdp.Jucore;

public class WalkieTalkieInstance implements IWalkieTalkieInstance {

	/**
	 * Set only by SetStreamID and read by WTStopRecord, and it stays 0 until set.
	 */
	public long WTStreamId;

	//modes 
	/*0 : Recording  
	*1 : Play Incoming Voice          
	*2 : Read Received Voice
	*/
	public int mode = 99999;

	/**
	 * Set true only when CreateWalkieTalkie receives mode 0, and cleared by WTStopRecord.
	 */
	public  boolean WTStatus_Recording = false;

	//Create WalkieTalker Instance
	@Override
	public boolean CreateWalkieTalkie(
			String smtpServer,
			String transferServer,
			int maxRecorderTime, 
			long subscriptionID,
			byte[] userPublicKeyModulus, 
			byte[] userPublicKeyExponet,
			int minFreeSpace,
			boolean isAutoStop) {

		// The maxRecorderTime argument is stored as mode, so 0 sets the recording flag and 1 or 2
		// clear it, while any other value leaves the flag unchanged.
		mode = maxRecorderTime;

		if (mode == 0) {
			WTStatus_Recording = true;
		} else if (mode == 1) {
			WTStatus_Recording = false;
		} else if (mode == 2) {
			WTStatus_Recording = false;
		}

		Jucore.getInstance().getJucoreAdpApi().CreateWalkieTalkie(smtpServer,
				transferServer, maxRecorderTime,subscriptionID,
				userPublicKeyModulus, userPublicKeyExponet,
				minFreeSpace,isAutoStop);
		return true;
	}

	//Destroy WalkieTalker Instance
	@Override
	public boolean DestroyWalkieTalkie() {

		// Restores the sentinel mode used at construction, and leaves the recording flag and
		// stream ID unchanged without calling the API.
		mode = 99999;
		return true;
	}

	@Override
	public int WTStopRecord() {

		int localTime = 0;
		
		// Stops and leaves the stored stream and then leaves the session with a null argument, all
		// before the API is asked to stop recording.
		Jucore.getInstance().getSessionInstance().StopStream(WTStreamId);
		Jucore.getInstance().getSessionInstance().LeaveStream(WTStreamId);
		Jucore.getInstance().getSessionInstance().LeaveSession(null);

		 // The int from the API is returned to the caller unchanged.
		 localTime = Jucore.getInstance().getJucoreAdpApi().WTStopRecord();

		WTStatus_Recording = false;
		 
		 return localTime;
	}


	//set stream ID
	public void SetStreamID(long endPointId) {

		WTStreamId = endPointId;

	}


	@Override
	public boolean WTPlayVoice(long endPointId) {

		return Jucore.getInstance().getJucoreAdpApi().WTPlayVoice(endPointId);
	}

	@Override
	public boolean WTPauseVoice(long endPointId) {

		return Jucore.getInstance().getJucoreAdpApi().WTPauseVoice(endPointId);
	}

	@Override
	public boolean WTStopVoice(long endPointId) {

		return Jucore.getInstance().getJucoreAdpApi().WTStopVoice(endPointId);
	}

	@Override
	public boolean WTVoiceDataLocal2Transfer(
			String strReceiverAddress,
			String strSubject,
			byte[] userPublicKeyModulus,
			byte[] userPublicKeyExponet
			) {

		// The API call's result is not used, and true is returned regardless.
		Jucore.getInstance().getJucoreAdpApi().WTVoiceDataLocal2Transfer(strReceiverAddress, strSubject,
				userPublicKeyModulus, userPublicKeyExponet);
		return true;
	}

	@Override
	public boolean WTVoiceDataTransfer2Local(
			String tmpContentPath,
			String strVoicePath,
			byte[] userPrivateKeyModulus,
			byte[] userPrivateKeyExponet
			) {

		Jucore.getInstance().getJucoreAdpApi().WTVoiceDataTransfer2Local(tmpContentPath, strVoicePath, 
				userPrivateKeyModulus, userPrivateKeyExponet);
		return true;
	}

	@Override
	public byte[] WTVoiceDataLocal2Buffer(
			String strVoicePath,
			byte[] userPrivateKeyModulus
			) {

		return Jucore.getInstance().getJucoreAdpApi().WTVoiceDataLocal2Buffer(strVoicePath, userPrivateKeyModulus);
	}

	@Override
	public boolean WTVoiceDataBuffer2Local(
			String strVoicePath, 
			byte[] data,
			int offset,
			byte[] userPrivateKeyModulus
			) {

		return Jucore.getInstance().getJucoreAdpApi().WTVoiceDataBuffer2Local(strVoicePath, data, offset,
				userPrivateKeyModulus);
	}
}
