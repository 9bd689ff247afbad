/*
 * Overwrites the given item in place so that a secretary message can be shown as a chat entry. It
 * gets a new group with id -1 and type 0, and a received message with id -1 that carries the
 * secretary message's content and time, together with fixed values for lock level and message
 * type.
 */
package ws.cysano.im.ui.chat.secretary;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageItem;

public class SecretaryMessageFiller {

    public void fillGroupMessage(ChatGroupMessageItem chatGroup, SecretaryMessage message) {
        chatGroup.group = new ChatGroup();
        chatGroup.group.id = -1;
        chatGroup.group.groupType = 0;

        chatGroup.chatMessage = new ChatGroupMessage();
        chatGroup.chatMessage.id = -1L;
        chatGroup.chatMessage.message = message.getContent();
        chatGroup.chatMessage.faceIndex = "";
        chatGroup.chatMessage.isSelf = 0;// received
        chatGroup.chatMessage.lockLevel = 3;
        chatGroup.chatMessage.messageType = 50;
        chatGroup.chatMessage.time = message.time;
    }

}
