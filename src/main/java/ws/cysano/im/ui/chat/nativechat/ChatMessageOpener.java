/*
 * Opens the viewer matching a tapped message's messageType, after the lock handler has run for
 * every message. Most viewers are started for a result with request code 12, and a type-61
 * document viewer is started without one. Unlisted types open nothing.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.lockmessage.LockMessageHandler;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;
import ws.cysano.im.ui.chat.map.GoogleMapV2Activity;
import ws.cysano.im.ui.chat.vcard.VcardContactShowActivity;
import ws.cysano.im.ui.note.DisplayNoteContentActivity;
import ws.cysano.im.ui.private_document.ChatPrivateDocInfoActivity;
import ws.cysano.im.util.PhoneUtil;

public class ChatMessageOpener {
	public static void openMessage(ChatGroupMessage cgm, Activity activity,
			boolean googleServiceEnabled, int resultCode) {

		// Runs for every message, before the type dispatch and whatever the type.
		LockMessageHandler.handleLockedMessage(cgm, activity);

		String message = cgm.message;
		int messageType = cgm.messageType;
		String subPath = cgm.subPath;
		LocalCrypto localCrypto = new LocalCrypto();

		// Type 5 passes the stored path unchanged, while types 2 and 102 derive a different path.
		if (messageType == 5) {
			Intent i = new Intent(activity, ChatSinglePhotoActivity.class);
			i.putExtra("srcFile", message);
			i.putExtra("cgm", cgm);
			i.putExtra("msgId", cgm.jucoreMsgId);
			activity.startActivityForResult(i, 12);
		} else if (messageType == 3
				|| 103 == messageType) {
			if (subPath != null) {
				// from is the text before the last comma. i > 0 rejects a subPath that has no
				// comma or starts with one. Example: "a,b,c" gives "a,b".
				int i = subPath.lastIndexOf(",");
				if (i > 0) {
					String from = subPath.substring(0, i);
					// When the local country's domainName is "CN", no map is opened at all.
					if (!"CN".equals(PhoneUtil.getLocalCountry(activity).domainName)) {
						if (googleServiceEnabled) {
							Intent intent = new Intent(activity, GoogleMapV2Activity.class);							
							intent.putExtra("msgId", cgm.jucoreMsgId);
							intent.putExtra("from", from);
							intent.putExtra("cgm", cgm);
							intent.putExtra("fromActivity", "ClickMessage");
							activity.startActivityForResult(intent, 12);
						} else {
							// Without Google services, a VIEW intent is sent with from as the map
							// query. Any failure to start it, such as no app handling it, is
							// swallowed, so the tap does nothing.
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							intent.setData(Uri
									.parse("http://maps.google.com/maps?hl=zh&mrt=loc&q="
											+ from));
							try {
								activity.startActivity(intent);
							} catch (Exception e) {

							}
						}
					}
				}
			}
		} else if (messageType == 2
				|| 102 == messageType) {
			String path = null;
			// Types 2 and 102 show the "fcompress" sibling of the stored path. Example:
			// "/x/scompress/a.jpg" becomes "/x/fcompress/a.jpg".
			String fcompressFile = message.replaceFirst("scompress",
					"fcompress");
			path = fcompressFile;
			Intent i = new Intent(activity, ChatSinglePhotoActivity.class);
			i.putExtra("srcFile", path);
			i.putExtra("cgm", cgm);
			i.putExtra("msgId", cgm.jucoreMsgId);
			activity.startActivityForResult(i, 12);
		} else if (messageType == 4) {
			int isSelf = cgm.isSelf;
			Intent i = new Intent(activity, VcardContactShowActivity.class);
			i.putExtra("vcardPath", cgm.message);
			// Only the value 1 maps to true here and for vcardIsHiddenContact; any other value
			// maps to false.
			if (isSelf == 1) {
				i.putExtra("self", true);
			} else {
				i.putExtra("self", false);
			}
			i.putExtra("cgm", cgm);
			i.putExtra("msgId", cgm.jucoreMsgId);
			if(cgm.vcardIsHiddenContact == 1){
				i.putExtra("isHiddenContact", true);
			}else{
				i.putExtra("isHiddenContact", false);
			}
			activity.startActivityForResult(i, 12);
		} else if (60 == messageType) {
			Intent intent = new Intent(activity,
					DisplayNoteContentActivity.class);
			intent.putExtra("cgm", cgm);
			activity.startActivityForResult(intent, 12);
		} else if (61 == messageType) {
			Intent intent = new Intent(activity,
					ChatPrivateDocInfoActivity.class);
			intent.putExtra("cgm", cgm);
			intent.putExtra("datas", cgm.message);
			// Unlike the other viewers, this one is started without a request code, so no result
			// comes back.
			activity.startActivity(intent);
		}
	}
}
