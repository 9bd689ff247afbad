/*
 * Decodes URL-safe, unwrapped Base64 strings and reads them field by field through the Jucore
 * virtual-number deserializer into SMS record, delivery-report and transaction objects. Each parse
 * creates the deserializer, reads in a fixed order that must match the writer, then destroys it.
 * If creation fails, the new object is returned with its defaults. toDecimalId joins two 32-bit
 * halves into one decimal string.
 */
package ws.cysano.im.ui.chat.numbers;

import android.util.Base64;

import java.math.BigInteger;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.VirtualNumber.IVirtualNumberInstance;
import ws.cysano.im.model.messages.playback.TransactionInfo;
import ws.cysano.im.ui.chat.virtualnumber.state.SmsDeliveryReport;
import ws.cysano.im.ui.chat.virtualnumber.state.SmsRecord;

public class VirtualNumberParser {
    /**
     * Full parse, which also reads the encryption type and the SMS address.
     */
    public SmsRecord parseInfo(String input) {
        return parseInfoOpt(input, false);
    }

    /**
     * Reads the format version and internal message id, skips one byte, discards a short, then
     * reads the version, OTA string, status flags and EOTZ string. Records of version 2 or later
     * add the self type, timing type and need-send value. Unless is_quick is set, they also add
     * the encryption type and an address read with the need-send value as its argument.
     */
    public SmsRecord parseInfoOpt(String input, boolean is_quick) {
        SmsRecord record = new SmsRecord();
        byte de[] = Base64.decode(input, Base64.NO_WRAP | Base64.URL_SAFE);
        IVirtualNumberInstance vn = Jucore.getInstance().getVirtualNumberInst();
        if (vn.CreateDeserializer(de)) {
            record.setFormatVersion(vn.DeserializeInt());
            record.setMsgIdInternal(vn.DeserializeLong());
            // The skipped byte and the discarded short only advance the position; they sit where
            // VirtualNumberSerializer writes its mode byte and length tag.
            vn.DeserializeSkip(1);
            vn.DeserializeShort();
            record.setVersion(vn.DeserializeInt());
            record.setOta(vn.DeserializeString(record.getStatusFlags()));

            record.setStatusFlags(vn.DeserializeInt());
            record.setEotz(vn.DeserializeString(record.getStatusFlags()));
            if (record.getVersion() >= 2) {
                record.setSelfType(vn.DeserializeByte());
                record.setManageTimingType(vn.DeserializeByte());
                record.setNeedSend(vn.DeserializeInt());
                if (!is_quick) {
                    record.setEncryptType(vn.DeserializeInt());
                    record.setSmsAddress(vn.DeserializeString(record.getNeedSend()));
                }
            }
            vn.DestroyDeserializer();
        }
        return record;
    }

    /**
     * Reads code, time, result, segment, message id, count and flag in exactly this order.
     */
    public SmsDeliveryReport parseSettings(String str_Input) {
        SmsDeliveryReport deliveryReport = new SmsDeliveryReport();
        byte[] b_Input = Base64.decode(str_Input, Base64.NO_WRAP | Base64.URL_SAFE);
        IVirtualNumberInstance virtualNumber = Jucore.getInstance().getVirtualNumberInst();
        if (virtualNumber.CreateDeserializer(b_Input)) {
            deliveryReport.setCode(virtualNumber.DeserializeInt());
            deliveryReport.setTime(virtualNumber.DeserializeLong());
            deliveryReport.setResult(virtualNumber.DeserializeByte());
            deliveryReport.setSegment(virtualNumber.DeserializeShort());
            deliveryReport.setMsgId(virtualNumber.DeserializeLong());
            deliveryReport.setCount(virtualNumber.DeserializeInt());
            deliveryReport.setFlag(virtualNumber.DeserializeByte());
            virtualNumber.DestroyDeserializer();
        }
        return deliveryReport;
    }

    public TransactionInfo parseMessageInfo(String str_Input) {
        TransactionInfo info = new TransactionInfo();
        byte[] b_Input = Base64.decode(str_Input, Base64.NO_WRAP | Base64.URL_SAFE);
        IVirtualNumberInstance virtualNumberInstance = Jucore.getInstance().getVirtualNumberInst();
        if (virtualNumberInstance.CreateDeserializer(b_Input)) {
            info.setCount(virtualNumberInstance.DeserializeInt());
            info.setGroupId(virtualNumberInstance.DeserializeLong());
            info.setFlags(virtualNumberInstance.DeserializeByte());
            info.setKind(virtualNumberInstance.DeserializeShort());
            info.setStatus((int) virtualNumberInstance.DeserializeByte());
            // the low part comes first, the high part second
            long sourceL = virtualNumberInstance.DeserializeUint();
            long sourceH = virtualNumberInstance.DeserializeUint();
            info.setTransactionId(toDecimalId(sourceH, sourceL));
            // Each phone string is preceded by its own int length, which is passed to
            // DeserializeString.
            int sourceLength = virtualNumberInstance.DeserializeInt();
            info.setFromPhoneNum(virtualNumberInstance.DeserializeString(sourceLength));
            int destLength = virtualNumberInstance.DeserializeInt();
            info.setToPhoneNum(virtualNumberInstance.DeserializeString(destLength));
            long deseL = virtualNumberInstance.DeserializeUint();
            long deseH = virtualNumberInstance.DeserializeUint();
            info.setObjectId(toDecimalId(deseH, deseL));
            info.setCreatedAt(virtualNumberInstance.DeserializeLong());
            virtualNumberInstance.DestroyDeserializer();
        }

        return info;
    }

    /**
     * Builds a 9-byte big-endian buffer with a leading zero so BigInteger reads it as
     * non-negative; only the low 32 bits of each argument are used, with hubId as the high half.
     * hubId 1 with id 0 gives "4294967296".
     */
    public String toDecimalId(long hubId, long id) {
        byte[] buf = new byte[9];
        buf[0] = 0x00;
        buf[1] = (byte) (hubId >> 24);
        buf[2] = (byte) (hubId >> 16);
        buf[3] = (byte) (hubId >> 8);
        buf[4] = (byte) (hubId);
        buf[5] = (byte) (id >> 24);
        buf[6] = (byte) (id >> 16);
        buf[7] = (byte) (id >> 8);
        buf[8] = (byte) (id);
        BigInteger bbi = new BigInteger(buf);
        return bbi.toString();
    }
}
