/*
 * Opens a screen for a tapped unread chat message, chosen by messageType. Each branch builds an
 * Intent that carries the message object and, for most types, its jucoreMsgId and a "fromActivity"
 * tag, then starts it from the given activity. Types with no case do nothing.
 */
package ws.cysano.im.ui.chat.nativechat.unread;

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

/**
 * Opens the matching screen for a clicked unread message.
 */

public class UnreadMsgClickHandler {

    public static void handleClick(ChatGroupMessage cgm, Activity activity, boolean isNeedAsyn, int messageCountClick) {
        // check locked message
        LockMessageHandler.handleLockedMessage(cgm, activity);

        String message = cgm.message;
        int messageType = cgm.messageType;
        String description = cgm.subPath;
        LocalCrypto localCrypto = new LocalCrypto();
        Intent next;
        switch (messageType) {
            case 5: {
                next = new Intent(activity, ChatSinglePhotoActivity.class);
                next.putExtra("srcFile", message);
                next.putExtra("cgm", cgm);
                next.putExtra("msgId", cgm.jucoreMsgId);
                next.putExtra("fromActivity", "ChatListViewActivityUnreadMsg");
                activity.startActivity(next);
            }
            break;
            case 2:
            case 102: {
                // replaceFirst takes a regular expression and changes only the first match, so
                // "x/scompress/a.jpg" becomes "x/fcompress/a.jpg" before it reaches the viewer.
                String selFileName = message.replaceFirst("scompress", "fcompress");
                next = new Intent(activity, ChatSinglePhotoActivity.class);
                next.putExtra("srcFile", selFileName);
                next.putExtra("cgm", cgm);
                next.putExtra("msgId", cgm.jucoreMsgId);
                next.putExtra("fromActivity", "ChatListViewActivityUnreadMsg");
                activity.startActivity(next);
            }
            break;
            case 4: {
                int isSelf = cgm.isSelf;
                next = new Intent(activity, VcardContactShowActivity.class);
                next.putExtra("vcardPath", cgm.message);
                // isSelf == 1 is the only value treated as true; vcardIsHiddenContact == 1 below
                // follows the same rule.
                if (isSelf == 1) {
                    next.putExtra("self", true);
                } else {
                    next.putExtra("self", false);
                }
                next.putExtra("cgm", cgm);
                next.putExtra("msgId", cgm.jucoreMsgId);

                if (cgm.vcardIsHiddenContact == 1) {
                    next.putExtra("isHiddenContact", true);
                } else {
                    next.putExtra("isHiddenContact", false);
                }

                next.putExtra("fromActivity", "ChatListViewActivityUnreadMsg");
                activity.startActivity(next);
            }
            break;
            case 3:
            case 103: {
                if (description != null) {
                    // subPath is split at its last comma, so "A,B,C" gives from = "A,B". With no
                    // comma, or a comma only at position 0, nothing opens.
                    int index = description.lastIndexOf(",");
                    if (index > 0) {
                        String from = description.substring(0, index);
                        // A map opens only when the local country's domainName is not "CN";
                        // otherwise the click does nothing.
                        if (!"CN".equals(PhoneUtil.getLocalCountry(activity).domainName)) {
                            // When true, the in-app GoogleMapV2Activity opens. When false, a VIEW
                            // intent goes to a maps URL with from appended as is, for whatever app
                            // handles it.
                            if (isNeedAsyn) {
                                next = new Intent(activity, GoogleMapV2Activity.class);
                                next.putExtra("msgId", cgm.jucoreMsgId);
                                next.putExtra("from", from);
                                next.putExtra("cgm", cgm);
                                next.putExtra("fromActivity", "ClickMessage");
                                activity.startActivity(next);
                            } else {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri mapUri = Uri.parse("http://maps.google.com/maps?hl=zh&mrt=loc&q=" + from);
                                intent.setData(mapUri);
                                activity.startActivity(intent);
                            }
                        }
                    }
                }
            }
            break;
            case 60: {
                next = new Intent(activity, DisplayNoteContentActivity.class);
                next.putExtra("cgm", cgm);
                next.putExtra("fromActivity", "ChatListViewActivityUnreadMsg");
                activity.startActivity(next);
            }
            break;
            case 61: {
                next = new Intent(activity, ChatPrivateDocInfoActivity.class);
                next.putExtra("cgm", cgm);
                next.putExtra("datas", cgm.message);
                next.putExtra("fromActivity", "ChatListViewActivityUnreadMsg");
                activity.startActivity(next);
            }
            break;
        }
    }
}
