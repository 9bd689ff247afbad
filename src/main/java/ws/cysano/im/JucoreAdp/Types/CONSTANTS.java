/*
 * Defines the numeric and string codes that clients agree on among themselves: push payload types,
 * per-command time-out identifiers and the keys used inside invitation payloads. String keys are
 * built by appending "_n" segments to a one-character category code, so each key carries its whole
 * path. For example, DataTransfer_Image resolves to "4_0_0". Only constants are declared here;
 * nothing holds state or runs code.
 */
package ws.cysano.im.JucoreAdp.Types;

/**
 * 这里定义, 客户端与其他客户端的约定数字, 包括push类型等
 */
public class CONSTANTS {
    /**
     * Cached message destination kinds. The values 0 and 1 reuse numbers that some time-out
     * identifiers below also use, so the two sets must not share one switch.
     */
    public static final int cached_msgType_SEND_TO_USER = 0;
    public static final int cached_msgType_SEND_TO_GROUP = 1;
    
    /**
     * Push payload types are strings rather than ints, so a received value such as "100" must be
     * compared with equals, not ==. The values run consecutively from "100" to "105".
     */
    public static final String push_payload_type_msg =  "100";
    public static final String push_payload_type_del_friends =  "101";
    public static final String push_payload_type_add_group_rsp =  "102";
    public static final String push_payload_type_del_group_rsp =  "103";
    public static final String push_payload_type_update_group_name_rsp =  "104";
    public static final String push_payload_type_update_group_user_rsp =  "105";
    
    
    //各指令超时标识
    public static final int TIME_OUT_OnRegisterResponse = 0;
    /**
     * Time-out identifiers run consecutively from 0 (register, just above) to 18 (quit group), one
     * per awaited response, so a new one would take 19 to stay unique.
     */
    public static final int TIME_OUT_OnActivationResponse = 1;
    public static final int TIME_OUT_OnDeActiveResponse = 2;
    public static final int TIME_OUT_OnLoginResponse = 3;
    public static final int TIME_OUT_OnQuerySystemContactsResponse = 4;
    public static final int TIME_OUT_OnDeleteFriendsResponse = 5;
    public static final int TIME_OUT_OnAddToFriendListResponse = 6;
    public static final int TIME_OUT_OnSearchUserResponse = 7;
    public static final int TIME_OUT_OnUpdateMyProfileResponse = 8;
    public static final int TIME_OUT_OnUpdateMyHeadImageResponse = 9;
    public static final int TIME_OUT_OnAddGroupResponse = 10;
    public static final int TIME_OUT_OnDeleteGroupResponse = 11;
    public static final int TIME_OUT_OnUpdateGroupUsersResponse = 12;
    public static final int TIME_OUT_OnRegisterPrimaryPhoneNumberResponse = 13;
    public static final int TIME_OUT_OnActivatePrimaryPhoneNumberResponse = 14;
    public static final int TIME_OUT_OnConnectResponse = 15;
    public static final int TIME_OUT_OnDeleteMyHeadImageResponse = 16;
    public static final int TIME_OUT_OnUpdateGroupNameResponse = 17;
    public static final int TIME_OUT_OnQuitGroupResponse = 18;
    
    /**
     * Transfer time-outs sit at 1000 and 1100, well apart from the 0 to 18 response range, so they
     * cannot collide with it.
     */
    public static final int TIME_OUT_OnCreateUpload = 1000;
    public static final int TIME_OUT_OnCreateDownload = 1100;
    
    
    /**
     * 客户端自定义的类型, 和AM3无关, 是为了方便客户端之间互相区分邀请类型
     */
    public static final String DataTransfer = "4";
    
    //请求
    public static final String DataTransfer_Request = DataTransfer + "_0";
    //取消
    public static final String DataTransfer_Cancel = DataTransfer + "_1";

    //聊天图片
    public static final String DataTransfer_Image = DataTransfer_Request + "_0";
    //聊天视频
    public static final String DataTransfer_Video = DataTransfer_Request + "_1";    
    
    //名片
    public static final String DataTransfer_Contact = DataTransfer_Request + "_2";
    //地图
    public static final String DataTransfer_Map = DataTransfer_Request + "_3";
    //群
    public static final String DataTransfer_ChatType_Group = DataTransfer_Request + "_4";
    //混合群
    public static final String DataTransfer_ChatType_Mix = DataTransfer_Request + "_5";
    //单独会话
    public static final String DataTransfer_ChatType_Singal = DataTransfer_Request + "_6";
    //广播
    public static final String DataTransfer_ChatType_BroadCast = DataTransfer_Request + "_7";


    /**
     * 客户端自定义的类型, 和AM3无关, 是为了方便客户端之间互相区分邀请类型
     */
    public static final String FRIENDINVITE = "1";

    //带上自己的手机号码
    public static final String FRIENDINVITE_PHONENUMBER = FRIENDINVITE + "_0";
    //带上自己的用户名
    public static final String FRIENDINVITE_NAME = FRIENDINVITE + "_1";
    //带上自己的性别
    public static final String FRIENDINVITE_GENDER = FRIENDINVITE + "_2";
    //带上自己的邀请类型, 0-询问, 1-回复
    public static final String FRIENDINVITE_TYPE = FRIENDINVITE + "_3";
    //添加好友的场合
    public static final String FRIENDINVITE_OCCASION = FRIENDINVITE + "_4";
    //带上自己的城市
    public static final String FRINEDINVITE_CITY = FRIENDINVITE + "_6";
    //回复邀请, 带上确认或拒绝
    public static final String FRIENDINVITE_REPLY = FRIENDINVITE + "_5";
    
    //如果是用公共好友号码添加, 则带上public id特殊标记
    public static final String FRIENDINVITE_PUBLICID = FRIENDINVITE + "_7";
    
    
    //伪"邀请" -> 针对PushType的新类型, 用于告知好友状态
    public static final String FRIEND_DEACTIVE = "5";

    
    //邀请来源: 是否首次使用后添加的好友
    public static final String FRIENDINVITE_OCCASION_FIRSTUSE = FRIENDINVITE_OCCASION + "_1";
    /**
     * Resolves to "1_4_0". The last segment is the first-use flag: "_1" for first use and "_0"
     * otherwise.
     */
    public static final String FRIENDINVITE_OCCASION_UNFIRSTUSE = FRIENDINVITE_OCCASION + "_0";
    
    
    //回复邀请, 同意成为对方好友
    public static final String FRIENDINVITE_REPLY_CONFIRM = FRIENDINVITE_REPLY + "_1";
    //回复邀请, 拒绝成为对方好友
    public static final String FRIENDINVITE_REPLY_REFUSE = FRIENDINVITE_REPLY + "_2";
    
    //邀请类型
    public static final String FRIENDINVITE_TYPE_ASK = FRIENDINVITE_TYPE + "_0";
    /**
     * Resolves to "1_3_1", the reply counterpart of the "1_3_0" ask value.
     */
    public static final String FRIENDINVITE_TYPE_REPLY = FRIENDINVITE_TYPE + "_1";
    
    
    /**
     * 客户端自定义的类型, 和AM3无关, 是为了方便客户端之间互相区分邀请类型
     */
    public static final String CALLINVITE = "2";
    
    /**
     * Call-control keys run from "2_0" through "2_16". Because "2_1" is a prefix of "2_10" to
     * "2_16", matching these keys with startsWith would confuse them, so compare whole strings.
     */
    public static final String CALLINVITE_AESKEY = CALLINVITE + "_0";
    public static final String CALLINVITE_INVITE = CALLINVITE + "_1";
    public static final String CALLINVITE_CONFIRM = CALLINVITE + "_2";
    public static final String CALLINVITE_REFUSE = CALLINVITE + "_3";
    public static final String CALLINVITE_ENDCALL = CALLINVITE + "_4";
    public static final String CALLINVITE_HOLD = CALLINVITE + "_5";
    public static final String CALLINVITE_unHOLD = CALLINVITE + "_6";
    public static final String CALLINVITE_ERCONN = CALLINVITE + "_7";
    public static final String CALLINVITE_EECONN = CALLINVITE + "_8";
    public static final String CALLINVITE_PUSHENDCALL = CALLINVITE + "_9";
    /**
     * Resolves to "2_10", the first two-digit suffix in this series.
     */
    public static final String CALLINVITE_AUTOREFUSE = CALLINVITE + "_10";
    
    /**
     * The series continues at "2_11" after the blank line, with no gap in numbering.
     */
    public static final String CALLINVITE_RERCONN = CALLINVITE + "_11";
    public static final String CALLINVITE_SENDROUNDTRIP = CALLINVITE + "_12";
    public static final String CALLINVITE_COMFIRMROUNDTRIP = CALLINVITE + "_13";
    public static final String CALLINVITE_BEACTIVEASK= CALLINVITE + "_14";
    public static final String CALLINVITE_BEACTIVEANSWER= CALLINVITE + "_15";
    /**
     * This is the last call key, "2_16", so a new call key would take "2_17".
     */
    public static final String CALLINVITE_REFUSENOBUSY= CALLINVITE + "_16";
    

    
    /**
     * 客户端自定义的类型, 和AM3无关, 是为了方便客户端之间互相区分邀请类型
     */
    public static final String TextChat = "3";
    
    /**
     * The group chat invite key resolves to "3_1".
     */
    public static final String TextGroupChatInvite = TextChat + "_1";
    public static final String TextChatTypeIndicator = TextChat + "_2";
    /**
     * Indicator values are "3_2_0" for yes and "3_2_1" for no. This is the reverse of the read
     * flag below, where yes is the "_1" suffix.
     */
    public static final String TextChatTypeIndicator_YES = TextChatTypeIndicator + "_0";
    public static final String TextChatTypeIndicator_NO = TextChatTypeIndicator + "_1";
    //表示对方是否阅读了消息
    public static final String TextChat_ReadFlag = TextChat + "_3";
    /**
     * Read flag yes resolves to "3_3_1" and no to "3_3_0".
     */
    public static final String TextChat_ReadFlag_YES = TextChat_ReadFlag + "_1";
    public static final String TextChat_ReadFlag_NO = TextChat_ReadFlag + "_0";
    //追加好友至文本聊天
    public static final String TextChat_AddChatMember = TextChat + "_4";
    /**
     * End flag for adding chat members: "3_4_1" when set and "3_4_0" when not.
     */
    public static final String TextChat_AddChatMember_Endflag_YES = TextChat_AddChatMember + "_1";
    public static final String TextChat_AddChatMember_Endflag_NO = TextChat_AddChatMember + "_0";
    //对方确认收到消息
    public static final String TextChat_DeliverConfirm = TextChat + "_5";
    //让对方删除消息
    public static final String TextChat_DeleteMsg = TextChat + "_6";
    /**
     * Delete requests resolve to "3_6_0" for the ask and "3_6_1" for the reply.
     */
    public static final String TextChat_DeleteMsg_Ask = TextChat_DeleteMsg + "_0";
    public static final String TextChat_DeleteMsg_Reply = TextChat_DeleteMsg + "_1";
    
    
    
    /**
     * Chat type values hang off "3_0": group is "3_0_0", mix "3_0_1", single "3_0_2" and broadcast
     * "3_0_3".
     */
    public static final String TextChat_Type = TextChat + "_0";
    public static final String TextChat_Type_Group = TextChat_Type + "_0";
    public static final String TextChat_Type_Mix = TextChat_Type + "_1";
    public static final String TextChat_Type_Singal = TextChat_Type + "_2";
    public static final String TextChat_Type_BroadCast = TextChat_Type + "_3";
    //分段消息的结束标记
    public static final String TextChat_SplitMessage_Endflag_NO = TextChat_Type + "_4";
    /**
     * The split-message end flags also hang off the chat type prefix, as "3_0_4" for not ended and
     * "3_0_5" for ended. They therefore share one namespace with the chat type values, and new
     * chat types must skip these suffixes.
     */
    public static final String TextChat_SplitMessage_Endflag_YES = TextChat_Type + "_5";
    
    
    
}
