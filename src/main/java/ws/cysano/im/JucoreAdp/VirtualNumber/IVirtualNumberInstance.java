/*
 * Declares the request side of the virtual-number feature together with a byte serializer and
 * deserializer. Request methods take a long request id first and give back only a boolean when
 * called; their matching On…Response methods are in IVirtualNumberCallback. The serializer and
 * deserializer methods take no handle, so each works on a single current buffer kept by the
 * implementation. That buffer is bracketed by a Create… and a Destroy… call, with values written
 * or read in between and TellPos and Seek to read or move the position.
 */
package ws.cysano.im.JucoreAdp.VirtualNumber;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderPrivateNumberParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivateNumberSettingParam;

public interface IVirtualNumberInstance {
    public abstract boolean LockSelectedNumber(long requestId, int countryId, int areaCode, int maxReqeustNumber,
            String userName, int restrictedFlag);

    public abstract boolean CheckNumberStatus(long requestId, int countryId, int phoneCountryCode, int regionCode,
            int type, String userName);

    /**
     * RequestPrivateNumber has two overloads: this one takes a Vector of strings and an int
     * length, the other takes a boolean instead. VirtualNumberInstance fills in the values that
     * each one leaves out.
     */
    public abstract boolean RequestPrivateNumber(long requestId, int flag, int countryId,
            int regionCode, int type, Vector<String> docid,
            int nunLen);

    public abstract boolean RequestPrivateNumber(long requestId, int flag, int countryCode, int regionCode,
    		int type, boolean held);

    public abstract boolean RequestSpecialNumberList(long requestId, int countryId, int phoneCountryCode, String mixPhoneCountyCode,
            int type);

    public abstract boolean RequestNXXList(long requestId, int countryId, int phoneCountryCode, int regionCode);

    public abstract boolean OrderPrivateNumber(long requestId, int countryId,
            OrderPrivateNumberParam orderPrivateNumberParam);

    /**
     * The shorter overload omits the trailing String and int. VirtualNumberInstance sends null and
     * -1 in their place.
     */
    public abstract boolean RebindPhoneNumToCallPlan(long requestId, int countryId, int phoneId, int userCallplanId, String phoneCountryCode,
            int callplanId, int isAutoRenew, boolean payWay);

    public abstract boolean RebindPhoneNumToCallPlan(long requestId, int countryId, int phoneId, int userCallplanId, String phoneCountryCode,
            int callplanId, int isAutoRenew, boolean payWay, String number, int flag);

    public abstract boolean GetPrivateNumberList(long requestId, int flag);

    public abstract boolean PrivateNumberSetting(long requestId, int phoneId,
            PrivateNumberSettingParam privateNumberSettingParam);

    public abstract boolean GetVirtualProductList(long requestId, int flag, int countryId, int productType, String currency,
            String screenDensity, String version);

    /**
     * The recorder id and content URL are the only inputs besides the request id.
     */
    public abstract boolean ResignCallRecordingURL(long requestId, int recorderId, String contentURL);

    public abstract boolean OrderVoiceMail(long requestId, int flag, int language, int mailbox, String filename,
            int index);

    public abstract boolean GetMyBalance(long requestId, int type);

    public abstract boolean ApplyPSTNCallRequest(long requestId, int flag, ApplyPSTNCallRequestParam applyPSTNCallRequestParam);

    public abstract boolean TrialCallPlan(long requestId, int callplanId, String number);

    public abstract boolean GetSMSGateway(long requestId, int callplanId, Vector<String> number);

    /**
     * Unlike every request above, it takes no request id. Its paired callback, OnUdpPingConfirm,
     * carries a ping sequence instead.
     */
    public abstract boolean SendUDPPingRequest(String number, int phoneId, int userCallplanId);

    // serializer
    public abstract boolean CreateSerializer();

    /**
     * Each Serialize overload writes one value of the Java type it takes and returns an int.
     */
    public abstract int Serialize(byte value);

    public abstract int Serialize(short value);

    /**
     * Java has no unsigned types, so an unsigned 16-bit value travels in an int, which holds the
     * full 0 to 65535 range.
     */
    public abstract int SerializeUInt16(int value);

    public abstract int Serialize(int value);

    /**
     * An unsigned value too large for int's positive range is likewise passed in a long.
     */
    public abstract int SerializeUint(long value);

    public abstract int Serialize(long value);

    public abstract int Serialize(String value);

    public abstract byte[] GetSerializeResult();

    /**
     * SerializeTellPos and SerializeSeek expose the write position as an int, so a spot can be
     * recorded and later returned to.
     */
    public abstract int SerializeTellPos();

    public abstract int SerializeSeek(int pos);

    public abstract int SerializeSize();

    public abstract boolean DestroySerializer();

    // deserializer
    public abstract boolean CreateDeserializer(byte[] data);

    public abstract byte DeserializeByte();

    public abstract short DeserializeShort();

    /**
     * Unsigned reads mirror the writes: the 16-bit unsigned value comes back in an int and the
     * wider one in a long.
     */
    public abstract int DeserializeUInt16();

    public abstract int DeserializeInt();

    public abstract long DeserializeUint();

    public abstract long DeserializeLong();

    /**
     * The caller supplies an int size for the string being read.
     */
    public abstract String DeserializeString(int size);

    public abstract int DeserializeTellPos();

    public abstract int DeserializeSeek(int pos);

    public abstract int DeserializeSkip(int pos);

    public abstract int DeserializeSize();

    /**
     * Pairs with CreateDeserializer, as DestroySerializer pairs with CreateSerializer.
     */
    public abstract boolean DestroyDeserializer();

}
