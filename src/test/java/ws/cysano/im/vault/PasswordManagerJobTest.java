package ws.cysano.im.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import ws.cysano.im.database3.PasswordTableOperation;
import ws.cysano.im.ui.passwordmanager.PasswordChildManagerActivity;
import ws.cysano.im.ui.passwordmanager.PasswordDetalisActivity;
import ws.cysano.im.ui.passwordmanager.PasswordManagerActivity;
import ws.cysano.im.ui.passwordmanager.PasswordSelectActivity;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.privatecall.R;

/**
 * Password manager: from the categories a record is made from a template, its fields filled in
 * and saved, then listed in its category and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordManagerJobTest {
    private int userId;
    private Application app;

    @Before
    public void setUp() {
        userId = VaultTestAccount.signUp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void recordIsSavedInItsCategory() {
        PasswordManagerActivity manager = Robolectric.buildActivity(PasswordManagerActivity.class).setup().get();
        LinearLayout categories = (LinearLayout) manager.findViewById(R.id.ll_all_group);
        // the second category (the first one lists every record)
        View row = categories.getChildAt(1).findViewById(R.id.ll_layout);
        PasswordItem category = (PasswordItem) row.getTag();
        VaultTestAccount.waitPastDoubleTapGuard();
        row.performClick();

        PasswordChildManagerActivity child = Robolectric.buildActivity(PasswordChildManagerActivity.class,
                VaultTestAccount.next(manager, PasswordChildManagerActivity.class)).setup().get();
        VaultTestAccount.waitPastDoubleTapGuard();
        child.findViewById(R.id.btn_edit).performClick();

        PasswordSelectActivity select = Robolectric.buildActivity(PasswordSelectActivity.class,
                VaultTestAccount.next(child, PasswordSelectActivity.class)).setup().get();
        ListView templates = (ListView) select.findViewById(R.id.lv_select);
        Shadows.shadowOf(templates).performItemClick(1);

        Intent detailsIntent = VaultTestAccount.next(select, PasswordDetalisActivity.class);
        PasswordDetalisActivity details = Robolectric.buildActivity(PasswordDetalisActivity.class, detailsIntent).setup().get();
        EditText title = (EditText) details.findViewById(R.id.layout_title).findViewById(R.id.edt_value);
        title.setText("Bank card");
        // the first field of the first group under the title
        ViewGroup groups = (ViewGroup) details.findViewById(R.id.ll_all_group);
        EditText firstValue = null;
        for (int i = 0; i < groups.getChildCount() && firstValue == null; i++) {
            View value = groups.getChildAt(i).findViewById(R.id.edt_value);
            if (value instanceof EditText && value != title) {
                firstValue = (EditText) value;
            }
        }
        assertNotNull(firstValue);
        firstValue.setText("4111 2222 3333 4444");
        details.findViewById(R.id.btn_edit).performClick();

        ArrayList<PasswordItem> records = PasswordTableOperation.queryChildPasswords(String.valueOf(userId),
                category.category, category.passwordId, app);
        assertEquals(1, records.size());
        TreeMap<Integer, ArrayList<PasswordItem>> saved = PasswordTableOperation.queryPasswordDetails(records.get(0).passwordId, app);
        boolean found = false;
        for (Map.Entry<Integer, ArrayList<PasswordItem>> group : saved.entrySet()) {
            for (PasswordItem field : group.getValue()) {
                if ("4111 2222 3333 4444".equals(field.content)) {
                    found = true;
                }
            }
        }
        assertTrue(found);
    }
}
