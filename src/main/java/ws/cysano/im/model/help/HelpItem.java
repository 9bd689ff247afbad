/*
 * Holds one node of the help tree: level is its depth, parentId points at its parent's id, and
 * expanded is the only field that changes after construction. Hidden rows without children carry a
 * position that is used to open a settings page when they are tapped.
 */
package ws.cysano.im.model.help;

public class HelpItem {
    private String title;
    private int level;
    private int id;
    private int parentId;
    private boolean hasChildren;
    private boolean expanded;
    /**
     * With the no-argument constructor this stays -1 and hidden stays false.
     */
    private int position = -1;
    private boolean hidden = false;

    public HelpItem() {

    }

    /**
     * hidden is a boxed Boolean that is unboxed on assignment, so passing null throws
     * NullPointerException.
     */
    public HelpItem(String title, int level, int id, int parentId, boolean hasChildren, boolean expanded, Boolean hidden, int position) {
        this.title = title;
        this.level = level;
        this.id = id;
        this.parentId = parentId;
        this.hasChildren = hasChildren;
        this.expanded = expanded;
        this.hidden = hidden;
        this.position = position;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getTitle() {
        return title;
    }

    public int getLevel() {
        return level;
    }

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    public int getPosition() {
        return position;
    }

    public boolean isHidden() {
        return hidden;
    }
}
