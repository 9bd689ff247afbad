/*
 * Receives the results of virtual-number commands from the native core and turns each one into
 * local effects: rows written to the database, shared state on the AppDataManager singleton, and
 * Android broadcasts that only this app's package receives, which UI code listens for. Most
 * handlers follow one pattern. They build an Intent for a fixed action, attach errCode and often
 * the cookie and command tag, copy the server payload into beans, send the broadcast, log through
 * writeLog and return whether errCode is zero. Command tag 22 switches several handlers to gift
 * actions and also reports to GiftPhoneNumberManager. The PSTN call handler instead packs the call
 * data into a record, encodes it and passes it to PstnCallSender.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetSMSGatewayResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetVirtualProductResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.MyBalanceInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderPrivateNumberResult;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPGSInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneList;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResignCallRecordURLResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SIPProviderInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SMSGatewayItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.VirtualProduct;
import ws.cysano.im.JucoreAdp.VirtualNumber.IVirtualNumberCallback;
import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.VirtualNumberDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.voicemail2.VoiceMailDownloader;
import ws.cysano.im.model.purchase.billing.Base64Encoder;
import ws.cysano.im.model.purchase.config.SignatureConfig;
import ws.cysano.im.model.virtual_number.VirtualNumberCodec;
import ws.cysano.im.model.virtual_number.VirtualNumberHelper;
import ws.cysano.im.model.virtual_number.gift.FreeChanceManager;
import ws.cysano.im.model.virtual_number.gift.GiftPhoneNumberManager;
import ws.cysano.im.model.virtual_number.call.PstnCallSender;
import ws.cysano.im.model.virtual_number.call.PstnMessageHandler;
import ws.cysano.im.model.virtual_number.protocol.records.CodeRecord;
import ws.cysano.im.model.virtual_number.protocol.records.PrivateNumberRecord;
import ws.cysano.im.model.virtual_number.protocol.records.SessionRecord;
import ws.cysano.im.model.virtual_number.pushalert.PhoneExpireAlarmScheduler;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.privatenumber.bean.OrderPrivateNumberResultBean;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.privatenumber.bean.VirtualProductBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.network.qulity.CMNetworkQulityMonitor;
import ws.cysano.im.ui.call.network.qulity.PingRecord;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.chat.virtualnumber.state.VirtualNumberGateway;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;

/**
 * Holds no fields besides the log tag. Handlers share state only through the AppDataManager
 * singleton and static managers, so that singleton's context must be set before any broadcast here
 * is sent.
 */
public class VirtualNumberCallback implements IVirtualNumberCallback {

    private static final String TAG = "VirtualNumberCallback";

    @Override
    public boolean OnLockSelectedNumberResponse(long cmdCookie, int commandTag, int errCode, String errReason) {

        // Both "result" and "errCode" carry the raw int code, and "lock_phone_number" carries its
        // boolean form, so receivers may read either key.
        Intent intent = new Intent("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        // With the package set, only receivers inside this app's own package get the broadcast.
        // The same step comes before every broadcast in this class.
        intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
        intent.putExtra("lock_phone_number", errCode == 0);
        intent.putExtra("result", errCode);
        intent.putExtra("errCode", errCode);

        AppDataManager.getInstance().getContext().sendBroadcast(intent);

        // Success is logged as info and any nonzero code as an error, through the shared helper at
        // the end of the class.
        writeLog("OnLockSelectedNumberResponse", errCode, errReason);

        return errCode == 0;
    }

    @Override
    public boolean OnCheckNumberStatusResponse(long cmdCookie, int commandTag, int errCode, String errReason) {

        Intent intent = new Intent("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
        intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
        // Here "result" is a boolean, while the lock handler sends it as the int code, so
        // receivers must read each action's extras with the matching type.
        intent.putExtra("result", errCode == 0);
        intent.putExtra("errCode", errCode);
        AppDataManager.getInstance().getContext().sendBroadcast(intent);

        writeLog("OnCheckNumberStatusResponse", errCode, errReason);
        return errCode == 0;
    }

    @Override
    public boolean OnRequestPrivateNumberResponse(long cmdCookie, int commandTag, Vector<PrivatePhoneInfoCanApply> specialNumberList, int errCode, String errReason, int freeIncreament) {

        // The free chance count is stored first, before errCode is checked, so a failed response
        // still replaces the stored count.
        FreeChanceManager.setFreeChance(freeIncreament);

        Intent intent;
        // Tag 22 selects the gift action and any other tag the normal action. Both carry the same
        // extras.
        if (22 == commandTag) {
            intent = new Intent("ws.cysano.im.model.constant.GIFT_GET_ORDER_PRIVATE_NUMBER");
        } else {
            intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
        }
        intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
        intent.putExtra("errCode", errCode);
        intent.putExtra("command_tag", commandTag);

        // Create response array list
        ArrayList<CodeBean> list = null;
        // The list stays null when the server sent no numbers, and that null is then passed to the
        // gift manager below.
        if (null != specialNumberList) {
            list = new ArrayList<>();
            try {
                for (PrivatePhoneInfoCanApply phoneInfo : specialNumberList) {
                    CodeBean bean = new CodeBean();

                    // Copies the matching fields from the server struct into the bean. If this
                    // throws partway, the list stays partly filled and "result" is never set, so
                    // receivers see a failure.
                    PrivateNumberUtils.copyFields(phoneInfo, bean, phoneInfo.getClass());
                    list.add(bean);
                }

                if (errCode == 0) {
                    intent.putExtra("result", true);
                    // The list is not attached to the intent. Receivers read it from
                    // AppDataManager.applicableNumbers, which is replaced only on success.
                    AppDataManager.getInstance().applicableNumbers = list;
                    Logger.info(TAG, "OnRequestPrivateNumberResponse size = " + list.size());
                    intent.putExtra("freechance", freeIncreament);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The gift manager is told before the broadcast goes out. It gets whatever list was built,
        // including on error codes.
        GiftPhoneNumberManager.getInstance().onPhoneNumberListCallBack(commandTag, errCode, list, cmdCookie);

        AppDataManager.getInstance().getContext().sendBroadcast(intent);

        writeLog("OnRequestPrivateNumberResponse", errCode, errReason);

        Logger.info(TAG, " OnRequestPrivateNumberResponse tag= " + commandTag);
        return errCode == 0;
    }

    @Override
    public boolean OnRequestSpecialNumberListResponse(long cmdCookie, int commandTag, Vector<PrivatePhoneInfoCanApply> specialNumberList, int errCode, String errReason, int freeIncreament) {

        // Same conversion as the private number request, but the list travels inside the intent as
        // "phone_number". No shared state is set and the gift manager is not told.
        Intent intent = new Intent("ws.cysano.im.model.constant.GET_SPECIAL_PRIVATE_NUMBER");
        intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
        intent.putExtra("errCode", errCode);

        if (null != specialNumberList) {
            ArrayList<CodeBean> list = new ArrayList<>();
            try {
                for (PrivatePhoneInfoCanApply phoneInfo : specialNumberList) {
                    CodeBean bean = new CodeBean();

                    PrivateNumberUtils.copyFields(phoneInfo, bean, phoneInfo.getClass());
                    list.add(bean);
                }

                if (errCode == 0) {
                    intent.putExtra("result", true);
                    intent.putExtra("phone_number", list);
                    intent.putExtra("freechance", freeIncreament);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AppDataManager.getInstance().getContext().sendBroadcast(intent);

        writeLog("OnRequestSpecialNumberListResponse", errCode, errReason);

        return errCode == 0;
    }

    @Override
    public boolean OnRequestNXXListResponse(long cmdCookie, int countryCode, int[] dtCountryNNXList, int errCode, String errReason, int areaCode) {
        Intent intent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_GROUP");
        intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
        intent.putExtra("errCode", errCode);
        // The cookie is narrowed to int, so receivers see only its low 32 bits. The same cast is
        // used wherever "cmdCookie" is sent below.
        intent.putExtra("cmdCookie", (int) cmdCookie);
        // "command_tag" carries the country code here, because this response has no command tag
        // parameter.
        intent.putExtra("command_tag", countryCode);

        if (null != dtCountryNNXList) {
            ArrayList<CodeBean> list = new ArrayList<>();
            try {
                for (int phoneNumber : dtCountryNNXList) {
                    CodeBean bean = new CodeBean();
                    bean.countryCode = countryCode;
                    bean.areaCode = areaCode;
                    // The digits are joined as text with no separators. Country code 1, area code
                    // 212 and entry 555 give "1212555".
                    bean.phoneNumber = "" + countryCode + areaCode + phoneNumber;
                    list.add(bean);
                }

                if (errCode == 0) {
                    intent.putExtra("result", true);
                    intent.putExtra("phone_number", list);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AppDataManager.getInstance().getContext().sendBroadcast(intent);

        writeLog("OnRequestNXXListResponse", errCode, errReason);

        return errCode == 0;
    }

    @Override
    public boolean OnOrderPrivateNumberResponse(long cmdCookie, int commandTag, OrderPrivateNumberResult phoneNumber, int errCode, String errReason) {

        // The bean is built from the result before errCode is checked. The gift manager below gets
        // it even on failure, but the intent carries it only on success.
        OrderPrivateNumberResultBean orderResultBean = new OrderPrivateNumberResultBean().fromResult(phoneNumber);

        Intent intent;
        if (22 == commandTag) {
            intent = new Intent("ws.cysano.im.model.constant.GIFT_ORDER_PRIVATE_NUMBER");
        } else {
            intent = new Intent("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
        }

        intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
        intent.putExtra("cmdCookie", (int) cmdCookie);
        intent.putExtra("command_tag", commandTag);
        intent.putExtra("result", errCode);
        intent.putExtra("errCode", errCode);
        if (errCode == 0) {
            intent.putExtra("phone_number", orderResultBean);
        }

        // The broadcast goes out before the gift manager is told about the same order result.
        AppDataManager.getInstance().getContext().sendBroadcast(intent);

        // let the gift phone number manager know about the order result
        GiftPhoneNumberManager.getInstance().onOrderNumberCallBack(commandTag, errCode, orderResultBean, cmdCookie);

        writeLog("OnOrderPrivateNumberResponse", errCode, errReason);

        return errCode == 0;
    }

    @Override
    public boolean OnRebindPhoneNumToCallPlanResponse(long cmdCookie, int commandTag, int errCode, String errReason,
                                                      int rebindToCallPnanId, int orderNumberErrCode, int rewardTypeId,
                                                      double rewardTypeTime, String couponId) {
        // The reward type and reward time only reach this log line. They are not put into the
        // broadcast.
        Logger.info("OnRebindPhoneNumToCallPlanResponse", "cmdCookie:" + cmdCookie + " ;commandTag:" + commandTag
                + " ;rebindToCallPlanId:" + rebindToCallPnanId + " ;orderNumberErrCode:" + orderNumberErrCode
                + " ;orderNumberPayFlag:" + rewardTypeId + " ;orderNumberRewardTime:" + rewardTypeTime
                + " ;orderNumberCouponId:" + couponId);

        // Reuses the order action, so order-screen receivers also get rebind results. They can
        // tell the two apart only through extras such as "callPlanId" and "coupon".
        Intent intent = new Intent("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
        intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
        intent.putExtra("cmdCookie", (int) cmdCookie);
        intent.putExtra("command_tag", commandTag);
        // "result" holds the order number's error code, while "errCode" holds the rebind command's
        // own code.
        intent.putExtra("result", orderNumberErrCode);
        intent.putExtra("callPlanId", rebindToCallPnanId);
        intent.putExtra("coupon", couponId);
        intent.putExtra("errCode", errCode);

        AppDataManager.getInstance().getContext().sendBroadcast(intent);

        writeLog("OnRebindPhoneNumToCallPlanResponse", errCode, errReason);

        return errCode == 0;
    }

    @Override
    public boolean OnGetPrivateNumberListResponse(long cmdCookie, int commandTag, PrivatePhoneList phoneList,
                                                  int errCode, String errReason) {
        // save coupon
        if (phoneList != null) {
            // The coupon is saved whenever a list object arrives, before errCode is checked, so a
            // failed response can still replace the stored coupon.
            AppDataManager.getInstance().setCoupon(phoneList.coupon);
        }

        // Only cookies of 10000 or more take this path. Smaller cookies are sent unchanged in the
        // general broadcast below.
        if (cmdCookie >= 10000) {
            Intent intent2 = new Intent("ws.cysano.im.model.constant.RETURN_FOR_PAYPAL");
            intent2.setPackage(AppDataManager.getInstance().getContext().getPackageName());

            // the phone number is split between cmdCookie and commandTag; the last digit of commandTag is the real tag
            String end = String.valueOf(commandTag).substring(0, String.valueOf(commandTag).length() - 1);
            // Worked example: cookie 212555 with tag 45673 gives end "4567", phone number
            // "2125554567" and real tag 3. A one-digit tag gives an empty end, so the number is
            // the cookie alone and the tag keeps its value.
            String phoneNumber = String.valueOf(cmdCookie) + end;
            // Reassigning commandTag also changes the tag used by the GET_MY_PRIVATE_NUMBERS
            // broadcast and the gift check further down.
            commandTag = Integer.parseInt(String.valueOf(commandTag).substring(end.length()));
            PhoneBean phoneBean = null;
            Logger.info(TAG, "22end=" + end + ",phoneNumber=" + phoneNumber + ", commandTag=" + commandTag);

            // Looks up the decoded number among the current user's stored phones. Null means no
            // local row matches it.
            phoneBean = PrivateNumberTableOperation.getFirstPhoneBean(String.valueOf(AppDataManager.getInstance().getUserId()), phoneNumber);
            Logger.info(TAG, "33end=" + (phoneBean == null));
            if (phoneBean != null) {
                // 是否还保存有对应的交易ID
                boolean hasTradeNumberR = PrivateNumberTableOperation.hasTradeNoByPhoneNumber(String.valueOf(AppDataManager.getInstance().getUserId()), phoneNumber);
                Logger.info(TAG, "OnGetPrivateNumberListResponse, isRenew:" + hasTradeNumberR);

                // The sort index is set to -1 while a trade number is still stored for the phone.
                // Otherwise it is 2 when the server sent a coupon, and the coupon also goes into
                // greetingUrl, or 3 when there is none.
                if (hasTradeNumberR) {
                    phoneBean.sortIndex = -1;
                } else {
                    if (phoneList != null && !StringUtil.isEmpty(phoneList.coupon)) {    // is coupon
                        phoneBean.sortIndex = 2;
                        phoneBean.greetingUrl = phoneList.coupon;
                    } else {    // is not coupon
                        phoneBean.sortIndex = 3;
                    }
                }

                // A -1 index leaves the row unchanged and sets no "result" extra, so receivers see
                // failure for a number that still had a trade number saved.
                if (phoneBean != null && phoneBean.sortIndex != -1) {
                    intent2.putExtra("result", true);
                    PrivateNumberTableOperation.updatePhoneBean(String.valueOf(AppDataManager.getInstance().getUserId()), phoneBean);
                }

                if (phoneBean != null) {
                    // The phone number extra is sent whichever index was chosen. The trade number
                    // tied to this phone's plan code and name is then deleted.
                    intent2.putExtra("phone_number", phoneBean.phoneNumber);

                    // 删除数据库里面的trade no
                    PrivateNumberTableOperation.deleteTradeNo(phoneBean.planCode, phoneBean.planName);
                }
            } else {    // 没找到对应的号码
                // When no local row matches, orderStatus 3 is sent and every saved trade number of
                // the user is cleared, not just one.
                intent2.putExtra("orderStatus", 3);

                // 删除所有的trade no
                PrivateNumberTableOperation.deleteTradeNosByUserId(String.valueOf(AppDataManager.getInstance().getUserId()));
            }

            // Cookie and decoded tag are added last, so this broadcast carries the real tag rather
            // than the packed one.
            intent2.putExtra("cmdCookie", (int) cmdCookie);
            intent2.putExtra("command_tag", commandTag);

            AppDataManager.getInstance().getContext().sendBroadcast(intent2);
        }

        // Local tables are rewritten only on success with a nonzero user id. A zero user id skips
        // storage but the broadcast below is still sent.
        if (errCode == 0 && AppDataManager.getInstance().getUserId() != 0) {
            if (phoneList != null && phoneList.a_phone_list != null) {

                if (phoneList != null) {
                    Logger.info("OnGetPrivateNumberListResponse2", "phoneList.coupon:" + phoneList.coupon);
                }
                Logger.info("OnGetPrivateNumberListResponse", "a_phone_list.size:" + phoneList.a_phone_list.size());
                // Stores the server list under the current user id, then adds any new entries to
                // the virtual number table and schedules expiry alarms from the same list.
                PrivateNumberTableOperation.insertPhones(String.valueOf(AppDataManager.getInstance().getUserId()), phoneList.a_phone_list, false, true);

                // 插入到virtual number列表
                VirtualNumberDao.insertIfAbsent(phoneList.a_phone_list);

                // schedule alarms for the phone numbers
                PhoneExpireAlarmScheduler phoneExpireAlarmScheduler = new PhoneExpireAlarmScheduler();
                phoneExpireAlarmScheduler.scheduleAlarms(phoneList.a_phone_list);
            } else {

                if (phoneList != null) {
                    Logger.info("OnGetPrivateNumberListResponse1", "phoneList.coupon:" + phoneList.coupon);
                }
                Logger.info("OnGetPrivateNumberListResponse", "a_phone_list.size: 0");
                // An empty list is passed rather than skipping the call, so the same insert runs
                // for an account with no numbers. The secretary alarm check runs only in this
                // empty branch.
                PrivateNumberTableOperation.insertPhones(String.valueOf(AppDataManager.getInstance().getUserId()), new ArrayList<>(), false, true);
                // notify secretary for the empty phone number list
                SecretaryNotifier.checkVirtualNumberAlarms(AppDataManager.getInstance().getContext());
            }

            // The status update runs after either branch and covers all of the user's stored
            // phones.
            PrivateNumberTableOperation.updateAllPhoneStatus(String.valueOf(AppDataManager.getInstance().getUserId()));
        }
        // Sent for every response, success or not, and after the table writes above, so receivers
        // that read the tables see the new rows.
        Intent intent = new Intent("ws.cysano.im.model.constant.GET_MY_PRIVATE_NUMBERS");
        intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
        intent.putExtra("cmdCookie", (int) cmdCookie);
        intent.putExtra("command_tag", commandTag);
        intent.putExtra("result", (errCode == 0));
        intent.putExtra("errCode", errCode);
        AppDataManager.getInstance().getContext().sendBroadcast(intent);

        // The tag compared here may be the one decoded from a packed cookie above.
        if (22 == commandTag) {
            GiftPhoneNumberManager.getInstance().onGetPrivateNumberListCallBack(commandTag, errCode, cmdCookie);
        }

        writeLog("OnGetPrivateNumberListResponse", errCode, errReason);

        return errCode == 0;
    }

    @Override
    public boolean OnPrivateNumberSettingResponse(long cmdCookie, int CmdTag, int errCode, String errReason) {

        Intent intent = new Intent("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
        intent.putExtra("cmdCookie", (int) cmdCookie);
        intent.putExtra("command_tag", CmdTag);
        // The boolean outcome travels under the key "param_staus", which receivers must use as
        // spelled.
        intent.putExtra("param_staus", errCode == 0);
        intent.putExtra("errCode", errCode);
        AppDataManager.getInstance().getContext().sendBroadcast(intent);

        writeLog("OnPrivateNumberSettingResponse", errCode, errReason);

        return errCode == 0;
    }

    @Override
    public boolean OnGetVirtualProductListResponse(long cmdCookie, int commandTag, int errCode, String errReason,
                                                   GetVirtualProductResponse response) {

        // These counts are only logged. The multi-country plan list is never copied into the
        // broadcast.
        if (null != response && null != response.selfProductList) {
            Logger.info("OnGetVirtualProductListResponse", "old product num:" + (response.selfProductList.isEmpty() ? 0 : response.selfProductList.size()));

        }
        if (null != response && null != response.multiCountryPlanList) {
            Logger.info("OnGetVirtualProductListResponse", "old product num:" + response.multiCountryPlanList.size());
        } else {
            Logger.info("OnGetVirtualProductListResponse", "old product num: 0");
        }
        Intent intent = new Intent("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
        intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
        intent.putExtra("errCode", errCode);
        intent.putExtra("command_tag", commandTag);

        ArrayList<VirtualProductBean> productList = new ArrayList<>();

        try {
            // decode the signed braintree info
            byte[] decode = Base64Encoder.decodeBase64(response.braintreeInfo);
            byte[] signedInfo = Base64Encoder.decryptWithPublicKey(decode, SignatureConfig.signKey);
            String strSignedInfo = new String(signedInfo);

            Logger.info("OnGetVirtualProductListResponse",
                    "commandTag:" + commandTag + ", errCode:" + errCode + ", dtProductList.selfProductList" + response.selfProductList.size() + ", Info is null:" + StringUtil.isEmpty(strSignedInfo));

            // Products and the decoded info are attached only when the self product list is not
            // empty. This condition does not look at errCode.
            if (!(response == null || response.selfProductList == null || response.selfProductList.size() <= 0)) {
                for (VirtualProduct product : response.selfProductList) {
                    VirtualProductBean curProductBean = new VirtualProductBean();

                    // Fields are copied one by one, so a field added to VirtualProduct reaches
                    // receivers only if it is also copied here.
                    curProductBean.productId = product.productId;
                    curProductBean.name = product.name;
                    curProductBean.enum_virtual_product_type = product.enum_virtual_product_type;
                    curProductBean.isoCountryCode = product.isoCountryCode;
                    curProductBean.amount = product.amount;
                    curProductBean.subject = product.subject;
                    curProductBean.description = product.description;
                    curProductBean.currency = product.currency;
                    curProductBean.price = product.price;
                    curProductBean.minutes = product.minutes;
                    curProductBean.texts = product.texts;
                    curProductBean.expiration = product.expiration;
                    curProductBean.callScope = product.callScope;
                    curProductBean.textScope = product.textScope;
                    curProductBean.countryCodeScope = product.countryCodeScope;
                    curProductBean.textsArrays = product.textsArrays;
                    curProductBean.minutesArrays = product.minutesArrays;

                    productList.add(curProductBean);
                }

                intent.putExtra("product_list", productList);
                intent.putExtra("braintreeInfo", strSignedInfo);
            }
        } catch (Exception e) {
            // Any exception from decoding, decryption or copying drops both extras. The broadcast
            // below still goes out with errCode and tag.
            Logger.info("OnGetVirtualProductListResponse", "Exception error---->" + e.toString());
            e.printStackTrace();
        }

        AppDataManager.getInstance().getContext().sendBroadcast(intent);

        writeLog("OnGetVirtualProductListResponse", errCode, errReason);

        return errCode == 0;
    }

    @Override
    public boolean OnOrderVoicemailResponse(long cmdCookie, int CmdTag, int errCode, String errReason,
                                            String phoneNumber, double balance) {
        // Only reports success. The phone number and balance arguments are not used.
        return errCode == 0;
    }

    @Override
    public boolean OnGetMyBalanceResponse(long cmdCookie, int commandTag, int errCode, String errReason,
                                          MyBalanceInfo myBalanceInfo) {
        boolean ret = true;

        Intent intent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        Context context = AppDataManager.getInstance().getContext();
        intent.setPackage(context.getPackageName());
        intent.putExtra("cmdCookie", (int) cmdCookie);
        intent.putExtra("command_tag", commandTag);
        intent.putExtra("errCode", errCode);

        if (errCode == 0) {
            // On success the cloud packages are saved and the call plans written before the
            // broadcast, so receivers can read fresh local data.
            CloudPackageSettings.saveCloudPackage(context, myBalanceInfo.validPackageList, myBalanceInfo.expiredPackageList);

            intent.putExtra("result", true);

            // save CallPlans to local DB
            if (null == myBalanceInfo.thePlansList) {
                Logger.info(TAG, "OnGetMyBalanceResponse, no plan");
                // A missing plan list is written as an empty list, so the same insert runs with
                // nothing to store.
                PrivateNumberTableOperation.insertCallPlans(String.valueOf(AppDataManager.getInstance().getUserId()), new ArrayList<>(), true);
            } else {
                Logger.info(TAG, "OnGetMyBalanceResponse, plan num:" + myBalanceInfo.thePlansList.size());

                // Converts the plans in place before they are stored, so the stored rows hold the
                // converted form.
                myBalanceInfo.convertIosSubPlan();

                PrivateNumberTableOperation.insertCallPlans(String.valueOf(AppDataManager.getInstance().getUserId()), myBalanceInfo.thePlansList, true);

                // The secretary alarm check runs only when a plan list was received.
                SecretaryNotifier.checkVirtualNumberAlarms(AppDataManager.getInstance().getContext());
            }

            // Phone statuses are recomputed after the plans are stored, in either branch.
            PrivateNumberTableOperation.updateAllPhoneStatus(String.valueOf(AppDataManager.getInstance().getUserId()));
        }

        AppDataManager.getInstance().getContext().sendBroadcast(intent);

        // The gift manager hears every balance response, including failures, after the broadcast.
        GiftPhoneNumberManager.getInstance().onGetMyBalanceCallBack(commandTag, errCode, cmdCookie);

        writeLog("OnGetMyBalanceResponse", errCode, errReason);

        ret = errCode == 0;

        return ret;
    }


    @Override
    public boolean OnApplyPSTNCallRequestResponse(long cmdCookie, int commandTag, int errCode, String errReason,
                                                  ApplyPSTNCallRequestResponse dtPSTNCallResp) {

        Logger.info("OnApplyPSTNCallRequestResponse", "errCode:" + errCode);

        boolean ret = true;

        // Codes are checked in order. 431 reports a refused call, 4 an ended call, and a missing
        // pgsList a failed call. The two code checks come before the payload is read.
        if (errCode == 431) {
            Logger.info("OnApplyPSTNCallRequestResponse", "need recharge");
            PstnMessageHandler pstnMessageHandler = new PstnMessageHandler();
            pstnMessageHandler.notifyCallRefused();
            ret = false;
        } else if (errCode == 4) {
            Logger.info("OnApplyPSTNCallRequestResponse", "phone number blocked");
            PstnMessageHandler pstnMessageHandler = new PstnMessageHandler();
            pstnMessageHandler.notifyCallEnded();
            ret = false;
        } else if (null == dtPSTNCallResp.pgsList) {
            Logger.info("OnApplyPSTNCallRequestResponse", "pgsList is null");
            PstnMessageHandler pstnMessageHandler = new PstnMessageHandler();
            pstnMessageHandler.notifyCallFailed();
            ret = false;
        } else {
            // Only the first PGS entry is used. The call continues only with a positive
            // transaction id and a non-empty agent id. Anything else reports failure.
            PSTNPGSInfo pgsInfo = dtPSTNCallResp.pgsList.get(0);
            if (dtPSTNCallResp.transactionId > 0 && pgsInfo.agentId.length() > 0) {
                SessionRecord session = AppDataManager.getInstance().pstnCall;

                // The transaction id is stored on the shared session even when errCode is nonzero.
                // Only the record building below needs success.
                session.transactionId = dtPSTNCallResp.transactionId;

                if (errCode == 0) {
                    PrivateNumberRecord pn = new PrivateNumberRecord();

                    // The record's fields are reused to carry call data. Several numeric fields
                    // hold the length of the string set beside them, for example countryCode is
                    // the length of the fixed string put into areaCode.
                    pn.version = 5;
                    pn.countryCode = "com.kexing.im".length();
                    pn.areaCode = "com.kexing.im";
                    pn.payType = 2;
                    pn.payYears = 1;
                    pn.providerId = 0;

                    // 主叫Callernumber位
                    String callerNumber = session.hostName;

                    // If formatting returns null, phoneNumber and numberType keep their defaults
                    // and the request is still encoded and sent.
                    String formattedCallerNumber = new VirtualNumberHelper().getFormattedNumber(callerNumber);
                    if (null != formattedCallerNumber) {
                        pn.phoneNumber = formattedCallerNumber;
                        pn.numberType = formattedCallerNumber.length();
                    } else {
                        Logger.error(TAG, "callernumber is null");
                    }

                    // 主叫UserId位
                    pn.createdTime = AppDataManager.getInstance().getCurrentUser().userId;

                    // primaryFlag is 1 only when the device locale's country is "CN", compared
                    // ignoring case.
                    if ("CN".equalsIgnoreCase(AppDataManager.getInstance().getContext().getResources().getConfiguration().locale.getCountry())) {
                        pn.primaryFlag = 1;
                    } else {
                        pn.primaryFlag = 0;
                    }

                    // The first SIP provider supplies the callee fields: its destination code and
                    // remaining digits are joined with "|", and statusCode takes that string's
                    // length.
                    SIPProviderInfo sipInfo = pgsInfo.sipProviderList.get(0);
                    // 被叫位
                    pn.displayName = sipInfo.phoneInfo.destCode + "|" + sipInfo.phoneInfo.remainNum;
                    pn.statusCode = pn.displayName.length();

                    // expireTime carries the transaction id, and serviceName the security token
                    // with its length in errorCode.
                    pn.expireTime = dtPSTNCallResp.transactionId;

                    pn.serviceName = dtPSTNCallResp.securityToken;
                    pn.errorCode = pn.serviceName.length();

                    // The balance is scaled by 10000 and truncated, so 1.23456 becomes 12345.
                    pn.balanceTime = (long) (dtPSTNCallResp.balance * 10000);

                    // Both notify settings are narrowed to short, keeping only their low 16 bits.
                    pn.flagA = (short) dtPSTNCallResp.pgsCfgTimeToNotifyCharge;

                    pn.flagB = (short) dtPSTNCallResp.pgsCfgTimeToNotifyBalanceExhausted;

                    pn.flagD = 1;

                    // The first provider's country code is parsed from text into an int.
                    pn.countA = Integer.valueOf(sipInfo.phoneInfo.countryCode);

                    pn.countB = 1;

                    pn.flagE = 0;

                    // The provider count is stored as a byte. The loop below adds one code record
                    // per provider.
                    pn.count = (byte) pgsInfo.sipProviderList.size();

                    // Session Code Records
                    int sipProviderNumber = pgsInfo.sipProviderList.size();
                    for (int i = 0; i < sipProviderNumber; i++) {
                        CodeRecord codeRecord = new CodeRecord();

                        SIPProviderInfo sipProviderInfo = pgsInfo.sipProviderList.get(i);

                        // Each code record pairs the server address with its length and the full
                        // number with its length. The codec is narrowed to short.
                        codeRecord.orderTime = sipProviderInfo.sipId;
                        codeRecord.areaCode = sipProviderInfo.sipServerAddress;
                        codeRecord.countryCode = sipProviderInfo.sipServerAddress.length();
                        codeRecord.phoneNumber = sipProviderInfo.phoneInfo.fullNumber;
                        codeRecord.payType = sipProviderInfo.phoneInfo.fullNumber.length();
                        codeRecord.providerId = (short) sipProviderInfo.codec;

                        pn.numberList.add(codeRecord);
                    }

                    VirtualNumberCodec codec = new VirtualNumberCodec();
                    Jucore nc = Jucore.getInstance();
                    // A message id is taken from the Jucore message instance, and the same id is
                    // given to both the encoder and the sender.
                    long messageID = nc.getMessageInstance().AllocMessageID();
                    String content = codec.encodeCallRequest(pn, messageID);

                    // 把dataserverid从agentid中取出来
                    long jucoreServerDataID = 0;
                    try {
                        // agentId holds the data server id as decimal digits. A value that does
                        // not parse reports a failed call and returns false at once.
                        jucoreServerDataID = Long.parseLong(pgsInfo.agentId);
                    } catch (Exception e) {
                        PstnMessageHandler pstnMessageHandler = new PstnMessageHandler();
                        pstnMessageHandler.notifyCallFailed();
                        return false;
                    }
                    // A zero id sends nothing, yet ret still becomes true below when errCode is
                    // zero.
                    if (jucoreServerDataID != 0) {
                        PstnCallSender pstnCallSender = new PstnCallSender();
                        pstnCallSender.sendCallRequest(content, messageID, jucoreServerDataID, dtPSTNCallResp.transactionId, 8);
                    }
                }
                ret = (errCode == 0);
            } else {
                PstnMessageHandler pstnMessageHandler = new PstnMessageHandler();
                pstnMessageHandler.notifyCallFailed();
                ret = false;
            }
        }

        return ret;
    }

    @Override
    public boolean OnTrialCallplanResponse(long cmdCookie, int commandTag, int errCode, String errReason,
                                           Vector<Callplan> callPlans) {
        Intent intent;
        // Gift trials leave the free chance count alone. A successful normal trial sets it to
        // zero.
        if (22 == commandTag) {
            intent = new Intent("ws.cysano.im.model.constant.GIFT_TRIAL_PRIVATE_NUMBER");
        } else {
            intent = new Intent("ws.cysano.im.model.constant.TRIAL_PRIVATE_NUMBER");
            if (errCode == 0) {
                FreeChanceManager.setFreeChance(0);
            }
        }

        intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
        intent.putExtra("errCode", errCode);

        if (errCode == 0) {
            intent.putExtra("result", true);

            // Plans are saved only on success. The last flag here is false, while the balance
            // handler passes true.
            PrivateNumberTableOperation.insertCallPlans(String.valueOf(AppDataManager.getInstance().getUserId()), callPlans, false);
        }

        AppDataManager.getInstance().getContext().sendBroadcast(intent);

        // The gift manager is told about every trial response after the broadcast.
        GiftPhoneNumberManager.getInstance().onTrialCallPlanCallBack(commandTag, errCode, cmdCookie);

        writeLog("OnTrialCallplanResponse", errCode, errReason);

        return errCode == 0;
    }

    @Override
    public boolean OnGetSMSGatewayResponse(long cmdCookie, int commandTag, int errCode, String errReason,
                                           GetSMSGatewayResponse getSMSGatewayResponse) {
        if (getSMSGatewayResponse != null) {
            if (errCode == 0 && getSMSGatewayResponse.gatewayList != null) {
                // Only the first gateway in the list is used. A null first entry returns false
                // without touching storage.
                SMSGatewayItem gatewayItem = getSMSGatewayResponse.gatewayList.get(0);

                if (gatewayItem == null) return false;

                VirtualNumberGateway gw = new VirtualNumberGateway();
                // Primary and backup gateway values go into the gateway fields exactly as mapped
                // here.
                gw.gatewayId = gatewayItem.gatewayPrimary;
                gw.phone = gatewayItem.gatewayPrimaryPids;
                gw.virtualNumberId = gatewayItem.gatewayBackup;
                gw.authority = gatewayItem.gatewayBackupPids;

                // "|" separators are removed, so "12|345" becomes "12345". An empty number is
                // stored as "".
                String phoneNumber = StringUtil.isEmpty(gatewayItem.phoneNumber) ? "" : gatewayItem.phoneNumber.replace("|", "");

                boolean r = VirtualNumberDao.updateGateway(gw, phoneNumber);

                // Falls back to inserting a gateway row only when the update returns false.
                if (!r) {
                    VirtualNumberDao.insertGateway(gw, true, phoneNumber);
                }
            }

            // With a response present, the result is whether errCode is zero. A null response
            // returns false.
            return (errCode == 0);
        }

        return false;
    }

    @Override
    public boolean SetVirtuanNumberSMSKey(byte[] smsKey) {
        // The key is kept in a static field on KexinApp. The method returns false whatever the
        // key.
        KexinApp.keyCache = smsKey;

        return false;
    }

    /**
     * Shared log helper: code 0 is logged as info, and any other code as an error with its code
     * and reason.
     */
    private void writeLog(String cmd, int errCode, String errReason) {
        if (errCode == 0) {
            Logger.info(TAG, cmd + " success");
        } else {
            Logger.error(TAG, cmd + " faiulure. errCode:" + errCode + " = errReason: " + errReason);
        }
    }

    @Override
    public boolean OnUdpPingConfirm(int index, int origin, int failed) {
        if (index < 200) {// only indexes below 200 are recorded
            PingRecord pr = new PingRecord();

            pr.requestTag = index;
            // The parameters map to differently named fields: origin becomes startTick and failed
            // becomes responseArrivalTick.
            pr.startTick = origin;
            pr.responseArrivalTick = failed;

            // The index is used directly as the array slot, so a later confirm with the same index
            // replaces the earlier record.
            CMNetworkQulityMonitor.pingRecords[index] = pr;
        }

        // Returns false after every confirm, whether or not it was recorded.
        return false;
    }

    @Override
    public boolean OnResignCallRecordURLResponse(long cmdCookie, int commandTag, int errCode, String errReason,
                                                 ResignCallRecordURLResponse resignCallUrlRecordResponse) {
        Logger.info("VirtualNumberCallback", "OnResignCallRecordURLResponse");

        // The command tag carries the chat message's id in this response.
        ChatGroupMessage msg = ChatGroupMessageTableOperation.findById(null, commandTag);

        // Runs whenever the message exists, before errCode is checked, so the group lookup
        // happens on failed responses too.
        ChatGroup group = msg != null ? ChatGroupDao.getChatGroupById(null, msg.chatGroupId) : null;

        // Download and duration update need success plus a found message and group. In any other
        // case nothing changes.
        if (errCode == 0 && msg != null && group != null) {
            Context context = AppDataManager.getInstance().getContext();

            VoiceMailDownloader downloader = new VoiceMailDownloader(
                    resignCallUrlRecordResponse.recordInfo.url, msg.id, group.authorityId, msg.jucoreMsgId);
            // The download starts before the duration is written as text into column "data3", so a
            // duration of 42 is stored as "42".
            downloader.startDownload();

            // update db
            ChatGroupMessageTableOperation.updateTextFieldById(context,
                    msg.id, "" + resignCallUrlRecordResponse.recordInfo.duration, "data3");
        }

        // Returns false every time, whatever the outcome.
        return false;
    }
}
