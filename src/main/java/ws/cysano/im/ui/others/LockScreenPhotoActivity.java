package ws.cysano.im.ui.others;

/**
 * Picking the lock screen pictures one by one: the same album list as VisibleAlbumListActivity,
 * opened from the lock screen settings with "checktype" false (single pictures rather than whole
 * albums), whose grid saves the pictures chosen.
 */
public class LockScreenPhotoActivity extends VisibleAlbumListActivity {
}
