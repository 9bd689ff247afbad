/*
 * Re-encrypts the group chat messages that the table reports as pending. Each stored message is
 * Base64-decoded, decrypted with LocalCrypto, encrypted again with encryptText keyed by the
 * message's authorityId, and written back by id. Messages are updated one at a time, so an
 * exception partway leaves the earlier ones already rewritten.
 */
package ws.cysano.im.ui.chat.sms;

import android.util.Base64;

import java.util.List;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class ChatMessageMigrator {
    public static void migrate() {
        // 找出待迁移的消息
        List<ChatGroupMessage> chatGroupMessages = ChatGroupMessageTableOperation.getPendingDataMessages();
        // message加密
        LocalCrypto localCrypto = new LocalCrypto();
        for (ChatGroupMessage chatGroupMessage : chatGroupMessages) {
            // The stored value is Base64 text. The decrypted bytes are turned into a String with
            // the platform's default charset.
            String messageText = new String(localCrypto.decrypt(Base64.decode(chatGroupMessage.message, Base64.NO_WRAP)));
            String encryptStr = localCrypto.encryptText(messageText, chatGroupMessage.authorityId);
            ChatGroupMessageTableOperation.updateMessageAndSubMessage(encryptStr, chatGroupMessage.id);
        }
    }

}
