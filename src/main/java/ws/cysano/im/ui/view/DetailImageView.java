/*
 * ImageView with no behaviour of its own; the attribute constructor also stores the context in a
 * field.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DetailImageView extends ImageView {

    private Context context;

    public DetailImageView(Context context) {
        super(context);
    }

    public DetailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
}
