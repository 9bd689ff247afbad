package ws.cysano.im.model.gesture;

public class ChatSettings {
}
