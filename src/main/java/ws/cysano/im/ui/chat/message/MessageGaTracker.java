/*
 * Maps a message's media type to a one-time analytics event through AnalyticsReporter.trackOnce,
 * with separate code tables for sending and receiving. Unlisted media types report nothing. Both
 * methods read the context from the AppDataManager singleton, so that singleton must exist before
 * either method is called.
 */
package ws.cysano.im.ui.chat.message;

import android.content.Context;

import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;

public class MessageGaTracker {
    /**
     * Send codes: 4 contact, 2 photo, 60 note, 3 map, 18 voice, 61 document; any other value
     * reports nothing.
     */
    public static void reportSendEvent(int mediaType) {
        Context context = AppDataManager.peekInstance().getContext();
        if (mediaType == 4) {
            AnalyticsReporter.trackOnce(context, "msg_send_contact_ga", "Messages", "send_a_contact_message",
                    null);
        } else if (mediaType == 2) {
            AnalyticsReporter.trackOnce(context, "msg_send_photo_ga", "Messages", "send_a_photo_message", null);
        } else if (mediaType == 60) {
            AnalyticsReporter.trackOnce(context, "msg_send_note_ga", "Messages", "send_a_note_message", null);
        } else if (mediaType == 3) {
            AnalyticsReporter.trackOnce(context, "msg_send_map_ga", "Messages", "send_a_map_message",
                    null);
        } else if (mediaType == 18) {
            AnalyticsReporter.trackOnce(context, "msg_send_voice_ga", "Messages", "send_a_voice_message", null);
        } else if (mediaType == 61) {
            AnalyticsReporter.trackOnce(context, "msg_send_document_ga", "Messages", "send_a_document_message",
                    null);
        }
    }

    /**
     * Receive codes differ from send codes for the same kind, so the two methods cannot share one
     * table. For example, 2 means map here but photo when sending. The codes are 1 contact, 0
     * photo, 7 note, 2 map, 5 voice, 8 document.
     */
    public static void reportReceiveEvent(int mediaType) {
        Context context = AppDataManager.peekInstance().getContext();
        if (mediaType == 1) {
            AnalyticsReporter.trackOnce(context, "msg_receive_contact_ga", "Messages",
                    "receive_a_contact_message", null);
        } else if (mediaType == 0) {
            AnalyticsReporter.trackOnce(context, "msg_receive_photo_ga", "Messages", "receive_a_photo_message",
                    null);
        } else if (mediaType == 7) {
            AnalyticsReporter.trackOnce(context, "msg_receive_note_ga", "Messages", "receive_a_note_message",
                    null);
        } else if (mediaType == 2) {
            AnalyticsReporter.trackOnce(context, "msg_receive_map_ga", "Messages", "receive_a_map_message",
                    null);
        } else if (mediaType == 5) {
            AnalyticsReporter.trackOnce(context, "msg_receive_voice_ga", "Messages", "receive_a_voice_message",
                    null);
        } else if (mediaType == 8) {
            AnalyticsReporter.trackOnce(context, "msg_receive_document_ga", "Messages",
                    "receive_a_document_message", null);
        }
    }
}
