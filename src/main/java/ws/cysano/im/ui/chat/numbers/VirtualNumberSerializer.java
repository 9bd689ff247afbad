/*
 * Writes an SMS record through the Jucore serializer in a fixed field order and back-patches a
 * length short after the tag. The bytes are returned as URL-safe, unwrapped Base64, or null when
 * the serializer cannot be created.
 */
package ws.cysano.im.ui.chat.numbers;

import android.util.Base64;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.VirtualNumber.IVirtualNumberInstance;
import ws.cysano.im.ui.chat.virtualnumber.state.SmsRecord;

public class VirtualNumberSerializer {
    public static String serializeInfo(SmsRecord record, long msg_id_internal) {
        IVirtualNumberInstance instance = Jucore.getInstance().getVirtualNumberInst();
        String result = null;
        if (instance.CreateSerializer()) {
            instance.Serialize(2);
            instance.Serialize(msg_id_internal);
            instance.Serialize((byte) 1);//msg_mode
            // Position of the placeholder short that later receives the payload size.
            int fixup_pos = instance.SerializeTellPos();
            instance.Serialize((short) 0);//tag=0
            instance.Serialize((byte) record.getVersion());
            instance.Serialize(record.getMsgId());
            instance.Serialize(record.getStatusFlags());
            instance.Serialize(record.getOta());
            instance.Serialize((byte) record.getSelfType());
            instance.Serialize(record.getEotz());
            instance.Serialize(record.getSmsAddress());
            instance.Serialize(record.getSentBy());
            instance.Serialize(record.getTimestamp());
            instance.Serialize(record.getCreatedAt());
            instance.Serialize(record.getManageTimingType());
            instance.Serialize(record.getDeleteTime());
            instance.Serialize(record.getNeedSend());
            instance.Serialize(record.getEncryptType());
            instance.Serialize(record.getContent().length());
            instance.Serialize(record.getContent());
            // go back and write the payload length after the tag
            int end_pos = instance.SerializeTellPos();
            instance.SerializeSeek(fixup_pos);
            // The stored size is end_pos - fixup_pos, which includes the short itself; a
            // placeholder at 13 and an end at 113 store 100.
            instance.Serialize((short) (end_pos - fixup_pos));
            byte[] buf = instance.GetSerializeResult();
            // The buffer is cut to end_pos bytes so that nothing past the written end is encoded.
            result = Base64.encodeToString(trimBytes(buf, end_pos), Base64.NO_WRAP | Base64.URL_SAFE);

        }
        // DestroySerializer runs whether or not CreateSerializer succeeded.
        instance.DestroySerializer();
        return result;
    }

    /**
     * Copies the first len bytes; a null source or len of 0 or less gives null.
     */
    private static byte[] trimBytes(byte[] src, int len) {
        byte[] b = null;
        if (src != null && len > 0) {
            b = new byte[len];
            System.arraycopy(src, 0, b, 0, len);
        }
        return b;
    }
}
