package ws.cysano.im.model.private_doc;

public class PrivateDocData {
}
