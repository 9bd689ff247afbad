package ws.cysano.im.model.notify;

public class CircleMessage {
}
