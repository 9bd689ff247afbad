package ws.cysano.im.ui.graphical_psw.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.privatecall.R;

/**
 * Serves a string-array resource as list rows, optionally drawing one row's text in blue.
 */
public class SecurityQuestionAdapter extends BaseAdapter {
    private Context context;
    private String[] items;
    /**
     * -1 means no row is highlighted.
     */
    private int highlightPosition = -1;
    
    /**
     * The first argument is a string-array resource id, read once here into items.
     */
    public SecurityQuestionAdapter(int textViewResourceId, Context context) {
        this.context = context;
        items = context.getResources().getStringArray(textViewResourceId);
    }
    
    public void setHighlightPosition(int position) {
        highlightPosition = position;
    }
    
    @Override
    public int getCount() {
        return items == null ? 0 : items.length;
    }
    
    @Override
    public Object getItem(int position) {
        // Out-of-range positions or a missing array yield "" instead of throwing.
        return (items == null || position < 0 || position >= items.length) ? "" : items[position];
    }
    
    @Override
    public long getItemId(int position) {
        // Out-of-range positions map to id 0; valid ones use the position itself.
        return (items == null || position < 0 || position >= items.length) ? 0 : position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            
            // Inflated without a parent, so layout params from the root of the row layout are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.security_question_item, null);
            holder.lineImage = (ImageView) convertView.findViewById(R.id.line_1);
            holder.labelView = (TextView) convertView.findViewById(R.id.text_view);
            // Keeps the row's original text colors so a recycled row that was blue can be
            // restored.
            holder.normalColors = holder.labelView.getTextColors();
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // The divider line shows only on the first row.
        holder.lineImage.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        if (highlightPosition != -1 && position == highlightPosition) {
            holder.labelView.setTextColor(Color.BLUE);
        } else {
            holder.labelView.setTextColor(holder.normalColors);
        }
        // Indexes items directly; positions come from the list, bounded by getCount.
        holder.labelView.setText(items[position]);
        
        return convertView;
    }
    
    private class ViewHolder {
        public ImageView lineImage;
        public TextView labelView;
        public ColorStateList normalColors;
    }
    
}
