/*
 * Caches one user's virtual-number gateway record (gateway id, gateway phone, virtual number id,
 * owner) as filled in by VirtualNumberDao.loadGateway. requestGateway reloads that record and asks
 * Jucore for a gateway when any of the four fields is still unset. The static active flag is
 * shared by every instance and is cleared by SmsStatusHandler and SmsTimeoutTask.
 */
package ws.cysano.im.ui.chat.virtualnumber.state;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.VirtualNumberDao;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/**
 * 保存与虚拟号网关交互过程中需要持久化的数据。
 */
public class VirtualNumberGateway {
    public long virtualNumberId = 0;

    public String authority = "";

    // 网关功能是否正处于激活状态
    public static boolean active = false;
    // 虚拟号网关的ID
    public long gatewayId = 0;
    // 虚拟号网关号码
    public String phone = "";

    /**
     * Flips the shared flag, so two calls restore the starting value.
     */
    public static void toggleActive() {
        active = !active;
    }

    /**
     * An empty authority skips the load and leaves the fields as they were.
     */
    public void bindGateway(String authority) {
        if (!StringUtil.isEmpty(authority)) {
            VirtualNumberDao.loadGateway(authority, this);
        }
    }

    /**
     * 判断是否需要换取虚拟号网关信息。
     * 若虚拟号网关ID、虚拟号、虚拟号ID和所有者中任一为空，换取网关消息。
     *
     * @param authority        当前用户id(自己)
     * @param phoneNumberOwner 请求网关所用的号码
     */
    public void requestGateway(String authority, String phoneNumberOwner) {
        if (!StringUtil.isEmpty(authority)) {
            VirtualNumberDao.loadGateway(authority, this);
        }
        // The initial values 0 and "" count as unset, so a fresh instance given an empty authority
        // always sends a request.
        if (0 == gatewayId || StringUtil.isEmpty(phone) || 0 == virtualNumberId || StringUtil.isEmpty(this.authority)) {
            Vector<String> phoneNumberVector = new Vector<String>();
            phoneNumberVector.add(phoneNumberOwner);
            Jucore.getInstance().getVirtualNumberInst().GetSMSGateway(0, 100, phoneNumberVector);
            Logger.log("VirtualNumberGateway", "Get sms Gateway .phoneNumber = " + phoneNumberOwner);
        }
    }
}
