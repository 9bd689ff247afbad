package ws.cysano.im.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ws.cysano.im.account.AccountTestSupport;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.graphical_psw.SetLockActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.note.NoteActivity;
import ws.cysano.im.ui.others.VaultMenuActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.others.vault.VaultAdvancedVersionActivity;
import ws.cysano.im.ui.passwordmanager.PasswordManagerActivity;
import ws.cysano.im.ui.private_document.PrivateDocLimitActivity;
import ws.cysano.im.ui.private_document.PrivateDocumentActivity;
import ws.cysano.im.ui.purchase.vault.VaultBrainTreePurchaseActivity;
import ws.cysano.im.ui.vault.SafeboxActivity;
import ws.cysano.im.ui.vault.SetLockAlertActivity;
import ws.cysano.privatecall.R;

/**
 * Safe box: the vault's home screen opens each vault (documents, notes, passwords, app lock);
 * its lock entry explains the pattern lock first; the upgrade offer leads to a payment, still unpaid;
 * its menu signs the user out.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeboxJobTest {

    @Before
    public void setUp() {
        VaultTestAccount.signUp();
    }

    private static void opens(SafeboxActivity box, int tile, Class<?> screen) {
        VaultTestAccount.waitPastDoubleTapGuard();
        box.findViewById(tile).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(box).getNextStartedActivity();
        assertNotNull("tile opened nothing", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tilesOpenTheVaults() {
        SafeboxActivity box = Robolectric.buildActivity(SafeboxActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        while (Shadows.shadowOf(box).getNextStartedActivity() != null) {
            // screens the home screen opens by itself (guides)
        }
        opens(box, R.id.tv_safebox_document, PrivateDocumentActivity.class);
        opens(box, R.id.tv_safebox_note, NoteActivity.class);
        opens(box, R.id.tv_safebox_password, PasswordManagerActivity.class);
        opens(box, R.id.tv_safebox_lock_hide_app, AppLockManagerActivity.class);
    }

    @Test
    public void firstLockTapExplainsThenSetsTheLock() {
        SafeboxActivity box = Robolectric.buildActivity(SafeboxActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        while (Shadows.shadowOf(box).getNextStartedActivity() != null) {
            // screens the home screen opens by itself (guides)
        }
        opens(box, R.id.safebox_rightmenu_lock_relativelayout, SetLockAlertActivity.class);
        SetLockAlertActivity alert = Robolectric.buildActivity(SetLockAlertActivity.class).setup().get();
        VaultTestAccount.waitPastDoubleTapGuard();
        alert.findViewById(R.id.safe_dot_lock_alert_btn).performClick();
        Intent next = Shadows.shadowOf(alert).getNextStartedActivity();
        assertEquals(SetLockActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(alert.isFinishing());
        // later taps go straight to the lock
        opens(box, R.id.safebox_rightmenu_lock_relativelayout, SetLockActivity.class);
    }

    @Test
    public void menuLogoutSignsOut() {
        SafeboxActivity box = Robolectric.buildActivity(SafeboxActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        while (Shadows.shadowOf(box).getNextStartedActivity() != null) {
            // screens the home screen opens by itself (guides)
        }
        opens(box, R.id.safebox_menu_btn, VaultMenuActivity.class);
        VaultMenuActivity menu = Robolectric.buildActivity(VaultMenuActivity.class).setup().get();

        menu.findViewById(R.id.setting_logout_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        assertEquals(menu.getString(R.string.settings_logout),
                ((TextView) confirm.findViewById(R.id.kexin_dialog_title)).getText().toString());
        confirm.findViewById(R.id.kexin_dialog_single_positive_button).performClick();

        VaultTestAccount.next(menu, SignInActivity.class);
    }

    @Test
    public void upgradeOfferLeadsToAPaymentThatStaysUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrivateDocLimitActivity limit = Robolectric.buildActivity(PrivateDocLimitActivity.class).setup().get();
        limit.findViewById(R.id.doc_limit_btn).performClick();
        Intent upgrade = Shadows.shadowOf(limit).getNextStartedActivity();
        assertEquals(AdvancedVersionActivity.class.getName(), upgrade.getComponent().getClassName());

        // the vault's own upgrade screen, the account online
        AccountTestSupport.connect();
        AccountTestSupport.online();
        VaultAdvancedVersionActivity advanced = Robolectric.buildActivity(VaultAdvancedVersionActivity.class)
                .setup().get();
        assertEquals(app.getString(R.string.advan_ver_tip3),
                ((TextView) advanced.findViewById(R.id.mid_text_view)).getText().toString());
        assertEquals(View.VISIBLE, advanced.findViewById(R.id.buy_button).getVisibility());
        VaultTestAccount.waitPastDoubleTapGuard();
        advanced.findViewById(R.id.buy_button).performClick();
        AlertDialog methods = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(methods);
        Shadows.shadowOf(methods).clickOnItem(0);
        Intent pay = Shadows.shadowOf(advanced).getNextStartedActivity();
        assertEquals(VaultBrainTreePurchaseActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1", pay.getStringExtra("planId"));
        assertFalse(PremiumFeatures.isPremiumPurchased());
    }
}
