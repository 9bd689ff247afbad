package ws.cysano.im.ui.chat.nativechat;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.Session.ISessionInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.download.UploadManager;
import ws.cysano.im.model.download.UploadTask;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.broadcast.ChatListViewActivityBroadcastReceiver;
import ws.cysano.im.ui.chat.date.InputBoxAutoSaver;
import ws.cysano.im.ui.chat.state.VoiceTooShortPopup;
import ws.cysano.im.ui.chat.sticker.StickerRelativeLayout;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.ChatListViewRelativelayout;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ChatBottomBtnRelativelayout;
import ws.cysano.im.ui.view.ChatLockLinearLayout;
import ws.cysano.im.ui.view.ClickRelativelayout;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;

/**
 * A single instance is registered for gestures, clicks, touches, list item clicks, chat group
 * events and list load callbacks, so all of those handlers read and write the same fields below.
 */
public class ChatListViewActivity extends BaseActivity
    implements GestureDetector.OnGestureListener,
    View.OnClickListener,
    View.OnTouchListener,
    AdapterView.OnItemClickListener,
    ws.cysano.im.service.ChatGroupListener,
    XListView.IXListViewListener {

    /**
     * Static, so every instance of this activity and anything reading these fields shares one
     * value, and it outlives a single activity instance.
     */
    public static int imageWidth;
    public static int imageHeight;
    public static List<Long> chatterIds;
    public static ws.cysano.im.ui.chat.meta_model.MsgFilePaths currentMeta;
    public static final String TAG = ChatListViewActivity.class.getSimpleName();
    /**
     * The key is built from this class's fully qualified name, so renaming or moving the class
     * changes it. Senders and readers must both use this constant and not a copied string.
     */
    public static final String USERNAME_EXTRA = ChatListViewActivity.class.getName() + ".username";
    /**
     * These are boxed Integers. Compare them with equals() or intValue(). Using == between two
     * Integers happens to work for small cached values like these but compares references.
     */
    public static final Integer DEFAULT_VALUE = 1;
    public static final Integer MODE_DEFAULT = 0;
    /**
     * chatMode is a plain int and is compared against these values, so they auto-unbox. A null
     * here would throw.
     */
    public static final Integer MODE_SELECT = 2;
    /**
     * Shared by all instances and not synchronized. Touch it from one thread only, or guard it
     * externally. Keys are Long, so get(5) with an int literal boxes to Integer and never matches.
     */
    public static HashMap<Long, Integer> deleteOnReadSet = new HashMap<>();
    /**
     * Same threading rule as above. The static set keeps its ids across activity instances until
     * something removes them.
     */
    public static HashSet<Long> sSentMessageIds = new HashSet<>();
    public static HashSet<Long> lockedMsgIds = new HashSet<>();
    public static final Integer FLAG_ENABLED = 1;

    public TextView friendStatusText;
    public TextView friendLandscapeStatusText;
    Jucore jucore;
    public ws.cysano.im.ui.chat.adapter.ChatListAdapter chatAdapter;
    public KexinApp kexinApp;
    public ws.cysano.im.ui.chat.call.CallHelper callHelper;
    public String userId;
    public ws.cysano.im.ui.chat.meta_model.MsgFilePaths filePaths;
    public IWalkieTalkieInstance walkieTalkieInstance;
    public RelativeLayout chatRootLayout;
    public ISessionCallback sessionCallback;
    public VoiceTooShortPopup messageHandler;
    public boolean chatShown;
    RelativeLayout attachLayout;
    RelativeLayout attachLayout2;
    TextView countText;
    RelativeLayout contactLayout;
    RelativeLayout locationLayout;
    RelativeLayout videoImageLayout;
    RelativeLayout audioRecordLayout;
    RelativeLayout galleryLayout;
    RelativeLayout cameraLayout;
    int lastShareCode;
    RelativeLayout copyLayout;
    public ChatGroup chatGroup;
    public int chatType;
    public ScaleGestureDetector scaleDetector;
    public UploadTask chatModel;
    public int chatGroupType;
    ImageView lockImage;
    ImageView clipLeftImage;
    public String chatTarget;
    public Long chatTargetId;
    public ws.cysano.im.ui.chat.search.SearchNavigator backController;
    public ws.cysano.im.ui.chat.sticker.StickerPhotoLoader stickerManager;
    public int chatterCount;
    public ws.cysano.im.model.settings.ChatSettings chatSettings;
    public ChatListViewRelativelayout chatListLayout;
    RelativeLayout lockLayout;
    TextView lockHint;
    ImageView lockIcon;
    RelativeLayout contentLayout;
    RelativeLayout inputLayout;
    private RelativeLayout chatSecondLayout;
    private boolean fromFlag;
    private String cameraPath;
    private ws.cysano.im.model.profile.UserProfile userProfile;
    private AppDataManager contactInfo;
    private ListView chatListView;
    private RelativeLayout chatListViewLayout;
    private boolean isKeyboardShown;
    private int lockLevel;
    private String chatGroupName;
    private int lockTime;
    private Intent intent;
    private String mediaName;
    private String mediaPath;
    private String videoFilePath;
    private String recordPath;
    private String cachedText;
    private ServiceConnection serviceConnection;
    private Intent serviceIntent;
    private CMCoreService.ChatListenerBinder coreBinder;
    private MyClientInstCallback clientCallback;
    private String lockCopyName;
    private String contactVirtualNumberName;
    private String friendName;
    private String friendNumber;
    private String phoneNumber;
    private Button sendButton;
    private ws.cysano.im.ui.chat.menu.ChatMenuHelper chatMenuHelper;
    private long lastMessageTime;
    private ImageView backgroundImage;
    private Button clipButton;
    private Button deleteButton;
    private TextView editTitleText;
    private Button clearAllButton;
    private Button collectButton;
    private Button bottomButton;
    private RelativeLayout bottomLayout;
    private LinearLayout bottomLinearLayout;
    private RelativeLayout collectLayout;
    private ImageView cameraIcon;
    private RelativeLayout faceLayout;
    private ImageView fileIcon;
    private ImageView warnImage;
    private RelativeLayout headerLayout;
    private RelativeLayout forwardLayout;
    private String callRate;
    private RelativeLayout deleteLayout;
    private RelativeLayout callplanLayout;
    private RelativeLayout slideCallLayout;
    private RelativeLayout virtualNumberExpireLayout;
    private long lastIncomeTime;
    private Uri photoUri;
    private Callplan callPlan;
    private PhoneBean phoneBean;
    private RelativeLayout bannerLayout;
    private ImageView bannerClose;
    private Button retryButton;
    private TextView bannerText;
    private String draftText;
    private ws.cysano.im.ui.chat.forward.helper.ForwardHelper forwardHelper;
    private ws.cysano.im.model.messages.cache.MessageCache messageCache;
    private RelativeLayout noticeLayout;
    private RelativeLayout reminderLayout;
    private RelativeLayout connectLayout;
    private Button lockButton;
    private LinearLayout topLeftLayout;
    private LinearLayout topRightLayout;
    private String virtualNumber;
    private ws.cysano.im.model.messages.MessageManager messageManager;
    /**
     * Unlike the static maps above, this one tolerates concurrent access. ConcurrentHashMap
     * rejects null keys and null values, so a put with either throws.
     */
    private ConcurrentHashMap<Long, ChatGroupMessage> chatGroupMessageMap;
    private TextView forwardText;
    private TextView deleteText;
    private RelativeLayout reconnectLayout;
    private TextView callplanText;
    private TextView slideMenuCallText;
    private String[] lockItems;
    private ws.cysano.im.model.call.CallInfo callInfo;
    private long loopId;
    private ws.cysano.im.ui.chat.fileprogress.CallDurationTimer callDurationTimer;
    private ChatListViewActivityBroadcastReceiver broadcastReceiver;
    private IClientInstanceBase clientInstance;
    private StickerRelativeLayout stickerLayout;
    private RelativeLayout forwardLayout2;
    private RelativeLayout confirmLayout2;
    private RelativeLayout deleteLayout2;
    private RelativeLayout bottomPanelLayout;
    private RelativeLayout fallbackLayout;
    private TextView forwardText2;
    private TextView deleteText2;
    private RelativeLayout sendLayout;
    private LinearLayout.LayoutParams rightParams;
    private LinearLayout.LayoutParams contentLayoutParams;
    private int unreadCount;
    private TextView friendTypingText;
    private GestureDetector gestureDetector;
    private AlertDialog lockDialog;
    private TextView unreadText;
    private RelativeLayout unreadLayout;
    private TextView timeText;
    private ImageView unreadIcon;
    private ISessionInstance sessionInstance;
    /**
     * A java.util.Timer runs its tasks on its own background thread. View updates from those tasks
     * must be posted to the main thread, and the timer keeps its thread until cancel() is called.
     */
    private Timer refreshTimer;
    private ChatGroupMessage currentMessage;
    public ChatEditText chatEditText;
    public XListView messageListView;
    public ClickRelativelayout clickContainer;
    public ChatBottomBtnRelativelayout leftBottomBtn;
    public ChatBottomBtnRelativelayout middleBottomBtn;
    public ChatBottomBtnRelativelayout rightBottomBtn;
    public ChatLockLinearLayout chatLockLayout;
    public TextView titleView;
    public TextView subTitleView;
    public int pageIndex;
    public Friend friend;
    public ClickRightMenuRelativelayout rightMenuLayout;
    public LinearLayout bottomLayoutTop;
    public int msgCount;
    public long groupOwnerId;
    public int chatMode;
    public long currentUserId;
    public long groupId;
    public TextView talkInfoText;
    public TextView offlineMsgText;
    /**
     * pageSize and loadCount both start at 10 but are separate fields, so changing one leaves the
     * other as it was.
     */
    private int pageSize = 10;
    public int loadCount = 10;
    /**
     * Each popup stays null until it is first built. Code that dismisses or checks it must handle
     * null.
     */
    private PopupWindow copyPopup = null;
    private PopupWindow deletePopup = null;
    private PopupWindow forwardPopup = null;
    private PopupWindow morePopup = null;
    ws.cysano.im.model.messages.record.MessageRecord messageRecord = null;
    private boolean canClick = true;
    private ws.cysano.im.ui.chat.nativechat.ChatListActionHelper actionHelper = null;
    ws.cysano.im.util.LoadingDialog loadingDialog = null;
    /**
     * Field initializers run during construction, before onCreate. No views exist yet at this
     * point.
     */
    ChatListHandler chatListHandler = new ChatListHandler();
    UploadManager chatDataCache = new UploadManager();
    private boolean flagTyping = true;
    public ws.cysano.im.ui.chat.state.ChatInputState inputState = new ws.cysano.im.ui.chat.state.ChatInputState();
    public ws.cysano.im.ui.chat.state.ChatViewState viewState = new ws.cysano.im.ui.chat.state.ChatViewState();
    public boolean atBottom = false;
    /**
     * This receives the activity while it is still being constructed, before it has a context or a
     * layout. Its constructor must not use either.
     */
    public InputBoxAutoSaver inputBoxAutoSaver = new InputBoxAutoSaver(this);
    private boolean firstLoad = true;
    public boolean autoScroll = false;
    /**
     * Same construction-time rule as the auto saver: the panel gets this before onCreate has run.
     */
    public ws.cysano.im.ui.chat.view.ChatTabPanel chatPopup = new ws.cysano.im.ui.chat.view.ChatTabPanel(this);
    public ws.cysano.im.model.messages.playback.VoiceMailPlayer voiceMailPlayer = null;
    /**
     * Same construction-time rule: the helper holds the activity from construction onward, so it
     * must not touch views in its constructor.
     */
    public ws.cysano.im.ui.chat.view.share.ChatShareHelper bottomListener = new ws.cysano.im.ui.chat.view.share.ChatShareHelper(this);
    private String inputString = "";
    private boolean scrollToBottom = true;
    public boolean autoPlayEnabled = true;
    private boolean canSend = true;
    public boolean loadMoreEnabled = true;
    /**
     * Starts false and is only true once something sets it, so anything gated on it stays off
     * after construction.
     */
    public boolean flagReady = false;

}
