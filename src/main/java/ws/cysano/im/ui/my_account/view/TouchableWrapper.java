package ws.cysano.im.ui.my_account.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The frame that MySupportMapFragment puts round its map view, so that touches on the map pass
 * through a view of the app's own.
 */
public class TouchableWrapper extends FrameLayout {

	public TouchableWrapper(Context context) {
		super(context);
	}
}
