/*
 * Implements IVirtualNumberInstance by handing every call to the object returned by
 * Jucore.getInstance().getJucoreAdpApi(), which is looked up again on each call. The class has no
 * fields, so any request state, and the serializer and deserializer buffers and positions, live
 * behind that API object rather than here. Most methods pass their arguments straight through. The
 * rest flatten a parameter object into separate arguments plus an int array, or supply fixed
 * values for arguments that an overload leaves out. Parameter names here differ from the
 * interface's, but Java binds arguments by position, so each value lands in the slot the interface
 * declares.
 */
package ws.cysano.im.JucoreAdp.VirtualNumber;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Trace.CMJTracer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderPrivateNumberParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivateNumberSettingParam;

public class VirtualNumberInstance implements IVirtualNumberInstance {
    @Override
    public boolean LockSelectedNumber(long userid, int flag, int earlyMediaFlag, int prackFlag, String localtag,
            int cancelFlag) {
        // The lookup is repeated rather than cached, so the request goes to whichever object
        // getJucoreAdpApi returns at that moment. All six arguments reach the API in the order
        // received.
        return Jucore.getInstance().getJucoreAdpApi()
                .LockSelectedNumber(userid, flag, earlyMediaFlag, prackFlag, localtag, cancelFlag);

    }

    @Override
    public boolean CheckNumberStatus(long userid, int flag, int phoneCountryCode, int regionCode, int type,
            String number) {
        return Jucore.getInstance().getJucoreAdpApi()
                .CheckNumberStatus(userid, flag, phoneCountryCode, regionCode, type, number);

    }

    /**
     * Inserts a fixed false as the sixth API argument, ahead of the Vector and the int. This
     * overload therefore always sends false in that slot.
     */
    @Override
    public boolean RequestPrivateNumber(long userid, int flag, int mediaflag, int countryCode, int maxlength,
            Vector<String> numbers, int fromTagLength) {
        return Jucore.getInstance().getJucoreAdpApi()
                .RequestPrivateNumber(userid, flag, mediaflag, countryCode, maxlength, false, numbers,
                        fromTagLength);

    }

    /**
     * This is the reverse of the overload above: the boolean comes from the caller, while the
     * Vector and int slots get a new empty Vector and 0.
     */
    @Override
    public boolean RequestPrivateNumber(long userid, int flag, int mediaflag, int countryCode, int maxlength,
            boolean held) {
        // A fresh Vector on each call means nothing the API does to it is seen by any later call.
        Vector<String> docIds = new Vector<String>();
        return Jucore.getInstance().getJucoreAdpApi()
                .RequestPrivateNumber(userid, flag, mediaflag, countryCode, maxlength, held, docIds, 0);

    }

    @Override
    public boolean RequestSpecialNumberList(long userid, int flag, int mediaflag, String remoteRtspuri, int localHold) {
        return Jucore.getInstance().getJucoreAdpApi()
                .RequestSpecialNumberList(userid, flag, mediaflag, remoteRtspuri, localHold);

    }

    @Override
    public boolean RequestNXXList(long userid, int provienFlag, int mixflag, int fromTagLength) {
        return Jucore.getInstance().getJucoreAdpApi().RequestNXXList(userid, provienFlag, mixflag, fromTagLength);

    }

    /**
     * Splits the parameter object, which must not be null: some fields go as separate arguments,
     * and thirteen int fields are packed into one array. Each packed field must be an int or a
     * type that widens to int.
     */
    @Override
    public boolean OrderPrivateNumber(long userid, int useridentity, OrderPrivateNumberParam orderPrivateNumberParam) {
        // Position carries the meaning here: countryCode is index 0, areaCode 1, payType 3,
        // isSpecialNumber 11 and callPlanId 12. Adding or moving a field shifts every later index.
        int int_array[] = {orderPrivateNumberParam.countryCode, orderPrivateNumberParam.areaCode,
                orderPrivateNumberParam.phoneType, orderPrivateNumberParam.payType, orderPrivateNumberParam.payYears,
                orderPrivateNumberParam.primaryFlag, orderPrivateNumberParam.silentFlag,
                orderPrivateNumberParam.suspendFlag, orderPrivateNumberParam.callForwardFlag,
                orderPrivateNumberParam.forwardCountryCode, orderPrivateNumberParam.forwardDestCode,
                orderPrivateNumberParam.isSpecialNumber, orderPrivateNumberParam.callPlanId};

        // Logs a subset of the order fields before the API call, so the trace entry appears
        // whatever the call then returns.
        CMJTracer.i("OrderPrivateNumber",
                "phone:" + orderPrivateNumberParam.phoneNumber + ", countryCode:"
                        + orderPrivateNumberParam.countryCode + ", formerPhone:"
                        + orderPrivateNumberParam.formerPhoneNumber + ", coupon:" + orderPrivateNumberParam.coupon
                        + ", phoneType:" + orderPrivateNumberParam.phoneType + ", payType:"
                        + orderPrivateNumberParam.payType + ", payYears:" + orderPrivateNumberParam.payYears
                        + ", callPlanId:" + orderPrivateNumberParam.callPlanId + ", isSpecialNumber:"
                        + orderPrivateNumberParam.isSpecialNumber);

        // The separate arguments run phoneNumber, coupon, formerPhoneNumber, displayName,
        // forwardNumber, providerId and packageServiceId, and the int array comes last.
        return Jucore.getInstance().getJucoreAdpApi()
                .OrderPrivateNumber(userid, useridentity, orderPrivateNumberParam.phoneNumber,
                        orderPrivateNumberParam.coupon, orderPrivateNumberParam.formerPhoneNumber,
                        orderPrivateNumberParam.displayName, orderPrivateNumberParam.forwardNumber,
                        orderPrivateNumberParam.providerId, orderPrivateNumberParam.packageServiceId, int_array);

    }

    @Override
    public boolean RebindPhoneNumToCallPlan(long userid, int useridentity, int numberId, int nextCallPlanId,
            String phoneNum, int formerCallPlanId, int payType, boolean autoRenew) {
        // Sends null and -1 for the two trailing API arguments. A call here matches the longer
        // overload called with those two values.
        return Jucore.getInstance().getJucoreAdpApi().RebindPhoneNumToCallPlan(userid, useridentity, numberId,
                nextCallPlanId, phoneNum, formerCallPlanId, payType, autoRenew, null, -1);

    }

    @Override
    public boolean RebindPhoneNumToCallPlan(long userid, int useridentity, int numberId, int nextCallPlanId,
            String phoneNum, int formerCallPlanId, int payType, boolean autoRenew, String coupon, int self) {
        // Passes all ten values through unchanged, including the trailing String and int.
        return Jucore.getInstance().getJucoreAdpApi().RebindPhoneNumToCallPlan(userid, useridentity, numberId,
                nextCallPlanId, phoneNum, formerCallPlanId, payType, autoRenew, coupon, self);

    }

    @Override
    public boolean GetPrivateNumberList(long userid, int useridentity) {
        return Jucore.getInstance().getJucoreAdpApi().GetPrivateNumberList(userid, useridentity);

    }

    /**
     * Packs nine int fields in a layout of its own, separate from OrderPrivateNumber's. For
     * example, primaryFlag is index 0 here but index 5 there, so the two arrays are not
     * interchangeable.
     */
    @Override
    public boolean PrivateNumberSetting(long userid, int useridentity,
            PrivateNumberSettingParam privateNumberSettingParam) {
        // The trailing comma after autoSMSReply is allowed by Java and adds no element, so the
        // array length is 9.
        int int_array[] = {privateNumberSettingParam.primaryFlag, privateNumberSettingParam.silentFlag,
                privateNumberSettingParam.suspendFlag, privateNumberSettingParam.callForwardFlag,
                privateNumberSettingParam.forwardCountryCode, privateNumberSettingParam.forwardDestCode,
                privateNumberSettingParam.useVoicemail, privateNumberSettingParam.defaultGreetings,
                privateNumberSettingParam.autoSMSReply,};

        // Six other fields of the parameter object travel as separate arguments ahead of the
        // array.
        return Jucore.getInstance().getJucoreAdpApi()
                .PrivateNumberSetting(userid, useridentity, privateNumberSettingParam.phoneNumber,
                        privateNumberSettingParam.displayName, privateNumberSettingParam.forwardNumber,
                        privateNumberSettingParam.voicemailId, privateNumberSettingParam.autoSMSContent,
                        privateNumberSettingParam.filterSetting, int_array);

    }

    @Override
    public boolean GetVirtualProductList(long userid, int flag, int useridEntity, int imsEntity, String subject,
            String display, String pidf) {
        return Jucore.getInstance().getJucoreAdpApi()
                .GetVirtualProductList(userid, flag, useridEntity, imsEntity, subject, display, pidf);

    }

    @Override
    public boolean ResignCallRecordingURL(long userid, int useridentity, String from) {
        return Jucore.getInstance().getJucoreAdpApi().ResignCallRecordingURL(userid, useridentity, from);

    }

    @Override
    public boolean OrderVoiceMail(long userid, int flag, int remoteAudioRtpKey, int mediaflag, String remoteRtspuri,
            int versionUpdate) {

        return Jucore.getInstance().getJucoreAdpApi()
                .OrderVoiceMail(userid, flag, remoteAudioRtpKey, mediaflag, remoteRtspuri, versionUpdate);

    }

    @Override
    public boolean GetMyBalance(long userid, int type) {

        return Jucore.getInstance().getJucoreAdpApi().GetMyBalance(userid, type);

    }

    /**
     * Packs ten ints: the call type at index 0 through fromCountryCode at 7, then the target
     * number's phone type at 8 and the caller number's at 9. targetPhoneNumer and
     * callerPhoneNumber must both be non-null, because their fields are read here.
     */
    @Override
    public boolean ApplyPSTNCallRequest(long userid, int flag, ApplyPSTNCallRequestParam applyPSTNCallRequestParam) {
        int int_array[] = {applyPSTNCallRequestParam.enum_pstn_call_type, applyPSTNCallRequestParam.callerESCloudId,
                applyPSTNCallRequestParam.callerESId, applyPSTNCallRequestParam.preferredPid,
                applyPSTNCallRequestParam.preferredPGID, applyPSTNCallRequestParam.PGId,
                applyPSTNCallRequestParam.callVersion, applyPSTNCallRequestParam.fromCountryCode,
                applyPSTNCallRequestParam.targetPhoneNumer.enum_pstn_phone_type,
                applyPSTNCallRequestParam.callerPhoneNumber.enum_pstn_phone_type, };

        // After callerId and networkId, the two numbers follow as five arguments each, target
        // first and then caller. Each number is sent in the order countryCode, destCode,
        // remainNum, fullNumber, international, and the int array comes last.
        return Jucore.getInstance().getJucoreAdpApi()
                .ApplyPSTNCallRequest(userid, flag, applyPSTNCallRequestParam.callerId,
                        applyPSTNCallRequestParam.networkId,
                        applyPSTNCallRequestParam.targetPhoneNumer.countryCode,
                        applyPSTNCallRequestParam.targetPhoneNumer.destCode,
                        applyPSTNCallRequestParam.targetPhoneNumer.remainNum,
                        applyPSTNCallRequestParam.targetPhoneNumer.fullNumber,
                        applyPSTNCallRequestParam.targetPhoneNumer.international,
                        applyPSTNCallRequestParam.callerPhoneNumber.countryCode,
                        applyPSTNCallRequestParam.callerPhoneNumber.destCode,
                        applyPSTNCallRequestParam.callerPhoneNumber.remainNum,
                        applyPSTNCallRequestParam.callerPhoneNumber.fullNumber,
                        applyPSTNCallRequestParam.callerPhoneNumber.international, int_array);

    }

    @Override
    public boolean TrialCallPlan(long userid, int flag, String price) {
        // Adds an empty string as the API's fourth argument, so callers of this class cannot set
        // that value.
        return Jucore.getInstance().getJucoreAdpApi().TrialCallPlan(userid, flag, price, "");

    }

    @Override
    public boolean GetSMSGateway(long userid, int flag, Vector<String> price) {
        return Jucore.getInstance().getJucoreAdpApi().GetSMSGateway(userid, flag, price);

    }

    @Override
    public boolean SendUDPPingRequest(String ip, int port, int nat_type) {
        // The three arguments go through unchanged, with no request id.
        return Jucore.getInstance().getJucoreAdpApi().SendUDPPingRequest(ip, port, nat_type);

    }

    @Override
    public boolean CreateSerializer() {
        // The serializer and deserializer methods below take no handle, so which buffer they act
        // on is decided entirely by the API object.
        return Jucore.getInstance().getJucoreAdpApi().CreateSerializer();

    }

    @Override
    public int Serialize(byte data) {
        return Jucore.getInstance().getJucoreAdpApi().Serialize(data);

    }

    @Override
    public int Serialize(short data) {
        return Jucore.getInstance().getJucoreAdpApi().Serialize(data);

    }

    /**
     * The unsigned 16-bit value stays in an int on its way to the API.
     */
    @Override
    public int SerializeUInt16(int data) {
        return Jucore.getInstance().getJucoreAdpApi().SerializeUInt16(data);

    }

    @Override
    public int Serialize(int data) {
        return Jucore.getInstance().getJucoreAdpApi().Serialize(data);

    }

    @Override
    public int SerializeUint(long data) {
        return Jucore.getInstance().getJucoreAdpApi().SerializeUint(data);

    }

    @Override
    public int Serialize(long data) {
        return Jucore.getInstance().getJucoreAdpApi().Serialize(data);

    }

    @Override
    public int Serialize(String data) {
        return Jucore.getInstance().getJucoreAdpApi().Serialize(data);

    }

    @Override
    public byte[] GetSerializeResult() {
        return Jucore.getInstance().getJucoreAdpApi().GetSerializeResult();

    }

    @Override
    public int SerializeTellPos() {
        return Jucore.getInstance().getJucoreAdpApi().SerializeTellPos();

    }

    @Override
    public int SerializeSeek(int ramAllowed) {
        // The int is handed on unchanged as the new serializer position.
        return Jucore.getInstance().getJucoreAdpApi().SerializeSeek(ramAllowed);

    }

    @Override
    public int SerializeSize() {
        return Jucore.getInstance().getJucoreAdpApi().SerializeSize();

    }

    @Override
    public boolean DestroySerializer() {
        return Jucore.getInstance().getJucoreAdpApi().DestroySerializer();

    }

    @Override
    public boolean CreateDeserializer(byte[] data) {
        // Passes data.length alongside the array, so the whole array is handed over. A null array
        // throws NullPointerException here before the API is reached.
        return Jucore.getInstance().getJucoreAdpApi().CreateDeserializer(data, data.length);

    }

    @Override
    public byte DeserializeByte() {
        return Jucore.getInstance().getJucoreAdpApi().DeserializeByte();

    }

    @Override
    public short DeserializeShort() {
        return Jucore.getInstance().getJucoreAdpApi().DeserializeShort();

    }

    @Override
    public int DeserializeUInt16() {
        return Jucore.getInstance().getJucoreAdpApi().DeserializeUInt16();

    }

    @Override
    public int DeserializeInt() {
        return Jucore.getInstance().getJucoreAdpApi().DeserializeInt();

    }

    @Override
    public long DeserializeUint() {
        // The API method is spelled DeserializeUInt, with a capital I, unlike this interface's
        // DeserializeUint.
        return Jucore.getInstance().getJucoreAdpApi().DeserializeUInt();

    }

    @Override
    public long DeserializeLong() {
        return Jucore.getInstance().getJucoreAdpApi().DeserializeLong();

    }

    @Override
    public String DeserializeString(int seek) {
        // The int argument is handed on unchanged as the size for the string read.
        return Jucore.getInstance().getJucoreAdpApi().DeserializeString(seek);

    }

    @Override
    public int DeserializeTellPos() {
        return Jucore.getInstance().getJucoreAdpApi().DeserializeTellPos();

    }

    @Override
    public int DeserializeSeek(int ramAllowed) {
        // DeserializeSeek and DeserializeSkip each pass their int through unchanged to separate
        // API methods.
        return Jucore.getInstance().getJucoreAdpApi().DeserializeSeek(ramAllowed);

    }

    @Override
    public int DeserializeSkip(int ramAllowed) {
        return Jucore.getInstance().getJucoreAdpApi().DeserializeSkip(ramAllowed);

    }

    @Override
    public int DeserializeSize() {
        return Jucore.getInstance().getJucoreAdpApi().DeserializeSize();

    }

    @Override
    public boolean DestroyDeserializer() {
        // Like every other method here, it returns whatever the API reports, with no handling of
        // its own.
        return Jucore.getInstance().getJucoreAdpApi().DestroyDeserializer();

    }

}
