/*
 * Builds and parses the binary messages of the virtual-number call protocol, using the serializer
 * and deserializer of the instance returned by Jucore. Each encoder opens a serializer and writes
 * a shared header through writeHeader, with a zero placeholder for the body length. It then writes
 * the record's fields in a fixed order, seeks back to overwrite the placeholder, takes the bytes
 * and returns them as URL-safe Base64, or null if the serializer could not be created. Each
 * decoder reads a common four-field prefix and then message-specific fields, with some fields read
 * only after a type, count or length check. The field order in each method is the wire layout, so
 * reordering a line changes the format.
 */
package ws.cysano.im.model.virtual_number;

import android.util.Base64;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.VirtualNumber.IVirtualNumberInstance;
import ws.cysano.im.model.virtual_number.protocol.records.AccountDetailRecord;
import ws.cysano.im.model.virtual_number.protocol.records.AccountRecord;
import ws.cysano.im.model.virtual_number.protocol.records.BalanceRecord;
import ws.cysano.im.model.virtual_number.protocol.records.CallInviteReply;
import ws.cysano.im.model.virtual_number.protocol.records.CallPlanRecord;
import ws.cysano.im.model.virtual_number.protocol.records.ChargeRecord;
import ws.cysano.im.model.virtual_number.protocol.records.CodeRecord;
import ws.cysano.im.model.virtual_number.protocol.records.ExtraRecord;
import ws.cysano.im.model.virtual_number.protocol.records.NumberRecord;
import ws.cysano.im.model.virtual_number.protocol.records.OrderRecord;
import ws.cysano.im.model.virtual_number.protocol.records.PackageRecord;
import ws.cysano.im.model.virtual_number.protocol.records.PrivateNumberRecord;
import ws.cysano.im.model.virtual_number.protocol.records.RangeRecord;
import ws.cysano.im.model.virtual_number.protocol.records.SubscriptionRecord;
import ws.cysano.im.model.virtual_number.protocol.records.TimeRecord;
import ws.cysano.im.model.virtual_number.flag.bean.FlagPayload;
import ws.cysano.im.util.Logger;

/**
 * Has no fields. All position and buffer state lives in whatever instance Jucore returns, so the
 * seek-and-patch steps in each encoder rely on nothing else touching that serializer between
 * CreateSerializer and DestroySerializer.
 */
public class VirtualNumberCodec {
    // Writes the common header and returns the position of the body length field to patch later.
    public int writeHeader(IVirtualNumberInstance instance, long sequence) {
        // Every message this class writes carries command 1 and version 1. Only the body and the
        // caller's sequence number differ.
        byte version = 1;
        int cmd = 1;
        instance.Serialize(cmd);
        instance.Serialize(sequence);
        instance.Serialize(version);
        // The position is read before the placeholder is written, so it points at the length field
        // itself rather than at the first body byte.
        int bodyLenPos = instance.SerializeTellPos();
        // Reserves room for the length so the body can be written first. Every caller must seek
        // back to the returned position and write the real value before taking the result, or the
        // message goes out with a zero length.
        instance.Serialize((short) 0/*bodyLen not decided yet*/);

        return bodyLenPos;
    }

    /**
     * Encodes a PrivateNumberRecord, followed by count entries taken from numberList and four
     * trailing fields. It returns null either when the serializer cannot be created or when count
     * disagrees with the list size.
     */
    public String encodeCallRequest(PrivateNumberRecord record, long sequence) {
        String encryptedMsg = null;
        IVirtualNumberInstance instance = Jucore.getInstance().getVirtualNumberInst();
        // If CreateSerializer fails, nothing is written and the method returns null.
        if (instance.CreateSerializer()) {
            int bodyLengthPosition = writeHeader(instance, sequence);
            instance.Serialize(record.version);
            instance.Serialize(record.countryCode); // country code;
            instance.Serialize(record.areaCode); // area code
            instance.Serialize(record.payType); // pay type;
            instance.Serialize(record.payYears); // pay year
            instance.Serialize(record.providerId); // provider id;
            instance.Serialize(record.numberType); // number type;
            instance.Serialize(record.phoneNumber); // phoneNumber
            instance.Serialize(record.createdTime); // created time
            instance.Serialize(record.primaryFlag);
            instance.Serialize(record.statusCode); // statusCode
            instance.Serialize(record.displayName);
            instance.Serialize(record.expireTime); // expiretime
            instance.Serialize(record.errorCode); // error code
            instance.Serialize(record.serviceName);
            instance.Serialize(record.balanceTime);
            instance.Serialize(record.flagA);
            instance.Serialize(record.flagB);
            instance.Serialize(record.count);
            // The count written above must equal the list size. For example, with count 2 and
            // three list entries, the body is left unfinished and null is returned, so callers
            // must handle a null result.
            if (record.count == record.numberList.size()) {
                for (int i = 0; i < record.count; i++) {
                    CodeRecord recordSub = record.numberList.get(i);
                    // orderTime goes through SerializeUint while the other entry fields use the
                    // overloaded Serialize. The width of each field therefore depends on the
                    // overload picked for its Java type.
                    instance.SerializeUint(recordSub.orderTime); // ordertime
                    instance.Serialize(recordSub.countryCode);
                    instance.Serialize(recordSub.areaCode);
                    instance.Serialize(recordSub.payType);
                    instance.Serialize(recordSub.phoneNumber);
                    instance.Serialize(recordSub.providerId);
                }
                instance.Serialize(record.flagD); // flag
                instance.Serialize(record.countA); // count
                instance.Serialize(record.countB); // count
                instance.Serialize(record.flagE); // flag
                // The length is measured from the length field's position, so it includes the
                // field's own bytes. For example, if the placeholder sits at 13 and the writer
                // ends at 60, 47 is stored.
                int bodyLength = instance.SerializeTellPos() - bodyLengthPosition;
                instance.SerializeSeek(bodyLengthPosition);
                // The cast to short keeps only the low 16 bits. A body length of 40000 would be
                // stored as -25536, so bodies must stay at or below 32767.
                instance.Serialize((short) bodyLength);
                // The bytes are taken before DestroySerializer runs, while the serializer still
                // holds them.
                byte[] serializeData = instance.GetSerializeResult();
                logBytes(serializeData, "SerialCallRequestCmd");
                instance.DestroySerializer();
                // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP omits line
                // breaks, so the string fits on one line and in URLs.
                encryptedMsg = Base64.encodeToString(serializeData, Base64.URL_SAFE | Base64.NO_WRAP);
            }
        }
        return encryptedMsg;
    }

    /**
     * Reads a fixed-layout response. If the deserializer cannot be created, the returned record
     * keeps its default field values rather than being null.
     */
    public BalanceRecord decodeCallResponse(byte[] buf) {
        BalanceRecord record = new BalanceRecord();
        IVirtualNumberInstance instance = Jucore.getInstance().getVirtualNumberInst();
        if (instance.CreateDeserializer(buf)) {
            // Every decoder here starts with the same four fields (count, startTime, kind, flags)
            // before its own fields. This differs from the cmd, sequence and version header that
            // writeHeader writes.
            record.count = instance.DeserializeInt(); //count;
            record.startTime = instance.DeserializeLong(); // start time;
            record.kind = instance.DeserializeByte();
            record.flags = instance.DeserializeShort(); // flag
            record.count3 = instance.DeserializeInt();
            record.startTime5 = instance.DeserializeLong();
            record.endTime = instance.DeserializeLong();
            record.kind6 = instance.DeserializeByte();
            instance.DestroyDeserializer();
        }
        return record;
    }

    /**
     * Writes the same fields, in the same order and with the same special widths for the last
     * three, that decodeCallInfo reads after its prefix byte. A change to one layout should be
     * checked against the other.
     */
    public String encodeCallInvite(AccountRecord record, long sequence) {
        String encryptedMsg = null;
        IVirtualNumberInstance instance = Jucore.getInstance().getVirtualNumberInst();
        if (instance.CreateSerializer()) {
            int bodyLengthPosition = writeHeader(instance, sequence);
            instance.Serialize(record.kind);
            instance.Serialize(record.balance);
            instance.Serialize(record.creditLimit);
            instance.Serialize(record.usedAmount);
            instance.Serialize(record.freeAmount);
            instance.Serialize(record.currencyFlag); // currency flag
            instance.Serialize(record.rateCode); // rate code
            instance.Serialize(record.updateTime); // update time
            instance.Serialize(record.enabled); // enabled
            instance.Serialize(record.lastPayTime); // paytime
            instance.Serialize(record.expireTime); // expire time
            // months is written as an unsigned 16-bit value, and startTime and endTime through
            // SerializeUint, matching DeserializeUInt16 and DeserializeUint in decodeCallInfo.
            instance.SerializeUInt16(record.months);
            instance.SerializeUint(record.startTime);
            instance.SerializeUint(record.endTime);
            int bodyLength = instance.SerializeTellPos() - bodyLengthPosition;
            instance.SerializeSeek(bodyLengthPosition);
            instance.Serialize((short) bodyLength);
            byte[] serializeData = instance.GetSerializeResult();
            logBytes(serializeData, "SerialCallInviteCmd");
            instance.DestroySerializer();
            encryptedMsg = Base64.encodeToString(serializeData, Base64.URL_SAFE | Base64.NO_WRAP);
        }
        return encryptedMsg;
    }

    /**
     * Parses a fixed block and then, only on success, a chain of length-prefixed strings and
     * trailing fields.
     */
    public CallInviteReply decodeCallInviteReply(byte[] buf) {
        CallInviteReply record = new CallInviteReply();
        IVirtualNumberInstance instance = Jucore.getInstance().getVirtualNumberInst();
        if (instance.CreateDeserializer(buf)) {
            record.count = instance.DeserializeInt(); //count;
            record.startTime = instance.DeserializeLong();
            record.kind = instance.DeserializeByte();
            record.flags = instance.DeserializeShort(); // flag
            record.callId = instance.DeserializeLong();
            record.resultCode = instance.DeserializeInt(); // 0 if ok
            record.subCode = instance.DeserializeInt();
            record.serverTime = instance.DeserializeLong();
            record.expireTime = instance.DeserializeLong();
            // A nonzero resultCode stops parsing here, so number, name, tag, detail and the
            // trailing fields stay at their defaults.
            if (record.resultCode == 0) {
                record.numberLength = instance.DeserializeInt();
                // Each string is read only if its declared length passes isValidLength, and each
                // later field is nested under the check before it. One bad length leaves that
                // string and everything after it unread.
                if (isValidLength(record.numberLength, buf)) {
                    record.number = instance.DeserializeString(record.numberLength);
                    record.nameLength = instance.DeserializeInt();
                    if (isValidLength(record.nameLength, buf)) {
                        record.name = instance.DeserializeString(record.nameLength);
                        record.tagA = instance.DeserializeInt();
                        record.tagLength = instance.DeserializeInt();
                        if (isValidLength(record.tagLength, buf)) {
                            record.tagValue = instance.DeserializeString(record.tagLength);
                            record.detailLength = instance.DeserializeInt();
                            if (isValidLength(record.detailLength, buf)) {
                                record.detail = instance.DeserializeString(record.detailLength);
                                record.levelFlag = instance.DeserializeByte();
                                record.priority = instance.DeserializeShort();
                                record.category = instance.DeserializeShort();
                                record.reason = instance.DeserializeInt();
                            }
                        }
                    }
                }
            }
            instance.DestroyDeserializer();
        }
        return record;
    }

    /**
     * Encodes only minValue and maxValue after the header. Unlike the larger encoders, it does not
     * log the bytes.
     */
    public String encodeCallHangup(RangeRecord record, long sequence) {
        String encryptedMsg = null;
        IVirtualNumberInstance instance = Jucore.getInstance().getVirtualNumberInst();
        if (instance.CreateSerializer()) {
            int bodyLengthPosition = writeHeader(instance, sequence);
            instance.Serialize(record.minValue);
            instance.Serialize(record.maxValue);
            int bodyLength = instance.SerializeTellPos() - bodyLengthPosition;
            instance.SerializeSeek(bodyLengthPosition);
            instance.Serialize((short) bodyLength);
            byte[] serializeData = instance.GetSerializeResult();
            instance.DestroySerializer();
            encryptedMsg = Base64.encodeToString(serializeData, Base64.URL_SAFE | Base64.NO_WRAP);
        }
        return encryptedMsg;
    }

    /**
     * Parses a status message whose tail is present only for one value of kind2.
     */
    public ChargeRecord decodeCallStatus(byte[] buf) {
        ChargeRecord record = new ChargeRecord();
        IVirtualNumberInstance instance = Jucore.getInstance().getVirtualNumberInst();
        if (instance.CreateDeserializer(buf)) {
            record.count = instance.DeserializeInt(); //count;
            record.startTime = instance.DeserializeLong(); // start time;
            record.kind = instance.DeserializeByte();
            record.flags = instance.DeserializeShort(); // flag
            record.kind2 = instance.DeserializeByte();
            record.startTime2 = instance.DeserializeLong();
            record.endTime = instance.DeserializeLong();
            // Only when kind2 is 4 are the seven further fields read. For any other value they
            // keep their defaults, and the deserializer is closed without reading further.
            if (record.kind2 == 4) {
                record.kind7 = instance.DeserializeByte();
                record.startTime6 = instance.DeserializeLong();
                record.endTime3 = instance.DeserializeLong();
                record.level = instance.DeserializeShort();
                // amount and balance are read as unsigned values through DeserializeUint.
                record.amount = instance.DeserializeUint();
                record.balance = instance.DeserializeUint();
                record.rate = instance.DeserializeShort();
            }
            instance.DestroyDeserializer();
        }
        return record;
    }

    /**
     * Reads a fixed layout of two longs and two unsigned 16-bit values after the common prefix,
     * with no branches.
     */
    public SubscriptionRecord decodeBroadcastAck(byte[] buf) {
        SubscriptionRecord record = new SubscriptionRecord();
        IVirtualNumberInstance instance = Jucore.getInstance().getVirtualNumberInst();
        if (instance.CreateDeserializer(buf)) {
            record.count = instance.DeserializeInt(); //count;
            record.startTime = instance.DeserializeLong(); // start time;
            record.kind = instance.DeserializeByte();
            record.flags = instance.DeserializeShort(); // flag
            record.startTime8 = instance.DeserializeLong();
            record.endTime = instance.DeserializeLong();
            record.count5 = instance.DeserializeUInt16();
            record.level = instance.DeserializeUInt16();
            instance.DestroyDeserializer();
        }
        return record;
    }

    /**
     * Takes its two body values as arguments rather than from a record, and writes them as two
     * longs after the header.
     */
    public String encodeCallControl(long reserve, long session, long sequence) {
        String encryptedMsg = null;
        IVirtualNumberInstance instance = Jucore.getInstance().getVirtualNumberInst();
        if (instance.CreateSerializer()) {
            int bodyLengthPosition = writeHeader(instance, sequence);
            instance.Serialize(reserve);
            instance.Serialize(session);
            int bodyLength = instance.SerializeTellPos() - bodyLengthPosition;
            instance.SerializeSeek(bodyLengthPosition);
            instance.Serialize((short) bodyLength);
            byte[] serializeData = instance.GetSerializeResult();
            instance.DestroySerializer();
            encryptedMsg = Base64.encodeToString(serializeData, Base64.URL_SAFE | Base64.NO_WRAP);
        }
        return encryptedMsg;
    }

    /**
     * Writes kind2, startTime2 and endTime, in the same order and with the same field names as the
     * first three fields that decodeCallStatus reads after its prefix.
     */
    public String encodeEndCall(ExtraRecord record, long sequence) {
        String encryptedMsg = null;
        IVirtualNumberInstance instance = Jucore.getInstance().getVirtualNumberInst();
        if (instance.CreateSerializer()) {
            int bodyLengthPosition = writeHeader(instance, sequence);
            instance.Serialize(record.kind2);
            instance.Serialize(record.startTime2);
            instance.Serialize(record.endTime);
            int bodyLength = instance.SerializeTellPos() - bodyLengthPosition;
            instance.SerializeSeek(bodyLengthPosition);
            instance.Serialize((short) bodyLength);
            byte[] serializeData = instance.GetSerializeResult();
            logBytes(serializeData, "SerialEndCallCmd");
            instance.DestroySerializer();
            encryptedMsg = Base64.encodeToString(serializeData, Base64.URL_SAFE | Base64.NO_WRAP);
        }
        return encryptedMsg;
    }

    /**
     * Reads a fixed layout after the prefix. kind8 is read with DeserializeInt, so its width is
     * that of an int.
     */
    public PackageRecord decodeEndCallResponse(byte[] buf) {
        PackageRecord record = new PackageRecord();
        IVirtualNumberInstance instance = Jucore.getInstance().getVirtualNumberInst();
        if (instance.CreateDeserializer(buf)) {
            record.count = instance.DeserializeInt(); //count;
            record.startTime = instance.DeserializeLong(); // start time;
            record.kind = instance.DeserializeByte();
            record.flags = instance.DeserializeShort(); // flag
            record.packageId = instance.DeserializeLong();
            record.count4 = instance.DeserializeInt();
            record.kind8 = instance.DeserializeInt();
            record.startTime7 = instance.DeserializeLong();
            record.endTime = instance.DeserializeLong();
            instance.DestroyDeserializer();
        }
        return record;
    }

    /**
     * Reads the account layout that encodeCallInvite writes, preceded by the common prefix and one
     * extra byte, kind5.
     */
    public AccountDetailRecord decodeCallInfo(byte[] buf) {
        AccountDetailRecord record = new AccountDetailRecord();
        IVirtualNumberInstance instance = Jucore.getInstance().getVirtualNumberInst();
        if (instance.CreateDeserializer(buf)) {
            record.count = instance.DeserializeInt(); //count;
            record.startTime = instance.DeserializeLong(); // start time;
            record.kind = instance.DeserializeByte();
            record.flags = instance.DeserializeShort(); // flag
            record.kind5 = instance.DeserializeByte();
            record.balance = instance.DeserializeLong();
            record.creditLimit = instance.DeserializeLong();
            record.usedAmount = instance.DeserializeLong();
            record.freeAmount = instance.DeserializeLong();
            record.currencyFlag = instance.DeserializeByte();
            record.rateCode = instance.DeserializeShort();
            record.updateTime = instance.DeserializeLong();
            record.enabled = instance.DeserializeByte();
            record.lastPayTime = instance.DeserializeLong();
            record.expireTime = instance.DeserializeLong();
            record.months = instance.DeserializeUInt16();
            record.startTime4 = instance.DeserializeUint();
            record.endTime = instance.DeserializeUint();
            instance.DestroyDeserializer();
        }
        return record;
    }

    /**
     * Writes three fields, kind, startTime and endTime, after the header, without logging.
     */
    public String encodeCallAck(TimeRecord record, long sequence) {
        String encryptedMsg = null;
        IVirtualNumberInstance instance = Jucore.getInstance().getVirtualNumberInst();
        if (instance.CreateSerializer()) {
            int bodyLengthPosition = writeHeader(instance, sequence);
            instance.Serialize(record.kind);
            instance.Serialize(record.startTime);
            instance.Serialize(record.endTime);
            int bodyLength = instance.SerializeTellPos() - bodyLengthPosition;
            instance.SerializeSeek(bodyLengthPosition);
            instance.Serialize((short) bodyLength);
            byte[] serializeData = instance.GetSerializeResult();
            instance.DestroySerializer();
            encryptedMsg = Base64.encodeToString(serializeData, Base64.URL_SAFE | Base64.NO_WRAP);
        }
        return encryptedMsg;
    }

    /**
     * Writes ten fields. count2 is written as unsigned 16-bit, and lastUpdate and endTime2 through
     * SerializeUint, so those widths differ from the plain Serialize overloads.
     */
    public String encodeAnswerCall(OrderRecord record, long sequence) {
        String encryptedMsg = null;
        IVirtualNumberInstance instance = Jucore.getInstance().getVirtualNumberInst();
        if (instance.CreateSerializer()) {
            int bodyLengthPosition = writeHeader(instance, sequence);
            instance.Serialize(record.kind2);
            instance.Serialize(record.startTime2);
            instance.Serialize(record.endTime);
            instance.Serialize(record.kind3);
            instance.Serialize(record.createdTime);
            instance.Serialize(record.expireTime);
            instance.SerializeUInt16(record.count2);
            instance.SerializeUint(record.lastUpdate);
            instance.SerializeUint(record.endTime2);
            instance.Serialize(record.level);
            int bodyLength = instance.SerializeTellPos() - bodyLengthPosition;
            instance.SerializeSeek(bodyLengthPosition);
            instance.Serialize((short) bodyLength);
            byte[] serializeData = instance.GetSerializeResult();
            logBytes(serializeData, "SerialAnswerCallCmd");
            instance.DestroySerializer();
            encryptedMsg = Base64.encodeToString(serializeData, Base64.URL_SAFE | Base64.NO_WRAP);
        }
        return encryptedMsg;
    }

    /**
     * Parses an event with two levels of optional fields, chosen by kind4 and then by the prefix
     * count.
     */
    public CallPlanRecord decodeCallEvent(byte[] buf) {
        CallPlanRecord record = new CallPlanRecord();
        IVirtualNumberInstance instance = Jucore.getInstance().getVirtualNumberInst();
        if (instance.CreateDeserializer(buf)) {
            record.count = instance.DeserializeInt(); //count;
            record.startTime = instance.DeserializeLong(); // start time;
            record.kind = instance.DeserializeByte();
            record.flags = instance.DeserializeShort(); // flag
            record.kind4 = instance.DeserializeByte();
            // The timing and minute fields are present only when kind4 is 6. Otherwise parsing
            // stops after kind4.
            if (record.kind4 == 6) {
                record.startTime3 = instance.DeserializeLong();
                record.endTime = instance.DeserializeLong();
                record.minutes = instance.DeserializeLong();
                record.remainMinutes = instance.DeserializeLong();
                record.status = instance.DeserializeByte();
                // planId and quota are read only when the prefix count is exactly 2, so a message
                // with kind4 6 and count 1 ends after status.
                if (record.count == 2) {
                    record.planId = instance.DeserializeLong();
                    record.quota = instance.DeserializeLong();
                }
            }
            instance.DestroyDeserializer();
        }
        return record;
    }

    /**
     * Reads two length-prefixed strings. The int read into countryCode is used as the length of
     * areaCode, and numberType as the length of phoneNumber.
     */
    public NumberRecord decodeTextMessage(byte[] buf) {
        NumberRecord record = new NumberRecord();
        IVirtualNumberInstance instance = Jucore.getInstance().getVirtualNumberInst();
        if (instance.CreateDeserializer(buf)) {
            record.count = instance.DeserializeInt(); //count;
            record.startTime = instance.DeserializeLong(); // start time;
            record.kind = instance.DeserializeByte();
            record.flags = instance.DeserializeShort(); // flag
            record.countryCode = instance.DeserializeInt();
            // If a length falls outside the buffer size, that string and every field after it are
            // skipped and keep their defaults.
            if (isValidLength(record.countryCode, buf)) {
                record.areaCode = instance.DeserializeString(record.countryCode);
                record.numberType = instance.DeserializeInt();
                if (isValidLength(record.numberType, buf)) {
                    record.phoneNumber = instance.DeserializeString(record.numberType);
                    record.primaryFlag = instance.DeserializeByte();
                }
            }
            instance.DestroyDeserializer();
        }
        return record;
    }

    /**
     * Writes the flag payload. contentLength is supplied by the caller, not computed from
     * phoneNumber, so the caller must keep the two consistent.
     */
    public String encodeBroadcast(FlagPayload record, long sequence) {
        String encryptedMsg = null;
        IVirtualNumberInstance instance = Jucore.getInstance().getVirtualNumberInst();
        if (instance.CreateSerializer()) {
            int bodyLengthPosition = writeHeader(instance, sequence);
            instance.Serialize(record.version);
            instance.Serialize(record.type);
            instance.Serialize(record.subType);
            instance.Serialize(record.flags);
            instance.SerializeUint(record.contentLength);
            instance.Serialize(record.phoneNumber);
            int bodyLength = instance.SerializeTellPos() - bodyLengthPosition;
            instance.SerializeSeek(bodyLengthPosition);
            instance.Serialize((short) bodyLength);
            byte[] serializeData = instance.GetSerializeResult();
            logBytes(serializeData, "SerialClient2PGSBroadcast");
            instance.DestroySerializer();
            encryptedMsg = Base64.encodeToString(serializeData, Base64.URL_SAFE | Base64.NO_WRAP);
        }
        return encryptedMsg;
    }

    /**
     * Writes reasonCode, then the length of reserve, then reserve itself. A null reserve throws
     * NullPointerException at the length call, before any body field but reasonCode is written.
     */
    public String encodeTextPayload(String reserve, long reasonCode, long sequence) {
        String encryptedMsg = null;
        IVirtualNumberInstance instance = Jucore.getInstance().getVirtualNumberInst();
        if (instance.CreateSerializer()) {
            int bodyLengthPosition = writeHeader(instance, sequence);
            instance.Serialize(reasonCode);
            // The prefix is the Java char count from String.length(), which counts UTF-16 units,
            // not encoded bytes.
            instance.Serialize(reserve.length());
            instance.Serialize(reserve);
            int bodyLength = instance.SerializeTellPos() - bodyLengthPosition;
            instance.SerializeSeek(bodyLengthPosition);
            instance.Serialize((short) bodyLength);
            byte[] serializeData = instance.GetSerializeResult();
            instance.DestroySerializer();
            encryptedMsg = Base64.encodeToString(serializeData, Base64.URL_SAFE | Base64.NO_WRAP);
        }
        return encryptedMsg;
    }


    /**
     * Accepts a declared length only if it is between zero and the total buffer size. For example,
     * with a 50-byte buffer, 60 or -1 is rejected while 50 passes, and the check does not account
     * for bytes already consumed.
     */
    private boolean isValidLength(long length, byte[] buf) {
        return length >= 0 && length <= buf.length;
    }

    /**
     * Logs the message as space-separated two-digit lowercase hex. For example, bytes 1, 10 and -1
     * give "3 bytes:  01 0a ff", with the extra space coming from the separator placed before each
     * byte.
     */
    private void logBytes(byte[] data, String msgType) {
        String dataStr = "";
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xff turns a negative byte such as -1 into 255 before formatting, so
            // the output is "ff" rather than a sign-extended "ffffffff".
            String ss = Integer.toHexString(0xff & data[i]);
            // toHexString drops leading zeros, so values below 16 are padded to keep every byte
            // two digits wide.
            if (ss.length() == 1) {
                ss = "0" + ss;
            }
            dataStr += " " + ss;
        }
        Logger.log(msgType, data.length + " bytes: " + dataStr);
    }
}
