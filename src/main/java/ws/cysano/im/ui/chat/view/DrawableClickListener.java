/*
 * Callback for a click, reporting one of four positions: top, bottom, left or right.
 */
package ws.cysano.im.ui.chat.view;

public interface DrawableClickListener {

	public static enum DrawablePosition { TOP, BOTTOM, LEFT, RIGHT };
	public void onClick(DrawablePosition target);
	
}
