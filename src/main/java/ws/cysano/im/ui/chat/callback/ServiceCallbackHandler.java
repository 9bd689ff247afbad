/*
 * Contract offering connect() and registration of an IJucoreServiceCallback.
 */
package ws.cysano.im.ui.chat.callback;

import ws.cysano.im.service.IJucoreServiceCallback;

public interface ServiceCallbackHandler {
    void connect();

    void registerCallback(IJucoreServiceCallback callback);
}
