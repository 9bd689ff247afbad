package ws.cysano.im.ui;

import ws.cysano.im.ui.view.BaseActivity;

/**
 * The screen behind the settings' test album row. It holds nothing of its own yet; it takes the
 * app's lock and back handling from BaseActivity.
 */
public class TempMainUI extends BaseActivity {
}
