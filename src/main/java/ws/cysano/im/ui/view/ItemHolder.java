package ws.cysano.im.ui.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * The views of one ItemAdapter row, looked up once when the row is inflated.
 */
public abstract class ItemHolder {

    public ItemHolder(View view) {
    }

    protected abstract void bindView(int position, View convertView, ViewGroup parent);
}
