package ws.cysano.im.net;

import android.os.Bundle;

/**
 * Receives the outcome of the web OAuth login: the redirect values on success, an error the
 * auth server sent back, a page load failure, or the user's refusal.
 */
public interface SinaAuthListener {

    void onAuthSuccess(Bundle values);

    void onAuthError(SinaException exception);

    void onAuthException(SinaAuthError exception);

    void onAuthCancel();
}
