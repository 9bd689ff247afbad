package ws.cysano.im.ui.view;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * EditText that also keeps a list of the text watchers added to it.
 */
public class CMEditText extends EditText {
	private ArrayList<TextWatcher> watchers = new ArrayList<TextWatcher>();

	public CMEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Each watcher is also kept in watchers; nothing here ever removes it.
	 */
	public void addTextChangedListener(TextWatcher watcher) {
		super.addTextChangedListener(watcher);
		watchers.add(watcher);
	}
	
}
