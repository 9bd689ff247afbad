/*
 * Decides whether onboarding guides should appear and records that they were shown, combining app
 * state from AppDataManager (friends, current user id), database and file checks (private numbers,
 * albums, notes, documents, recordings, passwords) and boolean flags saved through SettingDao
 * under GuideKeys names. Most methods start from AppDataManager.peekInstance() and return false or
 * do nothing when it is null, so they can be called before the data manager exists;
 * hasPhoneNumbers needs an instance. The mark methods save flags as true, the query methods read
 * them, and resetAddFriendGuides clears three of them. It also launches the premium feature screen
 * for a guide.
 */
package ws.cysano.im.model.guide;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.FriendControlMsgDao;
import ws.cysano.im.database3.NoteTableOperation;
import ws.cysano.im.database3.PasswordTableOperation;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.FriendMessage;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.model.record.RecordScanner;
import ws.cysano.im.model.recordfile.RecordFileStore;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.others.advancedversion.PremiumFeaturesChlidActivity;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.util.DocumentUtil;
import ws.cysano.im.ui.my_account.helper.ChannelRegion;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class GuideManager {

    /**
     * 无好友情况判断是否需要显示主界面的浮层 当前没有朋友且没有添加过朋友的情况下 return false;
     *
     * @return
     */
    public static boolean shouldShowAddFriendGuide() {
        // Returns false only when the data manager exists, the friend list is empty and
        // addFriendOnce is unset: 0 friends with the flag unset gives false, 0 friends after
        // markAddFriendGuideShown gives true, and 3 friends gives true whatever the flag. No data
        // manager also gives false.
        AppDataManager appDataManager = AppDataManager.peekInstance();
        if (appDataManager != null) {
            Context context = appDataManager.getContext();
            if (appDataManager.getFriends().size() == 0
                    && !SettingDao.getBooleanSetting(GuideKeys.addFriendOnce,
                    context)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 判断有无好友
     *
     * @return
     */
    public static boolean hasFriends() {
        AppDataManager appDataManager = AppDataManager.peekInstance();
        if (appDataManager == null) {
            return false;
        }
        if (appDataManager.getFriends().size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 判断有无隐私号码
     *
     * @return
     */
    public static boolean hasPrivateNumber() {
        AppDataManager appDataManager = AppDataManager.peekInstance();
        // Counts private number rows for the current user id, passed as its decimal string.
        if (appDataManager != null
                && PrivateNumberTableOperation.getPrivateNumberCount(
                String.valueOf(appDataManager.getCurrentUserId())) > 0) {
            return true;
        }
        return false;
    }

    /**
     * 通过app中获取当前登录帐号判断 拥有可用隐私号码，预付费号码 和预付费通话计划
     *
     * @return
     */
    public static boolean hasPhoneNumbers() {
        // Unlike hasPrivateNumber in this class, this table check takes no user id; the gift call
        // plan lookup is filtered by the current user and flag 1, and either source being
        // non-empty returns true. peekInstance() must be non-null here.
        boolean hasNumber = PrivateNumberTableOperation.hasPrivateNumber();
        List<PhoneBean> userGiftPhones = PrivateNumberTableOperation
                .queryGiftCallPlansByFlag(String.valueOf(AppDataManager
                        .peekInstance().getCurrentUserId()), 1);
        return hasNumber || userGiftPhones.size() > 0;
    }

    /**
     * Saving addFriendOnce makes shouldShowAddFriendGuide return true even while the user has no
     * friends.
     */
    public static void markAddFriendGuideShown() {
        AppDataManager appDataManager = AppDataManager.peekInstance();
        if (appDataManager != null) {
            SettingDao.saveSetting(GuideKeys.addFriendOnce, true, appDataManager.getContext());
        }
    }

    public static void noOp() {
    }

    /**
     * 有隐私号码
     *
     * @return bool
     */
    public static boolean hasFriendsOrPrivateNumber() {
        // Only hasPrivateNumber decides the result; the friend list is not consulted.
        AppDataManager appDataManager = AppDataManager.peekInstance();
        if (appDataManager == null) {
            return false;
        }
        if (hasPrivateNumber()) {
            return true;
        } else
            return false;
    }

    /**
     * False when there is no data manager or markPrivateNumberGuideShown has not yet run.
     */
    public static boolean isPrivateNumberGuideShown() {
        AppDataManager appDataManager = AppDataManager.peekInstance();
        if (appDataManager != null) {
            return SettingDao.getBooleanSetting(
                    GuideKeys.privateNumberEveryLoginShow,
                    appDataManager.getContext());
        }
        return false;
    }

    public static void markPrivateNumberGuideShown() {
        AppDataManager appDataManager = AppDataManager.peekInstance();
        if (appDataManager != null) {
            SettingDao.saveSetting(GuideKeys.privateNumberEveryLoginShow,
                    true, appDataManager.getContext());
            // 当前没有隐私号码时，记录添加好友后需要显示配置隐私号码的界面
            if (GuideManager.shouldShowAddFriendGuide()
                    && !GuideManager.hasPrivateNumber()) {
                SettingDao.saveSetting(
                        GuideKeys.showPrivateNumberAfterAddFriendOnce, true,
                        appDataManager.getContext());
            }
            SettingDao.saveSetting(GuideKeys.cloudStorageEveryLoginShow,
                    true, appDataManager.getContext());
        }
    }

    /**
     * 重置引导标志
     */
    public static void resetAddFriendGuides() {
        // Only the three Once flags are set to false; the EveryLoginShow flags,
        // showPrivateNumberAfterAddFriendOnce and the message, call and vault flags keep their
        // values.
        AppDataManager appDataManager = AppDataManager.peekInstance();
        if (appDataManager != null) {
            SettingDao.saveSetting(GuideKeys.addFriendOnce, false,
                    appDataManager.getContext());
            SettingDao.saveSetting(GuideKeys.privateNumberOnce, false,
                    appDataManager.getContext());
            SettingDao.saveSetting(GuideKeys.cloudStorageOnce, false,
                    appDataManager.getContext());
        }
    }

    /**
     * Builds the list from the current user's control messages, then appends one FriendMessage per
     * distinct non-empty phone in the cached JSON array, with the phone as its label. For a stored
     * ["555","","555","777"] two entries are appended, labeled 555 and 777; their order follows
     * HashSet iteration, not the stored order.
     */
    public static ArrayList<FriendMessage> loadContactGuideList() {
        ArrayList<FriendMessage> friendMessages = new ArrayList<FriendMessage>();
        AppDataManager appDataManager = AppDataManager.peekInstance();
        if (appDataManager != null) {
            Context context = appDataManager.getContext();
            friendMessages = FriendControlMsgDao.getControlMsgsWithData(appDataManager.getCurrentUserId(), context);
            String contactsPhoneJsonArrayString = SettingDao.getSetting(
                    GuideKeys.recordContactsPhoneNumberJsonArray, context);
            // If the stored text is not a valid JSON array, the constructor throws before any
            // phone is appended and the exception is swallowed, so the result holds just the
            // control messages.
            try {
                JSONArray contactsPhoneJsonArray = null;
                // A missing or empty setting is parsed as an empty array, so nothing is appended.
                if (StringUtil.isEmpty(contactsPhoneJsonArrayString)) {
                    contactsPhoneJsonArray = new JSONArray();
                } else {
                    contactsPhoneJsonArray = new JSONArray(
                            contactsPhoneJsonArrayString);
                }
                HashSet<String> set = new HashSet<String>();
                for (int i = 0; i < contactsPhoneJsonArray.length(); i++) {
                    String phone = contactsPhoneJsonArray.getString(i);
                    if (!StringUtil.isEmpty(phone)) {
                        set.add(phone);
                    }
                }
                if (!set.isEmpty()) {
                    for (String friendNumber : set) {
                        FriendMessage message = new FriendMessage();
                        message.label = friendNumber;
                        friendMessages.add(message);
                    }
                }
            } catch (Exception e) {
            }
        }
        return friendMessages;
    }

    /**
     * Returns true when the vault has any album, note, document, recording or draft, or password
     * item, and saves addedSomethingInVault as it does; when nothing is found it falls back to
     * that saved flag, so once content was seen the result stays true after everything is deleted.
     */
    public static boolean updateVaultGuide() {
        AppDataManager appDataManager = AppDataManager.peekInstance();
        if (appDataManager != null) {
            Context context = appDataManager.getContext();
            // The || chain stops at the first true check, so the later directory scans and queries
            // run only when the earlier ones find nothing.
            if (AlbumDataDao.countAlbums(context) > 0 || NoteTableOperation.getNoteCount(context) > 0
                    || DocumentUtil.listDocumentPaths().size() > 0
                    || GuideManager.hasRecordsOrDrafts()
                    || GuideManager.hasPasswordItems(appDataManager, context)) {
                SettingDao.saveSetting(GuideKeys.addedSomethingInVault, true,
                        appDataManager.getContext());
                return true;
            } else {
                if (SettingDao.getBooleanSetting(GuideKeys.addedSomethingInVault, appDataManager.getContext())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null record list counts as no records; drafts are detected through
     * RecordFileStore.hasManifests.
     */
    private static boolean hasRecordsOrDrafts() {
        RecordScanner recordScanner = new RecordScanner();
        RecordFileStore recordFileStore = new RecordFileStore();
        ArrayList<RecordData> recordList = recordScanner.listRecords();
        boolean hasDraft = recordFileStore.hasManifests();
        return (recordList != null && recordList.size() > 0) || hasDraft;
    }

    /**
     * A null result from the password query counts as no items.
     */
    private static boolean hasPasswordItems(AppDataManager appDataManager, Context context) {
        ArrayList<PasswordItem> passwordItems = PasswordTableOperation
                .queryPasswordItems(String.valueOf(appDataManager.getCurrentUserId()), context);
        return passwordItems != null && passwordItems.size() > 0;
    }

    /**
     * Returns true when a vault type is configured or cloudStorageOnce is saved, and false only
     * when neither holds or there is no data manager; isCloudGuideDone returns the same value.
     */
    public static boolean shouldShowCloudGuide() {
        AppDataManager appDataManager = AppDataManager.peekInstance();
        if (appDataManager == null) {
            return false;
        }
        String vaultType = CloudPackageSettings.getVaultType(appDataManager.getContext());
        if (!StringUtil.isEmpty(vaultType)) {
            return true;
        }
        boolean cloudShown = SettingDao.getBooleanSetting(GuideKeys.cloudStorageOnce,
                appDataManager.getContext());
        return cloudShown;
    }

    public static boolean isCloudGuideDone() {
        return shouldShowCloudGuide();
    }

    public static void markCloudGuideShown() {
        AppDataManager appDataManager = AppDataManager.peekInstance();
        if (appDataManager != null) {
            SettingDao.saveSetting(GuideKeys.cloudStorageOnce, true,
                    appDataManager.getContext());
        }
    }

    /**
     * Starts PremiumFeaturesChlidActivity with guide type "B" and the caller's child type; the
     * intent carries no FLAG_ACTIVITY_NEW_TASK, so the context should be an Activity.
     */
    public static void startPremiumGuide(String childType, Context context) {
        Intent intent = new Intent(context, PremiumFeaturesChlidActivity.class);
        intent.putExtra("Premium_feature_guide_type", "B");
        intent.putExtra("Premium_feature_guide_child_type", childType);
        context.startActivity(intent);
    }

    /**
     * showGuide and showUpgradeGuide both hand their arguments unchanged to startPremiumGuide.
     */
    public static void showGuide(String childType, Context context) {
        startPremiumGuide(childType, context);
    }

    public static void showUpgradeGuide(String childType, Context context) {
        startPremiumGuide(childType, context);
    }

    /**
     * The dismissal count must stay below 3: with 2 dismissals and no super password this returns
     * true, with 3 it returns false.
     */
    public static boolean shouldShowBuyNumberGuide(Context context) {
        // 设置了超级密码
        if (SettingDao.getBooleanSetting(PreferenceKeys.hasSuperPasswordKey,
                context)) {
            return false;
        }
        // 点击不提示
        if (PreferenceKeys
                .getInt2(PreferenceKeys.masterPasswordClickDoNotCareTimesKey,
                        context) >= 3) {
            return false;
        }
        return true;
    }

    /**
     * Shows the automatic buy number guide at most once: it needs shouldShowBuyNumberGuide, an
     * unset auto-shown flag, at least one of friends, a private number or vault content, and a
     * launch count of exactly 2; only then is the auto-shown flag saved and true returned.
     */
    public static boolean tryAutoBuyNumberGuide(Context context) {
        if (!shouldShowBuyNumberGuide(context)) {
            return false;
        }
        if (PreferenceKeys.getBooleanDefaultFalse(
                PreferenceKeys.masterPasswordAutoGuideShowedKey, context)) {
            return false;
        }
        // updateVaultGuide runs only when there are no friends and no private number, and it may
        // save addedSomethingInVault as a side effect.
        if (!GuideManager.hasFriends() && !GuideManager.hasPrivateNumber()
                && !GuideManager.updateVaultGuide()) {
            return false;
        }
        Logger.info("devlog", "auto num:" + PreferenceKeys.getInt2(PreferenceKeys.masterPasswordGuideCountLauncherTimesKey, context));
        // The count must equal 2 exactly; at 1 or 3 this returns false and saves nothing.
        if (PreferenceKeys.getInt2(PreferenceKeys.masterPasswordGuideCountLauncherTimesKey, context) == 2) {
            PreferenceKeys.putBoolean2(PreferenceKeys.masterPasswordAutoGuideShowedKey,
                    true, context);
            return true;
        }
        return false;
    }

    /**
     * 美加号码引导
     *
     * @return
     */
    public static boolean isUsOrCaRegion(Context context) {
        // Matches US, CA, UK and GB, ignoring case; a null country code fails every
        // equalsIgnoreCase call and returns false.
        String phoneVersion = ChannelRegion.getCountryCode(context);
        return "US".equalsIgnoreCase(phoneVersion)
                || "CA".equalsIgnoreCase(phoneVersion)
                || "UK".equalsIgnoreCase(phoneVersion)
                || "GB".equalsIgnoreCase(phoneVersion);
    }

    /**
     * 标志消息页面的引导已展示
     */
    public static void markMsgGuideShown() {
        // The in-memory flag guards the write, so the setting is saved at most once per process;
        // with no data manager neither the flag nor the setting changes.
        AppDataManager appDataManager = AppDataManager.peekInstance();
        if (appDataManager != null) {
            if (GuideKeys.haveMsgShown == false) {
                GuideKeys.haveMsgShown = true;
                SettingDao.saveSetting(GuideKeys.haveMsgOnce, true,
                        appDataManager.getContext());
            }
        }
    }

    /**
     * 标志打电话页面的引导已展示
     */
    public static void markCallGuideShown() {
        AppDataManager appDataManager = AppDataManager.peekInstance();
        if (appDataManager != null) {
            if (GuideKeys.haveCallShown == false) {
                GuideKeys.haveCallShown = true;
                SettingDao.saveSetting(GuideKeys.haveCallOnce, true,
                        appDataManager.getContext());
            }
        }
    }

    /**
     * 打电话页面的引导是否已展示
     *
     * @return
     */
    public static boolean isCallGuideShown() {
        // Checks the in-memory flag first, then the stored setting; with no data manager it
        // returns false even if haveCallShown is true.
        AppDataManager appDataManager = AppDataManager.peekInstance();
        if (appDataManager != null) {
            if (GuideKeys.haveCallShown
                    || SettingDao.getBooleanSetting(GuideKeys.haveCallOnce,
                    appDataManager.getContext())) {
                return true;
            }
        }
        return false;
    }

}
