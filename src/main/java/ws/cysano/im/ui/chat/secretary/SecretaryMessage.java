/*
 * Data for one row: in the adapter, time decides the headers, getContent fills and sizes the
 * bubble, and buttonType picks the button label.
 */
package ws.cysano.im.ui.chat.secretary;

public class SecretaryMessage {
    public long id;
    public String time;
    public String content;
    public String subtitle;

    public int category;
    public int priority;
    public int status;
    public int buttonType;

    public SecretaryMessage() {
    }

    public SecretaryMessage(String time, String content) {
        this.time = time;
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}// end of message
