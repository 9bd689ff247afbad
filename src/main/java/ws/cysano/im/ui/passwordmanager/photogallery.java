package ws.cysano.im.ui.passwordmanager;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * The row of photos of a password record: one view per adapter item, side by side, rebuilt
 * whenever the adapter changes. A tap reports onItemClick, a long press onItemDelete.
 */
public class photogallery extends LinearLayout {

	public interface IOnItemClickListener {
		void onItemClick(int position);

		void onItemDelete(int position);
	}

	private BaseAdapter adapter;
	private IOnItemClickListener listener;
	private int screenWidth;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public photogallery(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public photogallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setAdapter(BaseAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		rebuild();
	}

	public void setOnItemClickListener(IOnItemClickListener listener) {
		this.listener = listener;
	}

	/** The shorter screen side; the row never gets wider than it. */
	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (screenWidth > 0 && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void rebuild() {
		removeAllViews();
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			View child = adapter.getView(i, null, this);
			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onItemClick(position);
					}
				}
			});
			child.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (listener != null) {
						listener.onItemDelete(position);
					}
					return true;
				}
			});
			addView(child);
		}
	}
}
