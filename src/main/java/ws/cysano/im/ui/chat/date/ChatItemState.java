/*
 * Mutable holder for a chat list item's display state, filled by one of two constructors. One sets
 * title, subtitle and visibility; the other sets count, position, selection, enablement and type.
 * Fields that a constructor does not set keep Java defaults: null, 0 or false.
 */
package ws.cysano.im.ui.chat.date;

public class ChatItemState {
    public String title;
    public String subtitle;
    public int count;
    public int position;
    public boolean selected;
    public boolean enabled;
    public int type;
    public boolean visible;
    /** Whether the keyword is searched in lower case (else upper case); either ignores case. */
    public boolean lowerCaseMatch;

    public ChatItemState(String title, String subtitle, boolean visible) {
        this.title = title;
        this.subtitle = subtitle;
        this.visible = visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public ChatItemState(int count, int position, boolean selected, boolean enabled, int type) {
        this.count = count;
        this.position = position;
        this.selected = selected;
        this.enabled = enabled;
        this.type = type;
    }
}
