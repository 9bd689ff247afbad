/*
 * Drives the Jucore session layer for a PSTN call and keeps stream ids in the shared SessionRecord
 * at AppDataManager.pstnCall. A call starts with createSession or joinSession.
 * subscribeVoiceStream then records the inbound stream and peer ids in that record before it
 * subscribes. startStreams starts both recorded streams, and leaveSession stops and leaves each
 * recorded stream before it leaves the session.
 */
package ws.cysano.im.model.virtual_number.call;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.virtual_number.protocol.records.SessionRecord;

public class CallSessionController {
	private boolean sessionActive = false;
	
	public CallSessionController() {

	}	
		
	public boolean createSession() {
		// Passes 0 as the session id and null as the second argument, and returns the native
		// layer's boolean unchanged.
		return Jucore.getInstance().getSessionInstance().CreateSession(0L, null);
	}
	
	public boolean joinSession(long sessionid) {
		return Jucore.getInstance().getSessionInstance().JoineSession(sessionid, null);
	}	
	
	public void leaveSession() {
		
		// The record is read from the shared AppDataManager, so this must run after
		// subscribeVoiceStream has filled it for the current call.
		SessionRecord sessionRecord = AppDataManager.peekInstance().pstnCall;
		
		// A zero id means that stream was never recorded, so it is neither stopped nor left;
		// LeaveSession below runs in every case.
		if (sessionRecord.retryTime != 0) {
			Jucore.getInstance().getSessionInstance().StopStream(sessionRecord.retryTime);
			Jucore.getInstance().getSessionInstance().LeaveStream(sessionRecord.retryTime);
		}
		
		if (sessionRecord.gapTime != 0) {
			Jucore.getInstance().getSessionInstance().StopStream(sessionRecord.gapTime);
			Jucore.getInstance().getSessionInstance().LeaveStream(sessionRecord.gapTime);			
		}

		Jucore.getInstance().getSessionInstance().LeaveSession(null);		
	}
	
	public void subscribeVoiceStream(long inStreamID, long peerId, long pvnid) {
		
		// With no AppDataManager there is no record to keep the ids in, so the session is left
		// instead of subscribing.
		if (AppDataManager.peekInstance() == null) {
			Jucore.getInstance().getSessionInstance().LeaveSession(null);
			return;
		}
		
		SessionRecord sessionRecord = AppDataManager.peekInstance().pstnCall;
		
		// The ids are stored before subscribing so that leaveSession and startStreams can find the
		// stream later; retryTime is the one leaveSession stops by this id.
		sessionRecord.retryTime = inStreamID;
		sessionRecord.timeoutTime = peerId;
		sessionRecord.lastPingTime = pvnid;
		
		Jucore.getInstance().getSessionInstance().SubscribeVoiceStream(Jucore.getInstance().getSessionInstance().GetSelfUserID(), 
			inStreamID, null, null, peerId, pvnid, false, false);
	}
	
	public void startCall() {
		PstnCallSender pstnCallSender = new PstnCallSender();
		pstnCallSender.sendPendingAction();
	}
	
	public void startStreams() {
		
		SessionRecord sessionRecord = AppDataManager.peekInstance().pstnCall;
		
		Jucore.getInstance().getSessionInstance().StartStream(sessionRecord.gapTime, false);
		Jucore.getInstance().getSessionInstance().StartStream(sessionRecord.retryTime, false);
		
		// Only when PstnCallSender.callState is 1 is the record marked connected and the UI told.
		if (PstnCallSender.callState == 1) {
			PstnMessageHandler gmh = new PstnMessageHandler();
			gmh.notifyCallActive();
		}
	}

	/**
	 * Toggles only the gapTime stream; the retryTime stream keeps its state.
	 */
	public void setStreamStopped(boolean stop) {
		if (stop) {
			Jucore.getInstance().getSessionInstance().StopStream(AppDataManager.peekInstance().pstnCall.gapTime);
		} else {
			Jucore.getInstance().getSessionInstance().StartStream(AppDataManager.peekInstance().pstnCall.gapTime, false);
		}
	}

}
