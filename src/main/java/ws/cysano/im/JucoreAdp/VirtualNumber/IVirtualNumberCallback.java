/*
 * Declares the receiving side of the virtual-number requests: reply methods named to pair with the
 * requests in IVirtualNumberInstance, plus a UDP ping confirmation and a method that takes an SMS
 * key. Reply methods lead with a long request id, the same type that the request methods take
 * first, and then an int status. Most of them also carry an error code and a description. The data
 * that comes back arrives either as plain values or as a result object from the DataStructs
 * package.
 */
package ws.cysano.im.JucoreAdp.VirtualNumber;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetSMSGatewayResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetVirtualProductResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.MyBalanceInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderPrivateNumberResult;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneList;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResignCallRecordURLResponse;

public interface IVirtualNumberCallback {
    /**
     * The lock reply carries only the outcome fields (request id, status, error code and
     * description) and no data.
     */
    public abstract boolean
    OnLockSelectedNumberResponse(long requestId, int status, int errorCode, String description);

    public abstract boolean OnCheckNumberStatusResponse(long requestId, int status, int errorCode, String description);

    /**
     * This reply has no error code. The description follows the number list and country code, and
     * phoneType comes last.
     */
    public abstract boolean
    OnRequestPrivateNumberResponse(long requestId, int status, Vector<PrivatePhoneInfoCanApply> numbers, int countryCode, String description, int phoneType);

    /**
     * Carries the area code as a String and has neither error code nor description. The NXX reply
     * below carries its area code as an int instead.
     */
    public abstract boolean OnRequestSpecialNumberListResponse(long requestId, int status, Vector<PrivatePhoneInfoCanApply> numbers, int countryCode, String areaCode, int phoneType);

    /**
     * NXX entries arrive as a plain int array, not as a Vector of objects like the number lists
     * above.
     */
    public abstract boolean OnRequestNXXListResponse(long requestId, int status, int[] nxxList, int countryCode, String description, int areaCode);

    public abstract boolean OnOrderPrivateNumberResponse(long requestId, int status, OrderPrivateNumberResult result, int errorCode, String description);

    /**
     * Besides the outcome, it gives the resulting binding: user call plan id, call plan id, pay
     * type, and a price as a double with its currency in a separate string.
     */
    public abstract boolean OnRebindPhoneNumToCallPlanResponse(long requestId, int status, int errorCode, String description, int userCallplanId, int callplanId, int payType, double price, String currencyType);

    public abstract boolean OnGetPrivateNumberListResponse(long requestId, int status, PrivatePhoneList phoneList, int errorCode, String description);

    public abstract boolean OnPrivateNumberSettingResponse(long requestId, int status, int errorCode, String description);

    public abstract boolean OnGetVirtualProductListResponse(long requestId, int status, int errorCode, String description, GetVirtualProductResponse result);

    public abstract boolean OnResignCallRecordURLResponse(long requestId, int status, int errorCode, String description, ResignCallRecordURLResponse result);

    /**
     * Returns the user phone and the price as plain values rather than as a result object.
     */
    public abstract boolean OnOrderVoicemailResponse(long requestId, int status, int errorCode, String description, String userPhone, double price);

    public abstract boolean OnGetMyBalanceResponse(long requestId, int status, int errorCode, String description, MyBalanceInfo result);

    public abstract boolean OnApplyPSTNCallRequestResponse(long requestId, int status, int errorCode, String description, ApplyPSTNCallRequestResponse result);

    /**
     * Trial plans arrive as a Vector of Callplan, with the error fields coming before the list.
     */
    public abstract boolean OnTrialCallplanResponse(long requestId, int status, int errorCode, String description, Vector<Callplan> plans);

    public abstract boolean OnGetSMSGatewayResponse(long requestId, int status, int errorCode, String description, GetSMSGatewayResponse result);

    /**
     * Carries no request id. Time, status and ping sequence are the only values it gets, so they
     * are all there is to match it to a SendUDPPingRequest call.
     */
    public abstract boolean OnUdpPingConfirm(int time, int status, int pingSequence);

    /**
     * Takes a raw byte array with no request id, status or error code, so it is shaped differently
     * from every reply above.
     */
    public abstract boolean SetVirtuanNumberSMSKey(byte[] smsKey);
}
