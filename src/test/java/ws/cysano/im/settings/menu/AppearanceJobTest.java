package ws.cysano.im.settings.menu;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.im.database3.ChatPersonalSetDao;
import ws.cysano.im.database3.LockScreenTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.LockScreenData;
import ws.cysano.im.ui.others.AppearanceActivity;
import ws.cysano.im.ui.others.ChatBgSetActivity;
import ws.cysano.im.ui.others.LockScreenSetActivity;
import ws.cysano.im.ui.others.RecommandPhotoActivity;
import ws.cysano.im.ui.others.ChatFontSizeActivity;
import ws.cysano.im.ui.others.MoreActivity;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.privatecall.R;

/**
 * Settings menu, appearance: from the settings tab the user opens appearance and picks the
 * large chat font, a chat background or the lock screen's pictures; the choice is saved for the
 * user and shown again when the screen reopens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppearanceJobTest {

    @Before
    public void signedIn() throws Exception {
        SettingsTestSupport.freshSession();
        SettingsTestSupport.signUp("1357");
    }

    private static AppearanceActivity openAppearance() throws Exception {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, new Intent()).setup().get();
        return SettingsTestSupport.follow(more, R.id.setting_appearance_relativelayout, AppearanceActivity.class);
    }

    @Test
    public void chosenChatFontSizeIsSavedAndReadBack() throws Exception {
        AppearanceActivity appearance = openAppearance();
        ChatFontSizeActivity font = SettingsTestSupport.follow(appearance,
                R.id.appear_chat_font_size_relativelayout, ChatFontSizeActivity.class);

        SettingsTestSupport.tap(font, R.id.appear_fontsize_large_relativelayout);

        int user = AppDataManager.peekInstance().getCurrentUserId();
        assertEquals(2, ChatPersonalSetDao.getChatPersonalSet(RuntimeEnvironment.getApplication(), user).level);
        ChatFontSizeActivity again = Robolectric.buildActivity(ChatFontSizeActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.appear_fontsize_large_imageview).getVisibility());
    }

    @Test
    public void chosenChatBackgroundIsSavedAndShown() throws Exception {
        AppearanceActivity appearance = openAppearance();
        ChatBgSetActivity background = SettingsTestSupport.follow(appearance,
                R.id.appear_chat_background_relativelayout, ChatBgSetActivity.class);
        RecommandPhotoActivity pictures = SettingsTestSupport.follow(background,
                R.id.appear_chat_choose_default_relativelayout, RecommandPhotoActivity.class);

        // the last built-in picture (the others are downloaded first)
        SettingsTestSupport.pause();
        ((GridView) pictures.findViewById(R.id.recommand_photo_gridview)).performItemClick(null, 6, 6);

        int user = AppDataManager.peekInstance().getCurrentUserId();
        assertEquals("R.drawable.chat_background_07",
                ChatPersonalSetDao.getChatPersonalSet(RuntimeEnvironment.getApplication(), user).title);
        ChatBgSetActivity shown = Robolectric.buildActivity(ChatBgSetActivity.class).setup().windowFocusChanged(true).get();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.chat_bg_DelPic).getVisibility());
    }

    @Test
    public void chosenLockScreenPicturesAreSaved() throws Exception {
        AppearanceActivity appearance = openAppearance();
        LockScreenSetActivity lockScreen = SettingsTestSupport.follow(appearance,
                R.id.appear_lockscreen_relativelayout, LockScreenSetActivity.class);
        RecommandPhotoActivity pictures = SettingsTestSupport.follow(lockScreen,
                R.id.appear_choose_default_relativelayout, RecommandPhotoActivity.class);

        GridView grid = (GridView) pictures.findViewById(R.id.recommand_photo_gridview);
        SettingsTestSupport.pause();
        grid.performItemClick(null, 1, 1);
        SettingsTestSupport.tap(pictures, R.id.appearance_recommand_photo_back_btn);

        List<LockScreenData> saved = LockScreenTable.getLockScreenImages(RuntimeEnvironment.getApplication());
        assertEquals(1, saved.size());
        assertEquals("R.drawable.lockout_2", saved.get(0).imagePath);
    }
}
