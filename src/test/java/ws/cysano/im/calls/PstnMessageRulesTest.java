package ws.cysano.im.calls;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.database3.PrivateHistoryTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.virtual_number.call.PstnMessageHandler;
import ws.cysano.im.privatenumber.bean.HistoryBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the private-number calls rest on, as the message handler applies them to what the
 * server sends: a service message without a call going on, or with unreadable meta, is not
 * handled; a missed call is logged against the user's number unless its reason says not to.
 */
@RunWith(RobolectricTestRunner.class)
public class PstnMessageRulesTest {
    private static final String LOCAL = "12125550144";
    private static final String CALLER = "13105550166";

    @Before
    public void freshSession() throws Exception {
        CallsTestSupport.freshSession();
    }

    private static IncomingMessage message(int type, int k1, byte[] info) throws Exception {
        JSONObject meta = new JSONObject();
        meta.put("k1", k1);
        meta.put("info", Base64.encodeToString(info, Base64.URL_SAFE | Base64.NO_WRAP));
        IncomingMessage im = new IncomingMessage();
        im.msg = new DtMessage();
        im.msg.enumMsgType = type;
        im.msg.pUTF8_Meta = meta.toString().getBytes("UTF-8");
        return im;
    }

    /** A missed call as the server writes it: header, the two numbers, then the reason. */
    private static byte[] missedCall(String local, String caller, int reason) {
        ByteBuffer b = ByteBuffer.allocate(256);
        b.putInt(1).putLong(System.currentTimeMillis()).put((byte) 0).putShort((short) 0);
        for (String number : new String[] {local, caller}) {
            byte[] bytes = number.getBytes(Charset.forName("UTF-8"));
            b.putInt(bytes.length);
            b.putShort((short) bytes.length).put(bytes);
        }
        b.put((byte) reason);
        byte[] out = new byte[b.position()];
        b.flip();
        b.get(out);
        return out;
    }

    private List<HistoryBean> history() {
        return PrivateHistoryTable.getCallHistory(CallsTestSupport.userId(), 10);
    }

    @Test
    public void serviceMessageNeedsCallAndReadableMeta() throws Exception {
        AppDataManager.peekInstance().pstnCall = null;
        assertFalse(new PstnMessageHandler().handleServiceMessage(message(50, 516, new byte[4])));

        IncomingMessage broken = message(50, 516, new byte[4]);
        broken.msg.pUTF8_Meta = "not json".getBytes("UTF-8");
        assertFalse(new PstnMessageHandler().handleServiceMessage(broken));
    }

    @Test
    public void missedCallIsLoggedUnlessReasonSaysNot() throws Exception {
        CallsTestSupport.addNumber(LOCAL, 30);

        // reason 3: the missed call is not logged
        assertTrue(new PstnMessageHandler().handleCallMessage(message(251, 8, missedCall(LOCAL, CALLER, 3))));
        assertEquals(0, history().size());

        // reason 2: logged as a missed inbound call on the user's number
        assertTrue(new PstnMessageHandler().handleCallMessage(message(251, 8, missedCall(LOCAL, CALLER, 2))));
        List<HistoryBean> logged = history();
        assertEquals(1, logged.size());
        assertEquals(LOCAL, logged.get(0).dialNumber);
        assertEquals(CALLER, logged.get(0).rawNumber);
        assertEquals(0, logged.get(0).state);
        assertEquals(2, AppDataManager.peekInstance().pstnCall.mode);
    }
}
