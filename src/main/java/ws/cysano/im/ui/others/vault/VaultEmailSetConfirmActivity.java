package ws.cysano.im.ui.others.vault;

import ws.cysano.im.ui.others.EmailSetConfirmActivity;

/**
 * The vault build's email confirmation, opened by EmailSetActivity with the address as "email".
 * It confirms the address the same way as EmailSetConfirmActivity.
 */
public class VaultEmailSetConfirmActivity extends EmailSetConfirmActivity {
}
