package ws.cysano.im.model.contact;

public class ContactField {
}
