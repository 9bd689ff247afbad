/*
 * Fills the buttons of a column layout from a string array and returns a PasswordItem built from
 * whichever button is tapped. populateButtons encodes each "label_flag" entry as button text plus
 * a "flag:index" tag. onClick decodes that tag into four 0/1 flags and an index. The reply also
 * carries every extra the activity was started with.
 */
package ws.cysano.im.ui.passwordmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

/**
 * add password column dialog
 * This activity represents the modal(the same feeling of a dialog) dialog that
 * lets the user select a password sub-category; the chosen column is returned
 * to the caller as a PasswordItem.
 *
 */
public class PasswordAddColumnsActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout columnsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_password_add_columns);
        findViews();
        populateButtons();

    }

    private void findViews() {
        /* used to contain the sub-category buttons */
        columnsLayout = (LinearLayout) findViewById(R.id.ll_columns);

    }

    /**
     * populate sub-category buttons from the password_columns array
     */
    private void populateButtons() {
        String[] columns = getResources().getStringArray(R.array.password_columns);
        // j counts only Button children, so array entries match buttons in layout order and other
        // child views are skipped. The array must have at least as many entries as there are
        // buttons.
        int j = 0;
        int count = columnsLayout.getChildCount();
        View child;
        for (int i = 0; i < count; i++) {
            child = columnsLayout.getChildAt(i);
            if (child instanceof Button) {
                Button button = ((Button) child);
                // For example, an entry "Email_d" on the third button gives the text "Email" and
                // the tag "d:2". An entry without "_" gets the flag "0", as in "0:2".
                String[] tokens = columns[j].split("_");
                button.setText(tokens[0]);
                if (tokens.length > 1) {
                    button.setTag(tokens[1] + ":" + j);
                } else {
                    button.setTag("0:" + j);
                }
                j++;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.iv_back:
            finish();
            break;
        default:
            // Any view other than the back view is expected to be one of the populated buttons.
            Object obj = view.getTag();
            String title = ((Button) view).getText().toString();
            // Each of the four flags is 1 only when the tag prefix equals d, p, h or w (ignoring
            // case), in that argument order. The number after the colon becomes the last argument,
            // so the tag "p:2" yields 0, 1, 0, 0, 2.
            finishWithItem(title, obj == null ? 0 : "d".equalsIgnoreCase(obj.toString().split(":")[0]) ? 1 : 0,
                    obj == null ? 0 : "p".equalsIgnoreCase(obj.toString().split(":")[0]) ? 1 : 0, obj == null ? 0
                            : "h".equalsIgnoreCase(obj.toString().split(":")[0]) ? 1 : 0, obj == null ? 0
                            : "w".equalsIgnoreCase(obj.toString().split(":")[0]) ? 1 : 0, Integer
                            .parseInt(obj.toString().split(":")[1]));
            break;
        }
    }

    /**
     * The five ints fill position, orderIndex, encryptType, shareType and isFavorite in that
     * order, so the button index from onClick lands in isFavorite.
     */
    private void finishWithItem(String title, int category, int orderIndex, int encryptType, int shareType,
            int isFavorite) {
        PasswordItem item = new PasswordItem();
        item.title = title;
        item.position = category;
        item.orderIndex = orderIndex;
        item.encryptType = encryptType;
        item.shareType = shareType;
        item.isFavorite = isFavorite;

        Intent backdata = new Intent();
        // Copies the launching intent's extras so the caller gets back what it passed in,
        // alongside the new item.
        backdata.putExtras(this.getIntent());
        backdata.putExtra("item", item);
        setResult(RESULT_OK, backdata);

        finish();

    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so that closing shows no transition.
        overridePendingTransition(0, 0);
    }
}
