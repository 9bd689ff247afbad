/*
 * Runs a one-time free trial of a private phone number after the user leaves a number page.
 * onBackPressed starts either a selected-number trial, which orders pendingCode, or a random
 * trial, which first requests a number list for the user's city and orders its first entry. Each
 * success moves state on: 1 (list), 2 (order), 3 (trial call plan), 4 (private number list), 5
 * (balance). Every request carries version as its cookie, and every callback except
 * onGetPrivateNumberListCallBack drops answers whose cookie differs, so bumping version voids
 * replies still in flight. A 20-second GiftTimeoutTask retries or fails a trial stuck in states 1
 * to 3, and reset returns the manager to idle.
 */
package ws.cysano.im.model.virtual_number.gift;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderPrivateNumberParam;
import ws.cysano.im.database3.CountryCodeDatabase;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.privatenumber.bean.OrderPrivateNumberResultBean;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.privatenumber.GiftPhoneNumberAlertActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class GiftPhoneNumberManager {
    /**
     * Created lazily by getInstance. Every caller shares this one instance and all of its fields.
     */
    private static GiftPhoneNumberManager instance;

    /**
     * Number of trial chances left, filled from settings by FreeChanceManager. onBackPressed
     * starts a trial only while it is above zero, and a successful trial sets it to 0.
     */
    public int freeChance;

    /**
     * Trial step: 0 idle, 1 number list requested, 2 order sent, 3 trial call plan requested, 4
     * private number list requested, 5 balance requested. isIdle and GiftTimeoutTask treat 1 to 3
     * as still in progress.
     */
    public int state;

    public boolean randomEntered = false; // whether user has enter the random phone number page

    public boolean selectedEntered = false; // whether user has enter the selected phone number page

    /**
     * reset sets it back to 0. onBackPressed starts no new trial while it is non-zero, and order
     * and trial call successes advance the trial only while it is 1.
     */
    private int status; // set to 1 once a gift trial has been started

    /**
     * Cookie sent with every request and captured by each timeout task. Callbacks and the task
     * compare against it to ignore work from an earlier attempt. reset wraps it to 0 once it
     * passes 100.
     */
    public int version;

    /**
     * At most one pending timeout. startTimer does nothing while this is set, so it must be
     * cancelled before a new timeout can be scheduled.
     */
    private Timer timer;

    /**
     * Taken from AppDataManager once, when the singleton is built.
     */
    private Context context;

    /**
     * 0 none, 1 selected-number trial, 2 random trial. retryTrial retries only type 2.
     */
    public int trialType = 0;

    /**
     * Retries used in the current trial. randomAgain allows one, and reset clears it.
     */
    public int retryCount = 0;

    /**
     * reset does not clear this, so randomAgain may reuse a list stored by an earlier attempt.
     */
    private ArrayList<CodeBean> codeList;  // phone number list

    public CodeBean selectedCode; // the phone number for ordering

    /**
     * Display name picked in orderNumber and reused by saveTrialPhoneNumber, so the saved record
     * carries the same name as the order.
     */
    private String orderName;

    /**
     * Codes for the user's city, set by loadCityCodes. Only the first entry's area code is sent;
     * the list size picks the last argument of the list request.
     */
    private ArrayList<CodeBean> cityCodeList;

    /**
     * Number that the selected-number trial orders. reset clears it.
     */
    public CodeBean pendingCode;

    private HashMap<Integer, Boolean> errorFlags = new HashMap<>();

    private GiftPhoneNumberManager() {
        Context mContext = AppDataManager.peekInstance().getContext();
        context = mContext;
    }

    public static GiftPhoneNumberManager getInstance() {
        if (instance == null) {
            instance = new GiftPhoneNumberManager();
        }
        return instance;
    }

    /**
     * Cancels the timeout and bumps version before clearing the rest, so any reply or timer task
     * tied to the old version is ignored. codeList, cityCodeList, selectedCode and freeChance are
     * left as they are.
     */
    public void reset() {
        cancelTimer();
        incrementVersion();
        state = 0;
        status = 0;
        resetFlags();
        trialType = 0;
        retryCount = 0;
        pendingCode = null;

        // Example: version 100 becomes 101 in the increment above and is set back to 0 here.
        if (version > 100) {
            Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "version 100 :" + version);
            version = 0;
        }
    }

    public void resetFlags() {
        randomEntered = false;
        selectedEntered = false;
    }

    public void incrementVersion() {
        version++;
    }

    /**
     * True when a private number is already stored locally. onBackPressed offers no trial in that
     * case.
     */
    public boolean isConnected() {
        return PrivateNumberTableOperation.hasPrivateNumber();
    }

    /**
     * Any non-zero value in the setting enables the automatic trial.
     */
    public boolean isAutoRandomTrialEnabled() {
        return SettingDao.getIntSetting("autoTrialRandomNumEnabled", context) != 0;
    }

    public boolean isAutoSelectedTrialEnabled() {
        return SettingDao.getIntSetting("autoTrialSelectedNumEnabled", context) != 0;
    }

    /**
     * The task captures the current version. Callers bump version first, so the task acts only for
     * the attempt that started it.
     */
    public void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new GiftTimeoutTask(version, context), 20000L);
            Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "start timer = " + version);
        }
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Resets before broadcasting, so the manager is already idle when receivers react. Within this
     * class it is used only before the trial call plan succeeds; failTrialWithoutTip covers the
     * later steps.
     */
    public void failTrialWithTip() {
        reset();
        BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.GIFT_TRIAL_ERROR", context);
    }

    public void failTrialWithoutTip() {
        reset();
        BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.GIFT_TRIAL_ERROR_NO_TIP", context);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an Activity.
     */
    public void openAlertActivity() {
        Intent intent = new Intent();
        intent.setClass(context, GiftPhoneNumberAlertActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * whether gift phone number state machine has finished
     */
    public boolean isIdle() {
        // States 4 and 5 come after the trial call plan succeeded, so they count as finished and
        // reset the manager as a side effect. State 0 and any other value count as idle.
        boolean result = true;
        if (1 == state
                || 2 == state
                || 3 == state) {
            result = false;
        } else if (4 == state
                || 5 == state) {
            reset();
            result = true;
        }
        return result;
    }

    /**
     * Decides whether leaving a number page starts a trial. Nothing starts when the app is not
     * connected, a trial is already running, no page was entered, no chances are left, or a
     * private number exists; all of these except the no-page case clear the entered flags. If
     * chances remain but no enabled trial matches the entered page, nothing happens and the flags
     * are kept.
     */
    public void onBackPressed() {
        AppDataManager app = AppDataManager.peekInstance();

        if (app.connected) {
            if (status != 0) {
                Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "*********** status invalid = " + status);
                resetFlags();
                return;
            }

            if (randomEntered || selectedEntered) {
                if (freeChance > 0 && !isConnected()) {
                    // The selected-number trial is checked first, so it wins when both pages were
                    // entered and both trials are enabled.
                    if (isAutoSelectedTrialEnabled() && selectedEntered) {
                        AnalyticsReporter.sendEvent(context, "Private Number Trial Gift",
                                "phone_numbers_click_back_go_trial_selected", null, 0L);

                        openAlertActivity();
                        // version is bumped before startTimer and the request, so the timeout task
                        // and the request share the new cookie.
                        incrementVersion();
                        trialType = 1;
                        status = 1;
                        startTimer();
                        // pendingCode may be null. In that case orderNumber sends nothing and
                        // leaves state at 2; the timeout task then calls retryTrial, which fails a
                        // type 1 trial with a tip.
                        orderNumber(pendingCode, version);
                    } else if (isAutoRandomTrialEnabled() && randomEntered) {
                        // The random trial needs city codes from the saved ip2LocCityName setting.
                        // Without them nothing starts and the entered flags stay set.
                        if (loadCityCodes()) {
                            AnalyticsReporter.sendEvent(context, "Private Number Trial Gift",
                                    "phone_numbers_click_back_go_trial_random", null, 0L);

                            openAlertActivity();
                            incrementVersion();
                            trialType = 2;
                            status = 1;
                            startTimer();
                            requestRandomNumberList(version);
                        }
                    }
                } else {
                    Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "no freeChance Or has phone number");
                    AnalyticsReporter.sendEvent(context, "Private Number Trial Gift",
                            "phone_numbers_click_back_no_trial", null, 0L);
                    resetFlags();
                }
            } else {
                Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "no enter activity");
            }
        } else {
            Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "*********** disconnect");
            resetFlags();
        }
    }

    /**
     * Reached after a failed order or trial call plan and from the timeout task.
     */
    public void retryTrial() {
        // only the random trial is retried
        if (2 == trialType) {
            incrementVersion();
            // The old timer is cancelled first because startTimer does nothing while a timer
            // exists. The new task carries the version bumped just above.
            cancelTimer();
            startTimer();
            randomAgain();
        } else {
            failTrialWithTip();
        }
    }

    /**
     * Makes the single allowed retry. With no stored list it requests a new one; with two or more
     * numbers it orders the second, since the first is the one onPhoneNumberListCallBack ordered;
     * otherwise the trial fails. Any later call in the same trial fails, because retryCount is
     * already 1.
     */
    public void randomAgain() {
        if (retryCount < 1) {
            retryCount++;
            Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "random again!!!");
            if (codeList == null || codeList.isEmpty()) {
                requestRandomNumberList(version);
            } else {
                if (codeList.size() > 1) {
                    Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "has codes list");
                    BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.GIFT_TRIAL_SHOW_CLOSE_BTN", context);

                    CodeBean code = codeList.get(1);
                    orderNumber(code, version);
                } else {
                    failTrialWithTip();
                }
            }
        } else {
            failTrialWithTip();
        }
    }

    /**
     * Sets state to 1 even when no request goes out. With no city codes nothing is sent, and only
     * the timeout task moves the trial on. 22 is the session id that each request here sends and
     * each callback checks.
     */
    public void requestRandomNumberList(long cookie) {
        state = 1;

        if (cityCodeList != null && !cityCodeList.isEmpty()) {
            CodeBean cityCode = cityCodeList.get(0);

            Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "getPrivatePhoneNumberListForRandom :: cmdcookie = " + cookie);
            AnalyticsReporter.sendEvent(context, "Private Number Trial Gift",
                    "trial_private_number_getnumberlist_request", null, 0L);

            // Only the first city's area code is sent. The last argument is 1 when more than one
            // city code was found and 0 for exactly one.
            Jucore.getInstance().getVirtualNumberInst().RequestPrivateNumber(cookie, 22,
                    1, cityCode.areaCode, -1, new Vector<String>(), cityCodeList.size() != 1 ? 1 : 0);
        }
    }

    /**
     * Get City name of user ip address, find CodeBean list by city name and save.
     * This is to prepare for request phone number list by city name.
     */
    public boolean loadCityCodes() {
        // On failure cityCodeList keeps whatever an earlier call stored. The local context shadows
        // the field.
        boolean result = false;
        Context context = AppDataManager.peekInstance().getContext();
        String cityName = SettingDao.getSetting("ip2LocCityName", context);
        if (!StringUtil.isEmpty(cityName)) {
            ArrayList<CodeBean> list = CountryCodeDatabase.getInstance().findCodesByArea(cityName);
            if (list == null || list.isEmpty()) {
                Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "cityName CodeBean list null.cityName = NN" + cityName);
            } else {
                cityCodeList = list;
                result = true;
            }
        } else {
            Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "city name null");
        }
        return result;
    }

    /**
     * Answers whose cookie differs from version belong to an abandoned attempt and are dropped. A
     * failed or empty list ends the trial at once, without the retry that order and trial call
     * errors get. Otherwise the list is kept for randomAgain and its first number is ordered.
     */
    public void onPhoneNumberListCallBack(int sessionId, int errorCode,
                                          ArrayList<CodeBean> codeList, long cmdCookie) {
        if (22 == sessionId) {
            if (cmdCookie != version) {
                Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "onPrivatePhoneNumberListCallBack call misMatch !!! version = " + version + " cookie = " + cmdCookie);
                return;
            }

            Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "onPrivatePhoneNumberListCallBack :: status = " + status + " version = " + cmdCookie + " error = " + errorCode);

            if (errorCode == 0) {
                AnalyticsReporter.sendEvent(context, "Private Number Trial Gift",
                        "trial_private_number_getnumberlist_success", null, 0L);

                if (codeList == null || codeList.isEmpty()) {
                    failTrialWithTip();
                } else {
                    Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "onPrivatePhoneNumberListCallBack  phone number list size = " + codeList.size());
                    this.codeList = codeList;
                    CodeBean code = this.codeList.get(0);
                    orderNumber(code, cmdCookie);
                }
            } else {
                AnalyticsReporter.sendEvent(context, "Private Number Trial Gift",
                        "trial_private_number_getnumberlist_fail", null, 0L);

                failTrialWithTip();
            }
        }
    }

    /**
     * Sets state to 2 and selectedCode even when code is null or the call throws, so such a trial
     * waits in state 2 until the timeout task retries it. The display name goes into orderName for
     * the record saved after a successful trial.
     */
    public void orderNumber(CodeBean code, long cookie) {
        state = 2;
        selectedCode = code;

        if (code != null) {
            orderName = PrivateNumberTableOperation.getDefaultDisplayName();
            try {
                OrderPrivateNumberParam param = new OrderPrivateNumberParam();
                param.countryCode = code.countryCode;
                param.areaCode = code.areaCode;
                param.phoneNumber = code.phoneNumber;
                param.phoneType = code.phoneType;
                param.payType = 1;
                param.payYears = 0;
                param.primaryFlag = 1;
                param.displayName = orderName;
                Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "orderNumber :: phoneNumber = " + code.phoneNumber
                        + " cmdCookie = " + cookie);
                AnalyticsReporter.sendEvent(context, "Private Number Trial Gift",
                        "trial_private_number_order_request", null, 0L);

                Jucore.getInstance().getVirtualNumberInst().OrderPrivateNumber(cookie, 22, param);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("RandomOrSelectedPhoneNumberGiftSingleton", e.getMessage());
            }
        }
    }

    /**
     * After a matching, successful order, the trial call plan is requested only when status is 1;
     * otherwise state stays at 2. An order error goes to retryTrial.
     */
    public void onOrderNumberCallBack(int sessionId, int errorCode, OrderPrivateNumberResultBean object, long cmdCookie) {
        if (22 == sessionId) {
            if (cmdCookie != version) {
                Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "onOrderNumber call misMatch !!! version = " + version + " cookie = " + cmdCookie);
                return;
            }

            Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "onOrderNumberCallBack :: status = " + status + " version = " + cmdCookie + " error = " + errorCode);
            if (errorCode == 0) {
                AnalyticsReporter.sendEvent(context, "Private Number Trial Gift",
                        "trial_private_number_order_success", null, 0L);

                if (status == 1) {
                    requestTrialCall(cmdCookie);
                }
            } else {
                AnalyticsReporter.sendEvent(context, "Private Number Trial Gift",
                        "trial_private_number_order_fail", null, 0L);
                retryTrial();
            }
        }
    }

    /**
     * Uses selectedCode, the number just ordered. With no selectedCode nothing is sent and state
     * stays at 2.
     */
    public void requestTrialCall(long cookie) {
        if (selectedCode != null) {
            try {
                state = 3;
                Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "trialCallPlan :: cmdcookie = " + cookie);
                AnalyticsReporter.sendEvent(context, "Private Number Trial Gift",
                        "trial_private_number_trial_request", null, 0L);

                Jucore.getInstance().getVirtualNumberInst().TrialCallPlan(cookie, 22, selectedCode.phoneNumber);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("RandomOrSelectedPhoneNumberGiftSingleton", e.getMessage());
            }
        }
    }

    /**
     * The timer is cancelled on any matching answer. On success, steps 4 and 5 run without a
     * timeout; on failure, retryTrial starts a fresh timeout for a random trial.
     */
    public void onTrialCallPlanCallBack(int sessionId, int errorCode, long cmdCookie) {
        if (22 == sessionId) {
            if (cmdCookie != version) {
                Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "onTrialCallPlan call misMatch !!! version = " + version + " cookie = " + cmdCookie);
                return;
            }

            Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "onTrialCallPlanCallBack :: status = " + status + " version = " + cmdCookie + " error = "
                    + errorCode);
            cancelTimer();

            if (errorCode == 0) {
                AnalyticsReporter.sendEvent(context, "Private Number Trial Gift",
                        "trial_private_number_trial_success", null, 0L);

                SettingDao.saveSetting("trialPhoneNumberOrFeatureNumber", 2, context);

                if (status == 1) {
                    saveTrialPhoneNumber();
                    sendPackageDetailsBroadcast();

                    // With freeChance at 0, onBackPressed offers no further trial until
                    // FreeChanceManager loads a new count.
                    FreeChanceManager.setFreeChance(0);

                    requestPrivateNumberList(cmdCookie);
                }
            } else {
                AnalyticsReporter.sendEvent(context, "Private Number Trial Gift",
                        "trial_private_number_trial_fail", null, 0L);
                retryTrial();
            }
        }
    }

    /**
     * The success broadcast is sent before the list request, so receivers learn of the trial even
     * if this step or the balance step fails later.
     */
    public void requestPrivateNumberList(long cookie) {
        try {
            state = 4;
            BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.GIFT_TRIAL_TRIAL_CALLPLAN_SUCCESS", context);

            Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "getPrivateNumberList :: cmdCookie = " + cookie);

            Jucore.getInstance().getVirtualNumberInst().GetPrivateNumberList(cookie, 22);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("RandomOrSelectedPhoneNumberGiftSingleton", e.getMessage());
        }
    }

    /**
     * This callback does not compare the cookie with version: any session 22 answer moves on to
     * the balance request with the same cookie. Errors end the trial without a tip, since the
     * trial call plan already succeeded.
     */
    public void onGetPrivateNumberListCallBack(int sessionId, int errorCode, long cmdCookie) {
        if (22 == sessionId) {
            Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "onGetPrivateNumberList :: status = " + status + " version = "
                    + cmdCookie + " error = " + errorCode);

            if (errorCode == 0) {
                requestMyBalance(cmdCookie);
            } else {
                failTrialWithoutTip();
            }
        }
    }

    /**
     * Last request of the trial. Its answer resets the manager.
     */
    public void requestMyBalance(long cookie) {
        try {
            state = 5;
            Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "getMyBalance :: cmdCookie = " + cookie);
            Jucore.getInstance().getVirtualNumberInst().GetMyBalance(cookie, 22);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("RandomOrSelectedPhoneNumberGiftSingleton", e.getMessage());
        }
    }

    /**
     * Success resets the manager, which also bumps version, and then broadcasts that the close
     * button can be shown.
     */
    public void onGetMyBalanceCallBack(int sessionId, int errorCode, long cmdCookie) {
        if (22 == sessionId) {
            Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "onGetMyBalance :: status = " + status + " version = " + cmdCookie + " error = " + errorCode);

            if (cmdCookie != version) {
                Logger.debug("RandomOrSelectedPhoneNumberGiftSingleton", "onGetMyBalance call misMatch !!! version = " + version + " cookie = " + cmdCookie);
                return;
            }

            if (errorCode == 0) {
                AnalyticsReporter.sendEvent(context, "Private Number Trial Gift",
                        "trial_private_number_end_success", null, 0L);

                reset();
                BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.GIFT_TRIAL_SHOW_CLOSE_BTN", context);
            } else {
                failTrialWithoutTip();
            }
        }
    }

    /**
     * Saves the ordered number as the primary local record for the current user, built from
     * selectedCode and orderName. Both are set by orderNumber, so this must run after it.
     */
    private void saveTrialPhoneNumber() {
        if (selectedCode != null) {
            CodeBean code = selectedCode;

            PhoneBean record = new PhoneBean();
            record.countryCode = code.countryCode;
            record.areaCode = code.areaCode;
            record.phoneNumber = code.phoneNumber;
            record.payType = 1;
            record.sortIndex = 0;
            record.primaryFlag = true;
            record.displayName = orderName;
            record.voicemailTime = System.currentTimeMillis();
            record.serviceFlag = 0;
            record.hidden = code.enabled;
            record.providerId = code.providerId;
            // Numbers with ISO country code CA get a fixed package service id; all others get an
            // empty one.
            if (code.isoCountryName != null && code.isoCountryName.equals("CA")) {
                record.packageServiceId = "CM00001";
            } else {
                record.packageServiceId = "";
            }

            String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
            PrivateNumberTableOperation.insertTradeNo2(userId, record);
        }
    }

    /**
     * setPackage limits delivery to receivers inside this app, and result=true reports success.
     */
    private void sendPackageDetailsBroadcast() {
        Intent intent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        intent.setPackage(context.getPackageName());
        intent.putExtra("result", true);
        context.sendBroadcast(intent);
    }
}
