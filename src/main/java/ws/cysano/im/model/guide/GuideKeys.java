/*
 * Collects the string keys under which guide and onboarding flags are saved through SettingDao,
 * together with intent, broadcast and page names passed between screens and a few in-memory
 * booleans. GuideManager reads and writes the stored keys, while the booleans live only for the
 * process and start false each time the class loads. Every field is public static and not final,
 * so any class can reassign a value, and a reassigned key then points every reader at a different
 * stored setting.
 */
package ws.cysano.im.model.guide;

public class GuideKeys {

    // 判断是否显示引导添加好友的按钮(一)
    public static String addFriendOnce = "GuidePageAddFriendOnce";

    /**
     * Cleared to false by GuideManager.resetAddFriendGuides along with addFriendOnce and
     * cloudStorageOnce.
     */
    public static String privateNumberOnce = "GuidePagePrivateNumberOnce";

    /**
     * Set to true by GuideManager.markPrivateNumberGuideShown and read back by
     * isPrivateNumberGuideShown; resetAddFriendGuides leaves it untouched.
     */
    public static String privateNumberEveryLoginShow = "GuidePagePrivateNumberEveryLoginShow";

    // 判断是否需要确定添加好友后显示配置隐私号码的界面(附加条件) 附加：需要当前无隐私号码
    public static String showPrivateNumberAfterAddFriendOnce = "GuidePageShowPrivateNumberAfterAddFriendOnce";

    // 存储手机通讯录电话号码的缓存
    public static String recordContactsPhoneNumberJsonArray = "GuidePageRecordContactsPhoneNumberJsonArray";

    // 隐私号码显示三次
    public static String privateNumberShow3Count = "GuidePagePrivateNumberShow3Count";

    /**
     * Saved as true in the same markPrivateNumberGuideShown call as privateNumberEveryLoginShow.
     */
    public static String cloudStorageEveryLoginShow = "GuidePageCloudStorageEveryLoginShow";

    // 判断是否需要显示首页引导云盘的界面(五)
    public static String cloudStorageOnce = "GuidePageCloudStorageOnce";

    // 设置超级密码
    public static String setSuperPasswordOnce = "GuidePageSetSuperPasswordOnce";

    public static String broadcastSwitchTabHost = "Broadcast_Guide_Page_Switch_MainActivity_TabHost";

    // 是否在保密箱
    public static String addedSomethingInVault = "GuidePageAddedSomethingInVault";

    // 消息引导页
    public static String haveMsgOnce = "GuidePageHaveMsgOnce";

    /**
     * In-memory twin of haveMsgOnce: markMsgGuideShown sets this first, so the stored setting is
     * written at most once per process.
     */
    public static boolean haveMsgShown = false;
    // 打电话引导页
    public static String haveCallOnce = "GuidePageHaveCallOnce";

    /**
     * isCallGuideShown checks this before the stored haveCallOnce, so a guide marked in this run
     * counts as shown without reading settings.
     */
    public static boolean haveCallShown = false;

    // 设置锁屏第一次提示
    public static String setLockScreenFirstAlert = "SetLockScreenFirstAlert";
    // 设置锁屏登录第一次提示
    public static String enterInLockScreenFirstAlert = "EnterInLockScreenFirstAlert";

    public static String newCustomerShowAllActivity = "GuidePageNewCustomerShowAllActivity";

    public static String msgGuide3ViewShowOnce = "Guide_Page_Msg_3_View_Show_Once";

    public static String vaultGuide3ViewShowOnce = "Guide_Page_Vault_3_View_Show_Once";

    public static String callGuide3ViewShowOnce = "Guide_Page_Call_3_View_Show_Once";

    public static String newPrivateNumberOnce = "Guide_Page_New_Private_Number_Once";

    // 空值
    public static String blankValue = "";

    // 购买号码界面进入新增购买号码埋点
    public static String msgBuyNumberEnter = "Msg_Guide_Enter_Buy_Number";
    public static String callBuyNumberEnter = "Call_Guide_Enter_Buy_Number";
    public static String moreProfileGiftBuyNumberEnter = "More_Profile_Gift_Enter_Buy_Number";
    public static String callKeypadBuyNumberEnter = "Call_Keypad_Enter_Buy_Number";
    public static String msgTwoToOneBuyNumberEnter = "Msg_2To1_Enter_Buy_Number";

    /**
     * The aliases further down repeat these strings as separate literals rather than referring to
     * these fields, so editing a value here leaves its aliases unchanged.
     */
    public static String buyNumberJump = "buy_number_jump";
    public static String buyNumberJumpKeypadPhoneNumber = "buy_number_jump_keypad_phone_number";
    public static String buyNumberJumpToKeypad = "buy_number_jump_to_keypad";
    public static String buyNumberJumpToChatChooseFriend = "buy_number_jump_to_chat_choose_Friend";
    public static String buyNumberJumpToChat = "buy_number_jump_to_chat";
    public static String buyNumberJumpToCall = "buy_number_jump_to_call";

    public static String broadcastClickCallKeyPadAfterBuyNumber = "BroadCast_Click_Call_KeyPad_After_Buy_Number";
    public static String broadcastClickMsgChooseFriendAfterBuyNumber = "BroadCast_Click_Msg_Choose_friend_After_Buy_Number";

    /**
     * Process-wide flags that start false on class load; nothing in this class saves them.
     */
    public static boolean guideShownK = false;
    public static boolean guideShownL = false;
    public static boolean guideShownM = false;
    public static boolean guideShownN = false;

    /**
     * Names the screens and flows use for the keys and actions above; each carries the same
     * string as the field it stands for.
     */
    public static String extraOpenAction = "buy_number_jump";
    /**
     * EXTRA_ACTION, EXTRA_PAGE and extraOpenAction hold one string, so a received value equal to
     * any of them equals all three and cannot tell them apart; the same holds for each group of
     * aliases below that share a value.
     */
    public static String EXTRA_ACTION = "buy_number_jump";
    public static String EXTRA_PAGE = "buy_number_jump";
    public static String extraContactId = "buy_number_jump_keypad_phone_number";
    public static String EXTRA_PHONE_NUMBER = "buy_number_jump_keypad_phone_number";
    public static String chatOpenCall = "buy_number_jump_to_keypad";
    public static String ACTION_SHOW_NUMBER = "buy_number_jump_to_keypad";
    public static String PAGE_PHONE_NUMBER = "buy_number_jump_to_keypad";
    public static String chatOpenSecretary = "buy_number_jump_to_chat_choose_Friend";
    public static String chatOpenChat = "buy_number_jump_to_chat";
    public static String historyOpenCall = "buy_number_jump_to_call";
    public static String broadcastOpenCall = "BroadCast_Click_Call_KeyPad_After_Buy_Number";
    public static String broadcastClickCallKeypadAfterBuyNumber = "BroadCast_Click_Call_KeyPad_After_Buy_Number";
    public static String broadcastOpenSecretary = "BroadCast_Click_Msg_Choose_friend_After_Buy_Number";
    public static String ACTION_WRITE_MESSAGE = "BroadCast_Click_Msg_Choose_friend_After_Buy_Number";
    /**
     * Same string as haveMsgOnce, so it addresses the stored flag that markMsgGuideShown writes.
     */
    public static String HAS_CHAT_MESSAGES = "GuidePageHaveMsgOnce";

    /**
     * Results of the private number screens handed to the main screen, which has no tab of its
     * own for them.
     */
    public static String ACTION_SHOW_FEATURE = "private_number_show_feature";
    /**
     * Each ACTION_ constant shares its string with the PAGE_ constant after it.
     */
    public static String PAGE_MAIN = "private_number_show_feature";
    public static String ACTION_CANCEL_FIRST = "private_number_cancel_first";
    public static String PAGE_FIRST = "private_number_cancel_first";
    public static String ACTION_CANCEL_SECOND = "private_number_cancel_second";
    public static String PAGE_SECOND = "private_number_cancel_second";

    /**
     * Where the private number flow was entered from (entrySource) and where it continues after
     * a trial (navigationTarget); "" means the phone number details screen.
     */
    public static String entrySource = "";
    /**
     * Both are single mutable values for the whole process, so starting a second private number
     * flow overwrites what the first one set.
     */
    public static String navigationTarget = "";
    /**
     * All five SOURCE_ and all five TARGET_ strings differ from one another, so either kind can be
     * matched with equals without collisions.
     */
    public static String SOURCE_SHOW_NUMBER = "source_show_number";
    public static String SOURCE_SHOW_FEATURE = "source_show_feature";
    public static String SOURCE_ASK_CANCEL_FIRST = "source_ask_cancel_first";
    public static String SOURCE_ASK_CANCEL_SECOND = "source_ask_cancel_second";
    public static String SOURCE_ASK_CANCEL_DETAILS = "source_ask_cancel_details";
    public static String TARGET_PHONE_NUMBER = "target_phone_number";
    public static String TARGET_MAIN = "target_main";
    public static String TARGET_DIALOG_FIRST = "target_dialog_first";
    public static String TARGET_DIALOG_SECOND = "target_dialog_second";
    public static String TARGET_DIALOG_THIRD = "target_dialog_third";
}
