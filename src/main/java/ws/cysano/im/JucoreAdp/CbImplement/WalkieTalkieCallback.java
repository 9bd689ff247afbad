/*
 * Sets up walkie-talkie audio in two steps: a session created with reason 0 requests a voice
 * stream, and a stream created with result 0 is started, its ID is recorded on the walkie-talkie,
 * and MessageDispatcher is asked to reload. A failed stream creation requests a new stream, while
 * a failed session creation does nothing.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamCloseResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieCallback;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.util.Logger;

public class WalkieTalkieCallback implements IWalkieTalkieCallback {

    public WalkieTalkieCallback() {

    }



    @Override
    public boolean OnPlayPositionChanged(int iPos) {
        return false;
    }

    @Override
    public boolean OnSessionCreate(SessionResponse srResult) {

        // A non-zero reason leaves the session without a stream and sends no retry.
        if (srResult.reason == 0) { // 创建会议成功

            Jucore.getInstance().getSessionInstance().CreateVoiceStream(null, null);

        }
        return true;
    }

    @Override
    public boolean OnSessionClose(int interCode) {
        return true;
    }

    @Override
    public boolean OnStreamCreate(StreamResponse srResult) {

        Logger.info("WalkieTalkieCallback", "OnStreamCreate");

        if (srResult.result == 0) {
            Jucore.getInstance().getSessionInstance().StartStream(srResult.streamID, true);
            Jucore.getInstance().getWalkieTalkie().SetStreamID(srResult.streamID);
            // This runs only after the stream has started and its ID is set.
            MessageDispatcher.sendReloadRequest();
        } else {

            // 如果是创建流失败，则再次创建流
            Jucore.getInstance().getSessionInstance().CreateVoiceStream(null, null);
        }

        return true;
    }

    @Override
    public boolean OnStreamClose(StreamCloseResponse srResult) {
        return true;
    }

}
