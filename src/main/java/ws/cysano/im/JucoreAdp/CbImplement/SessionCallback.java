/*
 * Routes session and stream results from the Jucore session layer into one of three flows:
 * walkie-talkie mode (when its mode is 0), a PSTN call chosen by PstnCallSender.callState, or a
 * broadcast that carries the response in a Bundle. In the first two flows a successful session
 * step requests a voice stream, and a successful stream step starts the stream or the call. Failed
 * steps resend the same request. PSTN progress is kept in AppDataManager's pstnCall fields.
 * Play-position updates go to a Handler that the UI registers. Several callbacks only return true.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtNodeInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuCallStatistics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamCloseResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.virtual_number.call.PstnCallSender;
import ws.cysano.im.model.virtual_number.call.PstnMessageHandler;
import ws.cysano.im.model.virtual_number.call.CallSessionController;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.call.CallMsgManage;
import ws.cysano.im.util.Logger;

public class SessionCallback implements ISessionCallback {
	private Context context;
	/**
	 * Both getInstance overloads share this; whichever runs first picks the constructor, so a
	 * later call that passes a Context does not replace the stored context.
	 */
	private static SessionCallback instance;
	/**
	 * Set by registHandler and cleared by clearHandler; only OnWTPlayPositionChange reads it, and
	 * it posts nothing while this is null.
	 */
	private Handler uiHandler = null;

	public CallMsgManage callMsgManage;

	public static synchronized SessionCallback getInstance(Context context) {
		if (instance == null) {
			instance = new SessionCallback(context);
		}
		return instance;
	}

	@Override
	public void registHandler(Handler handler) {
		uiHandler = handler;
	}

	@Override
	public void clearHandler() {
		uiHandler = null;
	}

	public static synchronized SessionCallback getInstance() {
		if (instance == null) {
			instance = new SessionCallback();
		}
		return instance;
	}

	/**
	 * Keeps the application context instead of the one passed in, so the long-lived singleton does
	 * not hold a shorter-lived context such as an activity.
	 */
	public SessionCallback(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Takes the context from AppDataManager, which must already hold one when the no-argument
	 * getInstance first runs.
	 */
	public SessionCallback() {
		context = AppDataManager.peekInstance().getContext();
	}

	@Override
	public boolean OnSessionCreate(SessionResponse srResult) {
		Logger.info("kexinVoip", "OnSessionCreate");
		// Walkie-talkie mode is checked first, so when mode is 0 the PSTN call state is never
		// looked at; each failure sends another CreateSession(0, null).
		if (Jucore.getInstance().getWalkieTalkie().mode == 0) {
			if (srResult.reason == 0) {
				Jucore.getInstance().getSessionInstance()
						.CreateVoiceStream(null, null);
			} else {
				Jucore.getInstance().getSessionInstance()
						.CreateSession(0, null);
			}
		} else if (PstnCallSender.callState == 0) {// 如果是主动呼叫
			if (srResult.reason == 0) { // 创建会议成功
				AppDataManager.peekInstance().pstnCall.endTime = srResult.sessionId; // 创建会议成功，会议Id
				Jucore.getInstance()
						.getSessionInstance()
						.CreateVoiceStream(null, null,
								AppDataManager.peekInstance().pstnCall.voiceStreamParam);
			} else {
				Jucore.getInstance().getSessionInstance()
						.CreateSession(0, null);
			}
		} else {
			// Any other state forwards the whole response under key "createSession" through
			// actionCreateSession.
			Bundle bundle = new Bundle();
			bundle.putSerializable("createSession", srResult);
			BroadcastActions.sendBroadcast(
					BroadcastActions.actionCreateSession, context, bundle);
		}
		return true;
	}

	@Override
	public boolean OnSessionJoin(SessionResponse srResult) {
		Logger.info("kexinVoip", "OnSessionJoin");
		// Walkie-talkie mode is not checked here; only callState 1 continues the PSTN flow,
		// storing the session ID and requesting the voice stream in the same way as the callState
		// 0 path of OnSessionCreate.
		if (PstnCallSender.callState == 1) {
			if (srResult.reason == 0) {
				AppDataManager.peekInstance().pstnCall.endTime = srResult.sessionId;
				Jucore.getInstance()
						.getSessionInstance()
						.CreateVoiceStream(null, null,
								AppDataManager.peekInstance().pstnCall.voiceStreamParam);
			} else {
				Logger.info("kexinVoip", "SessionJoin failed");
				// A failed join is reported as busy rather than retried.
				PstnMessageHandler pstnMessageHandler = new PstnMessageHandler();
				pstnMessageHandler.notifyCallBusy();
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putSerializable("joinSession", srResult);
			BroadcastActions.sendBroadcast(
					BroadcastActions.actionCallReceiveJoinsession, context,
					bundle);
		}
		return true;
	}

	@Override
	public boolean OnSessionClose(int interCode) {

		return true;
	}

	@Override
	public boolean OnStreamCreate(StreamResponse srResult) {
		Logger.info("kexinVoip", "OnStreamCreate");
		// Success starts the stream and gives its ID to the walkie-talkie; failure requests a new
		// voice stream, whose result comes back to this method.
		if (Jucore.getInstance().getWalkieTalkie().mode == 0) {
			if (srResult.result == 0) {
				Jucore.getInstance().getSessionInstance()
						.StartStream(srResult.streamID, true);
				Jucore.getInstance().getWalkieTalkie()
						.SetStreamID(srResult.streamID);
			} else {
				Jucore.getInstance().getSessionInstance()
						.CreateVoiceStream(null, null);
			}
		} else if (PstnCallSender.callState == 0
				|| PstnCallSender.callState == 1) {
			if (srResult.result == 0) { // 创建流成功
				// Reached by callState 0 and 1; the stream ID goes into pstnCall.gapTime and this
				// node's ID into pstnCall.port before CallSessionController.startCall runs.
				AppDataManager.peekInstance().pstnCall.gapTime = srResult.streamID;
				AppDataManager.peekInstance().pstnCall.port = Jucore.getInstance()
						.getSessionInstance().GetSelfNodeID();
				new CallSessionController().startCall();
			} else {
				// This retry passes the same voiceStreamParam as the first request.
				Jucore.getInstance()
						.getSessionInstance()
						.CreateVoiceStream(null, null,
								AppDataManager.peekInstance().pstnCall.voiceStreamParam);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putSerializable("createStream", srResult);
			BroadcastActions.sendBroadcast(BroadcastActions.actionCreateStream,
					context, bundle);
		}

		return true;
	}

	@Override
	public boolean OnStreamJoin(StreamResponse srResult) {
		Logger.info("kexinVoip", "OnStreamJoin");
		// Covers callState 0 and 1 without checking walkie-talkie mode; each join builds a new
		// CallSessionController to start the streams.
		if (PstnCallSender.callState == 0
				|| PstnCallSender.callState == 1) {
			new CallSessionController().startStreams();
		} else {
			Bundle bundle = new Bundle();
			bundle.putSerializable("streamJoin", srResult);
			BroadcastActions.sendBroadcast(
					BroadcastActions.actionCallJoinStream, context, bundle);
		}
		return true;
	}

	@Override
	public boolean OnStreamClose(StreamCloseResponse srResult) {

		return true;
	}

	@Override
	public boolean OnStreamRecord(long streamId, int nType, int datatype,
			byte[] buffer, int bufferSize) {

		return true;
	}

	@Override
	public boolean OnWTPlayPositionChange(final int position) {

		// Posts what 30, arg1 1 and arg2 position, so a position of 1500 arrives as arg2 1500;
		// with no handler registered the update is dropped.
		Logger.debug("sessionCallback play position time ", position + " uiHandler = " + uiHandler);
		if (uiHandler != null) {
			Message msg = uiHandler.obtainMessage();
			msg.what = 30;
			msg.arg1 = 1;
			msg.arg2 = position;
			uiHandler.sendMessage(msg);
		}
		return true;

	}

	@Override
	public boolean OnNodeRosterAdd(long sessionId, int cid, DtNodeInfo srResult) {
		return true;
	}

	@Override
	public boolean OnNodeRosterRemove(long sessionId, int cid,
			DtNodeInfo srResult) {
		return true;
	}

	@Override
	public boolean OnNodeRosterUpdate(long sessionId, int cid,
			DtNodeInfo srResult) {
		return true;
	}

	@Override
	public boolean OnSessionMessageIn(long sessionId, int cid,
			long sFromNodeID, long dToNodeID, DtMessage srResult) {
		return true;
	}

	@Override
	public boolean OnStreamCallStatistics(long streamId,
			JuCallStatistics connStatistic) {
		// The only handler in this class that returns false; the statistics are not processed.
		return false;
	}

	public void registerMange(CallMsgManage callMsgManage) {
		this.callMsgManage = callMsgManage;
	}

}
