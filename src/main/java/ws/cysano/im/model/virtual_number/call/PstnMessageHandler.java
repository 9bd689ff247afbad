/*
 * Dispatches incoming PSTN service and call messages to the session controller, call sender and
 * logger, and posts call state changes to a UI Handler. Both entry methods read the metadata as
 * JSON, take the integer k1 as the message type and Base64-decode the info field (URL-safe, no
 * wrap) into the payload that VirtualNumberCodec decodes. handleServiceMessage reacts to replies
 * during a call. handleCallMessage deals with cancelled, missed and inbound calls, and may show a
 * notification or launch the receive-call screen. Shared state is AppDataManager.pstnCall and the
 * static handler, and every post uses what 21010 with an arg1 code.
 */
package ws.cysano.im.model.virtual_number.call;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.ChatCallState;
import ws.cysano.im.model.gesture.ChatSettings;
import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.model.push.PushMessageFormatter;
import ws.cysano.im.model.virtual_number.VirtualNumberCodec;
import ws.cysano.im.model.virtual_number.VirtualNumberHelper;
import ws.cysano.im.model.virtual_number.protocol.records.AccountDetailRecord;
import ws.cysano.im.model.virtual_number.protocol.records.BalanceRecord;
import ws.cysano.im.model.virtual_number.protocol.records.CallInviteReply;
import ws.cysano.im.model.virtual_number.protocol.records.CallPlanRecord;
import ws.cysano.im.model.virtual_number.protocol.records.ChargeRecord;
import ws.cysano.im.model.virtual_number.protocol.records.NumberRecord;
import ws.cysano.im.model.virtual_number.protocol.records.PackageRecord;
import ws.cysano.im.model.virtual_number.protocol.records.SessionRecord;
import ws.cysano.im.model.virtual_number.protocol.records.SubscriptionRecord;
import ws.cysano.im.ui.call.CallAudioPlayer;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.privatenumber.PrivateReceiveCallActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.VibratorUtil;
import ws.cysano.privatecall.R;

public class PstnMessageHandler {
	/**
	 * Static and assigned from outside; every post checks it for null, so state changes are
	 * dropped when no UI has registered one.
	 */
	public static Handler handler = null;
	
	public PstnMessageHandler() {
	}

	/**
	 * Returns false only when the metadata fails to parse or pstnCall is null; any parsed type,
	 * including unknown ones that fall to default, returns true.
	 */
	public boolean handleServiceMessage(IncomingMessage im) {
		boolean isHandled = false;
		
		int msgType = -1;
		byte[] info = null;
		byte[] localinfo = null;
		String meta = null;
		
		// A missing k1 or info, bad JSON or bad Base64 is caught here and the message is reported
		// as not handled.
		try {
			meta = new String(im.msg.pUTF8_Meta);
			JSONObject jsonObject = new JSONObject(meta);
			msgType = jsonObject.getInt("k1");

			String infostr = jsonObject.getString("info");
			info = Base64.decode(infostr, Base64.URL_SAFE | Base64.NO_WRAP);
			localinfo = info;	
		} catch (Exception e) {
			e.printStackTrace();
			return isHandled;
		}
		
		Logger.debug("OnPSTNServiceMessageIn", 
				"k1,msgType = " + msgType);
		
		// Every service reply acts on the current call, so without a record there is nothing to
		// update.
		SessionRecord pstnCallEnv = AppDataManager.peekInstance().pstnCall;
		if (pstnCallEnv == null) {
			Logger.debug("OnPSTNServiceMessageIn", 
					"unexpectedly pstnCallEnv == null, abort!");
			return isHandled;
		}			
		
		switch (msgType) {
		case 513:
			BalanceRecord bResponse = new VirtualNumberCodec().decodeCallResponse(localinfo);
			Logger.debug("CallRequestResponse", "errCode = "+bResponse.count3+", pac userid = "+bResponse.startTime5+
					", transactionid = " + bResponse.endTime + ", silenceCheck = " + bResponse.kind6);
			// pingTime takes startTime5 before the result is checked, so it is set even when the
			// request failed.
			pstnCallEnv.pingTime  = bResponse.startTime5;
			// count3 of 0 creates a new Jucore session; any other value posts arg1 3 to the
			// handler.
			if (bResponse.count3 == 0) {				
				// create jucore session
				CallSessionController controller = new CallSessionController();
				controller.createSession();
			} else {
				if (handler != null) {
					Message message = handler.obtainMessage();
					message.what = 21010;
					message.arg1 = 3;
					handler.sendMessage(message);
				}
			}
			break;
		case 8:
			ChargeRecord chargeInfo = new VirtualNumberCodec().decodeCallStatus(localinfo);
			Logger.debug("OnPSTNServiceMessageIn", "invitetype = " + chargeInfo.kind2);
			// kind2 4 subscribes to the voice stream with the decoded ids. kind2 7 ends the call
			// only when startTime2 equals the current record's endTime, so a status about another
			// call is ignored.
			if (chargeInfo.kind2 == 4) {
				new CallSessionController().subscribeVoiceStream(chargeInfo.startTime6, chargeInfo.balance, chargeInfo.amount);
			} else if (chargeInfo.kind2 == 7) {
				if (chargeInfo.startTime2 == pstnCallEnv.endTime) {
					PstnCallSender pstnCallSender = new PstnCallSender();
					pstnCallSender.endCall(false, true);
					
					PstnCallLogger pstnCallLogger = new PstnCallLogger();
					pstnCallLogger.onCallHistoryChanged();
					
					if (handler != null) {
						Message message = handler.obtainMessage();
						message.what = 21010;
						message.arg1 = 3;
						handler.sendMessage(message);						
					}
				}
			}
			break;
		case 514:
			CallInviteReply inviteResponse = new VirtualNumberCodec().decodeCallInviteReply(localinfo);
			PstnCallSender pstnCallSender = new PstnCallSender();
			// The ack is sent before the result is examined, whatever the result code.
			pstnCallSender.sendCallResultAck(inviteResponse);
			// resultCode 0 marks the record connected (code 1, start time now) and posts arg1 2. A
			// resultCode of 3 posts the refused code through notifyCallRefused, and other codes
			// only get the ack.
			if (inviteResponse.resultCode == 0) {
				pstnCallEnv.code = 1;
				pstnCallEnv.startTime = System.currentTimeMillis();
				if (handler != null) {	
					Message message = handler.obtainMessage();
					message.what = 21010;
					message.arg1 = 2;
					handler.sendMessage(message);
				}
			} else if (inviteResponse.resultCode == 3) {
				notifyCallRefused();
			}
			break;
		case 515:
			PackageRecord bPackage = new VirtualNumberCodec().decodeEndCallResponse(localinfo);
			Logger.debug("PSTN_CALL_END", "receive call end message, sessionid = " + bPackage.packageId
					+ ", reason = " + bPackage.count4);
			// An end message is acted on only when packageId matches the current endTime; on a
			// match the call is ended, history refreshed and arg1 3 posted.
			if (bPackage.packageId == pstnCallEnv.endTime) {
				PstnCallSender pstnCallEnd = new PstnCallSender();
				pstnCallEnd.endCall(false, true);
				
				PstnCallLogger pstnCallLogger = new PstnCallLogger();
				pstnCallLogger.onCallHistoryChanged();		
				
				if (handler != null) {
					Message message = handler.obtainMessage();
					message.what = 21010;
					message.arg1 = 3;
					handler.sendMessage(message);
				}
			}
			break;
		case 516:
			if (handler != null) {
				Message message = handler.obtainMessage();
				message.what = 21010;
				message.arg1 = 4;
				handler.sendMessage(message);
			}
			break;
		case 520:
			// The ringtone is stopped before the payload is decoded and acknowledged.
			CallAudioPlayer.getInstance().stopRingtone();
			SubscriptionRecord sub = new VirtualNumberCodec().decodeBroadcastAck(localinfo);
			new PstnCallSender().sendRingNotificationAck(sub);
			break;
		default:
			break;
		}	
		isHandled = true;
		
		return isHandled;
	}
	
	/**
	 * Suppresses the deprecation warning for Notification.Builder.getNotification used below.
	 */
	@SuppressWarnings("deprecation")
	public boolean handleCallMessage(IncomingMessage im) {	
	
		int msgType = -1;
		byte[] info = null;
		byte[] localinfo = null;
		String meta = null;
		JSONObject jsonObject = null;
		
		try {
			meta = new String(im.msg.pUTF8_Meta);
			jsonObject = new JSONObject(meta);
			msgType = jsonObject.getInt("k1");

			String infostr = jsonObject.getString("info");
			info = Base64.decode(infostr, Base64.URL_SAFE | Base64.NO_WRAP);
			localinfo = info;	
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike handleServiceMessage, a parse failure here returns false.
			return false;
		}
		
		Logger.debug("OnPSTNCallMessageIn", 
				"enumMsgType = " + im.msg.enumMsgType + "; k1,msgType = " + msgType);

		// map command messages (254) to the call message type they stand for
		if (im.msg.enumMsgType == 254) {
			// st stays 0 when absent because its exception is swallowed, so a k1 8 command with no
			// st is treated as 252.
			int subType = 0;
			switch (msgType) {
				case 8:

					try {
						subType = jsonObject.getInt("st");
					} catch (Exception e) {
					}

					Logger.debug("OnPSTNCallMessageIn", "start convert 254 msg->container(8), subType:" + subType);
					// For example, k1 8 with st 1 becomes 252 and keeps type 8, while st 6 becomes
					// 250. Any other st leaves 254, which falls to default.
					if (subType == 1 || subType == 0) {
						im.msg.enumMsgType = 252;
					} else if (subType == 6) {
						im.msg.enumMsgType = 250;
					} else {
						Logger.warn("OnPSTNCallMessageIn", "Dont handle 254 msg->container(8) subType:" + subType);
					}
					break;
				case 595:

					// msgType is also rewritten to 8, because the 252 case below only goes on for
					// type 8.
					im.msg.enumMsgType = 252;
					msgType = 8;
					break;
				case 596:

					im.msg.enumMsgType = 250;
					break;
				default:
					Logger.error("OnPSTNCallMessageIn", "Dont handle 254 msg subType:" + msgType);
					break;
			}
		}

		switch (im.msg.enumMsgType) {
		case 250:
			Logger.debug("OnPSTNCallMessageIn", "enumMSGType_Canceled_Call_Notify");
			AnalyticsReporter.sendEvent(AppDataManager.peekInstance().getContext(),
					"Call PSTN", "call_pstn_end_receiver", null, 0L);
			CallPlanRecord canCallPlan = new VirtualNumberCodec().decodeCallEvent(localinfo);
			SessionRecord canSessionHistory = AppDataManager.peekInstance().pstnCall;
			// A fresh record is filled by handleCancelledCall from the decoded event, then
			// compared with the current call.
			SessionRecord canSessionRecord = new SessionRecord();
			PstnCallSender pstnCallSender = new PstnCallSender();
			pstnCallSender.handleCancelledCall(canSessionRecord, canCallPlan);
			if (canSessionHistory != null) {
				// The cancel names a different call than the current one, so it is reported
				// handled without touching the current call.
				if (canSessionHistory.endTime != canSessionRecord.endTime) {
					return true;
				} 
			}
			
			PstnCallLogger pstnCallLogger = new PstnCallLogger();
			pstnCallLogger.onCallHistoryChanged();
			// message generated locally from a push
			if (im.msgFlag == 16L) {
				// Returning false here skips ending the call, the notification cancel and the UI
				// post; only history has been refreshed.
				return false;
			}

			pstnCallSender.endCall(false,true);

			// Notification 200 is cleared and vibration stopped after the call is ended.
			PushMessageFormatter.cancelNotification(AppDataManager.peekInstance().getContext(), 200);
			
			VibratorUtil.cancelVibrate();
			
			if (handler != null) {
				Message message = handler.obtainMessage();
				message.what = 21010;
				message.arg1 = 3;
				handler.sendMessage(message);									
			}
			
			break;
		case 251:
			Logger.debug("OnPSTNCallMessageIn", "enumMSGType_Missed_Call_Notify");
			NumberRecord missedCall = new VirtualNumberCodec().decodeTextMessage(localinfo);

			boolean shouldNotify = true;
			// primaryFlag 1 also sends a secretary notice with the area code, 2 adds nothing, and
			// 3 suppresses the record; any other value still records the call.
			if (missedCall.primaryFlag == 1) {
				/*
				 * notified through a secretary message
				 */
				SecretaryNotifier.sendNotice(109, missedCall.areaCode);
			} else if (missedCall.primaryFlag == 2) {
				// nothing to do
			} else if (missedCall.primaryFlag == 3) {
				shouldNotify = false;
			}

			if (shouldNotify){
				// Replaces the shared record, so any earlier call data in pstnCall is discarded
				// before the missed call's numbers and resolved country codes are stored.
				AppDataManager.peekInstance().pstnCall = new SessionRecord();
				SessionRecord sessionRecord = AppDataManager.peekInstance().pstnCall;
				sessionRecord.mode = 2;
				sessionRecord.hostName = missedCall.areaCode;
				sessionRecord.protocol = new VirtualNumberHelper().resolveCountryCode(sessionRecord.hostName);
				sessionRecord.token = missedCall.phoneNumber;
				sessionRecord.flags = new VirtualNumberHelper().resolveCountryCode(sessionRecord.token);
				
				PstnCallLogger logger = new PstnCallLogger();
				logger.onCallHistoryChanged();
			}
			
			break;
		case 252:

			Logger.debug("OnPSTNCallMessageIn", "enumMSGType_Inbound_Call");
			// Only type 8 carries an inbound call; a 252 with any other k1 is ignored.
			if (msgType != 8) {
				break;
			}
			
			AnalyticsReporter.sendEvent(AppDataManager.peekInstance().getContext(),
					"Call PSTN", "call_pstn_start_receiver", null, 0L);
			
			PstnCallSender pstnCallSender2 = new PstnCallSender();
			AccountDetailRecord detail = new VirtualNumberCodec().decodeCallInfo(localinfo);
			new VirtualNumberHelper().isMatchedNumber(String.valueOf(detail.usedAmount));
			ChatCallState ns = AppDataManager.peekInstance().getNetworkSettings();
			// The call is taken only when no call of any kind is dialing, connecting or active and
			// the number is usable; otherwise it is refused in the else branch.
			boolean refuseforPSTN = !new VirtualNumberHelper().isUsableNumber(String.valueOf(detail.usedAmount));
			if (!ns.callDialing && !ns.videoCallActive && !ns.callConnecting && !ns.voiceCallActive && !ns.pstnCallActive && !refuseforPSTN) {
				// onInboundCall runs against a fresh shared record, which is read back into
				// sessionRecord afterwards.
				AppDataManager.peekInstance().pstnCall = new SessionRecord();
				pstnCallSender2.onInboundCall(detail);
				SessionRecord sessionRecord = AppDataManager.peekInstance().pstnCall;
				// message generated locally from a push
				if (im.msgFlag == 16L) {
					// A push-generated invite only asks for the call through sendAskCallMe and
					// returns false, showing neither screen nor notification.
					pstnCallSender2.sendAskCallMe();
					return false;
				}

				String launchState;
				if (AppStateUtil.isLocked()) {
					launchState = "locked";
				} else {
					launchState = "none";
				}

				String battachedPS = String.valueOf(AppDataManager.peekInstance().getCurrentPasswordId());
				String num = sessionRecord.hostName;
				String pswBelongsTo = PrivateNumberTableOperation.findUserIdByPhoneNumber(num);
				// The called number must belong to the user id of the current password; otherwise
				// the call is refused and history refreshed.
				if ( !pswBelongsTo.equals(battachedPS) ) {
					Logger.debug("OnPSTNCallMessageIn", "incoming call refused -- phonenum not belongs to current psw");
					pstnCallSender2.refuseCurrentCall();
					PstnCallLogger pl = new PstnCallLogger();
					pl.onCallHistoryChanged();
					break;
				}
				
				AppDataManager appdManager = AppDataManager.peekInstance();
				Context contet = appdManager.getContext();
				Intent intent = new Intent(contet, PrivateReceiveCallActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				intent.putExtra("launchState", launchState);

				// In the foreground, or with the screen off in offline mode, a notification that
				// opens the activity is posted instead of starting the activity directly.
				if (AppStateUtil.isAppRunningForeground(contet, "PSTN Call")
						|| (AppStateUtil.isScreenOff(contet)
						&& AppPackageUtil.isOfflineMode(contet))) {
					NotificationSettings ns1 = new NotificationSettings();
					String title = contet.getString(R.string.cysano);
					String builtPushMessageString;
					Notification notification;
					NotificationManager manager = (NotificationManager) contet
							.getSystemService(Context.NOTIFICATION_SERVICE);
					int defaults = 0;
					int soundFlags = 0;

					Notification.Builder mBuilder = new Notification.Builder(
							contet);
					// Online, per-number settings for type 8 apply and false is returned when
					// notification is disabled for this number; offline uses a fixed offline text.
					if (!AppPackageUtil.isOfflineMode(contet)) {
						
						if (null == appdManager.pstnCall) {
							return false;
						}
						if (!ns1.needNotification(appdManager.pstnCall.hostName, 8)) {
							Logger.debug("PushNotification", "ignore pstn invitation notify");
							return false;
						}
						ChatSettings cs = ns1.getNotificationConfig(appdManager.pstnCall.hostName, 8);
						// With no per-number config the default text for "252" is used and no
						// sound is chosen.
						if (cs == null) {
							builtPushMessageString = PushMessageFormatter.formatMessage(contet,
									"252", "");
							if ( SecuritySettings.isHideMode(contet) ) {
								mBuilder.setSmallIcon(R.drawable.welcome_blank_icon32);
							} else {
								mBuilder.setSmallIcon(R.drawable.welcome_icon32);
							}
						} else {
							String uri = cs.customMessage;
							if (uri == null
									|| uri.equalsIgnoreCase("default")) {
								builtPushMessageString = PushMessageFormatter
										.formatMessage(contet, "252", "");
							} else {
								builtPushMessageString = cs.customMessage;
							}
							// A ringtone of "off" gives no sound. Otherwise the default sound is
							// used when settings ask for it, or a custom sound URI with
							// FLAG_INSISTENT.
							if (!cs.ringtone.equals("off")) {
								if (ns.useDefaultSound()) {
									defaults = Notification.DEFAULT_SOUND;
									mBuilder.setDefaults(Notification.DEFAULT_SOUND);
								} else if (AppPackageUtil.isOfflineMode(contet)) {
									// do nothing
								} else {
									Uri soundUri = PushMessageFormatter
											.getSoundUri(contet, cs.ringtone);
									mBuilder.setSound(soundUri);
									soundFlags = Notification.FLAG_INSISTENT;
								}
							}
							
							if ( SecuritySettings.isHideMode(contet) ) {
								mBuilder.setSmallIcon(R.drawable.welcome_blank_icon32);
							} else {
								mBuilder.setSmallIcon(R.drawable.welcome_icon32);
							}
						}
					} else {
						builtPushMessageString = contet
								.getString(R.string.cmn_pushmsg_offline_receive_msg);
						mBuilder.setSmallIcon(R.drawable.welcome_icon32);
					}
					mBuilder.setWhen(System.currentTimeMillis());
					mBuilder.setTicker(builtPushMessageString);

					// setDefaults replaces the earlier DEFAULT_SOUND call, so the chosen sound is
					// carried in defaults and combined with lights here.
					mBuilder.setDefaults(defaults | Notification.DEFAULT_LIGHTS);
					mBuilder.setLights(0xff00ff00, 1000, 500);

					PendingIntent contentIntent = PendingIntent.getActivity(
							contet, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					mBuilder.setContentTitle(title).setContentText(
							builtPushMessageString).setContentIntent(
							contentIntent);

					mBuilder.setAutoCancel(true);

					notification = mBuilder.getNotification();

					// Assigning flags replaces those set by the builder, keeping the sound flag
					// plus lights and insistent.
					notification.flags = soundFlags | Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_INSISTENT;
					manager.notify(PushMessageFormatter.CALL_NOTIFICATION_ID, notification);

					NotificationSettings ns2 = new NotificationSettings();
					ChatSettings cs2 = ns2.getNotificationConfig(appdManager.pstnCall.hostName, 8);
					if(cs2 != null && cs2.vibrate){
						VibratorUtil.vibratePattern();
					}

					// lockPromptMode and launchState are saved only on the notification path; the
					// direct launch passes launchState as an intent extra.
					appdManager.getNetworkSettings().lockPromptMode = 2;
					appdManager.launchState = launchState;
				} else {
					contet.startActivity(intent);
				}
				
				// Set on both paths, so a later inbound call takes the refusal branch while this
				// one stays marked active.
				AppDataManager.peekInstance().getNetworkSettings().pstnCallActive = true;
			} else {
				
				// A push-generated invite during another call is dropped without sending a
				// refusal.
				if (im.msgFlag == 16L) {
					return false;
				}
				Logger.debug("OnPSTNCallMessageIn", "incoming call refused -- in calling status");
				// The refused call is decoded into its own record so the current call in pstnCall
				// stays intact.
				SessionRecord newPstnInfo = new SessionRecord();
				pstnCallSender2.handleInboundCall(newPstnInfo, detail);
				pstnCallSender2.sendRefuseCall(newPstnInfo);
				
				SessionRecord hisPstnRef = AppDataManager.peekInstance().pstnCall;
				// History for the refused call is saved only when both tokens are non-empty and
				// differ, so an invite from the current call's own number is not saved.
				if (hisPstnRef != null) {
					if (!StringUtil.isEmpty(hisPstnRef.token)) {
						if (newPstnInfo != null) {
							if (!StringUtil.isEmpty(newPstnInfo.token)) {
								if (!hisPstnRef.token.equals(newPstnInfo.token)) {
									PstnCallLogger pstnCallLogger2 = new PstnCallLogger();
									pstnCallLogger2.saveCallHistory(newPstnInfo);
								}
							}
						}
					}
				}
			}

			break;
		default:
			break;
		}
		
		return true;
	}
	
	/**
	 * Marks the shared record connected (code 1, start time now) and posts arg1 2; startStreams
	 * calls it when callState is 1.
	 */
	public void notifyCallActive() {
		SessionRecord sessionHistory = AppDataManager.peekInstance().pstnCall;
		sessionHistory.code = 1;
		sessionHistory.startTime = System.currentTimeMillis();
		
		if (handler != null) {
			Message message = handler.obtainMessage();
			message.what = 21010;
			message.arg1 = 2;
			handler.sendMessage(message);		
		}
	}
	
	
	/**
	 * Each notify method posts what 21010 with its own arg1: refused 5, busy 7, failed 6, ended 8.
	 */
	public void notifyCallRefused() {
		if (handler != null) {
			Message message = handler.obtainMessage();
			message.what = 21010;
			message.arg1 = 5;
			handler.sendMessage(message);		
		}
	}

	public void notifyCallBusy() {
		if (handler != null) {
			Message message = handler.obtainMessage();
			message.what = 21010;
			message.arg1 = 7;
			handler.sendMessage(message);
		}		
	}
	
	public void notifyCallFailed() {
		if (handler != null) {
			Message message = handler.obtainMessage();
			message.what = 21010;
			message.arg1 = 6;
			handler.sendMessage(message);
		}
	}

    public void notifyCallEnded() {
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = 21010;
            message.arg1 = 8;
            handler.sendMessage(message);
        }
    }
}
