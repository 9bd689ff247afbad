package ws.cysano.im.model.messages;

public class ChatGroupMessage {
}
