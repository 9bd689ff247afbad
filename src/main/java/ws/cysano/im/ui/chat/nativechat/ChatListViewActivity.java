package ws.cysano.im.ui.chat.nativechat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.Session.ISessionInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendPresence;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPhoneNumber;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.JucoreAdp.WalkieTalkie.WalkieTalkieInstance;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.ChatPersonalSetDao;
import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.database3.HiddenContactDao2;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.model.block.sync.MessageBlockSync;
import ws.cysano.im.model.chat.RecordInfo;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.download.UploadManager;
import ws.cysano.im.model.download.UploadTask;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.model.gesture.ClientConfigBuilder;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.model.helper.ChatDataHelper;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageItem;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.model.messages.filter.MessageFilter;
import ws.cysano.im.model.messages.filter.VCardParser;
import ws.cysano.im.model.messages.lockmessage.LockMessageHandler;
import ws.cysano.im.model.messages.playback.TransactionInfo;
import ws.cysano.im.model.messages.playback.VoiceMailPlayer;
import ws.cysano.im.model.messages.readdelete.ReadDeleteTracker;
import ws.cysano.im.model.messages.record.MessageRecord;
import ws.cysano.im.model.messages.cleanup.MessageFileCleaner;
import ws.cysano.im.model.messages.parts.ChatMessageStatusUpdater;
import ws.cysano.im.model.messages.voicemail2.VoiceMailDownloader;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.session.ChatSession;
import ws.cysano.im.model.virtual_number.VirtualNumberHelper;
import ws.cysano.im.model.walkietalkie.WalkieTalkieManager;
import ws.cysano.im.model.walkietalkie.WalkieTalkieRequest;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.service.ChatGroupListener;
import ws.cysano.im.service.ScreenLockouter;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.albums.AlbumsActivity1;
import ws.cysano.im.ui.albums.VideosActivity;
import ws.cysano.im.ui.albums.bitmapfun.AsyncTaskBase;
import ws.cysano.im.ui.albums.video.VideoUtils;
import ws.cysano.im.ui.call.CallPlusManager;
import ws.cysano.im.ui.chat.AddPhotoActivity;
import ws.cysano.im.ui.chat.AddVideoActivity;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;
import ws.cysano.im.ui.chat.ChooseChatContactsActivity;
import ws.cysano.im.ui.chat.action.AudioSaveDialog;
import ws.cysano.im.ui.chat.action.RequestSaveHelper;
import ws.cysano.im.ui.chat.adapter.ChatItemViewHolder;
import ws.cysano.im.ui.chat.adapter.ChatListAdapter;
import ws.cysano.im.ui.chat.adapter.ChatLockAdapter;
import ws.cysano.im.ui.chat.broadcast.ChatListViewActivityBroadcastReceiver;
import ws.cysano.im.ui.chat.contactname.ContactNameResolver;
import ws.cysano.im.ui.chat.date.ChatBackgroundBitmaps;
import ws.cysano.im.ui.chat.date.ChatTitleResolver;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.chat.date.EmojiSpanHelper;
import ws.cysano.im.ui.chat.date.InputBoxAutoSaver;
import ws.cysano.im.ui.chat.date.NetworkChecker;
import ws.cysano.im.ui.chat.date.PhotoUtil;
import ws.cysano.im.ui.chat.date.ScreenScale;
import ws.cysano.im.ui.chat.fileprogress.CallDurationTimer;
import ws.cysano.im.ui.chat.fileprogress.FileProgressManager;
import ws.cysano.im.ui.chat.gift.GiftGroupHelper;
import ws.cysano.im.ui.chat.groupmsg.GroupMessageHelper;
import ws.cysano.im.ui.chat.map.GoogleMapV2Activity;
import ws.cysano.im.ui.chat.map.GoogleMapV2RouteActivity;
import ws.cysano.im.ui.chat.media.ChatBackgroundLoader;
import ws.cysano.im.ui.chat.media.SendPhotosAsync;
import ws.cysano.im.ui.chat.media.VideoConvertTask;
import ws.cysano.im.ui.chat.message.GroupSystemMessageSender;
import ws.cysano.im.ui.chat.message.MessageSender;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.nativechat.unread.ChatListViewActivityUnreadMsg;
import ws.cysano.im.ui.chat.notification.NotificationCanceller;
import ws.cysano.im.ui.chat.numbers.ChatMessageHelper;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.chat.numbers.sender.CallDialogHelper;
import ws.cysano.im.ui.chat.numbers.sender.MessageViewUpdater;
import ws.cysano.im.ui.chat.numbers.sender.VirtualNumberDialogs;
import ws.cysano.im.ui.chat.search.SearchNavigator;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.chat.sms.ChatMessageMigrator;
import ws.cysano.im.ui.chat.sms.SmsUtil;
import ws.cysano.im.ui.chat.state.AudioRouteHelper;
import ws.cysano.im.ui.chat.state.ChatMessageBuilder;
import ws.cysano.im.ui.chat.state.TimestampHolder;
import ws.cysano.im.ui.chat.state.VoiceBubbleBinder;
import ws.cysano.im.ui.chat.state.VoiceProgressHandler;
import ws.cysano.im.ui.chat.state.VoiceState;
import ws.cysano.im.ui.chat.state.VoiceTooShortPopup;
import ws.cysano.im.ui.chat.sticker.StickerPhotoLoader;
import ws.cysano.im.ui.chat.sticker.StickerRelativeLayout;
import ws.cysano.im.ui.chat.view.ChatButtonStyler;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.ChatLayoutHelper;
import ws.cysano.im.ui.chat.view.ChatListViewRelativelayout;
import ws.cysano.im.ui.chat.view.ChatTabPanel;
import ws.cysano.im.ui.chat.view.helper.ChatShareHelper;
import ws.cysano.im.ui.chat.view.hint.MessageVisibilityChecker;
import ws.cysano.im.ui.chat.view.hint.UnreadMarkHelper;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.chat.view.listview.helper.ChatMessageListHelper;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.gift.GiftChooseActivity;
import ws.cysano.im.ui.group.GroupAddFriendToMixChatGroupActivity;
import ws.cysano.im.ui.group.GroupDetailActivity;
import ws.cysano.im.ui.group.GroupRequestActivity;
import ws.cysano.im.ui.note.NoteActivity;
import ws.cysano.im.ui.notification_set.CircleNotifyActivity;
import ws.cysano.im.ui.notification_set.FriendNotifyActivity;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVerSetActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.others.help.FriendTipsTricksActivity;
import ws.cysano.im.ui.others.help.PhoneNumberTipsTricksActivity;
import ws.cysano.im.ui.private_document.PrivateDocSelectFileActivity;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.privatenumber.PrivateCallActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberDetailsActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberSelectToUseActivity;
import ws.cysano.im.ui.record.RecordSendActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ChatBottomBtnRelativelayout;
import ws.cysano.im.ui.view.ChatLockLinearLayout;
import ws.cysano.im.ui.view.ClickRelativelayout;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.MasterPasswordDialogs;
import ws.cysano.im.util.PhoneBeanChecker;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Chat screen for one conversation: the main UI, chat list plus bottom input region. chatMode
 * selects the behaviour: 0 for a single friend, 3 for a circle, 9 shows the SMS lock warning, and
 * 10 is the virtual-number mode, which has its own send checks. Every button in the screen is
 * routed through onClick by view id.
 * <p>
 * All screen changes from callbacks and worker threads go through uiHandler as numbered messages.
 * Multi-select, pull-to-load paging, typing and presence display, and voice playback state all
 * live here. Long-press dialogs offer copy, reclaim, save, edit and delete, and each removal
 * lowers loadCount so the refresh posted after it reloads one row fewer. Fling, tap, pinch and
 * menu-key input turn into select-mode and lock actions; walkie-talkie voice playback in the
 * message list and the lock-timer choice are kept here too.
 * <p>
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
    public ChatKeySender chatKeySender;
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
    public ContactList chatSettings;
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
    public RelativeLayout bottomLayout;
    private LinearLayout bottomLinearLayout;
    private RelativeLayout collectLayout;
    private ImageView cameraIcon;
    private RelativeLayout faceLayout;
    private ImageView fileIcon;
    private ImageView warnImage;
    private RelativeLayout headerLayout;
    private RelativeLayout forwardLayout;
    private String callRate;
    private TextView deleteLayout;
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
    private ws.cysano.im.model.messages.cache.MessageIdCache messageCache;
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
    private VoiceMailPlayer currentMessage;
    public ChatEditText chatEditText;
    public ListView messageListView;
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
    public String groupId;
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
    private LocationMapDownloader actionHelper = null;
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
    public ws.cysano.im.ui.chat.view.helper.ChatShareHelper bottomListener = new ws.cysano.im.ui.chat.view.helper.ChatShareHelper(this);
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
	private ImageView talkVolumeImage;// voice volume icon
	public TextView footerText;
	public XListView listView;
	private LinearLayout bottomLayout3;
	private RelativeLayout layoutCw;
    public TextView bottomStatusText;
    private TextView countTextD;// selected message count
    /**
     * Counts only selected messages that pass the filter in case 9, so it can be lower than
     * countTextD.
     */
    private TextView countTextE;// selected count of messages that may be sent on
    private TextView countTextX;
    private RelativeLayout chatTopLayout, editTopBar, friendInfoFrame;
	ImageView avatarView;
    RelativeLayout layoutI;
    RelativeLayout layoutCD;// load message count
    private ChatListAdapter chatListAdapter;
    private PopupWindow popupWindow = null;

    private ConcurrentHashMap<Long, ChatGroupMessage> messageMap;
    // message id -> count
    public static HashMap<Long, Integer> numberLongClickListener = new HashMap<Long, Integer>();

    public int chatType2;
    public long chatId2;

    private ChatGroupMessageList messageList;

	private boolean clearAllFlag = true;

	private ContactNameResolver fetchThread;
	public VoiceState emojiPanel = new VoiceState();
	public InputBoxAutoSaver draftHelper = new InputBoxAutoSaver(this);
	public boolean editable = false;
	/**
	 * A Handler built with no Looper binds to the thread that constructs it, which here is the
	 * thread that creates the activity. Each case below therefore runs on that thread.
	 */
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:// multiSelect
				clickContainer.setVisibility(View.GONE);
				rightMenuLayout.setVisibility(View.GONE);
				bottomLayoutTop.setVisibility(View.GONE);
				lockImage.setVisibility(View.GONE);
				clearAllButton.setVisibility(View.VISIBLE);
				collectButton.setVisibility(View.VISIBLE);
				setTopBarMode(false);
				// Chat mode 9 uses normalSmsLayout and forwardText2 in place of bottomLayout3 and
				// deleteCountText/forwardCountText. Cases 8 and 9 follow the same split.
				if(9 != chatMode) {
					bottomLayout3.setVisibility(View.VISIBLE);
                    normalSmsLayout.setVisibility(View.GONE);
				} else {
					bottomLayout3.setVisibility(View.GONE);
                    normalSmsLayout.setVisibility(View.VISIBLE);
				}

				updateSelectionState(0, 0);
				break;

            case 2:// cancel multiSelect
 				clearAllButton.setVisibility(View.GONE);
                collectButton.setVisibility(View.GONE);
				bottomLayout3.setVisibility(View.GONE);
                normalSmsLayout.setVisibility(View.GONE);

				clickContainer.setVisibility(View.VISIBLE);
				rightMenuLayout.setVisibility(View.VISIBLE);

                lockImage.setVisibility(View.VISIBLE);
				setTopBarMode(true);

                bottomLayoutTop.setVisibility(View.VISIBLE);

				updateVirtualLayout();
				break;

			case 3:// delete remote message
				if(null == msg || null == msg.obj) {
					break;
				}
				// Order matters. The database row is marked first, then the in-memory copy gets
				// the same -1 flag, and only then is the remote delete sent, so a redraw never
				// shows an older state.
				long jucoreMsgId = (Long)msg.obj;
				ChatGroupMessageTableOperation.updateIsDeleteFromRemote(ChatListViewActivity.this, jucoreMsgId, -1);
				updateDeleteFlag(-1, jucoreMsgId);
				MsgSendUtil.sendRemoteDelete(chatId2, jucoreMsgId, chatMode);

				prepareLayout();
				break;

			case 8:// reset selection counts
                if (9 == chatMode) {
                    forwardText2.setText("(0)");
                } else {
                    deleteCountText.setText("(0)");
                    forwardCountText.setText("(0)");
                }
			   updateSelectionState(0, 0);
				prepareLayout();
				break;

            case 9:
                int numberChat = 0;
                int numberSend = 0;
                messageMap = chatListAdapter.getSelectedMessages();
                // get can return null if an entry is removed after the key was read, so null
                // values are skipped rather than counted.
                for (Iterator<Long> iterator = messageMap.keySet().iterator(); iterator.hasNext();) {
                    Long key = iterator.next();
                    ChatGroupMessage cgm = messageMap.get(key);
                    if (null != cgm) {
                        numberChat++;
                        // Own messages count as sendable unless of type 61 or 6. Received messages
                        // count only at lock level 3 and only if none of the listed type or
                        // delete-flag exclusions apply.
                        if (1 == cgm.isSelf && 61 != cgm.messageType && 6 != cgm.messageType) {// sent by self
                            numberSend++;
                        } else if (0 == cgm.isSelf && 3
                                == cgm.lockLevel && 17 != cgm.messageType
                                && 61 != cgm.messageType && 10 != cgm.isDeleteFromRemote
                                    && 11 != cgm.isDeleteFromRemote
                                    && 104 != cgm.messageType && 6 != cgm.messageType
                                    && 102 != cgm.messageType) {// received
                            numberSend++;
                        }
                    }
                }
                updateSelectionState(numberChat, numberSend);
                if (9 == chatMode) {
                    forwardText2.setText("(" + numberChat + ")");
                } else {
                    deleteCountText.setText("(" + numberChat + ")");
                    forwardCountText.setText("(" + numberSend + ")");
                }
                break;

            case 10:
				if(null != listView)
					listView.setPullRefreshEnable(false);
				break;

            case 11:
				refreshList();
				break;

            case 12: // new message
				ChatGroupMessage message = (ChatGroupMessage) msg.obj;
				int sendingState = msg.arg1;
                if (message != null && chatListAdapter != null) {
                    // A newly appended message is not selected, so an active select-all no longer
                    // holds. It is cleared and the button label reset.
                    if (chatListAdapter.isMultiSelect() && chatListAdapter.isAllSelected()) {
                        chatListAdapter.setAllSelected(false);
                        clearAllButton.setText(ws.cysano.privatecall.R.string.chat_list_clear_all);
                        clearAllFlag = true;
                    }
                    appendMessage(message);
                    if (18 == message.messageType
                            && (0 == message.requestSaveFlag || 10 == message.requestSaveFlag)) {
                        DownloadAdapter download = (DownloadAdapter) msg.getData().getSerializable("downloadAdapter");
                        if (null == download) {
                            break;
                        }
                        // Every branch queues the voice download. Auto-play is turned off only
                        // when nothing is playing, sendingState is 0 and the duration is still 0.
                        if (!VoiceState.sharedPlaying) {
                            if (0 == sendingState && 0L == message.fileTimeDuration) {
                                download.addVoiceTaskToDownloadTaskOnReceive();
                                autoPlayEnabled = false;
                            } else {
                                download.addVoiceTaskToDownloadTaskOnReceive();
                            }
                        } else {
                            download.addVoiceTaskToDownloadTaskOnReceive();
                        }
                    }
                    // Starts the adapter's progress tracking at 0 for this message.
                    if (0 == message.requestSaveFlag) {
                        chatListAdapter.progressMap.put(message.id, 0);
                    }
                    if (2 == sendingState) {
                        refreshDisplayText();
                        refreshTitle();
                    }
                    if (10 == sendingState) {
                        canSendText();
                    }
                }
				break;

            case 13:
				finish();
				break;

            case 14: // hide typing indicator
				if (!isFinishing()) {
					if(friendStatusText != null) {
						friendStatusText.setVisibility(View.VISIBLE);
					}
					if(friendLandscapeStatusText != null) {
						friendLandscapeStatusText.setVisibility(View.VISIBLE);
					}
					if(friendTypingText != null) {
						friendTypingText.setVisibility(View.GONE);
					}
					if (footerText != null) {
						footerText.setVisibility(View.GONE);
					}
				}
				break;

            case 15:
				showTypingIndicator();
				break;

            case 17:
				canClick = true;
				break;

            case 18:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// actionHelper has to be set before message 18 arrives; it is not null-checked
				// here.
				actionHelper.ensureLocation();

                showClipLocation();
				break;

            case 20:
				Logger.log(TAG, "query presence callback USER_PRESENCE_CHANGED_CALLBACK_HANDLER");
				Bundle data = msg.getData();
				int status = data.getInt("status");
				long userId = data.getLong("friendId");
				String presenceMessage = data.getString("presenceString");
				onStatusChanged(status, userId, presenceMessage);
				break;

            case 21:
				Logger.log(TAG, "query presence callback Query_Friends_Presence_Response_CALLBACK_HANDLER");
				@SuppressWarnings("unchecked")
				Vector<FriendPresence> friendPresences = (Vector<FriendPresence>) msg.obj;
				if (friendPresences != null)
				{
					for (FriendPresence friendPresence : friendPresences)
					{
						int status2 = friendPresence.presenceStatus;
						long userId2 = friendPresence.userId;
						String presenceMessage2 = friendPresence.presenceMessage;
						onStatusChanged(status2, userId2, presenceMessage2);
					}
				}
				break;

            case 22:
				ChatGroupMessage message2 = (ChatGroupMessage) msg.getData()
						.getSerializable("cgm");
				if(null != message2) {
					markMessageRead(message2.id);
				}
				break;

            case 23:
                if (null != listView && null != messageList) {
                    // Scrolls to position size + 1, the end of the list. Case 48 does the same,
                    // but only once flagReady is set.
                    listView.setSelection(messageList.size() + 1);
                }
				break;

            case 24:
				onResumePhoneCall();
				break;

            case 25:
				dealAdvancedLockMessage(msg, true);
				break;

            case 26:
				ChatGroupMessage lockMessage = (ChatGroupMessage) msg.getData().getSerializable("cgm");
				handleLockMessage(lockMessage);
				break;

            case 27:
				emptyHandler();
				break;

            case 28:
				if (!isFinishing()) {
					messageHandler = new VoiceTooShortPopup(ChatListViewActivity.this);
					messageHandler.show();
				}
				break;

            case 30:
				int duration = msg.arg2;
				updatePlayProgress(duration);
				break;

            case 31:
				int jucoreMsgId1 = msg.arg1;
				ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this, jucoreMsgId1, 1L, "data4");
				// The data4 column is written even when playback does not start. Playback starts
				// only when no voice is playing, and the shared flag is set first so a second
				// message 31 cannot start another player.
				if(!VoiceState.sharedPlaying) {
					VoiceState.sharedPlaying = true;
					emojiPanel = new VoiceState(jucoreMsgId1, 0L, 0L);
					prepareTalkPlayer();
					refreshPlayedItem();
				}
				break;

            case 32:
                if (messageHandler.popupWindow != null && messageHandler.popupWindow.isShowing()
                        && !isFinishing()) {
					messageHandler.popupWindow.dismiss();
				}
				break;

            case 33:
				if(draftHelper != null) {
					draftHelper.saveDraft(chatType2, pageIndex);
				}
				break;

            case 34:
				if(null != msg && null != listView) {
					int rowIndex = msg.arg1;
					int selectIndex = msg.arg2;
					listView.setSelection(rowIndex);
				}
				break;

            case 35:
                if (null != msg) {
                    MsgFilePaths videoFilePaths = (MsgFilePaths) msg.obj;
                    prepareVideoMessage(videoFilePaths);
                }
                break;

			case 36:
				Bundle b = msg.getData();
				int mySendingStatus = b.getInt("result");
				long jucoreMsgId3 = b.getLong("jucoreMsgId");
				b.getString("url");
				ChatGroupMessage sendingMsg = null;

				// Linear search by jucoreMsgId. If nothing matches, the whole handleMessage
				// returns, so no view is refreshed.
				Iterator<ChatGroupMessage> it4 = messageList.iterator();
				while (it4.hasNext()) {
					ChatGroupMessage cgmMessage = it4.next();
					if (cgmMessage.jucoreMsgId == jucoreMsgId3) {
						sendingMsg = cgmMessage;
						break;
					}
				}

				if(sendingMsg == null) {
					return;
				}

				if(sendingMsg.messageType == 100 ||
						sendingMsg.messageType == 103) {
					// For types 100 and 103, status 0 or 2 maps the message to read flag 4 and
					// re-enables text sending. Any other status resets it to 0.
					if(0 == mySendingStatus || 2 == mySendingStatus) {
						sendingMsg.isReadedFlag = 4;
						canSendText();
					} else {
						sendingMsg.isReadedFlag = 0;
					}
				} else if (sendingMsg.messageType == 102) {
					// Type 102 also carries statuses 11 and 12 through unchanged into the read
					// flag. Other message types keep their flag, but their row is still refreshed
					// below.
					if(11 == mySendingStatus) {
						sendingMsg.isReadedFlag = 11;
					} else if (12 == mySendingStatus) {
						sendingMsg.isReadedFlag = 12;
					} else if (0 == mySendingStatus || 2 == mySendingStatus) {
						sendingMsg.isReadedFlag = 4;
						canSendText();
					} else {
						sendingMsg.isReadedFlag = 0;
					}
				}

				MessageViewUpdater update = new MessageViewUpdater();
				update.refreshMessageStatus(listView, jucoreMsgId3, mySendingStatus,
						sendingMsg, ChatListViewActivity.this);
				break;
            case 37:
				if(fetchThread != null) {
					draftText = fetchThread.getDisplayName();
					showStatusText();

					// In chat mode 10, layoutI is visible only while atBottom is set (by case 44).
					if(10 == chatMode) {
                        if (null != layoutI) {
							if(atBottom) {
                                layoutI.setVisibility(View.VISIBLE);
                            } else {
                                layoutI.setVisibility(View.GONE);
                            }
						}
					}
				}
				break;
            case 39:
                if (null != msg) {
                    int flag = msg.arg1;
                    updateTopLayout(flag);
                }
                break;

            case 40:
                if (null != msg) {
                    int flag = msg.arg1;
                    switchBottomPanel(flag);
                }
                break;

			case 41:
				// Size is taken before loading so the list can keep the previously first message
				// in view. Example: 10 messages shown, 20 after loading, so selection goes to 20 -
				// 10 + 1 = 11.
				int preSize = 0;
                if (null != messageList) {
                    preSize = messageList.size();
                }
                pageSize = pageSize + 10;
                loadCount = loadCount + 10;
                loadMessages(loadCount, true);
                prepareLayout();
                deleteMessage(loadCount);
                refreshOnPull();

                if (null != messageList && null != listView) {
					listView.setSelection(messageList.size() - preSize + 1);
                }
				if (null != listView) {
					refreshList2();
				}

				// Older messages just loaded are not selected, so an active select-all is undone
				// here too.
				if (!clearAllFlag) {
					clearAllButton.setText(ws.cysano.privatecall.R.string.chat_list_clear_all);
					chatListAdapter.setAllSelected(false);
					chatListAdapter.notifyDataSetChanged();
					clearAllFlag = true;
				}
				editable = false;
				break;
			case 42:
				refreshList();
				refreshOnPull();
				break;
			case 43:// voice volume
                int voiceLevel = getVoiceVolume();
                int volumeIcon = getVolumeIcon(voiceLevel);
                talkVolumeImage.setImageResource(volumeIcon);
                break;

            case 44:
				atBottom = true;
                ChatLayoutHelper.arrangeFriendNameViews(friendInfoFrame,
                        editTopBar, chatTopLayout, ChatListViewActivity.this);
				break;
			case 45:
				loadData();
				break;
            case 46:
                initSendView();
                break;
            case MessageRecord.WHAT_TICK:
                // Counts above 5 drop by 5 and others stay put: 7 becomes 2, 5 stays 5. put only
                // replaces values of keys already present, which a HashMap allows while its entry
                // set is being iterated.
                for (Map.Entry<Long, Integer> entry : numberLongClickListener.entrySet()) {
                    Long messageId = entry.getKey();
                    Integer num = 0;
                    num = entry.getValue();
                    if (num > 5) {
                        num = num - 5;
                    }
                    numberLongClickListener.put(messageId, num);
                }
                UnreadMarkHelper.markUnreadMessages(listView, ChatListViewActivity.this);
				break;
			case 48:
				if(null != listView && null != messageList) {
					if(flagReady){
						listView.setSelection(messageList.size()+1);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	float alphaLevel = 0.32f;
	boolean isTouchFlag = false;
	private boolean isRefreshing = false;

	
	public boolean isSelectMode = false;
    public boolean isLoading;
    public MsgFilePaths msgFilePaths;

    public TextWatcher inputTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Copy the text now: the Editable keeps changing, and the background thread below must
            // see the text from this edit.
            final String text = s.toString();
            // In chat mode 9 an unready SIM is only logged; typing and the button updates below
            // still go ahead.
            if (9 == chatMode) {
                boolean simReady = PhoneUtil.isSimReady(ChatListViewActivity.this);
                if (!simReady) {
                    Logger.log(TAG, "sim state invalid");
                }
            }

            // Cancelling here and scheduling again at the end restarts the draft timer on every
            // edit, so a save only happens after typing pauses.
            if (draftHelper != null) // cancel the previous auto save
                draftHelper.cancelAutoSave();

            // Each edit starts a new thread, so onInputChanged runs off the UI thread and may
            // overlap with earlier calls. It is skipped when contactInfo is null or the
            // hideOnlineStatus setting is on.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    if (contactInfo != null && !contactInfo.getAppSettings().hideOnlineStatus) {
                        onInputChanged(text);
                    }
                }
            });
            thread.start();
            if (!"".equals(text)) {
                // While isLoading is set, non-empty text leaves the send button as it is instead
                // of enabling it.
                if (!isLoading) {
                    ChatButtonStyler.applySendOrMicStyle(sendButton, true, chatEditText, chatMode, ChatListViewActivity.this);
                    sendButton.setClickable(true);
                    clearEditDrawables();
                }
            } else {
                // Empty text always disables sending, even while loading, and posts message 46 to
                // uiHandler one second later.
                ChatButtonStyler.disableSendButton(sendButton, chatMode, ChatListViewActivity.this);
                if ((uiHandler != null)) {
                    uiHandler.sendEmptyMessageDelayed(46, 1000L);
                }
            }

            // schedule next auto save
            if (draftHelper != null)
                draftHelper.scheduleAutoSave();
        }
    };

    View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {

        // This always returns true, so every long press is consumed, including the early exits
        // that show no dialog.
        @Override
        public boolean onLongClick(View view) {
            ChatGroupMessage msg = null;
            // A tag that is not a ChatGroupMessage ends the press quietly instead of throwing.
            try {
                msg = (ChatGroupMessage) view.getTag();
            } catch (Exception e) {
                return true;
            }

            if (msg == null || 11 == msg.isDeleteFromRemote) {
                return true;
            }
            // Every dialog shown below gets this same bundle.
            Bundle bundle = new Bundle();
            bundle.putLong("msgId", msg.jucoreMsgId);
            bundle.putString("msg", msg.message);
            bundle.putSerializable("cgm", msg);

            if (6 == msg.messageType) {
                return true;
            }

            switch (view.getId()) {
            case R.id.chat_item_send_message_layout:
            case R.id.chat_item_send_message:
                // A sent-side view only reacts to messages with isSelf 1. A mismatched message
                // shows nothing.
                if (1 == msg.isSelf) {
                    // sent by yourself
                    if (9 != chatMode && 10 != chatMode) {
                        if (msg.isDeleteFromRemote == 1) {
                            if (msg.messageType == 0) {
                                showDialog(4, bundle);
                            } else if (18 == msg.messageType) {
                                // The item whose id equals emojiPanel.startTime is the one being
                                // played. No dialog opens while it plays.
                                if (emojiPanel.startTime == msg.id) {
                                    // while playing, the touch handler takes over
                                    if (!emojiPanel.playing) {
                                        showDialog(12, bundle);
                                    }
                                } else {
                                    showDialog(12, bundle);
                                }
                            } else {
                                showDialog(7, bundle);
                            }
                        } else {
                            if (msg.messageType == 0) {
                                boolean flag = DateTimeUtil.isRecent(msg.time);
                                // A sent text gets dialog 14 only if it is recent, not deleted
                                // remotely, in chat mode 0 and not at lock level 2. Otherwise it
                                // gets dialog 5.
                                if (flag && msg.isDeleteFromRemote == 0 && 0 == chatMode) {
                                    if (2 == msg.lockLevel) {
                                        showDialog(5, bundle);
                                    } else {
                                        showDialog(14, bundle);
                                    }
                                } else {
                                    showDialog(5, bundle);
                                }
                            } else {
                                if (18 == msg.messageType) {
                                    if (emojiPanel.startTime == msg.id) {
                                        // while playing, the touch handler takes over
                                        if (!emojiPanel.playing) {
                                            showDialog(13, bundle);
                                        }
                                    } else {
                                        showDialog(13, bundle);
                                    }
                                } else {
                                    if (5 == msg.messageType) {
                                        // A type 5 message gets a menu only once it has a file
                                        // object id above zero.
                                        if (msg.fileObjectId > 0L) {
                                            showDialog(8, bundle);
                                        }
                                    } else {
                                        showDialog(8, bundle);
                                    }
                                }
                            }
                        }
                    } else {
                        if (102 != msg.messageType && 103 != msg.messageType) {
                            showDialog(4, bundle);
                        } else {
                            showDialog(6, bundle);
                        }
                    }
                }
                break;
            case R.id.chat_item_receive_message_layout:
            case R.id.chat_item_receive_message:
                if (0 == msg.isSelf) {
                    // Received messages with isDeleteFromRemote 10 get no menu.
                    if (10 != msg.isDeleteFromRemote) {
                        // sent by the other side
                        if (18 == msg.messageType) {
                            // Received type 18 messages only open a menu when fileProgress is -2.
                            // Any other progress value shows nothing.
                            if (-2 == msg.fileProgress) {
                                if (3 == msg.lockLevel) {
                                    showDialog(11, bundle);
                                } else if (msg.lockLevel == 0 && 10 != msg.requestSaveFlag) {
                                    showDialog(10, bundle);
                                } else {
                                    showDialog(6, bundle);
                                }
                            }
                        } else {
                            if (msg.messageType == 0) {
                                if (3 == msg.lockLevel) {
                                    showDialog(9, bundle);
                                } else {
                                    showDialog(6, bundle);
                                }
                            } else if (100 == msg.messageType) {
                                showDialog(9, bundle);
                            } else {
                                showDialog(6, bundle);
                            }
                        }
                    }
                }
                break;
            default:
                break;
            }
            return true;
        }
    };
    private MessageFilter mediaSender;
    public MsgFilePaths currentFilePaths;
    UploadTaskCreator messageSender = new UploadTaskCreator();
    private long groupId2;
    private UserProfile account;
    public TimestampHolder selectionState = new TimestampHolder();
    private String chatId2Str;

    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view's tag carries its message, so the view binder must set it before
            // clicks arrive.
            ChatGroupMessage curChatMsg = (ChatGroupMessage) v.getTag();

            // Messages deleted on the remote side ignore clicks
            if (curChatMsg != null && 11 == curChatMsg.isDeleteFromRemote) {
                return;
            }
            switch (v.getId()) {
                case R.id.chat_item_send_message_layout:
                    // Clicks within 1000 ms of the last one and type 0 messages are ignored.
                    if (!DoubleClickGuard.isFastClickWithin(1000L) && curChatMsg.messageType != 0) {
                        if (18 != curChatMsg.messageType) {
                            ChatMessageOpener.openMessage(curChatMsg, ChatListViewActivity.this,
                                    kexinApp.hasMapsLibrary, chatType2);
                            break;
                        }
                        // Playback is skipped when the message id equals the value held in
                        // selectionState.
                        if (curChatMsg.id != selectionState.getTimestamp()) {
                            playOrStopVoice(curChatMsg);
                        }
                    }
                    break;

                case R.id.chat_item_send_message_talk_first_img:
                    if (curChatMsg.id != selectionState.getTimestamp()) {
                        playOrStopVoice(curChatMsg);
                    }
                    break;

                // Cancel and resend
                case R.id.chat_item_cancel:
                case R.id.chat_item_failed_textview:
                    // The failed-text view acts only in chatMode 10; the cancel button acts in
                    // every mode.
                    if (R.id.chat_item_failed_textview == v.getId()
                            && 10 != chatMode) {
                        break;
                    }

                    // Type 9 with flag 10 is marked 4 and resent as a text SMS to groupId,
                    // bypassing the network check below.
                    if (9 == curChatMsg.messageType
                            && 10 == curChatMsg.isReadedFlag) {
                        ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this,
                                curChatMsg.id, 4L, "isReadedFlag");
                        uiHandler.sendEmptyMessage(11);
                        PhoneUtil.sendTextSms(groupId, curChatMsg.message, curChatMsg.id,
                                ChatListViewActivity.this);
                        break;
                    }

                    if (NetworkChecker.checkNetwork(ChatListViewActivity.this)) {
                        if (100 != curChatMsg.messageType
                                && 102 != curChatMsg.messageType
                                && 103 != curChatMsg.messageType) {
                            // && binds tighter than ||, so this reads (messageType not 0 and not
                            // 6) or isReadedFlag not 0. The resend path below is reached only by
                            // types 0 or 6 whose isReadedFlag is 0.
                            if (curChatMsg.messageType != 0 && 6 != curChatMsg.messageType
                                    || curChatMsg.isReadedFlag != 0) {
                                // Only the failed-text and cancel ids reach this case, so the
                                // first half is always false and the test reduces to messageType
                                // != 0. A type 0 message with a nonzero flag falls to the break
                                // and nothing happens.
                                if (R.id.chat_item_failed_textview != v.getId()
                                        && R.id.chat_item_cancel != v.getId()
                                        || curChatMsg.messageType != 0) {
                                    // Cancel order: queue the delivery task, drop the row from the
                                    // shown list, redraw, delete the database row, and tell the
                                    // peer to cancel only when a file object was attached
                                    // (fileObjectId > 0).
                                    messageSender
                                            .addDeliveryTask(
                                                    curChatMsg.message,
                                                    (int) account.kexinId,
                                                    chatId2,
                                                    curChatMsg.lockLevel,
                                                    chatMode,
                                                    curChatMsg.messageType,
                                                    curChatMsg.id,
                                                    groupOwnerId,
                                                    curChatMsg.jucoreMsgId,
                                                    chatType2,
                                                    curChatMsg.fileObjectId);
                                    // The removal goes through the iterator so the list can be
                                    // changed mid-loop without a ConcurrentModificationException.
                                    // It matches on row id and removes only the first hit.
                                    Iterator it = messageList.iterator();
                                    while (it.hasNext()) {
                                        if (((ChatGroupMessage) it.next()).id == curChatMsg.id) {
                                            it.remove();
                                            break;
                                        }
                                    }
                                    chatListAdapter.setMessages(messageList);
                                    chatListAdapter.notifyDataSetChanged();
                                    ChatGroupMessageTableOperation.deleteMessage(curChatMsg.jucoreMsgId,
                                            curChatMsg.kexinId, curChatMsg.isSelf, ChatListViewActivity.this,
                                            curChatMsg);

                                    if (curChatMsg.fileObjectId > 0L) {
                                        MsgSendUtil.sendCancelCommand(new long[] {
                                                curChatMsg.fileObjectId
                                        }, chatMode, chatId2, groupOwnerId);
                                    }
                                }
                                break;
                            }

                            // Resend an unsent message under a new message id
                            ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this,
                                    curChatMsg.id, 10L, "isReadedFlag");

                            // A resend gets a fresh message id, stored both on the object and in
                            // the database before the redraw, so later lookups by jucoreMsgId find
                            // the new value.
                            long id = Jucore.getInstance().getMessageInstance()
                                    .AllocMessageID();
                            curChatMsg.jucoreMsgId = id;
                            ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this,
                                    curChatMsg.id, id, "jucoreMsgId");
                            uiHandler.sendEmptyMessage(11);

                            // Type 0 is routed and saved again; the only other type reaching here
                            // is 6, which goes out as a gift notification.
                            if (curChatMsg.messageType == 0) {
                                routeMessage(curChatMsg, curChatMsg.lockLevel);
                                saveMessage(curChatMsg);
                                break;
                            }
                            GiftGroupHelper.sendGiftNotification(curChatMsg, chatGroup,
                                    ChatListViewActivity.this);
                            break;
                        }

                        // A type 102 message whose flag is 11 or 0 is uploaded again from its
                        // stored path through a new MessageFilter. The MsgFilePaths carries only
                        // the message text.
                        if (102 == curChatMsg.messageType
                                && (11 == curChatMsg.isReadedFlag || curChatMsg.isReadedFlag == 0)) {
                            ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this,
                                    curChatMsg.id, 10L, "isReadedFlag");
                            uiHandler.sendEmptyMessage(11);
                            mediaSender = new MessageFilter(uiHandler, chatId, "" + groupId2,
                                    ChatListViewActivity.this);
                            MsgFilePaths filePaths = new MsgFilePaths();
                            filePaths.setMessage(curChatMsg.message);
                            mediaSender.send(filePaths, chatType2, curChatMsg.jucoreMsgId);
                            break;
                        }

                        // Types 100 and 103, and type 102 with any other flag, need a usable
                        // number. Without one, a chooser is shown only if phoneBean is set;
                        // otherwise the click does nothing.
                        if (!canSendText()) {
                            // remind the user to choose a phone number
                            if (null != phoneBean) {
                                VirtualNumberDialogs.showOutOfUseDialogForBean(chatType2,
                                        phoneBean, groupId, "", ChatListViewActivity.this);
                            }
                            break;
                        }

                        // This list entry is matched by jucoreMsgId, not by row id as in the
                        // cancel path, and only the first match is updated.
                        if (102 != curChatMsg.messageType) {
                            ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this,
                                    curChatMsg.id, 10L, "isReadedFlag");
                            // change status in the list
                            Iterator it = messageList.iterator();
                            while (it.hasNext()) {
                                ChatGroupMessage msg = (ChatGroupMessage) it.next();
                                if (msg.jucoreMsgId == curChatMsg.jucoreMsgId) {
                                    msg.isReadedFlag = 10;
                                    break;
                                }
                            }
                        }

                        MessageViewUpdater msgViewUpdater = new MessageViewUpdater();
                        msgViewUpdater.showSendingStatus(listView,
                                curChatMsg.jucoreMsgId,
                                ChatListViewActivity.this);

                        // The whole send, cancel and resend block is skipped when checkNetwork
                        // returns false.
                        ChatMessageHelper.resendMessage(chatId, "" + groupId2,
                                ChatListViewActivity.this, curChatMsg);
                    }
                    break;

                case R.id.chat_item_back_request_save_btn:
                case R.id.chat_item_search_btn:
                    // On type 0 this button steps the search navigator back instead of requesting
                    // a save.
                    if (curChatMsg.messageType == 0) {
                        backController.selectPrevious();
                        break;
                    }
                    RequestSaveHelper.removeRequestSave(curChatMsg, listView, messageList,
                            ChatListViewActivity.this,
                            chatListAdapter);
                    break;

                case R.id.chat_item_send_speaker:
                case R.id.chat_item_receive_speaker:
                    resetVoiceState();
                    break;

                case R.id.chat_item_receive_middle_message_layout:
                    // The receive bubble opens only messages with a nonzero requestSaveFlag.
                    if (!DoubleClickGuard.isFastClickWithin(1000L) && curChatMsg.messageType != 0
                            && curChatMsg.requestSaveFlag != 0) {
                        if (18 == curChatMsg.messageType) {
                            playOrStopVoice(curChatMsg);
                            break;
                        }
                        if (3 == curChatMsg.requestSaveFlag && curChatMsg.fileProgress == -2) {
                            ChatMessageOpener.openMessage(curChatMsg, ChatListViewActivity.this,
                                    kexinApp.hasMapsLibrary, chatType2);
                            break;
                        }
                        ChatMessageOpener.openMessage(curChatMsg, ChatListViewActivity.this,
                                kexinApp.hasMapsLibrary, chatType2);
                    }
                    break;

                case R.id.chat_item_receive_middle_img_back_relativelayout:
                    RequestSaveHelper.insertAndHighlight(curChatMsg, listView, messageList, chatType2,
                            ChatListViewActivity.this,
                            chatListAdapter);
                    break;

                case R.id.chat_item_receive_middle_message_bottom_agree_button: {
                    // Agree to the other side's save request
                    ChatGroupMessage sqliteMsg = ChatGroupMessageTableOperation
                            .findOtherMessageByFileObjectId(ChatListViewActivity.this,
                                    curChatMsg.fileObjectId, curChatMsg.jucoreMsgId,
                                    chatType2);
                    if (null != sqliteMsg) {
                        // parseLong throws NumberFormatException if kexinId is not numeric. The
                        // agree command carries the stored copy's jucoreMsgId, not the clicked
                        // one.
                        MsgSendUtil.sendAgreeCommand(Long.parseLong(curChatMsg.kexinId),
                                sqliteMsg.jucoreMsgId, curChatMsg.messageType,
                                curChatMsg.fileObjectId);

                        // data5 records the answer: 1 for agree here, 2 for ignore below. Nothing
                        // is written when no stored copy matches.
                        ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this,
                                curChatMsg.id, 1L, "data5");
                    }
                    break;
                }

                case R.id.chat_item_receive_middle_message_bottom_ignore_button: {
                    ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this,
                            curChatMsg.id, 2L, "data5");
                    uiHandler.sendEmptyMessage(11);
                    break;
                }

                case R.id.chat_item_receive_middle_message_bottom_save_button:
                    AudioSaveDialog.showSaveDialog(curChatMsg, draftText, ChatListViewActivity.this);
                    break;

                case R.id.chat_item_receive_middle_circle_2_layout:
                    // A request to join the circle opens the group request screen
                    if (1103 == curChatMsg.messageType) {
                        Intent requestIntent = new Intent(ChatListViewActivity.this,
                                GroupRequestActivity.class);
                        requestIntent.putExtra("circleID", chatId2);
                        startActivity(requestIntent);
                        break;
                    }
                    if (150 == curChatMsg.messageType && chatMode == 0 && null != friend) {
                        Intent intent = new Intent();
                        intent.putExtra("KID", friend.kID);
                        intent.setClass(ChatListViewActivity.this, FriendNotifyActivity.class);
                        startActivity(intent);
                    }
                    break;

                case R.id.chat_item_receive_message_layout:
                    if (!DoubleClickGuard.isFastClickWithin(1000L) && 10 != curChatMsg.isDeleteFromRemote
                            && curChatMsg.messageType != 0) {
                        if (102 == curChatMsg.messageType && -12 == curChatMsg.fileProgress) {
                            // The full-size path swaps the first "scompress" for "fcompress", e.g.
                            // "x/scompress/a.jpg" becomes "x/fcompress/a.jpg".
                            String srcFile = curChatMsg.message.replaceFirst("scompress", "fcompress");
                            Intent intent = new Intent(ChatListViewActivity.this,
                                    ChatSinglePhotoActivity.class);
                            intent.putExtra("srcFile", srcFile);
                            intent.putExtra("cgm", curChatMsg);
                            intent.putExtra("msgId", curChatMsg.jucoreMsgId);
                            intent.putExtra("downloadStatus", curChatMsg.messageHigh);
                            startActivity(intent);
                            break;
                        }

                        if (104 == curChatMsg.messageType) {
                            playOrStopVoice(curChatMsg);
                            break;
                        }

                        // A gift does not break here, so it still goes on to the fileProgress
                        // check below. giftType 1 opens the advanced-version screen; any other
                        // gift type opens the number manager with the gift's type and row id.
                        if (6 == curChatMsg.messageType) {
                            highlightGift(curChatMsg);

                            if (1 == curChatMsg.giftType) {
                                Intent intent = new Intent(ChatListViewActivity.this,
                                        AdvancedVersionActivity.class);
                                startActivity(intent);
                            } else {
                                GuideKeys.blankValue = GuideKeys.moreProfileGiftBuyNumberEnter;
                                Intent intent = new Intent(ChatListViewActivity.this,
                                        PrivatePhoneNumberManagerActivity.class);
                                intent.putExtra("result", true);
                                intent.putExtra("gift_type", curChatMsg.giftType);
                                intent.putExtra("id", curChatMsg.id);
                                startActivity(intent);
                            }
                        }
                        // Content opens only when fileProgress is -2. Type 18 passes through the
                        // lock handler first and is then played.
                        if (curChatMsg.fileProgress == -2) {
                            if (18 != curChatMsg.messageType) {
                                ChatMessageOpener.openMessage(curChatMsg,
                                        ChatListViewActivity.this, kexinApp.hasMapsLibrary, chatType2);
                                GroupMessageHelper.handleUnread(curChatMsg,
                                        ChatListViewActivity.this);
                                uiHandler.sendEmptyMessage(11);
                                break;
                            }
                            LockMessageHandler.handleLockedMessage(curChatMsg,
                                    ChatListViewActivity.this);
                            playOrStopVoice(curChatMsg);
                        }
                    }
                    break;

                case R.id.chat_item_receive_message_talk_first_img:
                    playOrStopVoice(curChatMsg);
                    break;

                case R.id.chat_item_receive_message_right_btn:
                    if (!DoubleClickGuard.isFastClickWithin(1000L)
                            && NetworkChecker.checkNetwork(ChatListViewActivity.this)
                            && 10 != curChatMsg.isDeleteFromRemote
                            && contactInfo.locationEnabled) {
                        // Outside CN, the route screen opens only when the maps library is
                        // present.
                        String country = PhoneUtil.getLocalCountry(ChatListViewActivity.this).domainName;
                        if ("CN".equals(country)) {
                            if (FileUtil.isMapAppMissing(ChatListViewActivity.this)) {
                            }
                        } else if (kexinApp.hasMapsLibrary) {
                            // Open the sender's position in Google Maps
                            ChatListViewActivity.this.intent = new Intent(ChatListViewActivity.this,
                                    GoogleMapV2RouteActivity.class);
                            String senderPosition = curChatMsg.subPath;
                            ChatListViewActivity.this.intent.putExtra("senderPosition", senderPosition);
                            ChatListViewActivity.this.intent.putExtra("cgm", curChatMsg);
                            startActivity(ChatListViewActivity.this.intent);
                        }
                        // Lock and unread handling run whether or not a map screen opened.
                        LockMessageHandler.handleLockedMessage(curChatMsg, ChatListViewActivity.this);
                        GroupMessageHelper.handleUnread(curChatMsg, ChatListViewActivity.this);
                        uiHandler.sendEmptyMessage(11);
                    }
                    break;

                case R.id.chat_item_receive_message_soft_delete:
                    if (null != curChatMsg && 102 == curChatMsg.messageType
                            && -10 == curChatMsg.fileProgress) {

                        // fileProgress is reset to 0 in the database before the fetch threads
                        // start.
                        ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this,
                                curChatMsg.id, 0L, "fileProgress");
                        // pictrueNum counts the keys in subPath's JSON, e.g.
                        // {"small":"a","big":"b"} gives 2, so only the small photo is fetched. The
                        // big photo is fetched only when the object has exactly one key.
                        String json = curChatMsg.subPath;
                        String smallPhotoId = "";
                        String bigPhotoId = "";
                        JSONObject jsonObj = null;
                        int pictrueNum = 0;
                        try {
                            jsonObj = new JSONObject(json);
                            pictrueNum = jsonObj.length();
                            smallPhotoId = jsonObj.getString("small");
                        } catch (JSONException e1) {
                        }
                        // A missing "big" key leaves bigPhotoId empty, so no big-photo fetch
                        // starts.
                        try {
                            bigPhotoId = jsonObj.getString("big");
                        } catch (JSONException e) {
                        }
                        String fileIds = ChatMessageStatusUpdater.extractFileIds(curChatMsg.message);

                        if (!StringUtil.isEmpty(smallPhotoId)) {
                            new ChatMessageStatusUpdater(curChatMsg.id, chatType2, smallPhotoId, ChatMessageStatusUpdater.PART_SMALL,
                                    pictrueNum, fileIds).start();
                        }

                        if (!StringUtil.isEmpty(bigPhotoId) && 1 == pictrueNum) {
                            new ChatMessageStatusUpdater(curChatMsg.id, chatType2, bigPhotoId, ChatMessageStatusUpdater.PART_BIG,
                                    pictrueNum, fileIds).start();
                        }

                        // No second redraw is queued while one is already pending.
                        if (!uiHandler.hasMessages(11)) {
                            uiHandler.sendEmptyMessage(11);
                        }
                    }
                    break;

                case R.id.chat_item_receive_back_btn:
                    backController.selectPrevious();
                    break;

                case R.id.chat_item_receive_voice_mail_phone:
                    // A voice-mail call needs chatMode 10, no network error dialog, and network
                    // settings that did not come from config.
                    if (10 == chatMode
                            && !PrivateNumberUtils.showNetErrorDialog(ChatListViewActivity.this)
                            && !AppDataManager.peekInstance().getNetworkSettings().isInCall()) {
                        callPhone();
                    }
                    break;

                default:
                    break;
            }
        }
    };
    private View headerView = null;
    private LinearLayout footerLayout = null;
    private View lastTouchedView = null;

    // Refreshes the list every minute
    private Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            refresh();
            // The task reposts itself, so the redraw repeats every 60000 ms.
            uiHandler.postDelayed(this, 60000L);
        }

        void refresh() {
            // This is the same message 11 the click handlers post after changing a row.
            uiHandler.sendEmptyMessage(11);
        }
    };
    private AdapterView.OnItemClickListener checkItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
            CheckBox cb = (CheckBox) v.findViewById(R.id.chat_delete_checkbox);
            if (null != cb) {
                ChatGroupMessage msg = (ChatGroupMessage) cb.getTag();
                // The adapter's selection map is fetched on each click so the toggle works on the
                // map the adapter draws from.
                messageMap = chatListAdapter.getSelectedMessages();
                ChatGroupMessage tempMsg = messageMap.get(msg.id);
                if (null == tempMsg) {
                    messageMap.put(msg.id, msg);
                    cb.setChecked(true);
                } else {
                    // The key is boxed explicitly so that remove(Object) matches the Long keys.
                    messageMap.remove(Long.valueOf(msg.id));
                    cb.setChecked(false);
                }

                // After each toggle, message 9 is posted to the UI handler.
                Message delMessage = uiHandler.obtainMessage();
                delMessage.what = 9;
                uiHandler.sendMessage(delMessage);
            }
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener2 = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
            // The long press is forwarded to the shared per-view long-click handler.
            itemLongClickListener.onLongClick(v);
            // Returning true consumes the long press, so no item click is also delivered.
            return true;
        }
    };
    public boolean destroyed = false;
    private long lastRefreshTime = 0L;
    public static List<Long> selectedIds;
    public static final String EXTRA_USERNAME = ChatListViewActivity.class.getName() + ".username";
    public static final Integer INITIAL_VALUE = 1;
    public TextView headerText;
    public TextView subText;
    ImageView headerImage;
    private String videoMediaName;
    private String chatId;
    private RelativeLayout rootLayout;
    float scaleFactor = 0.32F;

    private MessageFilter messageFilterSender;

    public MsgFilePaths pendingMeta;

    private Uri cameraUri;
    public FileProgressManager fileProgressManager;
    public String fromActivity; // picture_video path, file path etc.
    public IWalkieTalkieInstance walkieTalkie;

    // Slide menu items.
    RelativeLayout notificationLayout;
    RelativeLayout phonePackageLayout;
    TextView phonePackageText;
    RelativeLayout slideMenuLayout;
    RelativeLayout helpLayout;
    RelativeLayout msgRecordLayout;
    RelativeLayout friendInfoLayout;
    RelativeLayout groupChatLayout;
    RelativeLayout addContactLayout;
    int slideMenuWidth;

    RelativeLayout callLayout;
    TextView callText;
    ImageView callImage;
    RelativeLayout settingLayout;
    RelativeLayout editLayout;

    private AppDataManager kexinData;
    private String phoneDisplayName;
    private RelativeLayout deleteButton2;
    private long phoneId;
    private LinearLayout slideContentLayout;
    private LinearLayout sideBar;// multi-select - Forward
    private CallDurationTimer phoneStatusHandler;
    private int screenWidth;
    public long chatGroupId;
    ChatListState listState = new ChatListState();
    ChatSession chatSession = new ChatSession();// stay bottom
    public ChatShareHelper shareHelper = new ChatShareHelper(this);
    private boolean isSlideMenuOpen = false;
     public static final Integer INTEGER_ONE = 1;
     public ChatMessageListHelper listHelper;
     public VoiceMailPlayer voicePlayer;
     public boolean needsRefresh;
     RelativeLayout inputBar;
     RelativeLayout bottomBar;
     public RecordInfo backgroundInfo;
     private ChatListViewActivityBroadcastReceiver chatReceiver;
     private RelativeLayout stickerTabLayout;
     private AlertDialog confirmDialog;
     private RelativeLayout talkBackground;
     public boolean isSending = false;
     public boolean autoScroll2 = true;

    /**
     * Filled by setupScreenBounds. Being static, it is shared by all instances and holds the last
     * measured display.
     */
    public static int screenShortSide;
    public static int screenLongSide;
    public static final Integer MODE_SMILE_EMOTICON_PANEL = 0;
    public MsgFilePaths messagePaths;
    public RelativeLayout smsPopDownLayout;
    private RelativeLayout headFirstLayout;
    private RelativeLayout lockIllustrateLayout;
    private ImageView lockIllustrateRemoveImage;
    private RelativeLayout unreadTipLayout;
    private ImageView unreadCloseView;
    private ImageView unreadArrowImage;
    private RelativeLayout unreadTipLine2Layout;
    private RelativeLayout internationalNoSupportLayout;
    private RelativeLayout chatBarLayout;
    private TextView deleteCountText;
    private TextView forwardCountText;
    private RelativeLayout keyboardLayout;
    private RelativeLayout normalSmsLayout;
    private RelativeLayout normalSmsInnerLayout;
    public ChatBottomBtnRelativelayout bottomBtnLeft;
    public ChatBottomBtnRelativelayout bottomBtnMiddle;
    public ChatBottomBtnRelativelayout bottomBtnRight;
    public ChatLockLinearLayout lockLayout2;
    public TimestampHolder timestampHolder = new TimestampHolder();
    private boolean enableSwipe = true;
    public boolean firstShow = true;
	RelativeLayout bottomLayout2;
	RelativeLayout bottomMenuLayout;
	public boolean isFirstShow = true;
	public boolean isEditing = false;
	float scaleRatio = 0.32F;
	public boolean isMenuShown = false;
	public String displayName = "";


	private String albumType;
	private String noteShareType;
	private String documentShareType;
	private String shareContent;
	private TextView nameText;

    private boolean isFirstSearch = true;
    RelativeLayout menuLayout;
    ImageView iconImage;
    public ScaleGestureDetector scaleGestureDetector;
    public String pendingText = "";
    public boolean layoutChanged = false;

	// Button tag values compared in the input bar handlers
	public static final Integer MODE_KEYBOARD = 1;

	/**
	 * Static, so this set is shared by every instance of this activity in the process.
	 */
	public static HashSet<Long> idSet = new HashSet<>();
	public int listViewHeight;
	public ChatDataHelper chatDataHelper;
	public Long currentId;
	public TextView titleTextView;
    public ChatGroupMessageItem currentMessageItem;
    public ChatEditText messageEdit;
    private LinearLayout bottomBar2;
    private RelativeLayout searchLayout;
    public ChatTabPanel toolPanel = new ChatTabPanel(this);

    public boolean isListAtBottom = true;

    /** State kept per the currently-playing voice message. */
    public VoiceState voiceState = new VoiceState();

	public MsgFilePaths photoPaths;
	private ChatGroupMessage currentMessage2;

    public ChatGroupMessageList getMessageList() {
        return messageList;
    }

    public void setMessageList(ChatGroupMessageList messageList) {
        this.messageList = messageList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (data != null) {
                    data.getStringExtra("contacts_name");
                    Contact contact = (Contact) data.getSerializableExtra("contact");
                    String vcardFullPath = data.getStringExtra("vcardFilePath");
                    sendContact(vcardFullPath, contact);
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    mediaName = data.getStringExtra("result");
                    Logger.d(TAG, "request code photo choose type = " + mediaName);
                    if ("takePhoto".equals(mediaName)) {
                        ScreenLockouter.lockInBackground = false;
                        currentMeta = PhotoUtil.callSystemCamera(this, 4);
                    } else if ("choosePhoto".equals(mediaName)) {
                        openSystemPhotoPicker();
                    } else if ("chooseHiddenPhoto".equals(mediaName)) {
                        // In that app build, hidden photos need premium. Without it, an upgrade
                        // tip is shown instead of the picker.
                        if (AppPackageUtil.isCmnApp(this) && !PremiumFeatures.isPremiumPurchased()) {
                            MasterPasswordDialogs.showVaultUpgradeTip(this);
                        } else {
                            openHiddenPhotoPicker();
                        }
                    } else if ("newPhoto".equals(mediaName)) {
                        new SendPhotosAsync(this).execute(new Bundle[]{data.getExtras()});
                    }
                }
                break;
            case 3:
                if (RESULT_OK == resultCode && data != null) {
                    videoMediaName = data.getStringExtra("result");
                    if ("takeVideo".equals(videoMediaName)) {
                        ScreenLockouter.lockInBackground = false;
                        cameraUri = VideoUtils.captureVideo(this, 8);
                    } else if ("chooseVideo".equals(videoMediaName)) {
                        intent = new Intent(this, VideosActivity.class);
                        intent.putExtra("chat", "chat");
                        startActivityForResult(intent, 7);
                    } else if ("chooseHiddenVideo".equals(videoMediaName)) {
                        if (AppPackageUtil.isCmnApp(this) && !PremiumFeatures.isPremiumPurchased()) {
                            MasterPasswordDialogs.showVaultUpgradeTip(this);
                        } else {
                            openHiddenVideoPicker();
                        }
                    }
                }
                break;
            case 4:
                // Clearing lockInBackground before launching the camera (case 2) is paired with
                // this reset. It runs before the result check, so the flag is restored even when
                // the capture is cancelled.
                ScreenLockouter.lockInBackground = true;
                // currentMeta can be null if the camera was not started through case 2. In that
                // case nothing is saved or sent.
                if (resultCode == RESULT_OK && currentMeta != null) {
                    boolean isValid = PhotoUtil.savePhoto(this, imageHeight, imageWidth, chatType2, currentMeta,
                            false);
                    Logger.d(TAG, "Taking photo,then save photo isValid = " + isValid);
                    if (isValid) {
                        // Chat mode 10 sends through MessageFilter. Every other mode queues a
                        // normal upload.
                        if (10 == chatMode) {
                            sendPreparedMedia(currentMeta);
                        } else {
                            sendPhotoMessage(2, currentMeta);

                        }
                    } else {
                        Logger.d(TAG, "Taking photo failed resultCode = " + resultCode);
                        Toast.makeText(ChatListViewActivity.this, R.string.chat_send_photo_fail, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
            case 5:
            case 10:
                if (resultCode == RESULT_OK) {
                    new SendPhotosAsync(this).execute(new Bundle[]{data.getExtras()});
                }
                break;
            case 6:
                if (resultCode == RESULT_OK) {
                    String mapImagePath = data.getStringExtra("mapPath");
                    String locationInfo = data.getStringExtra("position");
                    if (10 == chatMode) {
                        sendAttachment(mapImagePath, locationInfo);
                    } else {
                        sendMapMessage(mapImagePath, locationInfo);
                    }
                }
                break;
            case 7:
                if (RESULT_OK == resultCode && data != null) {
                    Bundle bundle = data.getExtras();
                    ArrayList<VisibleAlbumData> tempAlbums = bundle.getParcelableArrayList("datas");
                    for (VisibleAlbumData album : tempAlbums) {
                        if (album.path != null) {
                            sendVideoMessage(album.path, (int) album.duration, 1, "");
                        }
                    }
                }
                break;
            case 8:
                // Same pairing as case 4, for the video camera started in case 3. The picker flag
                // is also cleared here, whatever the result code.
                ScreenLockouter.lockInBackground = true;
                AppDataManager.peekInstance().photoPickerActive = false;
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        handleVideoUri(data.getData());
                    } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (cameraUri != null) {
                            handleVideoUri(cameraUri);
                        }
                    }
                }
                break;
            case 9:
                if (resultCode == RESULT_OK) {
                    this.finish();
                }
                break;
            case 11:
                System.out.println("video play");
                break;
            case 12:
                uiHandler.sendEmptyMessage(11);
                break;
            case 13:
                if (resultCode == RESULT_OK) {
                    // The listener is registered again before the result is read. Message 27 is
                    // scheduled 3 s later, whatever the outcome.
                    registerChatListener();
                    uiHandler.sendEmptyMessageDelayed(27, 3000L);
                    String result = data.getStringExtra("result");
                    if ("success".equals(result)) {
                        uiHandler.sendEmptyMessage(11);
                    } else if ("fail".equals(result)) {
                        // On failure, 28 is queued before 11, so the handler processes it first.
                        uiHandler.sendEmptyMessage(28);
                        uiHandler.sendEmptyMessage(11);
                    }
                }

                break;
            case 14:
                if (RESULT_OK == resultCode) {
                    String conversationName = data.getStringExtra("returnchatpath");
                    String conversationImage = data.getStringExtra("returnchattitle");
                    // A missing or blank path ends the method without sending. Nothing follows the
                    // switch, so this acts like break.
                    if (conversationName == null || "".equals(conversationName.trim())) {
                        return;
                    } else {
                        sendShareMessage(conversationName, conversationImage);
                    }
                }
                break;
            case 15:
                if (RESULT_OK == resultCode) {
                    String manifestPath = data.getStringExtra("manifestPath");
                    String title = data.getStringExtra("path");
                    if (manifestPath == null || "".equals(manifestPath.trim())) {
                        return;
                    } else {
                        sendDocumentMessage(manifestPath, title);
                    }
                }
                break;
            case 16:
                if (RESULT_OK == resultCode && data != null) {
                    Bundle bundle = data.getExtras();
                    ArrayList<AlbumData> tempAlbums = bundle.getParcelableArrayList("datas");
                    for (AlbumData album : tempAlbums) {
                        if (album.thumbnail != null) {
                            // The thumbnail path is sent as the video, with album.url as the
                            // alias. The int duration comes from the file length of album.name.
                            sendVideoMessage(album.thumbnail, (int) FileUtil.getFileLength(album.name), 2, album.url);
                        }
                    }
                }
                break;
            case 17:
                // No result-code check: any non-empty bgPath is applied. The bottom bars are laid
                // out before the new background path is set.
                if (data != null) {
                    String mediaResult = data.getStringExtra("bgPath");
                    if (mediaResult != null && !"".equals(mediaResult)) {
                        layoutBottomBars(rootLayout);
                        ChatBackgroundBitmaps.backgroundPath = mediaResult;
                        applyBackground();
                    }
                }
                break;
            case 18:
                if (RESULT_OK == resultCode && data != null) {
                    String circleAliasName = data.getStringExtra("circleName");
                    if (!StringUtil.isEmpty(circleAliasName)) {
                        titleView.setText(circleAliasName);
                    }
                    String exitCircleFlag = data.getStringExtra("exit_result");
                    // The title is updated first. The screen then closes only when the result
                    // reports "exit_ok".
                    if (!StringUtil.isEmpty(exitCircleFlag) && exitCircleFlag.equals("exit_ok")) {
                        this.finish();
                    }
                }
                break;
            case 19:
                if (RESULT_OK == resultCode && data != null) {
                    PhoneBean mPhoneBean = data.getParcelableExtra("phone_item");
                    // go to PrivateCallActivity
                    intent = new Intent(ChatListViewActivity.this, PrivateCallActivity.class);
                    // The chat's groupId is the number dialled. Its region is detected from that
                    // number, and the chosen local line supplies the caller's number and country
                    // code.
                    intent.putExtra("phoneNumber", groupId);
                    // Dialing region
                    String country = PhoneNumberUtils.detectRegion(groupId);
                    intent.putExtra("targetCountryCode", country);
                    intent.putExtra("localNumber", mPhoneBean.phoneNumber);
                    intent.putExtra("localCountryCode", mPhoneBean.countryCode + "");
                    startActivity(intent);
                }
                break;
            case 20:
                // The result is applied by replaying clicks on the right menu and on the lock
                // icon.
                if (RESULT_OK == resultCode) {
                    if (rightMenuLayout != null) {
                        rightMenuLayout.performClick();
                    }
                    if (lockImage != null) {
                        lockImage.performClick();
                    }
                }
                break;
            case 21:
                if (RESULT_OK == resultCode && data != null) {
                    String showInviteResult = data.getStringExtra("invite_string");
                    if (StringUtil.isEmpty(showInviteResult)) {
                        return;
                    }
                    if (chatEditText != null) {
                        // The menu is toggled before the invite text is inserted. The cursor is
                        // then placed after the last character.
                        if (rightMenuLayout != null) {
                            rightMenuLayout.performClick();
                        }
                        chatEditText.setText(showInviteResult);
                        chatEditText.setSelection(showInviteResult.length());
                    }
                }
                break;
            case 22:
                if (RESULT_OK == resultCode && data != null) {
                    // Both values default to 0 when the extras are missing, and the icon is
                    // refreshed right away.
                    lockLevel = data.getIntExtra("lockLevel", 0);
                    lockTime = data.getIntExtra("lockTimeChoose", 0);
                    updateLockIcon();
                }
                break;
            case 23:
                if (RESULT_OK == resultCode && data != null) {
                    String friendNewName = data.getStringExtra("friendAliasName");
                    if (StringUtil.isEmpty(friendNewName)) {
                        return;
                    }
                    // The new alias is kept in draftText before showStatusText runs. An empty
                    // alias changes nothing.
                    draftText = friendNewName;
                    showStatusText();
                }
                break;
            case 24:
                if (RESULT_OK == resultCode) {
                    // atBottom is reset before the top bar and display text are redrawn.
                    atBottom = false;
                    setTopBarMode(true);
                    refreshDisplayText();
                }
                break;
        }
    }

    private void openHiddenVideoPicker() {
        // Opens the hidden-album video chooser (result code 16) only if this chat type has
        // matching albums. Otherwise an info dialog is shown.
        if (AlbumDataDao.hasType4Albums(this, String.valueOf(chatType2))) {
            intent = new Intent(ChatListViewActivity.this, AlbumsActivity1.class);
            intent.putExtra("chat", "chat");
            intent.putExtra("currentId", "visible");
            startActivityForResult(intent, 16);
        } else {
            Logger.d(TAG, "video in hidden album is empty");
            MessageDialog dialog = new MessageDialog(ChatListViewActivity.this);
            dialog.setTitle(R.string.info);
            dialog.setMessage(R.string.your_application_does_not_have_any_videos_in_hidden_album);
            dialog.setSinglePositiveButton(R.string.ok, null);
            dialog.show();
        }
    }

    private void openSystemPhotoPicker() {
        // The gallery photo chooser returns through code 5, and the hidden one through code 10.
        // Both results go to SendPhotosAsync.
        if (AlbumDataDao.hasGalleryImages(this)) {
            intent = new Intent();
            intent.putExtra("chat", "chat");
            intent.putExtra("currentId", "hidden");
            intent.putExtra("groupType", chatMode);
            intent.putExtra("selecttype", "system");
            intent.setClass(this, AlbumsActivity1.class);
            startActivityForResult(intent, 5);
        } else {
            Logger.d(TAG, "Photos in system album is empty");
            MessageDialog dialog = new MessageDialog(ChatListViewActivity.this);
            dialog.setTitle(R.string.info);
            dialog.setMessage(R.string.Key_5045_no_photo_album);
            dialog.setSinglePositiveButton(R.string.ok, null);
            dialog.show();
        }
    }

    private void openHiddenPhotoPicker() {
        if (AlbumDataDao.hasType1Albums(this, String.valueOf(chatType2))) {
            intent = new Intent();
            intent.putExtra("chat", "chat");
            intent.putExtra("currentId", "hidden");
            intent.putExtra("groupType", chatMode);
            intent.putExtra("selecttype", "hidden");
            intent.setClass(this, AlbumsActivity1.class);
            startActivityForResult(intent, 10);
        } else {
            Logger.d(TAG, "Photos in hidden album is empty");
            MessageDialog dialog = new MessageDialog(ChatListViewActivity.this);
            dialog.setTitle(R.string.info);
            dialog.setMessage(R.string.your_application_does_not_have_any_photos_in_hidden_album);
            dialog.setSinglePositiveButton(R.string.ok, null);
            dialog.show();
        }
    }

    /**
     * Both branches queue the same vCard upload. A local contact differs only in data2, which is
     * set to 1 instead of 2. contact must not be null.
     */
    private void sendContact(String vcardFilePath, Contact contact) {
        ChatGroupMessage chatGroupMessage = null;
        if (contact.isLocal) {
            chatGroupMessage = createAndSendMessage(vcardFilePath, 4, "", "",
                    0, lockLevel, "" + lockTime);
            messageSender.addUploadTask(vcardFilePath, (int) account.kexinId, chatId2, lockLevel, chatMode,
                    4, lastMessageTime, groupOwnerId,
                    chatGroupMessage.jucoreMsgId, chatType2, lockTime);
            // The progress entry starts at 0 and is keyed by lastMessageTime, the same key passed
            // to the upload task. The two must stay in step.
            chatListAdapter.progressMap.put(lastMessageTime, 0);
        } else {
            chatGroupMessage = createAndSendMessage(vcardFilePath, 4, "", "",
                    0, lockLevel, "" + lockTime);
            messageSender.addUploadTask(vcardFilePath, (int) account.kexinId, chatId2, lockLevel, chatMode,
                    4, lastMessageTime, groupOwnerId,
                    chatGroupMessage.jucoreMsgId, chatType2, lockTime);
            chatListAdapter.progressMap.put(lastMessageTime, 0);
        }
        // 1 marks a local contact, 2 any other
        long sendMsgTypeTemp = 2;
        if (contact.isLocal) {
            sendMsgTypeTemp = 1;
        } else {
            sendMsgTypeTemp = 2;
        }
        // Written after the upload is queued, using the id of the row createAndSendMessage
        // returned.
        ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this, chatGroupMessage.id, sendMsgTypeTemp,
                "data2");
        uiHandler.sendEmptyMessage(23);
    }

    /**
     * Lock level 3 and lock time "0" are fixed here instead of using the chat's current lock
     * settings. A new MessageFilter is created on every call.
     */
    public void sendPreparedMedia(MsgFilePaths meta) {
        ChatGroupMessage msg = createAndSendMessage(meta.videoDirPath, 102, "",
                "", 0, 3, "0");
        messageFilterSender = new MessageFilter(uiHandler, chatId, "" + groupId2, this);
        messageFilterSender.send(meta, chatType2, msg.jucoreMsgId);
    }

    private void sendAttachment(String path, String locationInfo) {
        // A message of type 103 is created and sent only when the location info parses to a
        // non-empty vCard.
        String vcard = VCardParser.parse(locationInfo);
        if (!StringUtil.isEmpty(vcard)) {
            ChatGroupMessage chatGroupMessage = createAndSendMessage(path, 103, locationInfo,
                    "", 0, 3, "0");
            ChatMessageHelper.sendContactCard(chatId, vcard, chatGroupMessage.jucoreMsgId, "" + groupId2, 0, "",
                    ChatListViewActivity.this);
        }
    }

    public void sendPhotoMessage(int sendMsgType, MsgFilePaths meta) {
        if (messageSender == null) {
            messageSender = new UploadTaskCreator();
        }
        ChatGroupMessage chatGroupMessage = null;
        // Only 1 and 2 create a message. Both send type 2 and pass sendMsgType through, together
        // with the group's original-photo setting.
        if (2 == sendMsgType) {
            chatGroupMessage = createAndSendMessage(meta.videoDirPath, 2, "",
                    "", sendMsgType, lockLevel, "" + lockTime);
            messageSender.addUploadTaskWithExtra(meta.videoDirPath, (int) account.kexinId, chatId2, lockLevel, chatMode,
                    2, lastMessageTime, groupOwnerId,
                    chatGroupMessage.jucoreMsgId, chatType2, lockTime, chatGroup.sendOriginalPhoto);
            if (null != chatListAdapter && null != chatListAdapter.progressMap) {
                chatListAdapter.progressMap.put(lastMessageTime, 0);
            }
        } else if (1 == sendMsgType) {
            chatGroupMessage = createAndSendMessage(meta.videoDirPath, 2, "",
                    "", sendMsgType, lockLevel, "" + lockTime);
            messageSender.addUploadTaskWithExtra(meta.videoDirPath, (int) account.kexinId, chatId2, lockLevel, chatMode,
                    2, lastMessageTime, groupOwnerId,
                    chatGroupMessage.jucoreMsgId, chatType2, lockTime, chatGroup.sendOriginalPhoto);
            if (null != chatListAdapter && null != chatListAdapter.progressMap) {
                chatListAdapter.progressMap.put(lastMessageTime, 0);
            }
        }
        // kexinId must parse as a long, otherwise this throws. The album entry is stored with type
        // 0 and duration 0.
        AlbumDataDao.saveCallAlbum(chatId2, chatMode, meta.cacheDirPath, chatGroupMessage.jucoreMsgId,
                ChatListViewActivity.this, groupOwnerId, Long.parseLong(chatGroupMessage.kexinId), 0, 0);
        uiHandler.sendEmptyMessage(23);
    }

    private void sendMapMessage(String mapImagePath, String locationInfo) {
        ChatGroupMessage chatGroupMessage = createAndSendMessage(mapImagePath, 3,
                locationInfo, "", 0, lockLevel, "" + lockTime);
        messageSender.addUploadTaskWithSource(mapImagePath, (int) account.kexinId, chatId2, lockLevel, chatMode,
                3, lastMessageTime, groupOwnerId, chatGroupMessage.jucoreMsgId, chatType2,
                locationInfo, lockTime);
        // Type 3 map message. locationInfo is both the message text and the upload source.
        chatListAdapter.progressMap.put(lastMessageTime, 0);
        uiHandler.sendEmptyMessage(23);
    }

    private void sendShareMessage(String returnchatpath, String authority) {
        ChatGroupMessage chatGroupMessage = createAndSendMessage(returnchatpath, 60,
                authority, "", 0, lockLevel, "" + lockTime);
        messageSender.addUploadTask(returnchatpath, (int) account.kexinId, chatId2, lockLevel, chatMode,
                60, lastMessageTime, groupOwnerId, chatGroupMessage.jucoreMsgId, chatType2,
                lockTime);
        chatListAdapter.progressMap.put(lastMessageTime, 0);
        uiHandler.sendEmptyMessage(23);
    }

    private void sendVoiceMessage(String pathName, long duration) {
        MsgFilePaths videoBean = ws.cysano.im.ui.chat.media.FileUtil.loadPhotoMeta(pathName);
        // If the media metadata cannot be loaded, the method returns before any message is
        // created.
        if (videoBean == null) {
            return;
        }
        ChatGroupMessage chatGroupMessage = createAndSendMessage(videoBean.contactDirPath,
                18, "", "", 0, lockLevel, "" + lockTime);
        // The duration is set on the in-memory message and also written to data3, so both the list
        // and the database hold it.
        chatGroupMessage.fileTimeDuration = duration;
        messageSender.addFileUploadTask(chatGroupMessage, (int) account.kexinId, chatId2, chatMode, groupOwnerId, chatType2);
        ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this, chatGroupMessage.id, duration,
                "data3");
        chatListAdapter.progressMap.put(lastMessageTime, 0);
        uiHandler.sendEmptyMessage(23);
    }

    private void sendDocumentMessage(String manifestPath, String authority) {
        PrivateDocData docData = PrivateDocUtils.readDocData(new File(manifestPath));
        // A manifest that cannot be read sends nothing.
        if (docData == null) {
            return;
        }
        // Display text is the document name, a space, then the formatted size. It is stored in
        // data6.
        String describeInfo = docData.name + " " + PrivateDocUtils.formatSize(docData.size);

        ChatGroupMessage chatGroupMessage = createAndSendMessage(manifestPath,
                61, authority, "", 0, lockLevel, "" + lockTime);

        ChatGroupMessageTableOperation.updateTextFieldById(ChatListViewActivity.this, chatGroupMessage.id,
                describeInfo, "data6");

        messageSender.addDocumentUploadTask(chatGroupMessage, (int) account.kexinId, chatId2, groupOwnerId, chatMode,
                chatType2);
        chatListAdapter.progressMap.put(lastMessageTime, 0);

        // Patches the in-memory copy found by id, so the adapter shows the description without
        // reloading. Only the first match is changed.
        for (ChatGroupMessage cgm : messageList) {
            if (chatGroupMessage.id == cgm.id) {
                cgm.fileDescribeInfo = describeInfo;
                break;
            }
        }

        if (null != chatListAdapter) {
            chatListAdapter.setMessages(messageList);
            chatListAdapter.notifyDataSetChanged();
        }

        uiHandler.sendEmptyMessage(23);
    }

    private void sendVideoMessage(String videoPath, int duration, int sendMsgType, String aliasName) {
        pendingMeta = new MsgFilePaths();
        pendingMeta.initMixedPaths();
        pendingMeta.sourceVideoPath = videoPath;
        // msgTypeCode holds the duration and sendState holds sendMsgType (1 picked video, 2 hidden
        // album, 3 camera). finishVideoSend uses sendState to decide which files to delete.
        pendingMeta.msgTypeCode = duration;
        pendingMeta.sendState = sendMsgType;
        if (2 == sendMsgType) {
            pendingMeta.pathSuffix = aliasName;
        }
        VideoConvertTask converter = new VideoConvertTask(ChatListViewActivity.this);

        // For sendMsgType 2, neither the thumbnail nor the message is created here. Only the
        // converter runs. Other types insert the message before the conversion starts.
        if (2 != sendMsgType) {
            converter.generateThumbnail(pendingMeta.sourceVideoPath, pendingMeta.ownerDirPath);
            prepareVideoMessage(pendingMeta);
        }

        // Runs asynchronously, so pendingMeta is replaced if another video is sent before this one
        // finishes.
        converter.execute(new MsgFilePaths[]{pendingMeta});
    }

    public void postMediaUpdate(MsgFilePaths meta) {
        // Hands the meta to uiHandler as message 35, so the work is done on the handler's thread.
        Message msg = uiHandler.obtainMessage();
        msg.what = 35;
        msg.obj = meta;
        uiHandler.sendMessage(msg);
    }

    public void prepareVideoMessage(MsgFilePaths meta) {
        int duration = meta.msgTypeCode;

        ChatGroupMessage message = createAndSendMessage(meta.ownerDirPath, 5,
                meta.ownerTempDirPath, "", 0, lockLevel, "" + lockTime);
        ChatGroupMessageTableOperation.updateFieldById(this, message.id, (long) duration, "data3");
        message.fileTimeDuration = duration;
        // -1 marks the new message in the adapter's downloading map before any upload progress
        // exists.
        ChatListAdapter.downloadingMap.put(message.id, -1);
        meta.currentMessage = message;
    }

    public void finishVideoSend(MsgFilePaths meta) {
        String videoPath = meta.sourceVideoPath;
        ChatGroupMessage message = meta.currentMessage;
        int duration = meta.msgTypeCode;
        // Needs the message that prepareVideoMessage stored in meta.currentMessage. Its progress
        // entry is keyed by message id, not by lastMessageTime.
        messageSender.addMediaUploadTask(message, (int) account.kexinId, chatId2, chatMode, groupOwnerId, chatType2);
        if (null != chatListAdapter && null != chatListAdapter.progressMap) {
            chatListAdapter.progressMap.put(message.id, 0);
        }
        AlbumDataDao.saveCallAlbum(chatId2, chatMode, meta.ownerTempDirPath, message.jucoreMsgId,
                ChatListViewActivity.this, groupOwnerId, Long.parseLong(message.kexinId), 3, duration);

        uiHandler.sendEmptyMessage(23);

        // remove the local working files of this video
        if (4 == meta.sendState || 3 == meta.sendState) {
            FileUtil.deleteFile(new File(videoPath));
        } else if (2 == meta.sendState) {
            FileUtil.deleteFile(new File(meta.tempFilePath));
        }
        FileUtil.deleteFile(new File(meta.thumbCacheDirPath));
    }

    private void handleVideoUri(Uri uri) {
        // Cleared first so the same camera Uri cannot be sent again by a later result that comes
        // back without data.
        cameraUri = null;
        int duration = VideoUtils.getVideoDuration(this, uri);
        String videoPath = VideoUtils.getPathFromUri(this, uri);
        if (videoPath == null) {
            Logger.d(TAG, "dealVideo path Null");
            return;
        }
        sendVideoMessage(videoPath, duration, 3, "");
    }

    private void updateDeleteFlag(int isdeleteFromRemote, long jucoreMsgId) {
        // Only the first message with this jucoreMsgId is flagged. The adapter is refreshed even
        // if none matched.
        for (ChatGroupMessage message : messageList) {
            if (message.jucoreMsgId == jucoreMsgId) {
                message.isDeleteFromRemote = isdeleteFromRemote;
                break;
            }
        }
        chatListAdapter.setMessages(messageList);
        chatListAdapter.notifyDataSetChanged();
    }

    private void setTopBarMode(boolean showTitleLayout) {
        // Portrait selects friendInfoFrame and friendStatusText; any other orientation selects
        // editTopBar and the landscape text. The same test picks between these views throughout
        // the class.
        if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            friendInfoFrame.setVisibility(View.VISIBLE);
            editTopBar.setVisibility(View.GONE);
            if (showTitleLayout) {
                // A new LayoutParams object is built for each case, so no rules from the other
                // branch are kept. The LEFT_OF and RIGHT_OF rules keep the title between the two
                // top buttons.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                layoutParams.addRule(RelativeLayout.LEFT_OF,
                        R.id.chat_lock_linearlayout);
                layoutParams.addRule(RelativeLayout.RIGHT_OF,
                        R.id.chat_top_left_btn);
                friendInfoFrame.setLayoutParams(layoutParams);
                ChatLayoutHelper.adjustTitleLayout(friendInfoFrame, editTopBar,
                        chatTopLayout, this);
                editTitleText.setVisibility(View.GONE);
            } else {
                friendInfoFrame.setVisibility(View.GONE);
                editTitleText.setVisibility(View.VISIBLE);
            }
        } else {
            friendInfoFrame.setVisibility(View.GONE);
            editTopBar.setVisibility(View.VISIBLE);
            if (showTitleLayout) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                layoutParams.addRule(RelativeLayout.LEFT_OF,
                        R.id.chat_lock_linearlayout);
                layoutParams.addRule(RelativeLayout.RIGHT_OF,
                        R.id.chat_top_left_btn);
                editTopBar.setLayoutParams(layoutParams);
                ChatLayoutHelper.adjustTitleLayout(friendInfoFrame,
                        editTopBar, chatTopLayout, this);
                editTitleText.setVisibility(View.GONE);
            } else {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                // With the title hidden, the edit bar is anchored to the edit-mode buttons instead
                // of the lock layout and left button.
                layoutParams.addRule(RelativeLayout.LEFT_OF,
                        R.id.chat_edit_top_right_btn);
                layoutParams.addRule(RelativeLayout.RIGHT_OF,
                        R.id.chat_edit_top_left_btn);
                editTopBar.setLayoutParams(layoutParams);

                editTopBar.setVisibility(View.GONE);
                editTitleText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads the chat state and messages and sets up the screen.
     */
    private void loadData() {
        // Tip views are created before updateUnreadTip and updateLockTip use them.
        initHeadTipViews();
        reloadChatState();
        // The session and walkie-talkie instances are fetched once and kept on later calls.
        if (null == sessionInstance) {
            sessionInstance = Jucore.getInstance().getSessionInstance();
        }
        if (null == walkieTalkie) {
            walkieTalkie = Jucore.getInstance().getWalkieTalkie();
        }
        // send chat key
        initNativeChat();
        // A null or empty chatTarget loads the last 10 messages; otherwise messages are reloaded
        // for the target.
        if (null != chatTarget && !("").equals(chatTarget)) {
            reloadMessages();
        } else {
            loadMessages(10, true);
        }

        clearFriendUnread();
        refreshDisplayText();
        initChatManager();
        handleShareBundle(getIntent().getExtras());

        markMessagesReceived();
        updateLockTip();
        updateUnreadTip();
        updateMenuVisibility();

        // The remaining steps are skipped once the activity is finishing, including when an
        // earlier step called finish().
        if (!isFinishing()) {
            startMessageLoader();
            checkVirtualNumberExpiry();
            updateVirtualLayout();
            checkCircleStatus();
            refreshTitle();
        }
    }

    private void refreshOnPull() {
        if (listView != null) {
            if (listView.getPullRefreshEnable()) {
                updateUnreadTip();
            } else {
                if (null != unreadTipLayout) {
                    unreadTipLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Refresh session.<br>
     * 1.Add new message to the bottom of the list and fix the current
     * position. <br>
     * 2.Clear session if deleted. <br>
     * 3.Receiver on-off-line status when group chat.
     */
    private void refreshList() {
        if (listView != null && fileProgressManager != null) {
            listView.getSelectedItemPosition();
            // Order matters: messages are loaded and deleted first, the adapter gets the new list,
            // and only then is the selection pruned against that list.
            loadMessages(loadCount, false);
            deleteMessage(loadCount);
            fileProgressManager.setMessageList(messageList);
            pruneSelection();
            prepareLayout();
            refreshDisplayText();
            if (chatMode != 0) {
                refreshTitle();
            }

            // A refresh can add messages that were never selected, so an active select-all is
            // reset and the button label goes back to "clear all".
            if (chatListAdapter != null && chatListAdapter.isMultiSelect()
                    && chatListAdapter.isAllSelected()) {
                chatListAdapter.setAllSelected(false);
                clearAllButton.setText(R.string.chat_list_clear_all);
                clearAllFlag = true;
            }
        }
    }

    /**
     * Schedules the red-lock handling of a received message.
     *
     * @param msg2
     *            the received message
     * @param delay
     *            delay in seconds
     */
    public void scheduleLockMessage(ChatGroupMessage msg2, int delay) {
        // Only messages from others (isSelf 0) with lockLevel 2 and messageType 0, 2 or 17 are
        // scheduled; a null message or a missing handler schedules nothing.
        if (null != msg2 && null != uiHandler && msg2.isSelf == 0
                && msg2.lockLevel == 2
                && (msg2.messageType == 0
                        || 17 == msg2.messageType || 2 == msg2.messageType)) {
            Message msg3 = uiHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putSerializable("cgm", msg2);
            msg3.setData(data);

            msg3.what = 25;
            // The delay is in seconds and is turned into milliseconds, e.g. delay 5 posts after
            // 5000 ms. The int product wraps for delays above 2147483 seconds.
            uiHandler.sendMessageDelayed(msg3, (delay * 1000));
        }
    }

    public void handleLockMessage(ChatGroupMessage msg5) {
        // Uses the same filter as scheduleLockMessage; the two conditions must be kept in step, or
        // scheduled messages would be ignored here. Unlike the scheduler, this method does not
        // accept null.
        if (msg5.isSelf == 0
                && msg5.lockLevel == 2
                && (msg5.messageType == 0
                || 17 == msg5.messageType || 2 == msg5.messageType)) {
            UnreadMarkHelper.markUnreadMessages(listView,
                    this);

            if (messageRecord != null) {
                messageRecord.update(new MessageRecord(
                        uiHandler));
            }

            ReadDeleteTracker.markReadDeleteMessage(msg5);
        }
    }

    private void dealAdvancedLockMessage(Message message,
                                         boolean needHandleResend) {
        // Expects the ChatGroupMessage stored under "cgm" by scheduleLockMessage. Long.parseLong
        // throws NumberFormatException if kexinId is not a decimal number, so the database update
        // and the delete command both need a numeric kexinId.
        ChatGroupMessage cmg = (ChatGroupMessage) message.getData()
                .getSerializable("cgm");
        ChatGroupMessageTableOperation.updateIsDeleteByKexinId(this,
                cmg.jucoreMsgId, 10,
                Long.parseLong(cmg.kexinId));

		/*
         * 接收消息阅后即焚
		 */
        if (ChatListViewActivity.deleteOnReadSet
                .containsKey(cmg.jucoreMsgId)) {
            MsgSendUtil.sendDeleteMsg(Long.valueOf(Long
                            .parseLong(cmg.kexinId)),
                    Long.valueOf(cmg.jucoreMsgId));
            Logger.debug(TAG,
                    "receiver send readed cmd in red lock  msgId="
                            + cmg.jucoreMsgId);
            ChatListViewActivity.deleteOnReadSet
                    .remove(Long.valueOf(cmg.jucoreMsgId));

            if (messageRecord != null) {
                messageRecord.clear();
            }
        } else {
            Logger.debug(TAG,
                    "not in deleteOnReadSet .jucoreMsgId = "
                            + cmg.jucoreMsgId);
        }

        // Runs after the database update and the set cleanup, so handler message 11 sees the
        // changed state.
        if (needHandleResend) {
            Log.i(TAG + "dealAdvancedLockMessage", "" + loadCount);
            uiHandler.sendEmptyMessage(11);
        }
    }

    /**
     * Prune those deleted message.
     */
    private void pruneSelection() {
        if (chatListAdapter != null && chatListAdapter.isMultiSelect()) {
            // All set that have been deleted in other device.
            messageMap = chatListAdapter.getSelectedMessages();
            // Removing keys while walking keySet() does not throw here because the map is a
            // ConcurrentHashMap, whose iterators tolerate concurrent changes. Each check scans the
            // whole messageList, so the cost is selected count times list size.
            for (Long key : messageMap.keySet()) {
                boolean notExist = true;

                for (ChatGroupMessage message : messageList) {
                    if (key.longValue() == message.id) {
                        notExist = false;
                        break;
                    }
                }

                // Remove deleted messages.
                if (notExist) {
                    messageMap.remove(key);
                }
            }

            // Refresh view.
            Message message = uiHandler.obtainMessage();
            message.what = 9;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Update session options.
     *
     * @param count
     *            select counts
     * @param forwardCount
     *            count of selected messages that can be forwarded
     */
    public void updateSelectionState(int count, int forwardCount) {
        // With an empty list, each call flips the select-all state. Otherwise select-all is shown
        // exactly when count equals the list size, e.g. 10 of 10 selected gives the "unselect"
        // label.
        if (messageList.size() == 0) {
            if (clearAllFlag) {
                clearAllFlag = false;// select all
                if (chatListAdapter != null) {
                    chatListAdapter.setAllSelected(true);
                }
                clearAllButton.setText(R.string.chat_edit_unselect);
            } else {
                clearAllFlag = true;
                // select none
                if (chatListAdapter != null) {
                    chatListAdapter.setAllSelected(false);
                }
                clearAllButton.setText(R.string.chat_list_clear_all);
            }
        } else {
            if (count == messageList.size()) {
                clearAllFlag = false;// select all
                if (chatListAdapter != null) {
                    chatListAdapter.setAllSelected(true);
                }
                clearAllButton.setText(R.string.chat_edit_unselect);
            } else {
                clearAllFlag = true;
                // select none
                if (chatListAdapter != null) {
                    chatListAdapter.setAllSelected(false);
                }
                clearAllButton.setText(R.string.chat_list_clear_all);
            }
        }

        // Zero selected disables delete: in chatMode 9 through deleteLayout and its greyed texts,
        // in other modes through deleteButton2.
        if (count == 0) {
            if (9 == chatMode) {
                deleteLayout.setClickable(false);
                deleteLayout.setBackgroundResource(R.drawable.chat_bt_delete_no);
                deleteText.setTextColor(getResources().getColor(
                        R.color.chat_delete_forward_text_no));
                forwardText.setTextColor(getResources().getColor(
                        R.color.chat_delete_forward_text_no));
            } else {
                deleteButton2.setClickable(false);
            }
        } else {
            if (9 == chatMode) {
                deleteLayout.setClickable(true);
                deleteLayout.setBackgroundResource(R.drawable.chat_bt_delete);
                deleteText.setTextColor(getResources().getColor(
                        R.color.chat_delete_forward_text));
                forwardText.setTextColor(getResources().getColor(
                        R.color.chat_delete_forward_text));
            } else {
                deleteButton2.setClickable(true);
            }
        }

        // Forward is enabled only when at least one selected message can be forwarded, which may
        // be fewer than count.
        if (forwardCount == 0) {
            forwardLayout.setClickable(false);
        } else {
            forwardLayout.setClickable(true);
        }
    }

    /**
     * Updates the title status text when a friend's status changes.
     *
     * @param status
     *            user status
     * @param friendUserId
     *            friend user id
     * @param presence
     *            presence
     */
    public void onStatusChanged(int status, long friendUserId, String presence) {
        Logger.debug(TAG, "fromPhoneActivity = " + fromActivity
                + " kexinData.isOnline=" + contactInfo.connected
                + " chatGroupGroupIdLong=" + chatId2 + " status="
                + status + " friendUserId=" + friendUserId);

        // When opened from the phone screen, only the call status is refreshed and friend presence
        // is ignored.
        if (!"fromPhoneActivity".equals(fromActivity)) {
            // friend is offline, show friendStatusText "offline"
            if (!contactInfo.connected) {
                if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    friendStatusText.setText(R.string.conn_offline);
                } else {
                    friendLandscapeStatusText.setText(R.string.conn_offline);
                }
            } else if (1 != chatMode && 3 != chatMode) {
                // Presence is applied only in chatMode 0, and only when the event is for the
                // friend whose id equals chatId2.
                if (chatMode == 0 && friendUserId == chatId2) {
                    updatePresence(status, presence);
                }
            } else if (currentUserId != groupOwnerId
                    && friendUserId == groupOwnerId) {
            }
        } else {
            updatePhoneStatus();
        }
    }

    private void updatePhoneStatus() {
        if ("fromPhoneActivity".equals(fromActivity)) {
            String statusText = friendStatusText.getText().toString();
            String landscapeStatusText = friendLandscapeStatusText.getText()
                    .toString();
            String in_call = getResources().getString(
                    R.string.chat_phone_status);

            // If either view already shows the in-call text, it is copied to the view used by the
            // current top-bar mode. The call timer is then pointed at that view.
            if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                if (in_call.equals(statusText) || in_call.equals(landscapeStatusText)) {
                    friendStatusText.setText(in_call);
                }
                if (null != phoneStatusHandler) {
                    phoneStatusHandler.setTitleView(friendStatusText);
                }
            } else {
                if (in_call.equals(statusText) || in_call.equals(landscapeStatusText)) {
                    friendLandscapeStatusText.setText(in_call);
                }
                if (null != phoneStatusHandler) {
                    phoneStatusHandler.setTitleView(friendLandscapeStatusText);
                }
            }
        }
    }

    private void updatePresence(int status, String presence) {
        if (StringUtil.isEmpty(presence)) {
            setOnlineStatus(status);
        } else {
            int presenceStatus = new ClientConfigBuilder()
                    .parseStatus(presence);
            Logger.debug(TAG, "setOnlineInfo  presenceStatus = " + presenceStatus);
            // A parsed presence of 3 blanks the status whatever the status code is. An empty
            // presence falls back to the plain status code.
            if (3 == presenceStatus) {
                if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    friendStatusText.setText("");
                } else {
                    friendLandscapeStatusText.setText("");
                }
            } else {
                setOnlineStatus(status);
            }
        }
    }

    private void setOnlineStatus(int status) {
        // Only status 2 shows "online"; every other value clears the text.
        if (2 == status) {
            if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                friendStatusText.setText(R.string.conn_online);
            } else {
                friendLandscapeStatusText.setText(R.string.conn_online);
            }
        } else {
            if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                friendStatusText.setText("");
            } else {
                friendLandscapeStatusText.setText("");
            }
        }
    }

    public void showOfflineStatus() {
        // Does nothing while online, so the text shown for the friend is kept.
        if (!contactInfo.connected) {
            if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                friendStatusText.setText(R.string.conn_offline);
            } else {
                friendLandscapeStatusText.setText(R.string.conn_offline);
            }
        }
    }

    public void initNativeChat() {
        // session instance chatkey
        chatKeySender = new ChatKeySender();

        // chatMode 0 sends the key with owner 0. Other modes send it only when the current user
        // owns the group and the mode is not 10. In every case a new ChatKeySender replaces the
        // old one.
        if (chatMode == 0) {
            chatKeySender.sendChatKey(chatId2, 0L, chatMode, this, chatType2);
        } else if (10 != chatMode && currentUserId == groupOwnerId) {
            chatKeySender.sendChatKey(chatId2, groupOwnerId, chatMode,
                    this, chatType2);
        }
    }

    private void setSlideMenuOpen(boolean isOpen) {
        if (isOpen) {
            isSlideMenuOpen = true;
            contentLayoutParams.leftMargin = 0;
        } else {
            isSlideMenuOpen = false;
            // Closing the menu also leaves select mode. Both branches set leftMargin to 0.
            isSelectMode = false;
            contentLayoutParams.leftMargin = 0;
        }
        slideContentLayout.setLayoutParams(contentLayoutParams);
    }

    /**
     * The slide menu and the touch detectors depend on the screen width and orientation, so they
     * are set up here on the first load and again after every configuration change.
     */
    private void reloadChatState() {
        initSlideMenu();
        setupScaleDetector();
    }

    /**
     * Menu init.
     */
    private void initSlideMenu() {
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        slideContentLayout = (LinearLayout) findViewById(R.id.content);
        sideBar = (LinearLayout) findViewById(R.id.chat_slide_menu_linearlayout);

        // fix the menu's width
        contentLayoutParams = (LinearLayout.LayoutParams) slideContentLayout.getLayoutParams();
        rightParams = (LinearLayout.LayoutParams) sideBar.getLayoutParams();
        // The content is made exactly one screen wide, so the side bar in the same LinearLayout
        // sits past the screen edge.
        contentLayoutParams.width = screenWidth;

        slideMenuLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu);
        callLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_call_relativelayout);
        callText = (TextView) findViewById(R.id.chat_slide_menu_call_textview);
        callImage = (ImageView) findViewById(R.id.chat_slide_menu_call_imageview);
        settingLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_setting_relativelayout);
        editLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_edit_relativelayout);
        notificationLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_notification_relativelayout);
        phonePackageLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_phone_number_package_relativelayout);
        phonePackageText = (TextView) findViewById(R.id.chat_slide_menu_phone_number_package_textview);
        helpLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_help_relativelayout);
        msgRecordLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_msg_record_relativelayout);
        friendInfoLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_friend_info_relativelayout);
        groupChatLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_group_chat_relativelayout);
        addContactLayout = (RelativeLayout) findViewById(R.id.chat_slide_menu_add_contact_relativelayout);

        // Set listener.
        addContactLayout.setOnClickListener(this);
        groupChatLayout.setOnClickListener(this);
        callLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        editLayout.setOnClickListener(this);
        notificationLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        msgRecordLayout.setOnClickListener(this);
        friendInfoLayout.setOnClickListener(this);
        phonePackageLayout.setOnClickListener(this);

        slideMenuLayout.setOnTouchListener(this);
        // chatListLayout must already be assigned before this method runs.
        chatListLayout.setOnTouchListener(this);

        // The menu container takes the width of the slide menu.
        slideMenuWidth = slideMenuLayout.getLayoutParams().width;
        rightParams.width = slideMenuWidth;
        gestureDetector = new GestureDetector(this);
        // Turned off so a held finger never fires onLongPress.
        gestureDetector.setIsLongpressEnabled(false);
    }

    private void updateMenuVisibility() {
        if (chatMode == 0) {
            friendInfoLayout.setVisibility(View.VISIBLE);

            // The group-chat item is shown only when there are at least two friends.
            if (null != contactInfo
                    && contactInfo.getFriendList().size() >= 2) {
                groupChatLayout.setVisibility(View.VISIBLE);
            }
        }

        if (chatMode != 0 && 3 != chatMode) {
            notificationLayout.setVisibility(View.GONE);
        }

        if (9 == chatMode) {
            callLayout.setVisibility(View.GONE);
            settingLayout.setVisibility(View.GONE);
            helpLayout.setVisibility(View.GONE);
        } else if (2 == chatMode) {
            callLayout.setVisibility(View.GONE);
        } else if (3 == chatMode) {
            callText.setText(R.string.chat_slide_menu_circle_info);
            callImage
                    .setBackgroundResource(R.drawable.chat_slide_menu_circle_info);
        } else if (10 == chatMode) {
            shareHelper.reset();
            shareHelper.setPhoneId("" + groupId2);
            shareHelper.setDisplayName(contactVirtualNumberName);
            shareHelper.refresh();

            phonePackageLayout.setVisibility(View.VISIBLE);
            // phoneBean is looked up by the current user id and phoneId; a null result is only
            // logged, and refreshCallPlan then takes its fallback path.
            phoneBean = PrivateNumberTableOperation.getFirstPhoneBean(String
                    .valueOf(AppDataManager.peekInstance().getCurrentUserId()),
                    "" + groupId2);
            if (null == phoneBean) {
                Logger.debug(TAG, "phoneBean is null");
            }

            refreshCallPlan();

            if (null == callPlan) {
                Logger.debug(TAG, "callplan is null");
            } else {
                // The keyword is set only when both the call plan and the phone bean were found.
                if (chatListAdapter != null && phoneBean != null) {
                    chatListAdapter.setKeyword(phoneBean.displayName);
                }
            }
        }
    }

    private void refreshCallPlan() {
        if (null != phoneBean) {
            // The call plan is found by the old bean's phone number. The bean is then read again
            // so setPhoneBeanInfo gets the current row, which may now be null.
            callPlan = PrivateNumberTableOperation.findCallplanByUserAndPhone(
                    String.valueOf(AppDataManager.peekInstance()
                            .getCurrentUserId()), phoneBean.phoneNumber);

            phoneBean = PrivateNumberTableOperation.getFirstPhoneBean(
                    String.valueOf(AppDataManager.peekInstance()
                            .getCurrentUserId()), "" + groupId2);

            showCallplanInfo(phoneBean, callPlan);
        } else {
            Logger.debug(TAG, "phonebean null.phone number expired");
            // With no bean for phoneId, groupOwnerId is used as the phone key, and the bean comes
            // from getFirstPhoneBean2.
            Callplan adhocCallplan = PrivateNumberTableOperation
                    .findCallplanByUserAndPhone(
                            String.valueOf(AppDataManager.peekInstance()
                                    .getCurrentUserId()),
                            String.valueOf(groupOwnerId));
            PhoneBean adhocPhone = PrivateNumberTableOperation
                    .getFirstPhoneBean2(
                            String.valueOf(AppDataManager.peekInstance()
                                    .getCurrentUserId()),
                            String.valueOf(groupOwnerId));
            showCallplanInfo(adhocPhone, adhocCallplan);
        }
    }

     /**
      * Does nothing when either the plan or the number is missing, leaving callplanText unchanged.
      */
     private void showCallplanInfo(PhoneBean tempBean, Callplan tempCallplan) {
          if (tempCallplan == null)
               return;
          if (tempBean == null)
               return;

          // Clamped to zero so overuse never shows a negative count, e.g. 100 max with 60 in and
          // 50 out shows 0, not -10.
          int minutesleft = tempCallplan.maxTotalMinutes - tempCallplan.usedMinutesIn - tempCallplan.usedMinutesOut;
          if (minutesleft < 0) {
               minutesleft = 0;
          }
          // A past expiry time gives a negative day count, which is clamped to 0 and then selects
          // the expired wording.
          int daysLeftTemp = DateUtil.millisToDays((long) tempBean.expireTime);
          if (daysLeftTemp < 0) {
               daysLeftTemp = 0;
          }

          String num = tempBean.isForeign() ? tempBean.formatInternationalNumber() : tempBean.formatLocalNumber();
          num += "\n";
          String text = "";
          // Promo plans put the unlimited text where the remaining-texts count goes; other plans
          // show the clamped texts count.
          if (isPromoPlan(tempCallplan)) {
               String unlimitedStr = getResources().getString(R.string.private_unlimited_text);
               // The expired string takes two arguments and the active string takes three, the
               // third being the days left.
               if (daysLeftTemp == 0) {
                    text = getResources().getString(R.string.pn_chat_slide_menu_phone_number_package_expired, minutesleft + "",
                              unlimitedStr);
                    String str = num + text;
                    phonePackageText.setText(str);
               } else {
                    text = getResources().getString(R.string.pn_chat_slide_menu_phone_number_package, minutesleft + "",
                              unlimitedStr, daysLeftTemp + "");
                    String str = num + text;
                    phonePackageText.setText(str);
               }
          } else {
               int textsleft = tempCallplan.maxTotalTexts - tempCallplan.usedTextsIn - tempCallplan.usedTextsOut;
               if (textsleft < 0) {
                    textsleft = 0;
               }
               if (daysLeftTemp == 0) {
                    text = getResources().getString(R.string.pn_chat_slide_menu_phone_number_package_expired, minutesleft + "",
                              textsleft + "");
                    String str = num + text;
                    phonePackageText.setText(str);
               } else {
                    text = getResources().getString(R.string.pn_chat_slide_menu_phone_number_package, minutesleft + "",
                              textsleft + "", daysLeftTemp + "");
                    String str = num + text;
                    phonePackageText.setText(str);
               }
          }
     }

     @Override
     public void onConfigurationChanged(Configuration newConfig) {
          Log.i(TAG, "onConfigurationChanged start time = " + new Date().getTime() + " chatListView.getLastVisiblePosition()=" + listView.getLastVisiblePosition());
          super.onConfigurationChanged(newConfig);
          // screenOrientation is compared with the Configuration orientation constants below.
          ChatBackgroundBitmaps.screenOrientation = getResources().getConfiguration().orientation;
          ChatLayoutHelper.applyLayoutForOrientation(friendInfoFrame, editTopBar, chatTopLayout, this);
          updateLockLayout();
          refreshTitle();
          // Layout, lock, title and chat state must be redone here because the activity handles
          // this change itself instead of being recreated.
          reloadChatState();
          // layout bottom bars (clip/sticker operation)
          layoutBottomBars(rootLayout);
     }

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          requestWindowFeature(Window.FEATURE_NO_TITLE);
          setContentView(R.layout.chat_native);
          ChatBackgroundBitmaps.screenOrientation = getResources().getConfiguration().orientation;
          AudioRouteHelper.refreshWiredHeadset(this);

          initViews();

          loadChatData();
          // loadChatData may already have finished the activity; returning skips the background
          // and layout work for a screen that will not be shown.
          if (isFinishing()) {
               return;
          }
          loadBackground();
          ChatLayoutHelper.applyLayoutForOrientation(friendInfoFrame, editTopBar, chatTopLayout, this);
          ScreenScale.initScreenScale(this);
          // Mode 9 chats migrate stored messages once per creation.
          if (9 == chatMode)
               ChatMessageMigrator.migrate();
          // The audio state saved here is put back in every onPause.
          AudioRouteHelper.saveAudioState(this);
     }

     @Override
     protected void onRestart() {
          super.onRestart();
          FriendList friends = contactInfo.getFriends();
          FriendListCache friendIndex = contactInfo.getFriendIndex();
          /**
           * 被删除了，则finish
           */
          if (currentUserId == groupOwnerId) {
               if (chatMode == 0) {
                    Friend friend1 = friends.findByUserId(chatId2);
                    if (friend1 == null) {
                         finish();
                         return;
                    }
               } else if (1 == chatMode || 3 == chatMode) {
                    Circle mFriend2 = friendIndex.findById(chatId2);
                    if (mFriend2 == null) {
                         finish();
                         return;
                    }
               } else if (2 == chatMode) {
               }
          }

          markGroupRead();

          // Both must exist before the message list is reloaded, pruned and handed back to the
          // adapter.
          if (uiHandler != null && null != fileProgressManager) {
               loadMessages(loadCount, true);
               pruneSelection();
               prepareLayout();
               fileProgressManager.setMessageList(messageList);
               markMessagesReceived();
               openChatSettings();
               updateUnreadTip();
          }

          // Mode 10 always returns to the speaker route on restart.
          if (10 == chatMode) {

               AudioRouteHelper.routeToSpeaker(this);
          }
     }

     @Override
     protected void onStart() {
          super.onStart();

          sessionCallback = Jucore.getInstance().getSessionCallback();
          // Without a session callback nothing below is registered or bound, and the activity
          // finishes.
          if (null == sessionCallback) {
               finish();
               return;
          }
          sessionCallback.registHandler(uiHandler);

          chatReceiver = new ChatListViewActivityBroadcastReceiver(this);
          chatReceiver.registerReceivers();

          initClientCallback();
          initServiceConnection();
          bindCoreService();

          // The first refresh fires one minute after start, then refreshTask keeps rescheduling
          // itself.
          uiHandler.postDelayed(refreshTask, 1 * 60000L);

          // autoScroll2 stays true until the first window focus, so the title and personal
          // settings are refreshed here only on later starts.
          if (!autoScroll2) {
               refreshTitle();
               backgroundInfo = ChatPersonalSetDao.getChatPersonalSet(this, chatType2);
          }
     }

     @Override
     public void onWindowFocusChanged(boolean hasFocus) {
          super.onWindowFocusChanged(hasFocus);
          // Runs once: the flag is cleared before loadData, so later focus changes do not reload.
          if (uiHandler != null && autoScroll2) {
               autoScroll2 = false;
               loadData();
          }
     }

     private void loadBackground() {
          backgroundInfo = ChatPersonalSetDao.getChatPersonalSet(this, chatType2);

          // Without a stored title, the built-in background name is used as the default.
          String tempBackgroundPath = backgroundInfo != null && backgroundInfo.title != null ? backgroundInfo.title
                    : "R.drawable.chat_background_01";

          String userPath = "";

          // An id of 0 skips the per-chat photo lookup, so the stored or built-in background is
          // used.
          if (0L != chatId2) {
               if (chatMode == 0) {
                    userPath = FriendDao.getFriendData(this, chatId2);
               } else if (3 == chatMode) {
                    userPath = CircleDao.getCircleIcon(this, chatId2);
               } else if (10 == chatMode && chatGroup != null) {
                    userPath = chatGroup.backgroudPhoto;
               }
          }

          ChatBackgroundBitmaps.backgroundPath = chooseBackgroundPath(userPath, tempBackgroundPath);
     }

     private void applyBackground() {
          new ChatBackgroundLoader(chatListLayout, this).applyBackground(ChatBackgroundBitmaps.backgroundPath);
     }

     /**
      * Priority is the chat's own path, then the default, then the built-in name; null and empty
      * strings count the same.
      */
     private String chooseBackgroundPath(String userPath, String defaultUserPath) {
          if (userPath == null || "".equals(userPath)) {
               if (defaultUserPath == null || "".equals(defaultUserPath)) {
                    return "R.drawable.chat_background_01";
               } else {
                    return defaultUserPath;
               }
          } else {
               return userPath;
          }
     }

     private void initServiceConnection() {
          serviceIntent = new Intent(this, CMCoreService.class);
          Uri uri;
          if (9 == chatMode) {
               // only the last 7 characters of the id go into the intent data
               int index = groupId.length() - 7;
               int start = index > 0 ? index : 0;
               uri = Uri.parse(groupId.substring(start));
          } else {
               uri = Uri.parse(groupId);
          }
          // The chat id in the data makes the bind intent differ from one chat to another.
          serviceIntent.setData(uri);
          serviceIntent.setAction("ws.cysano.im.JUCORESERVICE");

          serviceConnection = new ServiceConnection() {
               @Override
               public void onServiceConnected(ComponentName name, IBinder service) {
                    // The listener is set only once the service is bound, and it is cleared again
                    // in onStop.
                    coreBinder = (CMCoreService.ChatListenerBinder) service;
                    coreBinder.setListener(ChatListViewActivity.this);
               }

               @Override
               public void onServiceDisconnected(ComponentName name) {
               }
          };
     }

     @Override
     public void onDownloadUpdate(String sender, String cryptpath, long oldMsgID, int chatType, int result,
               final DownloadAdapter adapter, ChatGroupMessage message) {
          // Downloads for other chat types are ignored and do not raise loadCount.
          if (chatMode != chatType)
               return;
          loadCount++;
          // Types 2 and 3 pass the given message through; other types re-read the row from the
          // table before posting code 12.
          if (3 == chatType || 2 == chatType) {
               Message message1 = new Message();
               Bundle data = new Bundle();
               data.putSerializable("downloadAdapter", adapter);
               message1.setData(data);
               message1.obj = message;
               message1.arg1 = chatType;
               message1.what = 12;
               uiHandler.sendMessage(message1);
          } else {
               ChatGroupMessage newMessage = ChatGroupMessageTableOperation.findByMsgIdAndKexinId(this, oldMsgID, result, message.kexinId);
               Message message1 = new Message();
               Bundle data = new Bundle();
               data.putSerializable("downloadAdapter", adapter);
               message1.setData(data);
               message1.obj = newMessage;
               message1.arg1 = chatType;
               message1.what = 12;
               uiHandler.sendMessage(message1);
          }
     }

     @Override
     public boolean shouldSendMessage(ChatGroup otherChatGroup, ChatGroupMessage msg) {
          // Only a message for this exact chat counts: same type, group id and owner id. Returning
          // false leaves it to other listeners.
          if (chatGroup != null && otherChatGroup != null && msg != null && chatMode == otherChatGroup.groupType
                    && chatGroup.groupId.equals(otherChatGroup.groupId)
                    && chatGroup.groupOwnerId.equals(otherChatGroup.groupOwnerId)) {
               loadCount++;
               ChatGroupMessage newMsg = ChatGroupMessageTableOperation.findByMsgIdAndKexinId(this, msg.jucoreMsgId,
                         otherChatGroup.authorityId, msg.kexinId);
               Message message = new Message();
               message.obj = newMsg;
               message.arg1 = otherChatGroup.groupType;
               message.what = 12;
               uiHandler.sendMessage(message);
               return true;
          }
          return false;
     }

     @Override
     public void onGroupUpdated(int source, ChatGroup otherChatGroup) {
          if (chatGroup != null && otherChatGroup != null && chatMode == otherChatGroup.groupType
                    && chatGroup.groupId.equals(otherChatGroup.groupId)
                    && chatGroup.groupOwnerId.equals(otherChatGroup.groupOwnerId)) {
               // loadCount grows by source so the reload triggered by code 11 includes the new
               // rows.
               loadCount += source;
               Logger.log(TAG + "UPDATE_LISTVIEW_HANDLER Callback For VirtualNumber ", loadCount + "");
               uiHandler.sendEmptyMessage(11);
               // Any open confirmation dialog is closed once the group changes.
               if (null != confirmDialog && confirmDialog.isShowing())
                    confirmDialog.dismiss();
          }
     }

     @Override
     public void requestListRefresh() {
          uiHandler.sendEmptyMessage(11);
          if (null != confirmDialog && confirmDialog.isShowing())
               confirmDialog.dismiss();
     }

     @Override
     public void onRefreshRequested() {
          uiHandler.sendEmptyMessage(42);
          if (null != confirmDialog && confirmDialog.isShowing())
               confirmDialog.dismiss();
     }

     @Override
     public void onError() {
          if (null != uiHandler)
               uiHandler.sendEmptyMessage(15);
     }

     @Override
     public void onStatusChanged(byte result, long jucoreMsgId) {
          Message message = new Message();
          Bundle data = new Bundle();
          data.putInt("result", result);
          data.putLong("jucoreMsgId", jucoreMsgId);
          message.setData(data);
          message.what = 36;
          uiHandler.sendMessage(message);
     }

     private void showTypingIndicator() {
          if (null == friend)
               return;
          if (null == uiHandler)
               return;
          if (null != friendStatusText) {
               friendStatusText.setVisibility(View.GONE);
          }
          if (null != friendLandscapeStatusText) {
               friendLandscapeStatusText.setVisibility(View.GONE);
          }
          // Portrait shows the typing text in the header; landscape shows it in the footer.
          if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
               if (null != friendTypingText) {
                    friendTypingText.setVisibility(View.VISIBLE);
                    friendTypingText.setText(getString(R.string.Key_6140_typing));
               }
          } else {
               if (null != footerText) {
                    footerText.setVisibility(View.VISIBLE);
                    footerText.setText(getString(R.string.Key_6140_typing));
               }
          }
          // The handler receives code 14 five seconds after the typing text is shown.
          uiHandler.sendEmptyMessageDelayed(14, 5 * 1000L);
     }

     private void bindCoreService() {
          // Binding needs both objects built by initServiceConnection, which onStart calls first.
          if (null != serviceIntent && null != serviceConnection)
               bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
     }

     private void unbindCoreService() {
          if (null != serviceConnection)
               unbindService(serviceConnection);
     }

     @Override
     protected void onResume() {
          super.onResume();
          loadChatGroupOnly();

          refreshInputState();
          // A deactivated account keeps the screen but disables settings, lock and clip, and hides
          // the number-expiry bar.
          if (account.loadHasDeactivate(this)) {
               ChatLayoutHelper.setSettingButtonEnabled(rightMenuLayout, bottomButton, false);
               lockImage.setClickable(false);
               clipButton.setClickable(false);
               if (virtualNumberExpireLayout != null)
                    virtualNumberExpireLayout.setVisibility(View.GONE);
          }

          if (chatListAdapter != null)
               chatListAdapter.notifyDataSetChanged();
          onIdle();
          // Stays true only while the activity is resumed; onPause sets it back to false.
          VoiceState.sharedSpeaker = true;
     }

     @Override
     protected void onPause() {
          super.onPause();
          hideKeyboard(this, chatEditText);

          if (null != actionHelper)
               actionHelper.stopLocating();

          if (null != jucore)
               jucore.unRegistInstCallback();

          // The draft is stored by chat type and page index so the same chat gets it back.
          if (null != draftHelper)
               draftHelper.saveDraft(chatType2, pageIndex);

          // The lock level and time are saved before locked messages are removed, so the chat
          // keeps its lock settings.
          ChatGroupDao.updateLockLevelAndTime(this, pageIndex, lockLevel, lockTime);
          for (Long msgId : lockedMsgIds) {
               ChatGroupMessageTableOperation.deleteMessageNotForCloud(msgId.longValue(), this);
          }
          // A new set replaces the old one, so the ids deleted above are not processed again.
          lockedMsgIds = new HashSet<Long>();
          // Cancelled and recalled messages of this page are removed on every pause.
          ChatGroupMessageTableOperation.deleteMessageInCancelStatus(pageIndex, this);
          ChatGroupMessageTableOperation.deleteAllRecalledMessage(pageIndex);
          AudioRouteHelper.restoreAudioState(this);
          VoiceState.sharedSpeaker = false;
     }

     /**
      * Deletes the messages read while locked and then sends one batch command per sender, e.g.
      * ids 5 and 7 from the same kexinId become one entry holding [5, 7].
      */
     private void saveReadMessages() {
          HashMap<String, ArrayList<Long>> sencSet = new HashMap<String, ArrayList<Long>>();
          for (Long msgId : deleteOnReadSet.keySet()) {
               // Ids whose message is no longer in messageList are not deleted, and they are
               // dropped when the map is replaced below.
               if (messageList != null) {
                    for (ChatGroupMessage message : messageList) {
                         if (message.jucoreMsgId == msgId.longValue()) {
                              ChatGroupMessageTableOperation.deleteMessage(msgId.longValue(), message.kexinId, message.isSelf, this, message);

                              if (sencSet.containsKey(message.kexinId)) {
                                   sencSet.get(message.kexinId).add(Long.valueOf(message.jucoreMsgId));
                              } else {
                                   ArrayList<Long> msgIds = new ArrayList<Long>();
                                   msgIds.add(Long.valueOf(message.jucoreMsgId));
                                   sencSet.put(message.kexinId, msgIds);
                              }
                              Logger.log(TAG, "receiver send readed cmd in red lock in onPause" + " msgId=" + msgId);
                              // Each id matches one message, so the search stops at the first hit.
                              break;
                         }
                    }
               }
          }
          MsgSendUtil.sendBatchDelete(sencSet);
          deleteOnReadSet = new HashMap<Long, Integer>();
          if (messageRecord != null) {
               messageRecord.flush();
          }
     }

     @Override
     protected void onStop() {
          super.onStop();
          unbindCoreService();
          if (coreBinder != null)
               coreBinder.setListener(null);
          if (uiHandler != null)
               uiHandler.removeCallbacks(refreshTask);
          if (fetchThread != null) {
               fetchThread.quit();
               fetchThread = null;
          }

          if (chatReceiver != null) {
               // An IllegalArgumentException from a receiver that is not registered is swallowed
               // so the rest of onStop still runs; chatReceiver then stays set.
               try {
                    unregisterReceiver(chatReceiver);
                    chatReceiver = null;
               } catch (IllegalArgumentException e) {

               }
          }
          // Multi-select is left only while a send is in progress: selection is cleared, item
          // clicks are turned off and the handler gets codes 2 and 8.
          if (chatListAdapter != null) {
               if (chatListAdapter.isMultiSelect()) {
                    if (isSending) {
                         if (listView != null) {
                              listView.setOnItemClickListener(null);
                         }
                         chatListAdapter.setAllSelected(false);
                         chatListAdapter.setMultiSelect(false);
                         chatListAdapter.notifyDataSetChanged();
                         if (uiHandler != null) {
                              Message message1 = uiHandler.obtainMessage();
                              message1.what = 2;
                              uiHandler.sendMessage(message1);
                              Message message = new Message();
                              message.what = 8;
                              uiHandler.sendMessage(message);
                         }
                         chatListAdapter.setSelectedMessages(new ConcurrentHashMap<Long, ChatGroupMessage>());
                    }
               }
          }
          stopVoicePlayback();

          // Mode 10 deletes its temporary decrypt directory on every stop.
          if (10 == chatMode) {
               File mFile = new File(StoragePaths.vmDecTmpDir);
               FileUtil.deleteFile(mFile);
          }

          if (null != refreshTimer) {
               refreshTimer.cancel();
          }

          // cancelTalk runs only if the activity is not destroyed and a timer was created.
          if (!destroyed) {
               if (null != refreshTimer) {
                    cancelTalk();
               }
          }

     }

     @Override
     protected void onDestroy() {
          super.onDestroy();
          // Runs right after super.onDestroy, while messageList still holds the messages to match
          // against.
          saveReadMessages();
          // Clears the layout's reference back to this activity.
          chatListLayout.setChatListViewActivity(null);
          releaseViews();
          if (sessionCallback != null)
               sessionCallback.clearHandler();
          releaseChatManager();
          if (null != phoneStatusHandler)
               phoneStatusHandler.stopHeartbeat();

          WalkieTalkieManager.destroyWalkieTalkie();
          if (currentMessage != null) {
               currentMessage.release();
               currentMessage = null;
          }
     }

     /**
      * Drops view and helper references so they do not outlive the activity.
      */
     private void releaseViews() {
          if (null != talkBackground) {
               talkBackground.setBackgroundResource(0);
               talkBackground = null;
          }

          if (null != stickerTabLayout) {
               stickerTabLayout = null;
          }

          if (null != chatPopup) {
               chatPopup.release();
               chatPopup = null;
          }
          if (null != draftHelper) {
               draftHelper.clearActivity();
          }

          if (null != bottomListener) {
               bottomListener.release();
          }

          if (null != stickerManager) {
               stickerManager.destroy();
          }

          if (null != chatListAdapter) {
               chatListAdapter.detach();
               chatListAdapter = null;
          }

          if (null != listView) {
               listView = null;
          }
     }

     public void stopVoicePlayback() {
          // Mode 10 uses its own stopVoice; other modes stop the walkie-talkie voice tracked by
          // voiceState and reset the panel.
          if (10 == chatMode && null != emojiPanel) {
               stopVoice();
          } else {
               if (null != walkieTalkie && null != emojiPanel) {
                    stopPlaying(voiceState.startTime);
                    emojiPanel.reset();
               }
          }
     }

     private void layoutBottomBars(RelativeLayout rootLayout2) {
          setBottomLayoutParams(rootLayout2);

          // In landscape a visible bottom panel is hidden and the top layout is reset to 0.
          if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_LANDSCAPE && smsPopDownLayout.getVisibility() == View.VISIBLE) {
               if (smsPopDownLayout.getVisibility() == View.VISIBLE)
                    smsPopDownLayout.setVisibility(View.GONE);
               updateTopLayout(0);
          }
          // In portrait the bottom panel is always hidden after a rotation.
          if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
               smsPopDownLayout.setVisibility(View.GONE);
          }
          ChatButtonStyler.applyClipToggleStyle(clipButton, true, this);
          ChatButtonStyler.applyFaceToggleStyle(deleteButton, true, this);
          ChatButtonStyler.applySendOrMicStyle(sendButton, true, chatEditText, chatMode, this);
     }

     /**
      * Pins the given layout to the parent's bottom, at full width and wrapped height.
      */
     private void setBottomLayoutParams(RelativeLayout rootLayout) {
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
          params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          rootLayout.setLayoutParams(params);
     }

    /**
     * A timestampFlag of 1 hides the top bar and pins chatSecondLayout to the parent top. Any
     * other value shows the bar and places chatSecondLayout below it.
     */
    public void updateTopLayout(int timestampFlag) {
        if (1 == timestampFlag) {
            chatTopLayout.setVisibility(View.GONE);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            chatSecondLayout.setLayoutParams(layoutParams);
        } else {
            // In landscape, when the chat_media layout is visible,
            // the top bar keeps its current state. Returning here also skips posting message 23
            // below.
            if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_LANDSCAPE && bottomLayout.getVisibility() == View.VISIBLE) {
                return;
            }
            chatTopLayout.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.chat_top_layout);
            chatSecondLayout.setLayoutParams(layoutParams);
        }

        // Message 23 is posted only when both searchContent and searchTimePoint were empty, which
        // means the chat was not opened at a search hit.
        if (StringUtil.isEmpty(chatTarget) && StringUtil.isEmpty(inputString)) {
            uiHandler.sendEmptyMessage(23);
        }
    }

    /**
     * Posts message 39 with the count in arg1.
     */
    public void sendArgMessage(int count) {

        Message msg = uiHandler.obtainMessage();
        msg.arg1 = count;
        msg.what = 39;
        uiHandler.sendMessage(msg);
    }

    /**
     * With toTop false, the layout sits above chat_media. With toTop true, no vertical rule is
     * set, so it falls to the parent top. Width always fills the parent.
     */
    private void setLayoutParamsAbove(RelativeLayout rl, boolean toTop) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (!toTop) {
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.chat_media);
        }
        rl.setLayoutParams(layoutParams);
    }

    private ChatGroupMessage createGroupMessage() {

        ChatMessageBuilder messageBuilder = new ChatMessageBuilder(chatMode, groupId,
                pageIndex, chatGroupName, chatType2, this);
        // The paths are rebuilt for every message, so messagePaths always refers to the latest
        // one.
        messagePaths = new MsgFilePaths();
        messagePaths.initContactPath();

        // Create message
        ChatGroupMessage message = messageBuilder.createMessage(messagePaths.contactDirPath,
                18, "", "", 0, lockLevel, "" + lockTime, 0L);
        sendChatMessage(message);
        // The upload progress for the new message starts at 0, keyed by its id.
        chatListAdapter.progressMap.put(message.id, 0);
        return message;
    }

    private void sendGroupMessage() {
        // The 1000 ms double-click guard runs first, so the network check is skipped for a
        // repeated tap.
        if (!DoubleClickGuard.isFastClickWithin(1000L) && NetworkChecker.checkNetwork(this)) {
            closeSlide();
            // A message is only created once checkMediaPath passes, so no progress entry is left
            // behind when the media path is unusable.
            if (FileUtil.hasEnoughSpace(this, true)) {
                ChatGroupMessage message = createGroupMessage();
                ChatGroup group = new ChatGroup(0, chatMode, groupId,
                        "" + groupOwnerId, chatType2);

                clearEditDrawables();
                stopVoicePlayback();

                // Each send gets a fresh TimestampHolder bound to the new message id, replacing
                // the previous one.
                timestampHolder = new TimestampHolder(message.id);
                // Resets the sticker tab tag to MODE_SMILE_EMOTICON_PANEL (0), the same value
                // clipButton and deleteButton start with.
                stickerTabLayout.setTag(MODE_SMILE_EMOTICON_PANEL);

                startRecord(group, message);
            }
        }
    }

    private void emptyHandler() {
    }

    private void clearEditDrawables() {
        chatEditText.setCompoundDrawables(null, null, null, null);
        chatEditText.setDrawableClickListener(null);
    }

    /**
     * Counterpart of clearEditDrawables: the clip, face and send buttons that a call or an old
     * circle left in their keyboard state get their normal look back.
     */
    private void restoreEditDrawables() {
        ChatButtonStyler.refreshToolbarButtons(deleteButton, clipButton, this);
        ChatButtonStyler.refreshButtonsForText(deleteButton, sendButton, chatEditText, chatMode, this);
    }

    /**
     * Back on screen, the send button takes the style for the current text again. An input that
     * checkCircleStatus disabled (isLoading) stays as it is.
     */
    private void refreshInputState() {
        if (!isLoading) {
            ChatButtonStyler.applySendOrMicStyle(sendButton, true, chatEditText, chatMode, this);
        }
    }

    /**
     * Tapping the input box brings the keyboard up; the list is moved to its end (message 23)
     * once the keyboard has taken its place.
     */
    private void onChatMessageClick() {
        uiHandler.sendEmptyMessageDelayed(23, 200);
    }

    private void initViews() {
        chatSecondLayout = (RelativeLayout) findViewById(R.id.chat_second_layout);

        chatListLayout = (ChatListViewRelativelayout) findViewById(R.id.layout);
        chatTopLayout = (RelativeLayout) findViewById(R.id.chat_top_layout);
        chatTopLayout.setOnTouchListener(this);
        // chatTopLayout must be looked up before it is handed to chatListLayout.
        chatListLayout.setTopBarRelativeLayout(chatTopLayout);
        chatListLayout.setChatListViewActivity(this);

        stickerLayout = (StickerRelativeLayout) findViewById(R.id.chat_clip_sticker_layout);
        bottomLayout = (RelativeLayout) findViewById(R.id.chat_media);

        keyboardLayout = (RelativeLayout) findViewById(R.id.chat_media_tab_relativelayout);
        smsPopDownLayout = (RelativeLayout) findViewById(R.id.sms_pop_down_outer_relativelayout);
        stickerTabLayout = (RelativeLayout) findViewById(R.id.talk_relativelayout);

        rootLayout = (RelativeLayout) findViewById(R.id.chat_bottom_layout);
        // The bottom bar gets its layout params right after lookup, before its child buttons are
        // wired.
        setBottomLayoutParams(rootLayout);
        sendButton = (Button) findViewById(R.id.chat_send);
        sendButton.setOnClickListener(this);
        sendButton.setOnTouchListener(this);

        chatEditText = (ChatEditText) findViewById(R.id.chat_message);
        chatEditText.addTextChangedListener(inputTextWatcher);
        chatEditText.setOnClickListener(this);
        chatEditText.setOnFocusChangeListener(draftHelper);
        // 左上角 返回
        clickContainer = (ClickRelativelayout) findViewById(R.id.chat_top_left_btn);
        clickContainer.setOnClickListener(this);
        clickContainer.setBtn((Button) findViewById(R.id.chat_top_left_btn_1));

        lockImage = (ImageView) findViewById(R.id.chat_lock);
        lockImage.setOnClickListener(this);

        clipButton = (Button) findViewById(R.id.chat_clip);
        clipButton.setOnClickListener(this);
        clipButton.setTag(MODE_SMILE_EMOTICON_PANEL);


        deleteButton = (Button) findViewById(R.id.chat_face_btn);
        deleteButton.setOnClickListener(this);
        deleteButton.setTag(MODE_SMILE_EMOTICON_PANEL);

        titleView = (TextView) findViewById(R.id.chat_friend_name);
        editTitleText = (TextView) findViewById(R.id.chat_edit_title);

        rightMenuLayout = (ClickRightMenuRelativelayout) findViewById(R.id.chat_top_right_btn);
        rightMenuLayout.setOnClickListener(this);
        rightMenuLayout.setBtn((Button) findViewById(R.id.chat_top_right_btn_1));

        // This is the same view that rightMenuLayout wraps, as both use chat_top_right_btn_1.
        bottomButton = (Button) findViewById(R.id.chat_top_right_btn_1);

        clearAllButton = (Button) findViewById(R.id.chat_edit_top_left_btn);
        clearAllButton.setOnClickListener(this);

        collectButton = (Button) findViewById(R.id.chat_edit_top_right_btn);
        collectButton.setOnClickListener(this);

        bottomLayoutTop = (LinearLayout) findViewById(R.id.chat_bottom_layout_top);
        bottomLayout3 = (LinearLayout) findViewById(R.id.chat_edit_bottom_layout_top);

        deleteButton2 = (RelativeLayout) findViewById(R.id.chat_btn_delete);
        deleteButton2.setOnClickListener(this);

        forwardLayout = (RelativeLayout) findViewById(R.id.chat_btn_forward);
        forwardLayout.setOnClickListener(this);

        forwardText = (TextView) findViewById(R.id.chat_forward_text);
        deleteText = (TextView) findViewById(R.id.chat_delete_text);

        deleteCountText = (TextView) findViewById(R.id.chat_delete_count_text);
        forwardCountText = (TextView) findViewById(R.id.chat_forward_count_text);


        friendStatusText = (TextView) findViewById(R.id.chat_friend_status);
        friendTypingText = (TextView) findViewById(R.id.chat_friend_typing);
        footerText = (TextView) findViewById(R.id.chat_friend_landscape_typing);

        listView = (XListView) findViewById(R.id.chat_list_view);
        listView.setXListViewListener(this);
        // The list is reset and loading by pull is turned off, so the list starts with
        // pull-to-load disabled.
        listView.reset();
        listView.setPullLoadEnable(false);
        listView.setOnTouchListener(this);
        normalSmsLayout = (RelativeLayout) findViewById(R.id.chat_normal_sms_relativelayout);
        forwardText2 = (TextView) findViewById(R.id.chat_normal_sms_delete_count_text);

        deleteLayout = (TextView) findViewById(R.id.chat_normal_sms_delete_text);

        normalSmsInnerLayout = (RelativeLayout) findViewById(R.id.chat_normal_sms_inner_relativelayout);
        normalSmsInnerLayout.setOnClickListener(this);
        clipLeftImage = (ImageView) findViewById(R.id.clip_left_imageView);
        avatarView = (ImageView) findViewById(R.id.clip_right_imageView);

        chatPopup.init();
        friendInfoFrame = (RelativeLayout) findViewById(R.id.chat_friend_info_frame);
        editTopBar = (RelativeLayout) findViewById(R.id.chat_friend_info_landscape_frame);

        chatListViewLayout = (RelativeLayout) findViewById(R.id.chat_list_view_relativelayout);

        bottomStatusText = (TextView) findViewById(R.id.chat_friend_landscape_name);

        friendLandscapeStatusText = (TextView) findViewById(R.id.chat_friend_landscape_status);

        faceLayout = (RelativeLayout) findViewById(R.id.chat_face_relativelayout);
        bannerLayout = (RelativeLayout) findViewById(R.id.chat_sticker_relativelayout);

        faceLayout.setOnClickListener(this);
        bannerLayout.setOnClickListener(this);

        chatBarLayout = (RelativeLayout) findViewById(R.id.face_relativelayout);

        retryButton = (Button) findViewById(R.id.chat_sticker_no_purchase_download_btn);
        retryButton.setOnClickListener(this);

        stickerLayout.setmChatListViewActivity(this);
        bottomBtnLeft = (ChatBottomBtnRelativelayout) findViewById(R.id.chat_clip_relativelayout);
        bottomBtnMiddle = (ChatBottomBtnRelativelayout) findViewById(R.id.chat_face_btn_relativelayout);
        bottomBtnRight = (ChatBottomBtnRelativelayout) findViewById(R.id.chat_send_relativelayout);
        lockLayout2 = (ChatLockLinearLayout) findViewById(R.id.chat_lock_linearlayout);

        // The wrapper layouts get their buttons only after every button has been found above.
        bottomBtnLeft.setBtn(clipButton);
        bottomBtnMiddle.setBtn(deleteButton);
        bottomBtnRight.setBtn(sendButton);
        lockLayout2.setImageView(lockImage);

        // Runs last so the static screen sizes are set once the views exist.
        setupScreenBounds();

    }

    // Stores the shorter display side in imageWidth and the longer one in imageHeight.
    private void setupScreenBounds() {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        int width = defaultDisplay.getWidth();
        int height = defaultDisplay.getHeight();
        // The sides are stored by length, independent of orientation. For example, 1920x1080 in
        // landscape gives short 1080 and long 1920. Equal sides take the else branch and give the
        // same value twice.
        if (height < width) {
            imageWidth = height;
            imageHeight = width;
        } else {
            imageWidth = width;
            imageHeight = height;
        }
    }

    private void refreshViews() {
        refreshTitle();
        refreshAdapter();
    }

    private void initVirtualNumberViews() {
        virtualNumberExpireLayout = (RelativeLayout) findViewById(R.id.chat_virtual_number_expire_relativelayout);
        lockHint = (TextView) findViewById(R.id.chat_virtual_number_expire_phone_number_textview);
        lockIcon = (ImageView) findViewById(R.id.chat_virtual_number_expire_remove_imageview);
        lockButton = (Button) findViewById(R.id.chat_virtual_number_expire_buy_button);
        lockIcon.setOnClickListener(this);
        lockButton.setOnClickListener(this);
    }

    private void initHeadTipViews() {
        unreadTipLayout = (RelativeLayout) findViewById(R.id.chat_head_unread_tip_relativelayout);
        unreadCloseView = (ImageView) findViewById(R.id.chat_head_unread_tip_remove_imageview);
        unreadArrowImage = (ImageView) findViewById(R.id.chat_head_unread_tip_arrow_imageview);
        unreadTipLine2Layout = (RelativeLayout) findViewById(R.id.chat_head_unread_tip_line2_relativelayout);
        lockIllustrateLayout = (RelativeLayout) findViewById(R.id.chat_head_lock_illustrate_relativelayout);
        lockIllustrateRemoveImage = (ImageView) findViewById(R.id.chat_head_lock_illustrate_remove_imageview);
        lockIllustrateLayout.setOnClickListener(this);
        lockIllustrateRemoveImage.setOnClickListener(this);
        internationalNoSupportLayout = (RelativeLayout) findViewById(R.id.chat_head_international_number_no_support_relativelayout);
        headFirstLayout = (RelativeLayout) findViewById(R.id.chat_head_first_relativelayout);
    }

    public void emptyCallback() {
    }

    private void initClientCallback() {
        // 初始化发送消息的回调函数
        clientCallback = new MyClientInstCallback(this);
        // The handler is attached before the callback is handed to Jucore.
        clientCallback.registHandler(uiHandler);
        jucore = Jucore.getInstance();
        jucore.registInstCallback(clientCallback);
    }

    private void queryFriendPresence(long pId) {
        long[] userIds = {pId};
        // Queries presence for a single user; the array length (1) is passed as the count.
        clientInstance.QueryFriendsPresence(0L, 0, userIds, userIds.length);
    }

    private void loadChatData() {
        kexinApp = (KexinApp) getApplication();
        contactInfo = AppDataManager.getInstance(this);
        messageRecord = new MessageRecord(uiHandler);
        clientInstance = Jucore.getInstance().getClientInstance();
        chatType2 = contactInfo.getCurrentUserId();
        account = contactInfo.getOrCreateUserSettings();
        currentUserId = account.userId;
        chatSettings = contactInfo.getGroups();

        // Without extras there is no chat to show, so the activity closes and none of the fields
        // below are set.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        fromFlag = bundle.getBoolean("from");
        cachedText = bundle.getString("inviteString");
        chatMode = bundle.getInt("groupType");
        groupId = bundle.getString("groupId");
        try {
            // Long.parseLong throws NumberFormatException for null as well as for non-numeric
            // text, so a missing groupId also finishes the activity. After that, chatId2 always
            // holds the numeric form of groupId.
            chatId2 = Long.parseLong(groupId);
        } catch (NumberFormatException e) {
            finish();
            return;
        }
        pageIndex = bundle.getInt("chatGroupId");
        groupOwnerId = bundle.getLong("groupOwnerId");
        lockLevel = bundle.getInt("lastLockLevel");
        lockTime = bundle.getInt("lastLockTime");
        chatTarget = bundle.getString("searchContent");
        // Bundle.getLong returns 0 when the key is absent, so chatTargetId is 0L, never null, in
        // that case.
        chatTargetId = bundle.getLong("searchCgmId");
        groupId2 = bundle.getLong("myVirtualNumber");
        contactVirtualNumberName = bundle.getString("contactVirtualNumberName");
        // Overwrites the "" default with the searchTimePoint extra, which can be null when it is
        // absent.
        inputString = bundle.getString("searchTimePoint");

        loadChatGroup();

        // loadChatGroup may have finished the activity; stop here so the later steps don't run on
        // a closing screen.
        if (isFinishing()) {
            return;
        }

        markGroupRead();
        updateLockLayout();
        handlePhoneActivityIntent();
        initPstnHelper();
        openChatSettings();
        updateLockIcon();
        restoreDraftSelection();


        // Same guard after the second batch of setup steps, since any of them can end the activity
        // before wrapPhoneNumber runs.
        if (isFinishing()) {
            return;
        }
        wrapPhoneNumber(groupId);

        // A chat in mode 10 cannot work without a chatId, so it closes instead of showing an empty
        // conversation.
        if (chatId == null && 10 == chatMode) {
            finish();
            return;
        }

        // 发送按钮
        ChatButtonStyler.applySendOrMicStyle(sendButton, true, chatEditText, chatMode, this);

    }

    private void checkVirtualNumberExpiry() {
        if (10 != chatMode || phoneBean == null || callPlan == null) {
            return;
        }

        initVirtualNumberViews();

        int days = DateUtil.millisToDays((long) phoneBean.expireTime);
        // Texts left is the plan maximum minus texts used in and out. For example, 100 - 30 - 65 =
        // 5. Usage above the maximum gives a negative value, which is treated as no balance.
        int balance = callPlan.maxTotalTexts - callPlan.usedTextsIn - callPlan.usedTextsOut;
        // Sending stays enabled only while at least one day is left; 0 or a negative day count
        // disables it at once.
        enableSwipe = days > 0;

        if (!enableSwipe) {
            virtualNumberExpireLayout.setVisibility(View.VISIBLE);
            lockHint.setText(getResources().getString(R.string.pn_chat_top_expire, phoneBean.getDisplayNumber()));
            lockButton.setText(getResources().getString(R.string.pn_chat_top_rebuy));
            // The lockIcon tag tells the notice kinds apart: 0 for expiry or few days left, 1 for
            // a low text balance.
            lockIcon.setTag(0);
            notifySendEnableIfNeeded(balance);
        } else if (days < 8) {
            virtualNumberExpireLayout.setVisibility(View.VISIBLE);
            lockHint.setText(getResources().getString(R.string.pn_chat_top_valid_days, phoneBean.getDisplayNumber(), "" + days));
            lockButton.setText(getResources().getString(R.string.pn_chat_out_of_balance_refill));
            lockIcon.setTag(0);
            notifySendEnableIfNeeded(balance);
        } else {
            // With 8 or more days left, only the text balance can trigger a notice.
            checkRemainingTexts();
        }
    }

    // Shows the low-balance notice when 1 to 10 texts remain; returns false only in that case.
    private boolean checkRemainingTexts() {
        // Missing number or plan data, or a promo plan, never shows a notice and never blocks
        // sending.
        if (phoneBean == null || callPlan == null || isPromoPlan(callPlan)) {
            return true;
        }

        int balance = callPlan.maxTotalTexts - callPlan.usedTextsIn - callPlan.usedTextsOut;
        if (balance > 0 && balance <= 10) {
            virtualNumberExpireLayout.setVisibility(View.VISIBLE);
            lockHint.setText(getResources().getString(R.string.pn_chat_text_remaining, phoneBean.getDisplayNumber(), "" + balance));
            lockButton.setText(getResources().getString(R.string.pn_chat_out_of_balance_refill));
            lockIcon.setTag(1);
            return false;
        } else if (balance <= 0) {
            notifySendEnableIfNeeded(balance);
            return true;
        }
        return true;
    }

    /**
     * This can only clear enableSwipe, never set it back to true. Promo plans are exempt from the
     * zero-balance block.
     */
    private void notifySendEnableIfNeeded(int balance) {
        if (balance <= 0 && callPlan != null && !isPromoPlan(callPlan)) {
            enableSwipe = false;
        }
    }

	/**
	 * Stores the detected region in cameraPath. chatId is rewritten only in mode 10, as
	 * "countryCode|rest". A short code such as "12345" becomes "1|12345". If conversion returns
	 * null, chatId keeps its old value and the failure is only logged.
	 */
	private void wrapPhoneNumber(String phoneNumber) {
		cameraPath = PhoneNumberUtils.detectRegion(phoneNumber);
		if (10 == chatMode) {
			String pstnPhoneNum = null;
			if (PhoneNumberUtils.isShortCode(phoneNumber)) {
				chatId = "1|" + phoneNumber;// add default country code for short code
			} else {
				PSTNPhoneNumber pstnBean = new VirtualNumberHelper().toPstnNumber(phoneNumber, cameraPath);
				if (pstnBean != null) {
					pstnPhoneNum = pstnBean.countryCode + "|" + pstnBean.remainNum;
					chatId = pstnPhoneNum;
				} else {
					Logger.log(TAG, "wrapPSTNPhoneNumber is null . phoneNumber=" + phoneNumber);
				}
			}
		}
	}

	/**
	 * Modes 9 and 10 skip clearing the unread count.
	 */
	private void markGroupRead() {
		if (9 != chatMode && 10 != chatMode) { 
			ChatGroupMessageTableOperation.clearUnread(pageIndex);
		}
	}
	private void startMessageLoader() {
		if (chatTarget != null && !"".equals(chatTarget)) {
			backController = new SearchNavigator(chatTarget, chatTargetId,
					this, chatListAdapter, listView, messageList, pageIndex);
			backController.loadMessages();
		}	
	}
	/**
	 * Needs a loader created by startMessageLoader. It hands over the current messageList before
	 * restarting.
	 */
	private void refreshMessageLoader() {
		if (chatTarget != null && !"".equals(chatTarget)
				&& backController != null) {
			backController.setMessageList(messageList);
			backController.loadMessages();
		}	
	}
	/**
	 * Only in mode 9. When the box is unfocused the range is 0 to length, so the caret lands at
	 * the end: 12 characters give 12. When focused, the caret goes to the larger offset, and to 0
	 * only if both offsets are negative.
	 */
	private void restoreDraftSelection() {
		if (9 == chatMode) {
			chatEditText.setMaxLines(10);
			int end = chatEditText.getSelectionStart();
			int start = chatEditText.getSelectionEnd();
			if (!chatEditText.isFocused()) {
				end = 0;
				start = chatEditText.length();
			}
			int selectionStart = Math.min(start, end);
			int selectionEnd = Math.max(start, end);
			if (selectionEnd >= 0) {
				selectionStart = selectionEnd;
			} else {
				selectionStart = 0;
			}
			Selection.setSelection(chatEditText.getText(), selectionStart);
		}

	}
	private void openChatSettings() {
		new NotificationCanceller().cancelNotification(this, chatMode, chatId2, groupOwnerId);
	}
	private void registerChatListener() {
		fileProgressManager.setChatListViewActivity(this);
	}
	private void unregisterChatListener() {
		if (null != fileProgressManager) {
			fileProgressManager.setChatListViewActivity(null);
		}
	}
	/**
	 * The dispatcher handler is set before the shared manager is wired to this activity's adapter,
	 * list and views. The activity itself is registered last.
	 */
	private void initChatManager() {
		fileProgressManager = FileProgressManager.getInstance();
		MessageDispatcher.setHandler(fileProgressManager.handler);
		fileProgressManager.setChatListAdapter(chatListAdapter);
		fileProgressManager.setMessageList(messageList);
		fileProgressManager.setListView(listView);
		fileProgressManager.setStatusText(nameText);
		registerChatListener();
	}
	/**
	 * The shared instance's adapter, list and activity are cleared before release, so it keeps no
	 * reference to this screen.
	 */
	private void releaseChatManager() {
		MessageDispatcher.releaseServices();
		FileProgressManager adapter = FileProgressManager.getInstance();
		adapter.setChatListAdapter(null);
		adapter.setMessageList(null);
		unregisterChatListener();

		FileProgressManager.releaseInstance();
	}
	private void initPstnHelper() {
		if (10 == chatMode) {
			currentMessage = new VoiceMailPlayer(this,listView);
		}
	}
	/**
	 * CMN builds without premium always force lock level 3 and time 0, whatever the mode.
	 * Otherwise modes 9 and 10 keep their icon, and levels outside 0 to 3 leave it unchanged.
	 */
	private void updateLockIcon() {
		if (AppPackageUtil.isCmnApp(this) && !PremiumFeatures.isPremiumPurchased()) {
			lockImage.setImageResource(R.drawable.chat_lock_white_1);
			lockLevel = 3;
			lockTime = 0;
		} else if ( 9 != chatMode  && 10 != chatMode) {
			switch (lockLevel) {
				case 0:
					lockImage.setImageResource(R.drawable.chat_lock_white_2);
					break;
				case 1:
					lockImage.setImageResource(R.drawable.chat_lock_white_3);
					break;
				case 2:
					lockImage.setImageResource(R.drawable.chat_lock_white_4);
					break;
				case 3: 
					lockImage.setImageResource(R.drawable.chat_lock_white_1);
					break;
				default:
					break;
			}
		}		
	}
	/**
	 * Requires the launching intent to carry extras; getExtras() returning null would throw here.
	 * A loop extra of -1, which is also the default, shows fixed status text. Any other value
	 * starts a CallDurationTimer that writes into the status view.
	 */
	public void handlePhoneActivityIntent() {
		fromActivity = getIntent().getExtras().getString("fromPhoneActivity");
		if ("fromPhoneActivity".equals(fromActivity)) {
			loopId = getIntent().getLongExtra("loop", -1);
			ChatLayoutHelper.setSettingButtonEnabled(rightMenuLayout, bottomButton, false);
			ChatLayoutHelper.updateFriendNameVisibility(this, true);
			clearEditDrawables();
			if (-1 == loopId) {
				// Portrait selects friendStatusText; any other orientation selects
				// friendLandscapeStatusText.
				if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
					friendStatusText.setText(R.string.chat_phone_status);
				} else {
					friendLandscapeStatusText.setText(R.string.chat_phone_status);
				}
			} else {
				if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
					friendStatusText.setText("");
					phoneStatusHandler = new CallDurationTimer(friendStatusText, loopId, this);
					phoneStatusHandler.startHeartbeat();
				} else {
					friendLandscapeStatusText.setText("");
					phoneStatusHandler = new CallDurationTimer(friendLandscapeStatusText, loopId, this);
					phoneStatusHandler.startHeartbeat();
				}
			}
		} //end fromPhoneAcitvity
		else if ("fromVirtualNumberActivity".equals(fromActivity)) {
			ChatLayoutHelper.setSettingButtonEnabled(rightMenuLayout, bottomButton, false);
		}
	}

	/**
	 * Stops the call timer if one was started, then restores the settings button, edit drawables
	 * and title.
	 */
	public void onResumePhoneCall() {
		if (null != phoneStatusHandler) {
			phoneStatusHandler.stopHeartbeat();
		}
		ChatLayoutHelper.setSettingButtonEnabled(rightMenuLayout, bottomButton,true);
		restoreEditDrawables();
		refreshTitle();
	}
	public void showMenuLayout() {
		ChatLayoutHelper.setSettingButtonEnabled(rightMenuLayout, bottomButton, true);
	}
	/**
	 * In mode 10 the name is fetched by one lazily created ContactNameResolver that is reused on
	 * every call. displayName changes only once contactVirtualNumberName is known, and keeps its
	 * previous value until then. Other modes resolve the title synchronously.
	 */
	public void refreshDisplayText() {
		ChatGroup groupInfo = new ChatGroup(pageIndex, chatMode, groupId,
				"" + groupOwnerId, chatType2);
		if (10 == chatMode) {
			if (fetchThread == null) {
				fetchThread = new ContactNameResolver(groupId, uiHandler, this);
				fetchThread.start();
			}
			fetchThread.startLookup();

			if (!StringUtil.isEmpty(contactVirtualNumberName)) {
				displayName = contactVirtualNumberName;
			}
		} else {
			displayName = ChatTitleResolver.resolveTitle(groupInfo, messageList, this, "");
		}
		showStatusText();

	}

	/**
	 * update name
	 */
	private void showStatusText() {
		// Leaves select mode on the top bar before the title is rewritten.
		if (null != chatListAdapter && chatListAdapter.isSelectMode()) {
			setTopBarMode(false);
		}
		// update title & status
		if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
			titleView.setText(displayName);
		} else {
			bottomStatusText.setText(displayName);
		}
		if ((9 == chatMode || 10 == chatMode) && null != chatListAdapter) {
			chatListAdapter.setDisplayName(displayName);
		}
	}

	/**
	 * Only modes 1 and 3 are checked. isLoading holds the isOldCircle result, and when it is true
	 * every input control is disabled.
	 */
	private void checkCircleStatus() {
		if ((1 == chatMode) || (3 == chatMode)) {
			isLoading = new Circle().isInvalid(chatId2, this);
			if (isLoading) {
				Logger.log(TAG, "isOldCircle");
				ChatLayoutHelper.setSettingButtonEnabled(rightMenuLayout, bottomButton, false);
				lockImage.setClickable(false);
				clipButton.setClickable(false);
				setInputEnabled(false);
				clearEditDrawables();//bottom buttons cannot clickable.
			}
		}
		if (10 == chatMode) {
			if (phoneBean == null || callPlan == null) {
				Logger.log(TAG,"text view .virtual number no valid.phoneBean = " + phoneBean + " callplan = " + callPlan);
			}
		}
	}
	/**
	 * Both the group id and the owner id must match this chat before the number is reloaded.
	 */
	public void onBroadcastUpdate(long changedGroupId, long changedGroupOwnerId) {
		if (chatId2 == changedGroupId && groupOwnerId == changedGroupOwnerId) {
			refreshVirtualNumber();
		}
	}

	/**
	 * Returns early unless the chat is mode 10, phoneBean and callPlan are already loaded, and
	 * enableSwipe is false. enableSwipe starts as true, so this runs only after it has been
	 * cleared.
	 */
	private void refreshVirtualNumber() {
		// update the phone Bean view and callplan.
		if ((10 != chatMode) ||  (null == callPlan) || (null == phoneBean) || enableSwipe) {
			return;
		}
		phoneBean = PrivateNumberTableOperation.getFirstPhoneBean2(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()),
				groupId2 + "");
		if (phoneBean != null) {
			callPlan = PrivateNumberTableOperation.findCallplanByUserAndPhone(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()),
					phoneBean.phoneNumber);
			if (null != callPlan) {
				int remainMinutes = callPlan.maxTotalTexts - callPlan.usedTextsIn
						- callPlan.usedTextsOut;
				long expireDate = (long) phoneBean.expireTime;
				String expiredDate = DateUtil.formatDate(new Date(expireDate));
				// enableSwipe is recomputed only when a call plan is found for the reloaded
				// number.
				enableSwipe = (PrivateNumberTableOperation.isNumberAvailable(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()),
						String.valueOf(groupId2), "query_text"));
				Logger.log(TAG, "setVirtualNumberSendStatusIsValidFromBroadCast isMyVirtualPhoneNumberValid = "+ enableSwipe);
			}
		}
	}

	/**
	 * countryCode comes from phoneBean when present, and otherwise is detected from groupId2.
	 * Short.valueOf throws NumberFormatException if it is not a number in short range. A possible
	 * China number always counts as a match. Otherwise, when the region does not match, the input
	 * row is replaced by internationalNoSupportLayout and settings are disabled.
	 */
	private void updateVirtualLayout() {
		if (10 == chatMode) {
			String countryCode = null;
			if (null != phoneBean) {
				countryCode = phoneBean.countryCode + "";
			} else {
				countryCode = PhoneNumberUtils.detectRegion(groupId2 + "");
			}
			boolean isCnCountry = PhoneNumberUtils.isPossibleChinaNumber(groupId);
			boolean match = isCnCountry || PhoneNumberUtils.matchesRegion(groupId, Short.valueOf(countryCode));
			if (!match) {
				bottomLayoutTop.setVisibility(View.GONE);
				internationalNoSupportLayout.setVisibility(View.VISIBLE);
				ChatLayoutHelper.setSettingButtonEnabled(rightMenuLayout, bottomButton, false);
			}
		}
		// In mode 9 on API level 19 and above, the input row is always hidden.
		if ( 9 == chatMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			bottomLayoutTop.setVisibility(View.GONE);
		}
	}
	private void updateLockLayout() {
		if (chatMode == 9) {
			lockImage.setBackgroundResource(R.drawable.chat_regular_sms_lock_big);
			clipButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE); 
			clearEditDrawables();
		} else if (10 == chatMode) {
			lockImage.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE); 
			clearEditDrawables();
		}
		prepareLayout();
	}

	/**
	 * Enabling only restores touch focus and the enabled state. Disabling also restyles the send
	 * button and makes it unclickable, and enabling does not undo that.
	 */
	private void setInputEnabled(boolean isEnabled) {
		if (isEnabled) {
			chatEditText.setFocusableInTouchMode(true);
			chatEditText.setEnabled(true);
		} else {
			chatEditText.setFocusable(false);
			chatEditText.setEnabled(false);
			ChatButtonStyler.applySendOrMicStyle( sendButton, true, chatEditText, chatMode,this);
			sendButton.setClickable(false);
		}
	}

	private void prepareLayout() {
	}
	/**
	 * When fromFlag is set, only existing groups are read and nothing is inserted. Otherwise a
	 * missing group is created, and pageIndex becomes the row id returned by the insert.
	 * Long.parseLong throws NumberFormatException if groupId is not numeric.
	 */
	private void loadChatGroup() {
		if (!fromFlag) {
			if (9 == chatMode) {
				Contact contact = HiddenContactDao2.findContactByIncomingNumberAndAuthority(groupId, chatType2, this);
				// Mode 9 needs a hidden contact for groupId. Without one the activity finishes at
				// once.
				if (null == contact) {
					Logger.log(TAG, "contacts is null");
					finish();
					return;
				}
				// The lookup uses the normalized address, while the new row stores the raw
				// groupId. A result of 0 means no group exists yet.
				int currentId = ChatGroupDao.getIdByGroupId(
								SmsUtil.tailOf(groupId), chatType2);
				if (0 == currentId) {
					chatGroup = new ChatGroup();
					chatGroup.authorityId = chatType2;
					chatGroup.groupName = contact.displayName;
					chatGroup.groupType = 9;
					chatGroup.groupId = groupId;
					chatGroup.groupOwnerId = "" + contact.contactId;
					pageIndex = ChatGroupDao.insertChatGroup(chatGroup, this);
					// insert into group
				} else {
					pageIndex = currentId;
					chatGroup = ChatGroupDao.getChatGroupById(this, pageIndex);
				}
				groupOwnerId = contact.contactId;
				chatId2 = Long.parseLong(groupId);
			} else if (10 == chatMode) {
				chatGroup = ChatGroupDao.getChatGroupByAllKeys(
						this, Long.parseLong(groupId), groupId2, chatMode,
						chatType2);		
				if (chatGroup == null) {
					chatGroup = new ChatGroup();
					chatGroup.authorityId = chatType2;
					chatGroup.groupType = chatMode;
					chatGroup.groupId = groupId;
					chatGroup.groupOwnerId = "" + groupId2;
					// New mode 10 groups start at lock level 3 with time 0. Other new groups start
					// at level 1 with time 5. The mode 9 branch leaves lockLevel and lockTime
					// unchanged.
					chatGroup.lastLockLevel = 3;
					chatGroup.lastLockTime = 0;
					pageIndex = ChatGroupDao.insertChatGroup(chatGroup, this);
					chatGroup.id = pageIndex;
				} else {
					pageIndex = chatGroup.id;
				}
				groupOwnerId = Long.parseLong(chatGroup.groupOwnerId);
				chatId2 = Long.parseLong(chatGroup.groupId);
				// update lock Level.
				lockLevel = chatGroup.lastLockLevel;
				lockTime = chatGroup.lastLockTime;
			} else {
				chatGroup = ChatGroupDao.getChatGroupByGroupIdTypeAuthority(this,
						Long.parseLong(groupId), chatMode, chatType2);
				if (chatGroup == null) {
					chatGroup = new ChatGroup();
					chatGroup.authorityId = chatType2;
					chatGroup.groupType = chatMode;
					chatGroup.groupId = groupId;
					chatGroup.groupOwnerId = "" + currentUserId;
					chatGroup.lastLockLevel = 1;
					chatGroup.lastLockTime = 5;
					pageIndex = ChatGroupDao.insertChatGroup(
							chatGroup, this);
					chatGroup.id = pageIndex;
				} else {
					pageIndex = chatGroup.id;
				}
				groupOwnerId = Long.parseLong(chatGroup.groupOwnerId);
				chatId2 = Long.parseLong(chatGroup.groupId);
				lockLevel = chatGroup.lastLockLevel;
				lockTime = chatGroup.lastLockTime;
			}
		} else {
			loadChatGroupOnly();
		}
		// restore the unsent draft into the input box
		if (chatGroup != null && chatGroup.unsendMsg != null && null != draftHelper) {
			draftHelper.setDraft(chatGroup.unsendMsg);
			SpannableString sp = EmojiSpanHelper.buildEmojiSpans(this,	chatGroup.unsendMsg);
			chatEditText.setText(sp);
			chatEditText.setSelection(chatGroup.unsendMsg.length());
		}
	}

	private void loadChatGroupOnly() {
		if (10 == chatMode) {
			chatGroup = ChatGroupDao.getChatGroupByAllKeys(this,Long.parseLong(groupId), groupId2, chatMode, chatType2);
		} else {
			chatGroup = ChatGroupDao.getChatGroupByGroupIdTypeAuthority(this,Long.parseLong(groupId), chatMode, chatType2);
		}
	}
	/**
	 * Only mode 0 clears the count. It also sets chatId2 from groupId and zeroes the in-memory
	 * unread count of the matching friend.
	 */
	private void clearFriendUnread() {
		switch (chatMode) {
		case 0:
			chatId2 = Long.parseLong(groupId);
			friend = contactInfo.getFriendList().findByUserId(chatId2);
			if (null != friend) {
				friend.unReadMsg = 0;
			} else {
				Logger.log(TAG,"friend null . id = " + chatId2);
			}
			break;

		default:
			break;
		}
	}
	/**
	 * Does nothing while the app is system-locked. Only an incoming message of the listed types
	 * moves from isReadedFlag -2 to -1. Any other flag value is left alone, so calling this twice
	 * sends at most one read receipt.
	 */
	public void markMessageRead(long msgId) {
		if(AppStateUtil.isKeyguardLocked(this)) {
			Logger.log(TAG,"in system lock . msgId = " + msgId);
			return;
		}
		// mark isReadedFlag = -1 in db
		for (ChatGroupMessage chatGroupMessage : messageList) {
			if (chatGroupMessage.id == msgId) {
				if (chatGroupMessage.isSelf == 0
						&& (chatGroupMessage.messageType == 0|| 9 == chatGroupMessage.messageType
								|| 100 == chatGroupMessage.messageType
								|| 17 == chatGroupMessage.messageType
								|| 106 == chatGroupMessage.messageType
								|| 6 == chatGroupMessage.messageType
								|| 102== chatGroupMessage.messageType
								|| 2 == chatGroupMessage.messageType)) {
					// Only these message types have isReaded flag
					if (chatGroupMessage.isReadedFlag == -2) {
						// Modes 9 and 10 never send read receipts. Only the local flag and read
						// time change.
						if ( 9 != chatMode && 10 != chatMode) {
							MsgSendUtil.sendReadFlag(chatGroupMessage, Long.parseLong(chatGroupMessage.kexinId));
						}
						// The database is updated before the in-memory copy, so the list matches
						// what is stored.
						ChatGroupMessageTableOperation.updateFieldById(this, chatGroupMessage.id, -1L, "isReadedFlag");
						chatGroupMessage.isReadedFlag = -1;
						ChatGroupMessageTableOperation.updateLockBeginTimeByKexinId(this, chatGroupMessage.jucoreMsgId
								,DateTimeUtil.currentUnixSeconds(), chatGroupMessage.kexinId);
						// Message 11 is posted only if none is already queued, so many messages
						// read at once cause a single refresh.
						if(!uiHandler.hasMessages(11)) {
							uiHandler.sendEmptyMessage(11);
						}
					}
				}
				// Message ids are unique in the list, so the scan stops at the first match.
				break;
			}
		}
	}
	/**
	 * Runs on a worker thread and walks a clone of messageList rather than the live list, so the
	 * UI thread can keep changing messageList meanwhile. Only incoming messages (isSelf 0) whose
	 * receiverReceivedFlag is 1 or 2 get a receipt, and the flag is then stored as 0 so the
	 * receipt is not sent again.
	 */
	private void markMessagesReceived() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (null != messageList) {
					for (ChatGroupMessage item : (ChatGroupMessageList) messageList.clone()) {
						if (0 == item.isSelf) {
							if (0 == item.messageType
									|| 2 == item.messageType
									|| 3 == item.messageType
									|| 4 == item.messageType
									|| 5 == item.messageType
									|| 18 == item.messageType
									|| 60 == item.messageType
									|| 17 == item.messageType
									|| 61 == item.messageType
									|| 6 == item.messageType) {
								if ((1 == item.receiverReceivedFlag)
										|| (2 == item.receiverReceivedFlag)) {
									// Types 0, 6 and 17 get a plain received receipt. Types 2, 3,
									// 4, 5, 18, 60 and 61 get a file received receipt instead.
									if (2 != item.messageType
											&& 5 != item.messageType
											&& 4 != item.messageType
											&& 60 != item.messageType
											&& 61 != item.messageType
											&& 3 != item.messageType
											&& 18 != item.messageType) {
										MsgSendUtil.sendDeliverAck(item.jucoreMsgId, Long.parseLong(item.kexinId));
									} else {
										MsgSendUtil.sendFileDeliverAck(item.jucoreMsgId, Long.parseLong(item.kexinId));
									}
									ChatGroupMessageTableOperation
											.updateFieldById(ChatListViewActivity.this,
													item.id, 0L,
													"receiverReceivedFlag");
								}
							} else if ((11 == item.messageType) ||
									(106 == item.messageType) ||
									GroupSystemMessageSender.isCircleSystemMessage(item.messageType)) {
								if (-2 == item.isReadedFlag) {
									ChatGroupMessageTableOperation
											.updateReadStatus(ChatListViewActivity.this,
													item.jucoreMsgId, -1, item);
								}
							}
						}
					}
				}

			}
		}).start();
	}
	/**
	 * A failed delete posts message 10 to uiHandler. A successful one posts nothing.
	 */
	public void deleteMessage(int messageType) {
		if (!ChatGroupMessageTableOperation.deleteMessages(pageIndex, messageType, this)) {
			uiHandler.sendEmptyMessage(10);
		}
	}

	/**
	 * Each share kind is checked on its own, so one bundle can trigger several sends. A
	 * password-manager share that also carries a non-empty "datas" list forces albumType "1" and
	 * starts a second PhotoLoadTask.
	 */
	private void handleShareBundle(Bundle bundle) {
		if (bundle != null) {
			albumType = bundle.getString("albumType");
			if (albumType != null && !"".equals(albumType)) {
				PhotoLoadTask photoFileTask = new PhotoLoadTask();
				photoFileTask.execute(bundle);
			}

			noteShareType = bundle.getString(
					"message_params_note_share_type");
			if (noteShareType != null && !"".equals(noteShareType)) {
				handleNoteShare();
			}
			videoFilePath = bundle.getString(
					"message_params_video_share_type");
			if (videoFilePath != null && !"".equals(videoFilePath)) {
				handleVideoShare();
			}
			documentShareType = bundle.getString("message_params_document_share_type");
			if (documentShareType != null && !"".equals(documentShareType)) {
				handleDocumentShare();
			}
			shareContent = bundle.getString("message_params_password_manager_share_type");
			if (shareContent != null && !"".equals(shareContent)) {
				sendShareContent();
				ArrayList paths = bundle.getParcelableArrayList("datas");
				if (paths != null && paths.size() > 0) {
					albumType = "1";
					PhotoLoadTask task = new PhotoLoadTask();
					task.execute(bundle);
				}
			}
			recordPath = bundle.getString("message_params_talk_share_type");
			if (!StringUtil.isEmpty(recordPath)) {
				loadFileFromIntent();
			}
		}
	}
	/**
	 * Reads path and duration from the activity's intent extras, not from the bundle handed to
	 * handleShareBundle.
	 */
	private void handleVideoShare() {
		Intent newIntent = getIntent();
		Bundle bundle = newIntent.getExtras();
		String videoName = bundle.getString("path");
		int timeDuration = bundle.getInt("timeDuration");

		sendVideoMessage(videoName, timeDuration,
				4,"");
	}
	private void handleNoteShare() {
		Intent newIntent = getIntent();
		Bundle bundle = newIntent.getExtras();
		String path = bundle.getString("path");
		String title = bundle.getString("title");
		sendShareMessage(path, title);
	}
	private void handleDocumentShare() {
		Intent intent = getIntent();
		String manifestPath = intent.getStringExtra("manifestPath");
		String path = intent.getStringExtra("path");
		// A blank or missing manifestPath sends nothing.
		if (null != manifestPath && !"".equals(manifestPath.trim())) {
			sendDocumentMessage(manifestPath, path);
		}
	}
	/**
	 * Without network the share is dropped after a log line. It is not queued. Otherwise it is
	 * sent with the current lockLevel and lockTime.
	 */
	private void sendShareContent() {
		if (!NetworkChecker.checkNetwork(this)) {
			Logger.log("ChatListViewActivity",
					"press send msg button, abort with network failure!");
		} else {
			Intent intent = getIntent();
			String content = intent.getStringExtra("shareContent");
			createAndSendMessage(content, 0
					, content, "", 0, lockLevel
					, ""+lockTime);
		}
	}

    /**
     * Sends the recorded voice file whose path and duration came with the intent.
     */
    private void loadFileFromIntent() {
        Bundle extras = getIntent().getExtras();
        String path = extras.getString("path");
        long fileTimeDuration = extras.getLong("fileTimeDuration");
        // Sending needs both a non-empty path and a non-zero duration; otherwise nothing is sent.
        if (!StringUtil.isEmpty(path) && 0 != fileTimeDuration) {
            sendVoiceMessage(path, fileTimeDuration);
        }
    }

    private void loadMessages(int loadCount, boolean isEmojiClick) {
        messageList = new ChatGroupMessageList();

        if (StringUtil.isEmpty(inputString)) {
            messageList.loadPage(this, pageIndex, loadCount, chatType2, isEmojiClick);
        } else {
            // The first search loads every keyword match, and loadCount is set to the number of
            // hits. Later loads in the same search load by type with that count. isFirstSearch is
            // never set back to true here.
            if (isFirstSearch) {
                isFirstSearch = false;
                messageList.loadByKeyword(this, pageIndex, inputString, chatType2);
                this.loadCount = messageList.size();
            } else {
                messageList.loadRange(this, pageIndex, loadCount, chatType2);
            }
        }
        refreshAdapter();

        refreshMessageLoader();
    }

    public void reloadMessages() {
        messageList = new ChatGroupMessageList();
        messageList.loadPageByTime(this, pageIndex, chatTargetId, chatType2);
        // Both loadCount and pageSize take the size of the page loaded around chatTargetId's time.
        // Later paging then keeps that size.
        loadCount = messageList.size();
        this.pageSize = messageList.size();
        initAdapter();
        if (backController != null) {
            backController.setMessageList(messageList);
        }
    }

    public void refreshAdapter() {
        if (listView != null) {
            if (chatListAdapter == null) {
                stickerManager = new StickerPhotoLoader(this, 0);
                chatListAdapter = new ChatListAdapter(this, messageList, uiHandler, itemClickListener, chatMode, imageWidth,
                        imageHeight, itemLongClickListener, this.kexinApp, stickerManager);
                listView.setAdapter(chatListAdapter);
                chatListAdapter.notifyDataSetChanged();
                // The list jumps to the bottom only when the adapter is first created and no
                // search text is set. Later refreshes keep the current scroll position.
                if (StringUtil.isEmpty(inputString)) {
                    listView.setSelection(messageList.size());
                }
            } else {
                chatListAdapter.setMessages(messageList);
                chatListAdapter.notifyDataSetChanged();
            }
        }
    }

    public void initAdapter() {
        if (chatListAdapter == null) {
            stickerManager = new StickerPhotoLoader(this, 0);
            chatListAdapter = new ChatListAdapter(this, messageList, uiHandler, itemClickListener, chatMode, imageWidth,
                    imageHeight, itemLongClickListener, this.kexinApp, stickerManager);
            // chatTargetId is unboxed, so it must be non-null when the adapter is first created
            // here. listView must also be set, because unlike refreshAdapter this method does not
            // check it.
            chatListAdapter.searchIds.add(chatTargetId);
            listView.setAdapter(chatListAdapter);
            chatListAdapter.notifyDataSetChanged();
            // jump to the message that was searched for
            for (int i = 0; i < messageList.size(); i++) {
                ChatGroupMessage lastMessage = messageList.get(i);
                if (chatTargetId.longValue() == lastMessage.id) {
                    listView.setSelection(i);
                    return;
                }
            }
            // If the target message is not in the loaded page, no position is selected.
            return;
        }
        chatListAdapter.setMessages(messageList);
        chatListAdapter.notifyDataSetChanged();
    }

    private void initSendView() {
        ChatButtonStyler.applySendOrMicStyle(sendButton, true, chatEditText, chatMode, this);
        // emptyHandler is skipped for chatMode 9 and 10, and when the screen was opened from
        // fromPhoneActivity.
        if (9 != chatMode && 10 != chatMode && !"fromPhoneActivity".equals(fromActivity)) {
            emptyHandler();
        }
    }

    private synchronized void onInputChanged(String s) {
        // This throttles the typing indicator to chatMode 0. chatGroupType holds the text length
        // at the last indicator, so an edit that leaves the length unchanged sends nothing. While
        // canClick is false, no further indicator is sent.
        if (canClick && null != s && (chatGroupType != s.length()) && 0 == chatMode) {
            MsgSendUtil.sendTypeIndicator(chatId2);
            canClick = false;
            // Handler message 17 is queued 5000 ms after each indicator that is sent.
            uiHandler.sendEmptyMessageDelayed(17, 5000);
            chatGroupType = s.length();
        }
    }

    /**
     * Reloads the message list after a message was sent and scrolls to the bottom.
     */
    private void afterSend(ChatGroupMessage msg) {
        loadMessages(loadCount, false);
        if (null != fileProgressManager) {
            fileProgressManager.setMessageList(messageList);
        }

        if (null != uiHandler) {
            uiHandler.sendEmptyMessage(23);
        }

        prepareLayout();
    }

    private boolean appendMessage(ChatGroupMessage uiMessage) {
        boolean addSuccess = false;
        // The last message is taken before the list is reloaded or appended to. The visibility
        // check then asks whether that earlier tail was on screen, and the list is scrolled only
        // in that case.
        ChatGroupMessage lastUiMessage = null;
        if ((null != messageList) && (messageList.size() > 0)) {
            try {
                lastUiMessage = messageList.get(messageList.size() - 1);
            } catch (Exception e) {
            }
        }
        // Only chatMode 2 and 3 append in memory. The other modes reload the page from the
        // database, which already holds the new row. A null list also falls back to a reload.
        if (3 != chatMode && 2 != chatMode) {
            loadMessages(loadCount, false);
        } else {
            if (null != messageList) {
                messageList.add(uiMessage);
                refreshAdapter();
            } else {
                loadMessages(loadCount, false);
            }
        }

        fileProgressManager.setMessageList(messageList);
        MessageVisibilityChecker checker = new MessageVisibilityChecker();
        addSuccess = checker.isMessageVisible(listView, lastUiMessage);

        if (uiHandler != null && addSuccess) {
            uiHandler.sendEmptyMessage(23);
        }
        return addSuccess;
    }

    public void scrollToPosition(final int aposition) {
        // The selection is posted so it is applied after the list's pending layout, not before it.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(aposition);
            }

        });
    }

    public ChatGroupMessage createChatMessage(String emojiPath, int messageType, String imgPath, String voicePath,
                                              int duration, int secureLevel, String phoneNumber) {
        long jucoreMsgId = 0L;
        int type;
        // chatMode 9 messages get no Jucore message id (it stays 0) and are stored with type 4.
        // All other modes allocate an id and use type 10.
        if (9 == chatMode) {
            type = 4;
        } else {
            jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
            type = 10;
        }

        ChatGroupMessage groupMsg = ChatGroupMessage.getInstance(emojiPath, messageType,
                1, groupId, type, secureLevel, pageIndex, chatGroupName, imgPath,
                duration, voicePath, phoneNumber, jucoreMsgId);
        // The row is stored before anything is routed, so the message exists locally even if
        // sending fails. The returned value becomes the message id, despite the field's name.
        lastMessageTime = ChatGroupMessageTableOperation.insertMessageSimple(groupMsg, this, chatType2);
        groupMsg.id = lastMessageTime;
        Logger.log("chatListViewActivity+++++++++++++++++ jucoreMsgId", jucoreMsgId + "");
        return groupMsg;
    }

    public void routeMessage(ChatGroupMessage msg, int secureLevel) {
        long userId = 0;
        int type = msg.messageType;
        MessageSender messageSender = new MessageSender();

        // Only message types 0 and 17 are sent, and any other type is dropped silently. In
        // chatMode 0 a null friend means the message is only logged, not sent.
        switch (chatMode) {
        case 0:
            switch (type) {
            case 0:
                if (null != friend) {
                    userId = friend.userId;
                    messageSender.sendToUser(msg, userId, groupOwnerId, chatMode);
                } else {
                    Logger.log(TAG, "friend null . groupOwnerId = " + groupOwnerId);
                }
                break;
            case 17:
                if (null != friend) {
                    userId = friend.userId;
                    messageSender.sendToUser(msg, userId, groupOwnerId, chatMode);
                } else {
                    Logger.log(TAG, "friend null . groupOwnerId = " + groupOwnerId);
                }
                break;
            default:
                break;
            }
            break;

        case 1:
            switch (type) {
            case 0:
                // In chatMode 1 the group owner sends to the group. Any other member sends to
                // chatId2 as a user.
                if (currentUserId == groupOwnerId) {
                    messageSender.sendToGroup(msg, chatId2, groupOwnerId, chatMode);
                } else {
                    messageSender.sendToUser(msg, chatId2, groupOwnerId, chatMode);
                }
                break;
            case 17:
                if (currentUserId == groupOwnerId) {
                    messageSender.sendToGroup(msg, chatId2, groupOwnerId, chatMode);
                } else {
                    messageSender.sendToUser(msg, chatId2, groupOwnerId, chatMode);
                }
                break;
            default:
                break;
            }
            break;

        case 2:
        case 3:
            switch (type) {
            case 0:
            case 17:
                messageSender.sendToGroup(msg, chatId2, groupOwnerId, chatMode);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    private void saveMessage(ChatGroupMessage msg) {
        // Only type 0 messages have their files cleaned, keyed by the Jucore message id.
        if (0 == msg.messageType) {
            MessageFileCleaner messageFileCleaner = new MessageFileCleaner(msg.jucoreMsgId, this);
            messageFileCleaner.clean();
        }
    }

    /**
     * Creates a message and sends it.
     */
    public ChatGroupMessage createAndSendMessage(String emojiPath, int messageType, String imgPath, String voicePath,
                                                 int duration, int secureLevel, String phoneNumber) {

        ChatGroupMessage groupMessage = createChatMessage(emojiPath, messageType, imgPath, voicePath, duration,
                secureLevel, phoneNumber);

        sendChatMessage(groupMessage);

        return groupMessage;
    }

    public void sendChatMessage(ChatGroupMessage message) {
        // loadCount is raised before the reload in afterSend, so the reloaded page is one larger
        // and still contains the new message. The SMS and virtual-number paths in sendInputMessage
        // keep the same order.
        loadCount++;
        this.afterSend(message);

        if (0 == message.messageType) {
            chatEditText.setText("");
        }

        // Routing happens after the list has been refreshed and the input cleared.
        routeMessage(message, lockLevel);
        saveMessage(message);
    }

    /**
     * Sends a sticker message for the given sticker file name.
     *
     * @param stickerName
     */
    public void sendSticker(String stickerName) {
        if (stickerName == null || "".equals(stickerName)) {
            return;
        }
        stickerName = stickerName.substring(0, stickerName.lastIndexOf(".") - 1) + ".png";
        createAndSendMessage(getResources().getString(R.string.chat_stick_msg_content),
                17, stickerName, "", 0,
                lockLevel, lockTime + "");

    }

    private void callPhone() {
        if (PrivateNumberTableOperation.isNumberAvailable(chatType2 + "", groupId2 + "", "query_min")) {
            ArrayList<PhoneBean> phoneBeanList = PrivateNumberTableOperation.queryPhoneNumbersFiltered(AppDataManager
                    .peekInstance().getCurrentUserId()
                    + "", "query_min", true);
            // When a usable number is found, the user picks which number to call from. Otherwise
            // the call goes straight out, with groupId as the destination and groupId2 as the
            // local number, each with its detected region.
            if (PhoneBeanChecker.isPhoneBeanUsable(phoneBeanList.size(), phoneBean, "use_to_call")) {
                intent = new Intent();
                intent.setClass(ChatListViewActivity.this, PrivatePhoneNumberSelectToUseActivity.class);
                intent.putExtra("title", "query_min");
                intent.putParcelableArrayListExtra("phone_list", phoneBeanList);
                intent.putExtra("extra_dest_type", 2);
                intent.putExtra("extra_dest_phone_number", groupId);
                startActivity(intent);
            } else {
                intent = new Intent(ChatListViewActivity.this, PrivateCallActivity.class);
                intent.putExtra("phoneNumber", groupId);
                intent.putExtra("targetCountryCode", PhoneNumberUtils.detectRegion(groupId));
                intent.putExtra("localNumber", String.valueOf(groupId2));
                intent.putExtra("localCountryCode", PhoneNumberUtils.detectRegion(groupId2 + ""));
                ChatListViewActivity.this.startActivity(intent);
            }
        } else {
            CallDialogHelper.showCallDialog(String.valueOf(groupId2), groupId,
                    PhoneNumberUtils.detectRegion(groupId), ChatListViewActivity.this);
        }
    }

    /**
     * Whether the plan is one of the calling plans without a text limit check.
     *
     * @param plan
     * @return
     */
    private boolean isPromoPlan(Callplan plan) {
        // A missing or empty productId never counts as a promo plan.
        return !StringUtil.isEmpty(plan.productId) &&
                (plan.productId.equals("CM_AND_IAP_CALLINGPLAN_11") || plan.productId
                        .equals("CM_AND_NEWCALLINGPLAN_01"));
    }

    /**
     * if can send text message to target
     *
     * @return
     */
    /**
     * With no texts left on the plan, the send button is disabled until the plan is refilled.
     */
    private void disableSendIfExhausted(int textsBalance) {
        if (textsBalance <= 0) {
            ChatButtonStyler.disableSendButton(sendButton, chatMode, this);
        }
    }

    private boolean canSendText() {
        boolean canSend = true;
        if (10 == chatMode && phoneBean != null) {
            callPlan = PrivateNumberTableOperation.findCallplanByUserAndPhone(AppDataManager.peekInstance()
                    .getCurrentUserId() + "", phoneBean.phoneNumber);
            // prompt user maxTexts not enough
            if (callPlan != null && !isPromoPlan(callPlan)) {
                // Remaining texts are the plan maximum minus texts used in both directions. With a
                // maximum of 100, 40 used in and 55 used out, 5 remain, so the low-balance banner
                // is shown. A balance above 10 shows nothing here.
                int texts_balance = callPlan.maxTotalTexts - callPlan.usedTextsIn - callPlan.usedTextsOut;
                if (texts_balance > 0 && texts_balance <= 10) {
                    virtualNumberExpireLayout.setVisibility(View.VISIBLE);
                    lockHint.setText(getResources().getString(R.string.pn_chat_text_remaining,
                            phoneBean.formatLocalNumber(), texts_balance + ""));
                    lockButton.setText(getResources().getString(R.string.pn_chat_out_of_balance_refill));
                    // Tag 1 marks that the low-balance path showed the banner. The exhausted
                    // branch hides the banner only when this tag is present, so a banner shown by
                    // other code stays visible.
                    lockIcon.setTag(1);
                } else if (texts_balance <= 0) {
                    Object tag = lockIcon.getTag();
                    if (tag != null && 1 == (Integer) tag) {
                        virtualNumberExpireLayout.setVisibility(View.GONE);
                    }
                    disableSendIfExhausted(texts_balance);
                    // With no texts left, sending is refused before the number's availability is
                    // checked. When there is no plan, or the plan is a promo plan, the
                    // availability check alone decides.
                    return false;
                }
            }
            this.enableSwipe = PrivateNumberTableOperation.isNumberAvailable(chatType2 + "", groupId2 + "",
                    "query_text");
            canSend = this.enableSwipe;
        }
        return canSend;
    }

    public void playOrStopVoice(ChatGroupMessage selectedChatItem) {
        // Nothing plays while VoiceState.sharedHeadset is set; the request is only logged.
        if (!VoiceState.sharedHeadset) {
            if (10 == chatMode) {
                if (canPlayVoice(selectedChatItem)) {
                    markMessageRead(selectedChatItem);
                    final String messageText = selectedChatItem.message;
                    // startTime holds the id of the item currently loaded. Choosing a different
                    // item pauses the old one, if any, and starts from a fresh state.
                    if (emojiPanel.startTime != selectedChatItem.id) {
                        if (0 != emojiPanel.startTime) {
                            pauseVoice();
                        }
                        emojiPanel = new VoiceState(selectedChatItem.id, selectedChatItem.jucoreMsgId, 0L);
                    }

                    if (emojiPanel.playing) {
                        VoiceState.sharedPlaying = false;
                        // the player is still preparing: stop it
                        if (emojiPanel.lastUpdateTime == 0) {
                            Logger.log(TAG, "now playing item in prepare status !! stop()");
                            stopVoice();
                            return;
                        }
                        currentMessage.pause();
                    } else {
                        Logger.log(TAG, "chatTalkNowPlayingItem id = " + emojiPanel.startTime + "  **play voice");
                        VoiceState.sharedPlaying = true;
                        // the player has not been prepared yet: prepare it and play on a worker thread
                        if (emojiPanel.lastUpdateTime == 0) {
                            prepareTalkPlayer();
                            // playFile runs on its own thread so the UI thread is not blocked. The
                            // message text is captured as a final local for the runnable.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    currentMessage.playFile(messageText, chatType2);
                                }
                            }).start();
                        } else {
                            currentMessage.startPlayback();
                        }
                    }
                    refreshPlayedItem();
                    ChatMessageListHelper.updateSelectionState(listView, emojiPanel);
                }
            } else {
                playVoiceMessage(selectedChatItem);
                refreshPlayedItem();
            }
        } else {
            Logger.log(TAG, "chatTalkOnPhoning");
        }
    }

    /**
     * Requests the recording URL when the voice mail has no content yet; playable only once it has.
     */
    private boolean canPlayVoice(ChatGroupMessage msg) {
        boolean canPlay = false;
        // The first call for a voice mail with no content yet records its id in downloadingIds and
        // requests the recording URL. That call and any repeat calls while the id is recorded
        // return false. The message becomes playable only once its text is filled in.
        if (StringUtil.isEmpty(msg.message) && !VoiceMailDownloader.downloadingIds.contains(msg.id)) {
            VoiceMailDownloader.downloadingIds.add(msg.id);
            String subPath = msg.subPath;
            TransactionInfo info = new TransactionInfo();
            info.parseObjectIdJson(subPath);
            Jucore.getInstance().getVirtualNumberInst()
                    .ResignCallRecordingURL(0L, (int) msg.id, info.getObjectId());
        } else if (StringUtil.isEmpty(msg.message) && VoiceMailDownloader.downloadingIds.contains(msg.id)) {
            canPlay = false;
        } else {
            canPlay = true;
        }
        return canPlay;
    }

    private void pauseVoice() {
        // This does nothing unless the player, the voice state and the list all exist.
        if (null != currentMessage && null != emojiPanel && listView != null) {
            currentMessage.stopPlayback();
            ChatMessageListHelper.updateSendingStatus(listView, emojiPanel);
            if (emojiPanel.playing) {
                updatePausedViews();
            } else {
                updatePlayingViews();
            }
        }
    }

    private void stopVoice() {
        if (null != currentMessage) {
            currentMessage.stopPlayback();
        }
        updatePausedViews();
        if (listView != null && emojiPanel != null) {
            ChatMessageListHelper.updateSendingStatus(listView, emojiPanel);
        }
        // A fresh VoiceState has a startTime of 0. The next play therefore treats any item as new
        // and does not try to pause first.
        emojiPanel = new VoiceState();
    }

    public void resetVoiceState() {
        emojiPanel.toggleHeadset();
        refreshVisibleTalkViews();
        AudioRouteHelper.applyVoiceRoute(emojiPanel, this);
    }

    private void markMessageRead(ChatGroupMessage msg) {
        // Only type 104 messages with flag -2 change to -1, both in memory and in the table. A
        // repeated call does nothing.
        if (104 == msg.messageType && -2 == msg.isReadedFlag) {
            msg.isReadedFlag = -1;
            ChatGroupMessageTableOperation.updateReadStatus(this, msg.jucoreMsgId, -1, msg);
        }
    }

    private void sendInputMessage() {
        String chatGroupName = this.chatGroupName;
        String fullMessage = chatEditText.getText().toString();
        String smsMessage = fullMessage;
        ChatGroupMessage groupMessage = null;

        // chatMode 9 sends over the device's SMS with the stored message id. It does not check the
        // network first.
        if (9 == chatMode) {
            Logger.log("ChatListViewActivity", "press send msg button, send sms msg!");

            AnalyticsReporter.trackOnce(this, "privateMsg_ga", "Messages", "send_a_private_message", null);
            groupMessage = createChatMessage(fullMessage, 9, smsMessage, "",
                    0, 3, "0");

            PhoneUtil.sendTextSms(groupId, smsMessage, groupMessage.id, this);

            loadCount++;
            afterSend(groupMessage);

            chatEditText.setText("");
        } else if (10 == chatMode) {
            Logger.log("ChatListViewActivity", "press send msg button, send virtual number sms msg!");
            // On network failure or a blocked number, the method only logs. The text stays in the
            // input box.
            if (!NetworkChecker.checkNetwork(this)) {
                Logger.log("ChatListViewActivity",
                        "press send msg button,send virtual number sms msg, abort with network failure!");
            } else if (PrivateNumberUtils.isBlockedForCall(this, phoneBean)) {
                Logger.log("ChatListViewActivity",
                        "press send msg button,send virtual number sms msg, pause or stop or configue or no minute status!");
            } else {
                this.enableSwipe = PrivateNumberTableOperation.isNumberAvailable(chatType2 + "", groupId2 + "",
                        "query_text");
                // When the virtual number cannot send, a chooser dialog is shown. It uses
                // phoneBean when one is set, and otherwise looks numbers up by groupOwnerId.
                if (enableSwipe) {
                    ChatGroupMessage msg = createChatMessage(fullMessage, 100,
                            fullMessage, "", 0, 3, "0");
                    loadCount++;
                    ChatMessageHelper.sendVirtualNumberText(chatId, smsMessage, msg.jucoreMsgId, groupId2 + "", 0, "",
                            this);
                    afterSend(msg);
                    chatEditText.setText("");
                } else {
                    Logger.log(TAG, "send virtual number sms msg . no valid");
                    if (phoneBean != null) {
                        VirtualNumberDialogs.showOutOfUseDialogForBean(chatType2, phoneBean, groupId, smsMessage, this);
                    } else {
                        VirtualNumberDialogs.showNumberOutOfUseDialog(chatType2, groupOwnerId + "", smsMessage, this,
                                groupId);
                    }
                }
            }
        } else {
            Logger.log("ChatListViewActivity", "press send msg button, send kexin msg!");
            if (!NetworkChecker.checkNetwork(this)) {
                Logger.log("ChatListViewActivity", "press send msg button, abort with network failure!");
            } else {
                // The emoji split supplies parts 1 and 2, which are passed on as the image path
                // and voice path arguments.
                HashMap<Integer, String> multiMap = EmojiSpanHelper.splitEmojiText(fullMessage);
                createAndSendMessage(fullMessage, 0, multiMap.get(1), multiMap.get(2),
                        0, lockLevel, lockTime + "");
            }
        }
    }

    /**
     * sticker button click
     */
    private void onStickerButtonClick() {
        // When FileUtil.isFullDirectory() is false, the settings screen opens on page 6 in
        // sticker-only mode, and the panel is not shown.
        if (!ws.cysano.im.ui.chat.media.FileUtil.isFullDirectory()) {
            intent = new Intent(this, AdvancedVerSetActivity.class);
            intent.putExtra("PageIndex", 6);
            intent.putExtra("onlySticker", true);
            startActivity(intent);
        } else {
            showStickerPanel();
        }
    }

    /**
     * Shows the dialog that offers the upgrade needed for stickers.
     */
    private void showUpgradeDialog() {
        MessageDialog upgradeDialog = new MessageDialog(this);
        // set dialog title
        upgradeDialog.setTitle(R.string.chat_sticker_dialog_title);
        // set dialog content
        upgradeDialog.setMessage(R.string.chat_sticker_dialog_content);
        // set positive button
        upgradeDialog.setPositiveButton(R.string.upgrade, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatListViewActivity.this, AdvancedVersionActivity.class);
                startActivity(intent);
            }
        });
        // set negative button
        upgradeDialog.setNegativeButton(R.string.cancel, null);
        upgradeDialog.show();
    }

    private void switchBottomPanel(int type) {
        setLayoutParamsAbove(rootLayout, false);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        smsPopDownLayout.setVisibility(View.VISIBLE);
        smsPopDownLayout.setLayoutParams(layoutParams);

        // Types 1 to 3 choose the keyboard, chat bar or sticker tab. Any other value only shows
        // the bottom panel and refreshes the tabs.
        switch (type) {
        case 1:
            keyboardLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            stickerTabLayout.setVisibility(View.GONE);
            break;
        case 2:
            keyboardLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            chatBarLayout.setVisibility(View.VISIBLE);
            stickerLayout.setVisibility(View.GONE);
            stickerTabLayout.setVisibility(View.GONE);
            break;
        case 3:
            keyboardLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            stickerTabLayout.setVisibility(View.VISIBLE);
            break;
        }
        refreshToolPanel(type);
        // The top layout is updated only in landscape.
        if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateTopLayout(1);
        }
    }

    private void showStickerPanel() {
        // The activity is passed to the layout before the stickers load.
        stickerLayout.setmChatListViewActivity(this);
        stickerLayout.loadStickers();
        stickerLayout.setIsShowDownloadView();
        chatBarLayout.setVisibility(View.GONE);
        stickerLayout.setVisibility(View.VISIBLE);

        if (null != chatPopup) {
            chatPopup.setFaceTabSelected(false);
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chat_tab_document: // private document
			if (!NetworkChecker.checkNetwork(this)) {
				return;
			}
			layoutBottomBars(rootLayout);

			if (AppPackageUtil.isCmnApp(this)) {
				if (!PremiumFeatures.isPremiumPurchased()) {
					MasterPasswordDialogs
							.showVaultUpgradeTip(this);
					break;
				}
			}

			if (!FileUtil.hasEnoughSpace(this, true))
				break;

			intent = new Intent(this, PrivateDocSelectFileActivity.class);

			// Request code 15 is also used by the audio recorder below, so results from both
			// screens arrive under the same code.
			startActivityForResult(intent, 15);

			break;
		case R.id.chat_top_left_btn:
		case R.id.chat_top_left_btn_1:
			confirmExit();
			break;
		case R.id.chat_top_right_btn:
		case R.id.chat_top_right_btn_1:
			hideKeyboard(ChatListViewActivity.this, chatEditText);
			// In virtual-number mode this button does nothing during an active call. It only logs.
			if (10 == chatMode) {
				//whether it's in calling
				if (!AppDataManager.peekInstance().getNetworkSettings().isInCall()) {
					closeSlide();
					refreshCallPlan();
				} else {
					Logger.log(TAG, "click top right btn failed.in Calling status");
				}
			} else {
				// Outside virtual-number mode, the slide closes only when no load is running and
				// the account is not deactivated.
				if (!isLoading && !account.loadHasDeactivate(this)) {
					closeSlide();
				}
			}
			break;
		case R.id.chat_edit_top_right_btn: {
			// Leaving multi-select removes the item click listener so that row taps no longer
			// toggle selection. It then posts UI messages 2 and 8 and drops the selection map.
			listView.setOnItemClickListener(null);
			chatListAdapter.setAllSelected(false);
			chatListAdapter.setMultiSelect(false);
			chatListAdapter.notifyDataSetChanged();
			Message msg = new Message();
			msg.what = 2;
			uiHandler.sendMessage(msg);
			msg = new Message();
			msg.what = 8;
			uiHandler.sendMessage(msg);
			chatListAdapter.setSelectedMessages(new ConcurrentHashMap<Long, ChatGroupMessage>());

			break;
		}
		case R.id.chat_edit_top_left_btn: {
			// clearAllFlag is set false when edit mode is entered with an empty list. In that case
			// this button clears the selection instead of selecting everything.
			if (clearAllFlag) {
				chatListAdapter.setAllSelected(true);
				chatListAdapter.setSelectedMessages(new ConcurrentHashMap<Long, ChatGroupMessage>());
				// The map filled below is the one read back from the adapter after the reset, so
				// the selection lands in the adapter's own map.
				messageMap = chatListAdapter.getSelectedMessages();
				for (ChatGroupMessage message : messageList) {
					messageMap.put(message.id, message);
				}

				chatListAdapter.notifyDataSetChanged();

			} else {
				chatListAdapter.setAllSelected(false);
				chatListAdapter.setSelectedMessages(new ConcurrentHashMap<Long, ChatGroupMessage>());
				chatListAdapter.notifyDataSetChanged();

			}
			Message msg = new Message();
			msg.what = 9;
			uiHandler.sendMessage(msg);
			break;
		}
		case R.id.chat_tab_image:
			if (NetworkChecker.checkNetwork(this)) {
				// In virtual-number mode, attaching a photo needs canSendText(). When that fails,
				// the bottom bars are left untouched.
				if (10 == chatMode && !canSendText()) {
					return;
				} else {
					layoutBottomBars(rootLayout);
					if (FileUtil.hasEnoughSpace(this, true)) {
						intent = new Intent(ChatListViewActivity.this,
								AddPhotoActivity.class);
						startActivityForResult(intent, 2);
					}
					break;
				}
			}
			break;
		case R.id.chat_tab_video:
			if (NetworkChecker.checkNetwork(this)) {
				layoutBottomBars(rootLayout);
				if (FileUtil.hasEnoughSpace(this, true)) {
					intent = new Intent(ChatListViewActivity.this,
							AddVideoActivity.class);
					startActivityForResult(intent, 3);
				}

			}
			break;
		case R.id.chat_tab_audio:
			if (NetworkChecker.checkNetwork(this)) {
				layoutBottomBars(rootLayout);

				if (AppPackageUtil.isCmnApp(this)) {
					if (!PremiumFeatures.isPremiumPurchased()) {
						MasterPasswordDialogs
								.showVaultUpgradeTip(this);
						break;
					}
				}

				if (FileUtil.hasEnoughSpace(ChatListViewActivity.this, true)) {
					intent = new Intent(ChatListViewActivity.this,
							RecordSendActivity.class);
					startActivityForResult(intent, 15);
				}
			}
			break;
		case R.id.chat_tab_location:

			if (NetworkChecker.checkNetwork(this)) {
				if (10 == chatMode && !canSendText()) {
					return;
				} else {
					if (!FileUtil.hasEnoughSpace(this, true, 200)) {
						return;
					} else {
						if ("CN".equals(PhoneUtil
								.getNetworkCountry(ChatListViewActivity.this).domainName)) {
							if (FileUtil.isSdcardMounted(ChatListViewActivity.this))
								layoutBottomBars(rootLayout);
						} else {
							// Without the maps library, a downloader is set up with the loading
							// dialog and dialog 3 is shown. No map screen starts until the library
							// is available.
							if (!kexinApp.hasMapsLibrary) {
								loadingDialog = new LoadingDialog(ChatListViewActivity.this);
								loadingDialog.setMessage("Loading...");
								loadingDialog.setCancelable(true);
								actionHelper = new LocationMapDownloader(ChatListViewActivity.this, uiHandler, loadingDialog);
								showDialog(3, new Bundle());
							} else {
								if (FileUtil
										.isSdcardMounted(ChatListViewActivity.this)) {
									layoutBottomBars(rootLayout);
									intent = new Intent(
											ChatListViewActivity.this,
											GoogleMapV2Activity.class);
									intent.putExtra("fromActivity", TAG);
									startActivityForResult(intent, 6);
								}
							}
						}
					}
					break;
				}
			}
			break;
		case R.id.chat_tab_contact:
			if (NetworkChecker.checkNetwork(this)) {
				layoutBottomBars(rootLayout);
				if (!FileUtil.hasEnoughSpace(this, true, 200)) {
					break;
				} else {
					intent = new Intent(this, ChooseChatContactsActivity.class);
					startActivityForResult(intent, 1);
				}

			}
			break;
		case R.id.chat_tab_gift: {
			layoutBottomBars(rootLayout);
			// The bottom bars are laid out before this check, so an empty groupId closes the panel
			// without opening the gift screen.
			if (StringUtil.isEmpty(groupId)) {
				return;
			}

			Intent giftIntent = new Intent(ChatListViewActivity.this, GiftChooseActivity.class);
			giftIntent.putExtra("receiver_user_id", groupId);
			startActivity(giftIntent);
			break;
		}
		case R.id.chat_tab_sticker:
		case R.id.chat_sticker_no_purchase_download_btn: {
			layoutBottomBars(rootLayout);
			boolean stickerTrialExpired = PremiumFeatures.isTrialExpired();
			boolean isStickerPremiumInUse = PremiumFeatures.isPremiumInUse();
			boolean stickerPremiumPurchased = PremiumFeatures.isPremiumPurchased();

			// Order matters here. A purchase always opens stickers. An expired trial shows the
			// upgrade dialog even if the premium-in-use flag is set. The in-use flag is only
			// consulted after that.
			if (stickerPremiumPurchased) {
				onStickerButtonClick();
			}
			else if (stickerTrialExpired) {
				showUpgradeDialog();
			}
			else if (isStickerPremiumInUse) {
				onStickerButtonClick();
			}
			else {
				showUpgradeDialog();
			}

			break;
		}
		case R.id.chat_tab_note:
			if (!NetworkChecker.checkNetwork(this)) {
				return;
			}
			layoutBottomBars(rootLayout);

			if (AppPackageUtil.isCmnApp(this)) {
				if (!PremiumFeatures.isPremiumPurchased()) {
					MasterPasswordDialogs
							.showVaultUpgradeTip(this);
					break;
				}
			}

			if (!FileUtil.hasEnoughSpace(this, true, 200))
				break;

			intent = new Intent(this, NoteActivity.class);
			intent.putExtra("fromchat", 100);
			startActivityForResult(intent, 14);

			break;

		/* Chat input action */
		case R.id.chat_face_btn:
			if (!isSelectMode && !isLoading
					&& !account.loadHasDeactivate(ChatListViewActivity.this)) { // 没有被禁用
				hideKeyboard(ChatListViewActivity.this, chatEditText);

				// In virtual-number mode without sendable texts, the number chooser opens, but
				// only when a phoneBean exists. The face panel is never shown in that case.
				if (10 == chatMode && !canSendText()) {
					if (phoneBean != null) {
						VirtualNumberDialogs.showOutOfUseDialogForBean(chatType2,
								phoneBean, groupId, "", ChatListViewActivity.this);
					}
					return;
				}

				// Tag MODE_DEFAULT means the panel is not open yet. The other tag value switches
				// back to the keyboard.
				if ((Integer) v.getTag() == MODE_DEFAULT) {
					ChatButtonStyler.refreshClipAndSendButtons(clipButton, sendButton, chatEditText, chatMode, ChatListViewActivity.this);

					// arg1 selects the panel opened by message 40: 1 for clip, 2 for face, 3 for
					// voice. The message is posted with a delay of 50 ms (200 ms for voice)
					// instead of running inline.
					Message face_btn_msg = uiHandler.obtainMessage();
					face_btn_msg.what = 40;
					face_btn_msg.arg1 = 2;
					uiHandler.sendMessageDelayed(face_btn_msg, 50);

					ChatButtonStyler.applyFaceToggleStyle(deleteButton, false, ChatListViewActivity.this);
					if (chatPopup != null) {
						chatPopup.setFaceTabSelected(true);
					}

				} else {
					layoutBottomBars(rootLayout);
					showSoftInputDelayed();

					ChatButtonStyler.applyFaceToggleStyle(deleteButton, true, ChatListViewActivity.this);
				}
			}
			break;
		case R.id.chat_face_relativelayout:
			faceLayout.setVisibility(View.VISIBLE);
			stickerLayout.setVisibility(View.GONE);
			if (chatPopup != null) {
				chatPopup.setFaceTabSelected(true);
			}
			break;
		case R.id.chat_sticker_relativelayout:
			showStickerPanel();
			break;
		case R.id.chat_clip:
			if (!isSelectMode && !isLoading && !account.loadHasDeactivate(ChatListViewActivity.this)) {
				hideKeyboard(ChatListViewActivity.this, chatEditText);

				// 虚拟号码
				if (10 == chatMode) {

					// With no phoneBean, the unused-number dialog is shown for the owner id. The
					// canSendText() check below is not reached.
					if (phoneBean == null) {

						VirtualNumberDialogs.showNumberOutOfUseDialog(
								chatType2, String.valueOf(groupOwnerId), "",
								ChatListViewActivity.this, groupId);
						return;
					}

					if (!canSendText()) {
						if (phoneBean != null) {
							VirtualNumberDialogs
									.showOutOfUseDialogForBean(chatType2,
											phoneBean, groupId, "",
											ChatListViewActivity.this);
						}

						return;
					}
				}

				if ((Integer) v.getTag() == MODE_DEFAULT) {
					ChatButtonStyler.refreshButtonsForText(deleteButton, sendButton, chatEditText, chatMode, ChatListViewActivity.this);

					Message clip_btn_msg = uiHandler.obtainMessage();
					clip_btn_msg.what = 40;
					clip_btn_msg.arg1 = 1;
					uiHandler.sendMessageDelayed(clip_btn_msg, 50);

					ChatButtonStyler.applyClipToggleStyle(clipButton, false, ChatListViewActivity.this);
				} else {
					layoutBottomBars(rootLayout);
					showSoftInputDelayed();

					ChatButtonStyler.applyClipToggleStyle(clipButton, true, ChatListViewActivity.this);
				}
			}

			break;
		case R.id.chat_send:
			if (!isSelectMode && !isLoading
					&& !account.loadHasDeactivate(ChatListViewActivity.this)) {
				// The send button's tag selects its role: MODE_DEFAULT switches to voice input,
				// MODE_SELECT sends the typed text, and MODE_KEYBOARD returns to the keyboard.
				if ((Integer) v.getTag() == MODE_DEFAULT) {
					// switch to voice input
					hideKeyboard(ChatListViewActivity.this, chatEditText);

					// The network check comes after hideKeyboard, so the keyboard is hidden even
					// when the voice switch is aborted.
					if (!NetworkChecker.checkNetwork(this)) {
						Logger.log(TAG, "press microphone button, abort with network failure!");
						return;
					}

					initTalkLayout();

					ChatButtonStyler.refreshToolbarButtons(deleteButton, clipButton, ChatListViewActivity.this);

					Message send_btn_msg = uiHandler.obtainMessage();
					send_btn_msg.what = 40;
					send_btn_msg.arg1 = 3;
					uiHandler.sendMessageDelayed(send_btn_msg, 200);

					ChatButtonStyler.applySendOrMicStyle(sendButton, false, chatEditText, chatMode, ChatListViewActivity.this);
					resetTalkView();
				} else if ((Integer) v.getTag() == MODE_SELECT) {

					sendInputMessage();
				} else if ((Integer) v.getTag() == MODE_KEYBOARD) {
					hideKeyboard(ChatListViewActivity.this, chatEditText);

					layoutBottomBars(rootLayout);
					showSoftInputDelayed();
				}
			}
			break;
		case R.id.chat_btn_forward: {
			if (!NetworkChecker.checkNetwork(this)) {
				return;
			}
			if (10 == chatMode && !canSendText()) {

				if (phoneBean != null) {
					VirtualNumberDialogs.showOutOfUseDialogForBean(chatType2,
							phoneBean, groupId, "", ChatListViewActivity.this);
				}

				return;
			}

			intent = new Intent(this, ChooseFriendActivity.class);
			intent.putExtra("groupType", this.chatMode);
			intent.putExtra("chatGroupId", pageIndex);
			intent.putExtra("groupId", groupId);
			intent.putExtra("groupName", chatGroupName);
			intent.putExtra("from", "ChatListViewActivity");
			intent.putExtra("id", groupId);
			intent.putExtra("senderPart", true);
			messageMap = chatListAdapter.getSelectedMessages();
			// Only the ids present in the adapter's selection map at this point are considered.
			Set<Long> messageId = messageMap.keySet(); // messageId为选中的所有id
			boolean isNeedContacts = true;

			ArrayList<ChatGroupMessage> msgList = new ArrayList<ChatGroupMessage>();
			for (long id : messageId) {
				ChatGroupMessage m = messageMap.get(id); //m是转发的消息

				// Own messages are forwardable unless their type is 61 or 6. Received messages
				// need lockLevel 3, must not be of type 17, 61, 104, 6 or 102, and must not have
				// isDeleteFromRemote 10 or 11.
				if (m != null
						&& (m.isSelf == 1 && 61 != m.messageType && 6 != m.messageType
						|| m.isSelf == 0 && 3 == m.lockLevel && 17 != m.messageType
						&& 61 != m.messageType && 10 != m.isDeleteFromRemote
						&& 11 != m.isDeleteFromRemote && 104 != m.messageType
						&& 6 != m.messageType && 102 != m.messageType)) {
					// This overwrites the selected message objects with the current lock setting.
					// The time is stored as text, so lockTime 5 becomes "5".
					m.lockLevel = lockLevel;
					m.lockTime = "" + lockTime;
					msgList.add(m);
					// isNeedContacts stays true only if every forwarded message has type 0. It is
					// also true when nothing passes the filter.
					if (m.messageType != 0) {
						isNeedContacts = false;
					}
				}
			}
			intent.putExtra("isNeedContactsInForwardView", isNeedContacts);
			intent.putExtra("msgList", msgList);
			startActivity(intent);
			isSending = true;
			// The selection is dropped only after msgList has been copied into the intent.
			chatListAdapter.setSelectedMessages(new ConcurrentHashMap<Long, ChatGroupMessage>());
			break;
		}
		case R.id.chat_btn_delete:
		case R.id.chat_normal_sms_inner_relativelayout: {

			if (!NetworkChecker.checkNetwork(this)) {
				return;
			}

			MessageDialog deleteDialog = new MessageDialog(this);
			deleteDialog.setTitle(R.string.info);
			deleteDialog
					.setMessage(R.string.chat_delete_msg_dialog_msg);
			deleteDialog.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							flushSelectedMessages();
						}
					});
			deleteDialog.setNegativeButton(R.string.cancel,
					null);
			deleteDialog.show();
			break;
		}
		case R.id.chat_message:
			onChatMessageClick();
			layoutBottomBars(rootLayout);
			break;
		case R.id.chat_head_lock_illustrate_remove_imageview:
			markIllustrateShown();
			setLockTipVisible(false);
			break;
		case R.id.chat_head_lock_illustrate_relativelayout:
			// The lock popup is dismissed before leaving, so it is not left over this screen.
			if (copyPopup != null && copyPopup.isShowing())
				copyPopup.dismiss();

			intent = new Intent(this, FriendTipsTricksActivity.class);
			startActivityForResult(intent, 20);

			markIllustrateShown();
			setLockTipVisible(false);
			break;
		case R.id.pop_lock_set_relativelayout:
			toggleLockPopup();
			break;
		case R.id.pop_lock_info_imageview:
			if (copyPopup != null && copyPopup.isShowing())
				copyPopup.dismiss();
			intent = new Intent(this, ChatLockIllustrateActivity.class);
			startActivity(intent);
			break;
		case R.id.pop_lock_copy_relativelayout:
			// The lock options set these level/time pairs: copy 1/5, protect 0/0, destroy 2/0 and
			// the last option 3/0. Every option resets lockCopyName to the first item.
			showSoftInputDelayed();
			lockImage.setImageResource(R.drawable.chat_lock_yellow_btn);
			lockLevel = 1;
			lockTime = 5;
			lockCopyName = lockItems[0];

			// Only copy and protect call hideLockPopup. Destroy and the last option only dismiss
			// copyPopup when it is showing.
			hideLockPopup();

			break;
		case R.id.pop_lock_protect_msg_relativelayout:
			showSoftInputDelayed();
			lockImage.setImageResource(R.drawable.chat_lock_blue_btn);
			lockLevel = 0;
			lockTime = 0;
			lockCopyName = lockItems[0];

			hideLockPopup();
			// All options except copy report a changed security level.
			SecretaryNotifier.setSecurityLevelChanged(this);

			break;
		case R.id.pop_lock_destory_relativelayout:
			showSoftInputDelayed();
			lockImage.setImageResource(R.drawable.chat_lock_red_btn);
			if (copyPopup != null && copyPopup.isShowing())
				copyPopup.dismiss();
			lockLevel = 2;
			lockTime = 0;
			lockCopyName = lockItems[0];
			SecretaryNotifier.setSecurityLevelChanged(this);
			break;
		case R.id.pop_lock_msg_relativelayout:
			showSoftInputDelayed();
			lockImage.setImageResource(R.drawable.chat_lock_green_btn);
			if (copyPopup != null && copyPopup.isShowing())
				copyPopup.dismiss();
			lockLevel = 3;
			lockTime = 0;
			lockCopyName = lockItems[0];
			SecretaryNotifier.setSecurityLevelChanged(this);
			break;
		case R.id.chat_lock:
			if (isSelectMode || isLoading
					|| account.loadHasDeactivate(ChatListViewActivity.this)) // 被禁用
			{
				return;
			} else {
				hideKeyboard(ChatListViewActivity.this, chatEditText);

				if (AppPackageUtil.isCmnApp(this)) {
					if (!PremiumFeatures.isPremiumPurchased()) {
						MasterPasswordDialogs.showUpgradeTip(this);
						break;
					}
				}

				// Mode 9 never opens the lock chooser. It only shows the SMS lock warning.
				if (9 == chatMode) {
					MessageDialog dialog = new MessageDialog(
							ChatListViewActivity.this);
					dialog.setTitle(R.string.warning);
					dialog.setMessage(getString(R.string.chat_normal_sms_lock_warning));
					dialog.setSinglePositiveButton(R.string.ok, null);
					dialog.show();

				} else {
					intent = new Intent(this, ChatChooseLockActivity.class);
					intent.putExtra("lockLevel", lockLevel);
					intent.putExtra("lockTimeChoose", lockTime);
					intent.putExtra("synDelete",
							chatGroup.synchronizedDelete);
					intent.putExtra("chatGroupId",
							chatGroup.id);

					startActivityForResult(intent, 22);
				}
			}
			break;
		case R.id.chat_slide_menu_block_phone_number_relativelayout:
			// The premium check runs before the menu closes, so the upgrade dialog appears with
			// the menu still open.
			if (!PremiumFeatures.isPremiumPurchased()) {
				showPremiumDialog();
				break;
			}
			setSlideMenuOpen(false);

			if (!NetworkChecker.checkNetwork(this))
				return;

			shareHelper.blockNumber(chatType2);
			break;
		case R.id.chat_slide_menu_call_relativelayout:
			setSlideMenuOpen(false);

			if (0 == chatMode) {
				CallPlusManager.getInstance();
				// The friend is handed to CallPlusManager before the null check, so a null friend
				// is passed on as well.
				CallPlusManager.setFriend(friend);
				if (!contactInfo.connected || friend == null) {
					MessageDialog dialog = new MessageDialog(this);
					dialog.setTitle(R.string.net_error_title);
					dialog.setMessage(R.string.net_error2);
					dialog.setSinglePositiveButton(R.string.ok, null);
					dialog.show();

				} else {
					PhoneUtil.startCallActivity(this, friend,
							friend.getName());
				}
			} else if (10 == chatMode) {
				// 虚拟号码

				if (!PrivateNumberUtils
						.showNetErrorDialog(ChatListViewActivity.this)) {
					callPhone();
				}

			} else {
				intent = new Intent(this, GroupDetailActivity.class);
				intent.putExtra("circleId", chatId2);
				intent.putExtra("from", "chat");

				startActivityForResult(intent, 18);
			}
			break;

		case R.id.chat_slide_menu_add_contact_relativelayout:
			setSlideMenuOpen(false);
			if (StringUtil.isEmpty(groupId))
				return;

			intent = new Intent(this, AddContactsActivity.class);
			intent.putExtra("Contacts", false);
			intent.putExtra("number", groupId);

			startActivityForResult(intent, 24);
			break;

		case R.id.chat_slide_menu_edit_relativelayout:
			setSlideMenuOpen(false);
			layoutBottomBars(rootLayout);

			// Entering edit mode a second time does nothing. Row taps go to checkItemClickListener
			// while multi-select is on.
			if (!chatListAdapter.isMultiSelect()) {
				listView.setOnItemClickListener(checkItemClickListener);
				chatListAdapter.setAllSelected(false);
				chatListAdapter.setMultiSelect(true);
				chatListAdapter.notifyDataSetChanged();

				if (messageList.size() == 0) {
					clearAllFlag = false;
				}
				Message msg = new Message();
				msg.what = 1;
				uiHandler.sendMessage(msg);
			}
			break;
		case R.id.chat_slide_menu_friend_info_relativelayout:
			setSlideMenuOpen(false);

			intent = new Intent(this, FriendDetailsActivity.class);
			intent.putExtra("friendUserId", chatId2);
			startActivityForResult(intent, 23);
			break;

		case R.id.chat_slide_menu_group_chat_relativelayout:
			setSlideMenuOpen(false);
			if (friend != null) {
				intent = new Intent(this, GroupAddFriendToMixChatGroupActivity.class);
				intent.putExtra("friend", friend);
				startActivity(intent);
			}

			break;
		case R.id.chat_slide_menu_msg_record_relativelayout:
			setSlideMenuOpen(false);
			if (chatGroup != null) {
				intent = new Intent(this, ChatRecordSearchActivity.class);
				intent.putExtra("cg", chatGroup);
				intent.putExtra("name", draftText);
				startActivity(intent);
			}
			break;
		case R.id.chat_slide_menu_notification_relativelayout:
			setSlideMenuOpen(false);

			if (0 == chatMode) {
				if (friend != null) {
					intent = new Intent();
					intent.putExtra("KID", friend.kID);
					intent.setClass(this, FriendNotifyActivity.class);

					startActivity(intent);

				}

			} else if (3 == chatMode) {
				intent = new Intent(this, CircleNotifyActivity.class);
				intent.putExtra("CID", chatId2);
				startActivity(intent);
			}

			break;
		case R.id.chat_slide_menu_setting_relativelayout: {
			setSlideMenuOpen(false);
			intent = new Intent(this, MessageSettingsActivity.class);
			Set<Long> set = new HashSet<Long>();

			if (0 == chatMode || 10 == chatMode) {
				intent.putExtra("id", groupId);
				intent.putExtra("senderPart", true);

				if (10 == chatMode) {
					intent.putExtra("chatGroupOwnerId", groupOwnerId);
				}

			} else {
				// Non-owners get the ids of senders found in the loaded messages plus the owner.
				// Long.parseLong throws NumberFormatException on a non-numeric kexinId.
				if (currentUserId == groupOwnerId) {
					intent.putExtra("id", groupId);
					intent.putExtra("senderPart", true);
				} else {
					for (ChatGroupMessage message : messageList) {
						if (message.isSelf == 0) {
							set.add(Long.parseLong(message.kexinId));
						}
					}
					if (!set.contains(groupOwnerId))
						set.add(groupOwnerId);

					intent.putExtra("senderPart", false);
					// The Object[] is stored as a Serializable extra, so the receiver must read it
					// as one.
					Object[] ids = set.toArray();
					intent.putExtra("id", ids);
				}
			}
			intent.putExtra("groupType", chatMode);
			intent.putExtra("chatGroupId", pageIndex);
			startActivityForResult(intent, 17);
			break;
		}
		case R.id.chat_slide_menu_phone_number_package_relativelayout:
			setSlideMenuOpen(false);
			if (phoneBean != null) {
				// A phoneBean with sortIndex 4 opens the manager screen, like a missing phoneBean
				// does. Any other index opens the details screen for that number.
				if (4 == phoneBean.sortIndex) {
					intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
					startActivity(intent);
				} else {
					intent = new Intent(this, PrivatePhoneNumberDetailsActivity.class);
					intent.putExtra("phone_number", phoneBean.phoneNumber);
					startActivity(intent);
				}

			} else {
				intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.chat_slide_menu_help_relativelayout:
			// 虚拟号码

			if (10 == chatMode) {
				intent = new Intent(this, PhoneNumberTipsTricksActivity.class);
				intent.putExtra("phone_number", "" + groupId2);

				startActivityForResult(intent, 21);
			} else {
				intent = new Intent(this, FriendTipsTricksActivity.class);
				startActivityForResult(intent, 20);
			}
			break;
		case R.id.chat_virtual_number_expire_buy_button:
			refillPrivateNumber();
			break;
		case R.id.chat_virtual_number_expire_remove_imageview: {
			// Tag 0 hides the banner only when checkRemainingTexts() returns true. Tag 1 always
			// hides it. Any other tag does nothing.
			int who = (Integer) v.getTag();
			if (who == 0) {
				if (checkRemainingTexts()) {
					virtualNumberExpireLayout.setVisibility(View.GONE);
				}
			} else if (1 == who) {
				virtualNumberExpireLayout.setVisibility(View.GONE);
			}

			break;
		}
		default:
			break;
		}

	}

    private void showPremiumDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.premium_feature);
        dialog.setMessage(R.string.notifications_set_hint);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.upgrade, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ChatListViewActivity.this, AdvancedVersionActivity.class);
                ChatListViewActivity.this.startActivity(intent);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        dialog.show();
    }

    private void refillPrivateNumber() {
        if (!PrivateNumberUtils.shouldBlockRefill(this) && phoneBean != null) {
            PrivateNumberUtils.startRenewal(this, phoneBean);
            AnalyticsReporter.sendEvent(this, "private_number_refill",
                    "\u79c1\u5bc6\u53f7\u7801\u2014\u804a\u5929\u9876\u90e8\u754c\u9762\u7eed\u8d39", null, 0L);
        }
    }

    private void hideLockPopup() {
        if (this.copyPopup != null && this.copyPopup.isShowing()) {
            this.copyPopup.dismiss();
        }

        countText.setText(getString(R.string.pop_lock_copy, lockCopyName));
        isKeyboardShown = false;
        if (null != searchLayout) {
            searchLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void toggleLockPopup() {
        if (isKeyboardShown) {
            hideLockPopup();
        } else {
            showLockPopup();
        }
    }

    private void refreshToolPanel(int index) {
        toolPanel.bindTabViews();
        if (10 == chatMode) {
            toolPanel.hideTabs();
        } else {
            toolPanel.adjustTabLayout();
        }
    }

    private void showLockPopup() {
        searchLayout = (RelativeLayout) headerView.findViewById(R.id.pop_lock_secondary_layout);
        messageListView = (ListView) headerView.findViewById(R.id.pop_lock_secondary_listview);
        if (isKeyboardShown) {
            isKeyboardShown = false;
            searchLayout.setVisibility(View.INVISIBLE);
        } else {
            isKeyboardShown = true;
            searchLayout.setVisibility(View.VISIBLE);
        }
        ChatLockAdapter lockAdapter = new ChatLockAdapter(this, lockItems);
        messageListView.setAdapter(lockAdapter);
        messageListView.setOnItemClickListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumedTouch = false;
        if (refreshTimer != null) {
            cancelTalk();
        }
        if (v == sendButton) {
            return consumedTouch;
        } else if (v == chatTopLayout) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hideKeyboard(ChatListViewActivity.this, chatEditText);
                layoutBottomBars(rootLayout);
                return consumedTouch;
            }
        }
        
        else if (v == listView) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Rect globalRect = new Rect();
                rootLayout.getGlobalVisibleRect(globalRect);
                int yRatio = getResources().getDimensionPixelSize(R.dimen.space_10);
                if (globalRect.top - event.getRawY() > yRatio) {
                    hideKeyboard(ChatListViewActivity.this, chatEditText);
                    layoutBottomBars(rootLayout);
                }
            }
        }
        
        lastTouchedView = v;
        scaleDetector.onTouchEvent(event);
        consumedTouch = gestureDetector.onTouchEvent(event);
        return consumedTouch;
    }

    private void flushSelectedMessages() {
        messageMap = chatListAdapter.getSelectedMessages();
        Iterator<Map.Entry<Long, ChatGroupMessage>> iterator = messageMap.entrySet().iterator();
        int deleteCount = 0;

        if (9 == chatMode) {
            while (iterator.hasNext()) {
                Map.Entry<Long, ChatGroupMessage> entry = iterator.next();
                Long currentMessageId = entry.getKey();
                ChatGroupMessage message = entry.getValue();
                if (null != message) {
                    deleteCount++;
                    ChatGroupMessageTableOperation.deleteMessageById(message.id, this);
                }
            }
        } else {
            List<Long> senderDeleteList = new ArrayList<Long>();
            HashMap<String, ArrayList<Long>> batchMap = new HashMap<String, ArrayList<Long>>();
            ArrayList<ChatGroupMessage> blockMessages = new ArrayList<>();

            while (iterator.hasNext()) {
                Map.Entry<Long, ChatGroupMessage> entry = iterator.next();
                Long currentMessageId = entry.getKey();
                ChatGroupMessage message = entry.getValue();

                UploadTaskCreator uploadTaskCreator = new UploadTaskCreator();
                DownloadAdapter downloadAdapter = new DownloadAdapter();

                if (null != message) {
                    deleteCount++;
                    if (MessageBlockSync.isBlockMessageType(message.messageType)) {
                        blockMessages.add(message);
                    }

                    ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhotoById(message, this);
                    if (150 != message.messageType) {
                        if ((9 != chatMode) && (10 != chatMode)) {
                            if (0 == message.isSelf) { // 0-received message; 1-sent message
                                if (((0 == message.requestSaveFlag) || (10 == message.requestSaveFlag))
                                        && (10 != message.isDeleteFromRemote)
                                        && (11 != message.isDeleteFromRemote)) {
                                    if (batchMap.containsKey(message.kexinId)) {
                                        batchMap.get(message.kexinId).add(message.jucoreMsgId);
                                    } else {
                                        ArrayList<Long> list = new ArrayList<Long>();
                                        list.add(message.jucoreMsgId);
                                        batchMap.put(message.kexinId, list);
                                    }
                                }
                                if ((18 == message.messageType)
                                        || (5 == message.messageType)
                                        || (2 == message.messageType)) {
                                    if (-2 != message.fileProgress) {
                                        downloadAdapter.compositCancelDownloadTask(message.fileObjectId);
                                    }
                                }
                                if (GroupMessageHelper.isDeletable(message) && (0 == message.lockLevel) && (10 == message.requestSaveFlag)) {
                                    deleteCount += ChatGroupMessageTableOperation.deleteMessageByFileObjectId(message.fileObjectId);
                                }
                            } else if (1 == message.isSelf) {
                                senderDeleteList.add(message.jucoreMsgId);
                                if ((18 == message.messageType)
                                        || (5 == message.messageType)
                                        || (2 == message.messageType)) {
                                    if (-2 != message.fileProgress) {
                                        uploadTaskCreator.submitUploadTaskById(message.fileObjectId);
                                    }
                                }
                                if (GroupMessageHelper.isDeletable(message) && (0 == message.lockLevel) && (0 == message.requestSaveFlag)) {
                                    deleteCount += ChatGroupMessageTableOperation.deleteMessageByFileObjectId(message.fileObjectId);
                                }
                            }
                        }
                        // stop playback if this message is being played
                        if (message.id == emojiPanel.startTime) {
                            stopVoicePlayback();
                        }
                    }
                }
            }
            MsgSendUtil.sendBatchDelete(batchMap);
            if (senderDeleteList.size() > 0) {
                MsgSendUtil.sendSenderDelete(chatId2, senderDeleteList, chatMode);
            }
            MessageBlockSync.resetMessagesStatus(blockMessages);
        }

        loadCount += -deleteCount;
        uiHandler.sendEmptyMessage(11);
        // clear list after the button action
        chatListAdapter.setMultiSelect(true);
        chatListAdapter.setSelectedMessages(new ConcurrentHashMap<Long, ChatGroupMessage>());

        if (!clearAllFlag) {
            listView.setOnItemClickListener(null);
            chatListAdapter.setMultiSelect(false);
            chatListAdapter.notifyDataSetChanged();
            Message msg2 = new Message();
            msg2.what = 2;
            uiHandler.sendMessage(msg2);
            Message msg3 = new Message();
            msg3.what = 8;
            uiHandler.sendMessage(msg3);
            if ((null != listView) && (true == listView.getPullRefreshEnable())) {
                onRefresh();
            }
        } else {
            Message msg4 = new Message();
            msg4.what = 8;
            uiHandler.sendMessage(msg4);
        }
    }

    private void toggleSlide() {
        if (isSelectMode) { //slide out
            if ((contentLayoutParams == null) || (slideContentLayout == null)) {
                return;
            }
            isSelectMode = false;
            contentLayoutParams.leftMargin = 0;
            slideContentLayout.setLayoutParams(contentLayoutParams);
        } else { //slide in
            if ((contentLayoutParams == null) || (slideContentLayout == null)) {
                return;
            }
            isSelectMode = true;
            contentLayoutParams.leftMargin = -slideMenuWidth;
            slideContentLayout.setLayoutParams(contentLayoutParams);
        }
    }

    private void closeSlide() {
        if (isSelectMode) {
            toggleSlide();
        }
    }

    private boolean isIllustrateFirst() {
        return PreferenceKeys.getBooleanDefaultTrue("chat_lock_level_illustrate_first", this);
    }

    private void markIllustrateShown() {
        PreferenceKeys.putBoolean2("chat_lock_level_illustrate_first", false, this);
    }

    /**
     * The head area above the list is shown only while one of its tips (unread messages, lock
     * illustration, unsupported international number) is visible.
     */
    private void onIdle() {
        if (null == headFirstLayout) {
            return;
        }
        boolean anyTip = isShown(unreadTipLayout) || isShown(lockIllustrateLayout)
                || isShown(internationalNoSupportLayout);
        headFirstLayout.setVisibility(anyTip ? View.VISIBLE : View.GONE);
    }

    private static boolean isShown(View view) {
        return null != view && View.VISIBLE == view.getVisibility();
    }

    private void setLockTipVisible(boolean visible) {
        if (visible) {
            lockIllustrateLayout.setVisibility(View.VISIBLE);
        } else {
            lockIllustrateLayout.setVisibility(View.GONE);
        }
        onIdle();
    }

    private void updateLockTip() {
        if ((9 == chatMode) || (10 == chatMode)) {
            setLockTipVisible(false);
        } else {
            setLockTipVisible(isIllustrateFirst());
        }
    }

    private void updateUnreadTip() {
        if (10 != chatMode) {
            if (ChatGroupMessageTableOperation.getUnreadMessages(pageIndex, messageList, this, chatType2).size() > 0) {
                if (autoScroll) {
                    unreadTipLayout.setVisibility(View.VISIBLE);
                }
                unreadCloseView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unreadTipLayout.setVisibility(View.GONE);
                        autoScroll = false;
                    }
                });
                // goto list unread msg
                unreadTipLine2Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ChatListViewActivity.this, ChatListViewActivityUnreadMsg.class);
                        intent.putExtra("chatGroup", chatGroup);
                        intent.putExtra("friend", friend);
                        intent.putExtra("name", draftText);
                        startActivity(intent);
                    }
                });
            } else {
                if (unreadTipLayout != null) {
                    unreadTipLayout.setVisibility(View.GONE);
                }
            }
            onIdle();
        }
    }

    private void showSoftInputDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager im = (InputMethodManager)chatEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 200);
    }

    // refresh title bar
    public void refreshTitle() {
        if ((1 == chatMode) || (3 == chatMode)) {
            long[] memberIdArray = CircleMemberDao.getData1Array(Long.parseLong(groupId), this);
            if (memberIdArray != null) {
                chatterCount = memberIdArray.length;
                if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    friendStatusText.setText(getString(R.string.chat_topbar_chatter_num, "" + (chatterCount + 1)));
                } else {
                    friendLandscapeStatusText.setText(getString(R.string.chat_topbar_chatter_num, "" + (chatterCount + 1)));
                }
            } else {
                chatterCount = 1;
                if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    friendStatusText.setText(getString(R.string.chat_topbar_chatter_num, "" + chatterCount));
                } else {    // landscape mode
                    friendLandscapeStatusText.setText(getString(R.string.chat_topbar_chatter_num, "" + chatterCount));
                }
            }
        } else if (2 == chatMode) {
            if (chatterIds != null) {
                chatterCount = chatterIds.size();
                if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    friendStatusText.setText(getString(R.string.chat_topbar_chatter_num, "" + chatterCount));
                } else {
                    friendLandscapeStatusText.setText(getString(R.string.chat_topbar_chatter_num, "" + chatterCount));
                }
            }
        } else if (chatMode == 0) {
            queryFriendPresence(chatId2);
        } else if (9 == chatMode) {
            if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                friendStatusText.setText(R.string.chat_normal_sms);
            } else {
                friendLandscapeStatusText.setText(R.string.chat_normal_sms);
            }
        } else if (10 == chatMode) {
            String numberStr = PhoneNumberUtils.formatDisplay(groupId);
            if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                friendStatusText.setText(numberStr);
            } else {
                friendLandscapeStatusText.setText(numberStr);
            }
        }
    }

    public void hideKeyboard(Activity activity, View targetView) {
        // hide soft keyboard
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && targetView != null) {
            imm.hideSoftInputFromWindow(targetView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } 
    }

	@Override
	protected Dialog onCreateDialog(int id, final Bundle bundle) {
		// getLong yields 0 when "msgId" is absent. The boxed value is what the reclaim message and
		// the sender-delete lists carry, so a missing key sends id 0.
		final Long msgId = bundle.getLong("msgId");
		final String msgText = bundle.getString("msg");
		final ChatGroupMessage groupMessage = (ChatGroupMessage) bundle.getSerializable("cgm");
		switch (id) {
		case 3: {
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.chat_location_dialog, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.chat_clip_location);
			builder.setView(view);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// send message to locate position
					actionHelper.startLocating();
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create();
			confirmDialog = builder.show();
			break;
		}
		case 4:
			confirmDialog = new AlertDialog.Builder(this).setItems(R.array.chat_copy_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// With chatMode 9 or 10 the row is removed by its id only, with no transfer
					// stop. In other modes the whole message is deleted after cancelling its
					// upload.
					if (9 != chatMode && 10 != chatMode) {
						switch (which) {
						case 0: {
							String msg = msgText;
							ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							cmb.setText(msg);
							break;
						}
						case 1: {
							stopTransfer(groupMessage);
							ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhoto(groupMessage, ChatListViewActivity.this);
							// Each removed row lowers loadCount by one. For example, 10 becomes 9,
							// and what 11 then refreshes the list.
							loadCount = loadCount - 1;
							uiHandler.sendEmptyMessage(11);
							break;
						}
						}
					} else {
						switch (which) {
						case 0: {
							String msg = msgText;
							ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							cmb.setText(msg);
							break;
						}
						case 1: {
							ChatGroupMessageTableOperation.deleteMessageById(groupMessage.id, ChatListViewActivity.this);
							loadCount = loadCount - 1;
							uiHandler.sendEmptyMessage(11);
							break;
						}
						}
					}

				}
			}).show();
			break;
		case 6: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setItems(R.array.chat_delete,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:// delete
								if (9 != chatMode && 10 != chatMode) {
									cancelDownloadTask(groupMessage);
									ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhoto(groupMessage, ChatListViewActivity.this);
									// The peer is told to delete only when isDeleteFromRemote is
									// neither 10 nor 11. Long.parseLong throws if kexinId is not a
									// decimal number, and then the local delete above has already
									// happened.
									if (10 != groupMessage.isDeleteFromRemote
											&& 11 != groupMessage.isDeleteFromRemote) {
										MsgSendUtil.sendDeleteMsg(Long.parseLong(groupMessage.kexinId), Long.valueOf(groupMessage.jucoreMsgId));
									}
								} else {
									// In chatMode 9 or 10 nothing is sent to the peer. The
									// compressed files of the message are cleared locally.
									ChatGroupMessageTableOperation.deleteMessageById(groupMessage.id, ChatListViewActivity.this);
									ChatMessageFileCleaner.deleteCompressedFiles(groupMessage, ChatListViewActivity.this);
								}
								// Runs in both modes after the row is gone, and may subtract more
								// rows tied to the same file object.
								decrementOnSaveRequest(groupMessage);
								loadCount = loadCount - 1;
								uiHandler.sendEmptyMessage(11);
								break;
							}
						}
					});
			builder.create();
			confirmDialog = builder.show();
			break;
		}
		case 7:
			confirmDialog = new AlertDialog.Builder(this).setItems(R.array.chat_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0: {
						stopTransfer(groupMessage);
						ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhoto(groupMessage, ChatListViewActivity.this);
						decrementOnSave(groupMessage);
						loadCount = loadCount - 1;
						uiHandler.sendEmptyMessage(11);
						break;
					}
					}

				}
			}).show();
			break;
		case 8:
			confirmDialog = new AlertDialog.Builder(this)
					.setItems(R.array.chat_reclaim_delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:// reclaim
								Message msg1 = uiHandler.obtainMessage();
								// The reclaim is handed to uiHandler as what 3 with the message id
								// in obj. It is not done here.
								msg1.obj = msgId;
								msg1.what = 3;
								uiHandler.sendMessage(msg1);
								// Rows sharing the file object are removed right after the reclaim
								// is posted, and loadCount drops by the count returned.
								decrementByFileCount(groupMessage);
								break;
							case 1:// delete
								List<Long> jucoreMsgIdList = new ArrayList<Long>();
								jucoreMsgIdList.add(msgId);
								// The sender-delete goes out before the local rows are touched, as
								// a list holding this single id.
								MsgSendUtil.sendSenderDelete(chatId2, jucoreMsgIdList, chatMode);
								stopTransfer(groupMessage);
								ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhoto(groupMessage, ChatListViewActivity.this);
								decrementOnSave(groupMessage);
								loadCount = loadCount - 1;
								uiHandler.sendEmptyMessage(11);
								break;
							}

						}
					}).show();

			break;
		case 5:
			confirmDialog = new AlertDialog.Builder(this)
					.setItems(R.array.chat_copy_reclaim_delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:// copy
								String msg = msgText;
								ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								cmb.setText(msg);
								break;
							case 1: {
								Message msg1 = uiHandler.obtainMessage();
								msg1.obj = msgId;
								msg1.what = 3;
								uiHandler.sendMessage(msg1);
							}
								break;
							case 2:// delete
								List<Long> msgIdList = new ArrayList<Long>();
								msgIdList.add(msgId);
								MsgSendUtil.sendSenderDelete(chatId2, msgIdList, chatMode);
								stopTransfer(groupMessage);
								ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhoto(groupMessage, ChatListViewActivity.this);
								loadCount = loadCount - 1;
								uiHandler.sendEmptyMessage(11);
								break;
							}
						}
					}).show();

			break;
		case 9: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setItems(R.array.chat_copy_delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:// copy
								String msg = msgText;
								ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								cmb.setText(msg);
								break;
							case 1:// delete
								if (9 != chatMode && 10 != chatMode) {
									cancelDownloadTask(groupMessage);
									ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhoto(groupMessage, ChatListViewActivity.this);
									if (10 != groupMessage.isDeleteFromRemote
											&& 11 != groupMessage.isDeleteFromRemote) {
										MsgSendUtil.sendDeleteMsg(Long.parseLong(groupMessage.kexinId), Long.valueOf(groupMessage.jucoreMsgId));
									}
								} else {
									ChatGroupMessageTableOperation.deleteMessageById(groupMessage.id, ChatListViewActivity.this);
								}
								loadCount = loadCount - 1;
								uiHandler.sendEmptyMessage(11);
								break;
							}
						}
					});
			builder.create();
			confirmDialog = builder.show();
			break;
		}
		case 11: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setItems(R.array.chat_delete_save, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						// In the Cmn app without premium the save is replaced by the upgrade tip,
						// and break leaves the switch without saving.
						if (AppPackageUtil.isCmnApp(ChatListViewActivity.this) && !PremiumFeatures.isPremiumPurchased()) {
							MasterPasswordDialogs.showVaultUpgradeTip(ChatListViewActivity.this);
							break;
						}
						AudioSaveDialog.showSaveDialog(groupMessage, draftText, ChatListViewActivity.this);
						break;
					case 1:
						if (9 != chatMode && 10 != chatMode) {
							cancelDownloadTask(groupMessage);
							ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhoto(groupMessage, ChatListViewActivity.this);
							if (10 != groupMessage.isDeleteFromRemote
									&& 11 != groupMessage.isDeleteFromRemote) {
								MsgSendUtil.sendDeleteMsg(Long.parseLong(groupMessage.kexinId), Long.valueOf(groupMessage.jucoreMsgId));
							}
						} else {
							ChatGroupMessageTableOperation.deleteMessageById(groupMessage.id, ChatListViewActivity.this);
							ChatMessageFileCleaner.deleteCompressedFiles(groupMessage, ChatListViewActivity.this);
						}
						decrementOnSaveRequest(groupMessage);
						loadCount = loadCount - 1;
						uiHandler.sendEmptyMessage(11);
						break;
					}
				}
			});
			builder.create();
			confirmDialog = builder.show();
			break;
		}
		case 10: {
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this).setItems(R.array.chat_delete_request_save,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							switch (which) {
							case 0:// request save

								if (AppPackageUtil.isCmnApp(ChatListViewActivity.this) && !PremiumFeatures.isPremiumPurchased()) {
									MasterPasswordDialogs.showVaultUpgradeTip(ChatListViewActivity.this);
									break;
								}

								MessageDialog messageDialog2 = new MessageDialog(ChatListViewActivity.this);
								messageDialog2.setTitle(R.string.info);
								messageDialog2.setMessage(R.string.chat_apply_save_tip);
								messageDialog2.setPositiveButton(R.string.applysave, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Sent only when the confirm button is pressed; cancel
										// leaves both the peer and the row untouched. The row's
										// data5 is set to 10 after the request goes out.
										MsgSendUtil.sendSaveRequest(Long.parseLong(groupMessage.kexinId), groupMessage.jucoreMsgId, 18,
												groupMessage.fileObjectId);
										ChatGroupMessageTableOperation
												.updateFieldById(ChatListViewActivity.this, groupMessage.id, 10L,
														"data5");
									}
								});
								messageDialog2.setNegativeButton(R.string.cancel, null);
								messageDialog2.show();
								break;
							case 1:
								if (9 != chatMode && 10 != chatMode) {
									cancelDownloadTask(groupMessage);
									ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhoto(groupMessage, ChatListViewActivity.this);
									if (10 != groupMessage.isDeleteFromRemote
											&& 11 != groupMessage.isDeleteFromRemote) {
										MsgSendUtil.sendDeleteMsg(Long.parseLong(groupMessage.kexinId), Long.valueOf(groupMessage.jucoreMsgId));
									}
								} else {
									ChatGroupMessageTableOperation.deleteMessageById(groupMessage.id, ChatListViewActivity.this);
									ChatMessageFileCleaner.deleteCompressedFiles(groupMessage, ChatListViewActivity.this);
								}

								decrementOnSaveRequest(groupMessage);
								loadCount = loadCount - 1;
								uiHandler.sendEmptyMessage(11);
								break;
							}

						}
					});
			builder2.create();
			confirmDialog = builder2.show();
			break;

		}
		case 12:
			confirmDialog = new AlertDialog.Builder(this).setItems(R.array.chat_delete_save, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						if (AppPackageUtil.isCmnApp(ChatListViewActivity.this) && !PremiumFeatures.isPremiumPurchased()) {
							MasterPasswordDialogs.showVaultUpgradeTip(ChatListViewActivity.this);
							break;
						}
						AudioSaveDialog.showSaveDialog(groupMessage, draftText, ChatListViewActivity.this);
						break;
					case 1:
						stopTransfer(groupMessage);
						ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhoto(groupMessage, ChatListViewActivity.this);
						decrementOnSave(groupMessage);
						loadCount = loadCount - 1;
						uiHandler.sendEmptyMessage(11);
						break;
					}

				}
			}).show();
			break;
		// reclaim delete edit
		case 14:
			confirmDialog = new AlertDialog.Builder(this).setItems(R.array.chat_copy_reclaim_delete_edit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					switch (which) {
					case 0:// copy
						String msg = msgText;
						ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						cmb.setText(msg);
						break;
					case 1:// reclaim
						Message msg1 = uiHandler.obtainMessage();
						msg1.obj = msgId;
						msg1.what = 3;
						uiHandler.sendMessage(msg1);
						break;
					case 2:// delete
						List<Long> msgIdList = new ArrayList<Long>();
						msgIdList.add(msgId);
						MsgSendUtil.sendSenderDelete(chatId2, msgIdList, chatMode);
						stopTransfer(groupMessage);
						ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhoto(groupMessage, ChatListViewActivity.this);
						loadCount = loadCount - 1;
						uiHandler.sendEmptyMessage(11);
						break;
					case 3:// edit
						// Editing needs premium in every app, unlike the save options, which are
						// gated only in the Cmn app.
						if (!PremiumFeatures.isPremiumPurchased()) {
							showPremiumDialog();
							break;
						}

						// The bottom bars are laid out before the edit screen starts.
						layoutBottomBars(rootLayout);
						Intent intent = new Intent(ChatListViewActivity.this, ChatEditMsgActivity.class);
						intent.putExtra("cgm", groupMessage);
						intent.putExtra("cg", chatGroup);
						intent.putExtra("lockLevel", lockLevel);
						// lockTime travels as a String, so the receiver must read it with
						// getStringExtra.
						intent.putExtra("lockTimeChoose", "" + lockTime);
						intent.putExtra("authorityId", chatType2);
						intent.putExtra("groupId", chatId2);
						intent.putExtra("groupOwnerId", groupOwnerId);
						intent.putExtra("userId", currentUserId);
						startActivity(intent);
						break;
					}
				}
			}).show();
			break;
		case 13:
			confirmDialog = new AlertDialog.Builder(this)
					.setItems(R.array.chat_save_reclaim_delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:// save
								if (AppPackageUtil.isCmnApp(ChatListViewActivity.this) && !PremiumFeatures.isPremiumPurchased()) {
									MasterPasswordDialogs.showVaultUpgradeTip(ChatListViewActivity.this);
									break;
								}
								AudioSaveDialog.showSaveDialog(groupMessage, draftText, ChatListViewActivity.this);
								break;
							case 1:// reclaim
								Message msg1 = uiHandler.obtainMessage();
								msg1.obj = msgId;
								msg1.what = 3;
								uiHandler.sendMessage(msg1);
								decrementByFileCount(groupMessage);
								break;
							case 2:// delete
								List<Long> jucoreMsgIdList = new ArrayList<Long>();
								jucoreMsgIdList.add(msgId);
								MsgSendUtil.sendSenderDelete(chatId2, jucoreMsgIdList, chatMode);
								stopTransfer(groupMessage);
								ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhoto(groupMessage, ChatListViewActivity.this);
								decrementOnSave(groupMessage);
								loadCount = loadCount - 1;
								uiHandler.sendEmptyMessage(11);
								break;
							}

						}
					}).show();
			break;
		}
		// Lets a tap outside dismiss the dialog assigned just above. It applies to whichever
		// dialog confirmDialog holds at this point.
		if (confirmDialog != null) {
			confirmDialog.setCanceledOnTouchOutside(true);
		}

		return super.onCreateDialog(id, bundle);
	}

	// Subtracts the messages removed with this file message once its save request was answered.
	private void decrementOnSaveRequest(ChatGroupMessage groupMessage) {
		// Extra rows are removed only for a deletable, unlocked (lockLevel 0) message whose
		// requestSaveFlag is 10. For example, with loadCount 9 and 2 rows removed it becomes 7.
		if (GroupMessageHelper.isDeletable(groupMessage)) {
			if (0 == groupMessage.lockLevel && 10 == groupMessage.requestSaveFlag) {
				int deletedCount = ChatGroupMessageTableOperation.deleteMessageByObjectIdAndSenderMiddleMsg(groupMessage.fileObjectId);
				loadCount = loadCount - deletedCount;
			}
		}
	}

	// Subtracts the messages removed with this file message when no save was requested.
	private void decrementOnSave(ChatGroupMessage groupMessage) {
		// Same rule as decrementOnSaveRequest, but only when requestSaveFlag is 0.
		if (GroupMessageHelper.isDeletable(groupMessage)) {
			if (0 == groupMessage.lockLevel && 0 == groupMessage.requestSaveFlag) {
				int deletedCount = ChatGroupMessageTableOperation.deleteMessageByObjectIdAndSenderMiddleMsg(groupMessage.fileObjectId);
				loadCount = loadCount - deletedCount;
			}
		}
	}

	/**
	 * Removes every row sharing the file object of a deletable, unlocked message, with no
	 * requestSaveFlag check, and subtracts the count returned from loadCount.
	 */
	private void decrementByFileCount(ChatGroupMessage msg) {
		if (GroupMessageHelper.isDeletable(msg)) {
			if (0 == msg.lockLevel) {
				int deletedCount = ChatGroupMessageTableOperation.deleteMessageByFileObjectId(msg.fileObjectId);
				loadCount = loadCount - deletedCount;
			}
		}
	}

	/**
	 * Cancels the upload for the message's file object. Nothing is cancelled when fileProgress is
	 * -2.
	 */
	private void stopTransfer(ChatGroupMessage cgm) {
		long fileObjectId = cgm.fileObjectId;
		if (-2 != cgm.fileProgress) {
			new UploadTaskCreator().submitUploadTaskById(fileObjectId);
		}
	}

	/**
	 * Download counterpart of stopTransfer, with the same -2 skip.
	 */
	private void cancelDownloadTask(ChatGroupMessage cgm) {
		long fileObjectId = cgm.fileObjectId;
		if (-2 != cgm.fileProgress) {
			new DownloadAdapter().compositCancelDownloadTask(fileObjectId);
		}
	}

	private void showClipLocation() {
		// convert view to image
		if (actionHelper.saveMapImage(chatType2)) {
			String filepath = actionHelper.savePath;
			// Built as "latitude,longitude,zoom". For example, 31.2, 121.5 and zoom 15 give
			// "31.2,121.5,15".
			String gpsLocation = actionHelper.latitude + "," + actionHelper.longitude + "," + actionHelper.zoomLevel;
			sendMapMessage(filepath, gpsLocation);
		}
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showSoftInputDelayed();
        // lockItems must have an entry for every row position the popup offers.
        lockCopyName = lockItems[position];
        hideLockPopup();
        lockLevel = 1;
        lockImage.setImageResource(R.drawable.chat_lock_yellow_btn);
        // Positions 0 to 8 give 5, 15, 30, 60, 180, 720, 1440, 10080 and 43200. Any other position
        // keeps the previous lockTime, while the level and icon still change.
        switch (position) {
            case 0:
                lockTime = 5;
                break;
            case 1:
                lockTime = 15;
                break;
            case 2:
                lockTime = 30;
                break;
            case 3:
                lockTime = 60;
                break;
            case 4:
                lockTime = 180;
                break;
            case 5:
                lockTime = 720;
                break;
            case 6:
                lockTime = 1440;
                break;
            case 7:
                lockTime = 1440 * 7;
                break;
            case 8:
                lockTime = 1440 * 30;
                break;

            default:
                break;
        }

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // In chat mode 10, swiping works only when enableSwipe is set and both phoneBean and
        // callPlan are present.
        if (chatMode == 10 && !(enableSwipe && phoneBean != null && callPlan != null)) {
            return false;
        }
        // Any non-empty fromActivity turns swipe handling off.
        if (fromActivity != null && !"".equals(fromActivity)) {
            return false;
        }
        // The first event can be null, so both are checked before use.
        if (e1 == null || e2 == null) {
            return false;
        }
        float disY = Math.abs(e1.getY() - e2.getY());
        // A leftward swipe of more than 60 px, with less than 60 px of vertical drift and speed
        // above 60, enters select mode. It never leaves it.
        if (e1.getX() - e2.getX() > 60.0F
                && disY < 60.0F
                && Math.abs(velocityX) > 60.0F) {
            if (!isSelectMode) {
                toggleSlide();
            }
            return false;
        }
        // A rightward swipe with the same limits leaves select mode, or closes the screen when not
        // in it.
        if (e2.getX() - e1.getX() > 60.0F
                && disY < 60.0F
                && Math.abs(velocityX) > 60.0F) {
            if (isSelectMode) {
                toggleSlide();
            }
            else {
                finish();
            }

            return false;
        }
        // Always returns false, so flings are never consumed here.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap on the right menu toggles select mode either way. A tap on the list only leaves
        // select mode.
        if (lastTouchedView != null) {
            if (lastTouchedView == rightMenuLayout) {
                if (isSelectMode) {
                    toggleSlide();
                }
                else {
                    toggleSlide();
                }
            }
            else if (lastTouchedView == listView) {
                if (isSelectMode) {
                    toggleSlide();
                }
            }
        }
        return false;
    }

    /**
     * Rebinds the voice bubble of the currently selected voice item
     * when it is visible.
     */
    public void refreshVisibleTalkViews() {
        // getChildAt takes indexes relative to the first visible row. For example, first 12 and
        // last 17 give children 0 to 5. Rows without a view or holder are skipped.
        int frirstItemPosition = listView.getFirstVisiblePosition();
        int lastItemPosition = listView.getLastVisiblePosition();
        for (int i = 0; i <= lastItemPosition - frirstItemPosition; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }
            ChatItemViewHolder holder = (ChatItemViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            ChatGroupMessage msg = (ChatGroupMessage) holder.messageLayout.getTag();
            // voiceState.startTime holds the id of the current voice message, and only that item
            // is rebound.
            if (msg.id == voiceState.startTime) {
                VoiceBubbleBinder.bindHeadsetIcon(holder, this.voiceState, msg, this);
            }
        }
    }

    /** Kick off playback of a tapped voice message; tap again to pause. */
    public void playVoiceMessage(ChatGroupMessage msg) {
        // Switching to another message: the old one must be stopped and its views reset before
        // line 241 replaces voiceState. The view loops find the old item through
        // voiceState.startTime.
        if (voiceState.startTime != msg.id) {
            Logger.log(
                    TAG,
                    "Now Playing talk voice item Id =" + voiceState.startTime + " ,click item Id=" + msg.id);
            // A startTime of 0 means no message is current, so there is nothing to stop.
            if (0L != voiceState.startTime) {
                walkieTalkie.WTStopVoice(voiceState.startTime);
                hidePlayingIndicators();
                if (voiceState.playing) {
                    updatePausedViews();
                }
                else {
                    updatePlayingViews();
                }
            }
            // A fresh state per message, with its last position at 0.
            voiceState = new VoiceState(msg.id, msg.jucoreMsgId, 0L);
        }

        long msgId = msg.id;
        if (voiceState.playing) {
            Logger.log(TAG, "chatTalkNowPlayingItem id = " + voiceState.startTime + "  **pause voice");
            // sharedPlaying is static, so it is shared across instances. It is cleared on pause
            // and on every stop path.
            VoiceState.sharedPlaying = false;
            walkieTalkie.WTPauseVoice(msgId);
            // Pausing pushes the last reported position, truncated to int, so the bubble shows
            // where playback stopped.
            VoiceProgressHandler.onVoiceProgress(msg, chatMode, (int) voiceState.lastUpdateTime, this);

        }
        else {
            Logger.log(TAG, "chatTalkNowPlayingItem id = " + voiceState.startTime + "  **play voice");
            VoiceState.sharedPlaying = true;

            // The route is applied before playback starts.
            prepareTalkPlayer();
            playVoice(msgId, msg.message);
        }
    }

    /** Plays the voice directly; submits a play request when that fails. */
    public void playVoice(long voiceId, String voicePath) {
        // When direct playback reports failure, a request of kind 2 carrying the path and id is
        // queued with WalkieTalkieManager instead.
        if (!walkieTalkie.WTPlayVoice(voiceId)) {
            WalkieTalkieRequest walkieTalkieRequest = new WalkieTalkieRequest(
                    2,
                    voicePath,
                    voiceId);
            WalkieTalkieManager.createWalkieTalkie(walkieTalkieRequest);

        }
    }

    /**
     * Auto play of a voice message whose download has just completed: the stored message gives
     * the file that playVoice falls back on.
     */
    public void playVoiceAfterDownload(long messageId, int messageType) {
        String voicePath = null;
        if (messageList != null) {
            for (ChatGroupMessage message : messageList) {
                if (message.id == messageId) {
                    voicePath = message.message;
                    break;
                }
            }
        }
        Logger.log(TAG, "auto play " + messageId + " type " + messageType);
        playVoice(messageId, voicePath);
    }

    /** Route audio (headset vs earpiece) for the active playback. */
    public void prepareTalkPlayer() {
        // Re-read on every play so the route follows whether a wired headset is plugged in right
        // now.
        voiceState.headsetOn = AudioRouteHelper.isWiredHeadsetOn(this);
        AudioRouteHelper.applyVoiceRoute(voiceState, this);
    }

    /** Hides the playing indicator on every visible bubble. */
    public void hidePlayingIndicators() {
        int frirstItemPosition = listView.getFirstVisiblePosition();
        int lastItemPosition = listView.getLastVisiblePosition();
        for (int i = 0; i <= lastItemPosition - frirstItemPosition; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }
            ChatItemViewHolder holder = (ChatItemViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            ChatGroupMessage msg = (ChatGroupMessage) holder.messageLayout.getTag();
            // isSelf == 1 selects the sender views. Any other value uses the peer views.
            if (1 == msg.isSelf) {
                holder.selfPlayingIndicator.setVisibility(View.GONE);
            }
            else {
                holder.peerPlayingIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the progress bar and duration text of the current voice item.
     */
    public void updatePlayingViews() {
        int frirstItemPosition = listView.getFirstVisiblePosition();
        int lastItemPosition = listView.getLastVisiblePosition();
        for (int i = 0; i <= lastItemPosition - frirstItemPosition; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }
            ChatItemViewHolder holder = (ChatItemViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            ChatGroupMessage msg = (ChatGroupMessage) holder.messageLayout.getTag();
            if (msg.id == voiceState.startTime) {
                if (1 == msg.isSelf) {
                    // A zero duration shows the idle view in place of a progress bar.
                    if (msg.fileTimeDuration != 0L) {
                        holder.selfVoiceIdleView.setVisibility(View.GONE);
                        holder.selfVoiceProgressBar.setVisibility(View.VISIBLE);
                        holder.selfVoiceProgressBar.setProgress(0);

                    }
                    else {
                        holder.selfVoiceProgressBar.setVisibility(View.GONE);
                        holder.selfVoiceIdleView.setVisibility(View.VISIBLE);
                    }
                    holder.selfVoiceTimeText.setText(DateTimeUtil.formatDuration((int) msg.fileTimeDuration));

                }
                else {

                    // Same split as in updatePlayProgress: flags other than 0 and 10 use the
                    // saved-voice views.
                    if ((0 != msg.requestSaveFlag) && (10 != msg.requestSaveFlag)) {
                        if (msg.fileTimeDuration != 0L) {
                            holder.savedVoiceProgressBar.setVisibility(View.VISIBLE);
                            holder.savedVoiceProgressBar.setProgress(0);
                        }
                        else {
                            holder.savedVoiceProgressBar.setVisibility(View.GONE);
                        }
                        holder.savedVoiceTimeText.setText(DateTimeUtil.formatDuration((int) msg.fileTimeDuration));

                    }
                    else {
                        if (msg.fileTimeDuration != 0L) {

                            holder.peerVoiceProgressBar.setVisibility(View.VISIBLE);
                            holder.peerVoiceProgressBar.setProgress(0);
                            holder.peerVoiceIdleView.setVisibility(View.GONE);
                        }
                        else {
                            holder.peerVoiceProgressBar.setVisibility(View.GONE);
                            holder.peerVoiceIdleView.setVisibility(View.VISIBLE);
                        }

                        if (104 == msg.messageType) {
                            // The cast applies before the multiply, so this is int arithmetic. For
                            // message type 104 the duration is scaled by 1000 before formatting,
                            // and any value above 2147483 overflows.
                            holder.peerVoiceTimeText.setText(DateTimeUtil.formatDuration((int) msg.fileTimeDuration * 1000));
                        }
                        else {
                            holder.peerVoiceTimeText.setText(DateTimeUtil.formatDuration((int) msg.fileTimeDuration));
                        }
                    }

                }
            }
        }
    }

    /**
     * Toggles the playing state of the current voice item and rebinds
     * its voice bubble and speaker icon.
     */
    public void refreshPlayedItem() {
        int frirstItemPosition = listView.getFirstVisiblePosition();
        int lastItemPosition = listView.getLastVisiblePosition();

        for (int i = 0; i <= lastItemPosition - frirstItemPosition; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }
            ChatItemViewHolder holder = (ChatItemViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            ChatGroupMessage msg = (ChatGroupMessage) holder.messageLayout.getTag();
            if (msg.id == voiceState.startTime) {
                // The toggle happens only when the current item is among the visible children. It
                // runs once for each visible child that carries the same id.
                voiceState.togglePlaying();
                VoiceBubbleBinder.bindVoiceBubble(holder, this.voiceState, msg, this);
                VoiceBubbleBinder.bindSpeakerIcon(holder, this.voiceState, msg, this);

            }
        }
    }

    /**
     * Toggles the playing state of the current voice item and rebinds
     * its duration views.
     */
    public void updatePausedViews() {
        int frirstItemPosition = listView.getFirstVisiblePosition();
        int lastItemPosition = listView.getLastVisiblePosition();
        for (int i = 0; i <= lastItemPosition - frirstItemPosition; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }
            ChatItemViewHolder holder = (ChatItemViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            ChatGroupMessage msg = (ChatGroupMessage) holder.messageLayout.getTag();
            if (msg.id == voiceState.startTime) {
                voiceState.togglePlaying();
                VoiceBubbleBinder.bindVoiceDuration(holder, this.voiceState, msg, this);

            }
        }
    }

    /**
     * Updates the progress bar and time of the playing voice item and
     * stops playback once the end is reached.
     */
    public void updatePlayProgress(int progress) {

        if (null == voiceState || null == listView) {
            return;
        }

        long progressId = voiceState.startTime;
        Logger.log(TAG, "updateTalkPlayProgressBarAndTime begin id = " + progressId + " progress=" + progress);

        boolean updated = false;

        // Stored before the view loop so a later pause (line 249) can report the position even
        // when the item has scrolled off screen.
        voiceState.lastUpdateTime = progress;

        int frirstItemPosition = listView.getFirstVisiblePosition();
        int lastItemPosition = listView.getLastVisiblePosition();

        for (int i = 0; i <= lastItemPosition - frirstItemPosition; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }

            ChatItemViewHolder holder = (ChatItemViewHolder) view.getTag();

            if (holder == null) {
                continue;
            }

            ChatGroupMessage cgm = (ChatGroupMessage) holder.messageLayout.getTag();
            // Falls back to the secondary layout's tag when the primary one holds no message.
            if (cgm == null) {
                cgm = (ChatGroupMessage) holder.secondaryMessageLayout.getTag();
            }

            if (cgm.id != progressId) {
                continue;
            }

            if (1 == cgm.isSelf) {// sender
                Logger.log(TAG, "sender talk voice item update cgm.fileTimeDuration = " + cgm.fileTimeDuration
                        + " cgm.fileProgress=" + cgm.fileProgress);
                holder.selfVoiceProgressBar.setVisibility(View.VISIBLE);
                holder.selfVoiceIdleView.setVisibility(View.GONE);
                if (-2 == cgm.fileProgress) {

                }
                if (cgm.fileTimeDuration > 0L) {
                    // Integer percentage, for example progress 4500 with duration 9000 gives 50.
                    // progress * 100 overflows int once progress passes 21474836.
                    int progressPercentage = (progress * 100) / ((int) cgm.fileTimeDuration);
                    holder.selfVoiceProgressBar.setProgress(progressPercentage);
                }

                holder.selfVoiceTimeText.setText(DateTimeUtil.formatDuration(progress));
                updated = true;

                // Completion when progress reaches the duration. A sender item with zero duration
                // completes on its first update, since any progress >= 0.
                if (progress >= cgm.fileTimeDuration) {
                    // voice message play completion.
                    VoiceState.sharedPlaying = false;
                    voiceState.lastUpdateTime = 0;
                    walkieTalkie.WTStopVoice(progressId);

                    // Stop the engine and rebind the item before line 488 replaces the state,
                    // because refreshPlayedItem finds the item by voiceState.startTime and would
                    // match nothing on a fresh state.
                    holder.selfVoiceProgressBar.setProgress(0);
                    refreshPlayedItem();
                    voiceState = new VoiceState();
                    updated = true;
                }

            }
            else {// receiver
                Logger.log(TAG, "receiver talk voice item update cgm.fileTimeDuration = "
                        + cgm.fileTimeDuration + " cgm.fileProgress=" + cgm.fileProgress);

                // requestSaveFlag values other than 0 and 10 use the saved-voice views. Values 0
                // and 10 use the peer views.
                if ((0 != cgm.requestSaveFlag) && (10 != cgm.requestSaveFlag)) {
                    updateReceiverProgress(cgm, holder, progress, progressId);
                    updated = true;
                }
                else {

                    if (cgm.fileTimeDuration > 0L) {
                        holder.peerVoiceProgressBar.setVisibility(View.VISIBLE);
                        holder.peerVoiceIdleView.setVisibility(View.GONE);
                    }

                    if (-2 == cgm.fileProgress) {

                    }
                    holder.peerVoiceTimeText.setVisibility(View.VISIBLE);
                    holder.peerVoiceTimeText.setText(DateTimeUtil.formatDuration(progress));
                    updated = true;

                    if (cgm.fileTimeDuration > 0L) {
                        int progressPercentage = (progress * 100) / ((int) cgm.fileTimeDuration);
                        Logger.log(TAG, "id = " + progressId + " progressPercentage = " + progressPercentage
                                + " cgm.fileTimeDuration = " + cgm.fileTimeDuration + " progress = " + progress);
                        holder.peerVoiceProgressBar.setProgress(progressPercentage);
                        VoiceProgressHandler.onVoiceProgress(cgm, chatMode, progress, this);
                        updated = true;

                        // Unlike the sender branch, this check sits inside the duration > 0 test,
                        // so a zero-duration receiver item never completes from here.
                        if (progress >= cgm.fileTimeDuration) {

                            Logger.log(TAG, "receive progressbar stop");
                            // voice message play completion.
                            VoiceState.sharedPlaying = false;
                            voiceState.lastUpdateTime = 0;
                            walkieTalkie.WTStopVoice(progressId);

                            holder.peerVoiceProgressBar.setProgress(0);

                            // Only receiver items with requestSaveFlag 0 or 10 are marked read and
                            // deleted remotely on completion. Saved items, handled in
                            // updateReceiverProgress, only stop.
                            VoiceProgressHandler.markVoiceRead(cgm, this);
                            refreshPlayedItem();
                            voiceState = new VoiceState();
                            VoiceProgressHandler.deleteVoiceRemotely(cgm, this);
                            updated = true;

                        }
                    }
                }
            }
        }

        // Only runs when no visible child matched progressId. The item is then searched in
        // messageList so playback still stops at its end. The loop stops after the first message
        // with that id.
        if (updated == false) {
            // item not visible, need update anyway...

            Iterator<ChatGroupMessage> iter = messageList.iterator();
            while (iter.hasNext()) {
                ChatGroupMessage cgm = iter.next();

                if (cgm.id != progressId) {
                    continue;
                }

                if (1 == cgm.isSelf) {// sender
                    if (progress >= cgm.fileTimeDuration) {
                        Logger.log(TAG, "send progressbar stop,not visible");
                        stopPlaying(progressId);

                    }
                }
                else {// receiver
                    if (cgm.fileTimeDuration > 0L) {
                        VoiceProgressHandler.onVoiceProgress(cgm, chatMode, progress, this);
                        // An off-screen receiver item with zero duration never reaches this check,
                        // so its playback is not stopped here.
                        if (progress >= cgm.fileTimeDuration) {
                            if ((0 != cgm.requestSaveFlag) && (10 != cgm.requestSaveFlag)) {
                                Logger.log(TAG, "receive middle progressbar stop,not visible");
                                stopPlaying(progressId);
                            }
                            else {
                                Logger.log(TAG, "receive progressbar stop,not visible");
                                stopPlaying(progressId);
                                VoiceProgressHandler.markVoiceRead(cgm, this);
                                VoiceProgressHandler.deleteVoiceRemotely(cgm, this);
                            }
                        }
                    }
                }

                break;
            }
        }

    }

    /**
     * Ends playback without touching any views. It is used when the item is not on screen.
     */
    public void stopPlaying(long progressId) {
        VoiceState.sharedPlaying = false;
        voiceState.lastUpdateTime = 0;
        walkieTalkie.WTStopVoice(progressId);
        voiceState = new VoiceState();

    }

    /**
     * Update receiver progress
     */
    private void updateReceiverProgress(ChatGroupMessage cgm, ChatItemViewHolder holder, int progress, long progressId) {

        // Saved-voice variant of the receiver path. It neither reports progress to
        // VoiceProgressHandler nor marks the message read or deletes it.
        if (cgm.fileTimeDuration > 0L) {
            holder.savedVoiceProgressBar.setVisibility(View.VISIBLE);
        }

        if (-2 == cgm.fileProgress) {

        }
        holder.savedVoiceTimeText.setVisibility(View.VISIBLE);
        holder.savedVoiceTimeText.setText(DateTimeUtil.formatDuration(progress));

        if (cgm.fileTimeDuration > 0L) {
            int progressPercentage = (progress * 100) / ((int) cgm.fileTimeDuration);
            Logger.log(TAG, "id = " + progressId + " progressPercentage = " + progressPercentage
                    + " cgm.fileTimeDuration = " + cgm.fileTimeDuration + " progress = " + progress);
            holder.savedVoiceProgressBar.setProgress(progressPercentage);

            if (progress >= cgm.fileTimeDuration) {
                Logger.log(TAG, "receive progressbar stop");
                // voice message play completion.
                VoiceState.sharedPlaying = false;
                voiceState.lastUpdateTime = 0;
                walkieTalkie.WTStopVoice(progressId);

                holder.savedVoiceProgressBar.setProgress(0);
                // Must run before line 625, because refreshPlayedItem matches the item on the old
                // startTime.
                refreshPlayedItem();
                voiceState = new VoiceState();

            }
        }
    }

    /** Shows the clicked gift background on the visible item of the given message. */
    public void highlightGift(ChatGroupMessage message) {
        int frirstItemPosition = listView.getFirstVisiblePosition();
        int lastItemPosition = listView.getLastVisiblePosition();
        for (int i = 0; i <= lastItemPosition - frirstItemPosition; i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }
            ChatItemViewHolder holder = (ChatItemViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            ChatGroupMessage msg = (ChatGroupMessage) holder.messageLayout.getTag();
            if (msg.id == message.id) {
                holder.giftImage.setBackgroundResource(R.drawable.chat_gift_click);
            }
        }
    }

    public void setupScaleDetector() {
        // Created once; later calls keep the existing detector.
        if (scaleDetector == null)
            scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    Log.i("scaleDetector Factor", detector.getScaleFactor() + "");
                    // getScaleFactor is the ratio since the previous scale event, so only a sharp
                    // pinch inside one event drops below 0.58. Each such event starts another
                    // LockoutActivity.
                    if (detector.getScaleFactor() < 0.58) {
                        Intent intent = new Intent(ChatListViewActivity.this, LockoutActivity.class);
                        ChatListViewActivity.this.startActivity(intent);
                    }
                    return super.onScale(detector);
                }

            });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key toggles select mode and is still passed on to the base class.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleSlide();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRefresh() {
        // editable blocks repeated pull-to-refresh triggers. Nothing here sets it back to false.
        // Message 41 is posted after 200 ms.
        if (editable == false && uiHandler != null) {
            editable = true;
            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    uiHandler.sendEmptyMessage(41);

                }
            }, 200);
        }
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Ends both the refresh and load-more indicators and stamps the refresh time.
     */
    private void refreshList2() {

        listView.stopRefresh();
        listView.stopLoadMore();
        listView.updateRefreshTime();
    }

    /** Build the talkie overlay on first use and wire up the per-state views. */
    private void initTalkLayout() {
        // Runs its body only once, while talkBackground is still unset.
        if (null == talkBackground) {
            talkBackground = (RelativeLayout) findViewById(R.id.chat_talk_background);
            // A square overlay whose side is space_130 + space_8, placed space_21 below the top
            // and centered horizontally.
            int talkBackgroundHeight = getResources()
                    .getDimensionPixelSize(R.dimen.space_130)
                    + getResources().getDimensionPixelSize(R.dimen.space_8);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(talkBackgroundHeight, talkBackgroundHeight);
            rlp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.space_21), 0, 0);
            rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            talkBackground.setLayoutParams(rlp);
            talkInfoText = (TextView) findViewById(R.id.chat_talk_info_textview);
            nameText = (TextView) findViewById(R.id.talk_time);
            talkVolumeImage = (ImageView) findViewById(R.id.talk_volum_imageview);

            setupTalkTouch();
            // stickerTabLayout must already be set, or this throws.
            stickerTabLayout.setTag(Integer.valueOf(0));
            resetTalkView();
        }

    }

	/**
	 * Runs on a worker thread. Each photo is published as soon as it is saved, so sending starts
	 * before the whole selection is processed.
	 */
	class PhotoLoadTask extends AsyncTaskBase<Bundle, MsgFilePaths, Boolean> {
		PhotoLoadTask() {
		}

		@Override
		protected void onProgressUpdate(MsgFilePaths... msgFilePaths) {
			showPhoto(msgFilePaths);
		}

		protected void showPhoto(MsgFilePaths... photoFilePath) {
			MsgFilePaths filePath = photoFilePath[0];
			Logger.log(ChatListViewActivity.TAG, "photo path = "
					+ filePath.voiceDirPath);
			if (("1".equals(ChatListViewActivity.this.albumType))
					|| ("3".equals(ChatListViewActivity.this.albumType))
					|| ("5".equals(ChatListViewActivity.this.albumType))) {
				// Every branch sends message type 2.
				if ("5".equals(ChatListViewActivity.this.albumType))
					ChatListViewActivity.this.sendPhotoMessage(2, filePath);
				else
					ChatListViewActivity.this.sendPhotoMessage(2, filePath);
			} else if ("2".equals(ChatListViewActivity.this.albumType))
				ChatListViewActivity.this.sendPhotoMessage(2, filePath);
		}

		@Override
		protected Boolean doInBackground(Bundle... params) {
			Bundle extra = params[0];
			if (("1".equals(ChatListViewActivity.this.albumType))
					|| ("3".equals(ChatListViewActivity.this.albumType))
					|| ("5".equals(ChatListViewActivity.this.albumType))) {
				ArrayList<AlbumData> selectPathLst = extra
						.getParcelableArrayList("datas");
				// A missing "datas" list, or any other album type, sends nothing. The task still
				// returns true.
				if (selectPathLst != null) {
					Iterator<AlbumData> iterator = selectPathLst.iterator();
					while (iterator.hasNext()) {
						AlbumData albumData = iterator.next();
						String sourcePath = albumData.title;
						// A new MsgFilePaths is made for each photo. The array passed to
						// publishProgress keeps this instance even after the field is replaced on
						// the next iteration.
						ChatListViewActivity.this.photoPaths = new MsgFilePaths();
						ChatListViewActivity.this.photoPaths.init();
						// Album types "1", "3" and "5" encrypt the source photo first and save
						// copies with the skip flag false.
						PhotoUtil.encryptPhotoFile(sourcePath,
								ChatListViewActivity.this.chatType2,
								ChatListViewActivity.this.photoPaths);
						boolean SkipSourceEncryptFile = false;
						// Height is passed before width. Both are 0 unless set elsewhere. A failed
						// save drops that photo without notice.
						if (PhotoUtil.savePhotoWithCopies(
								ChatListViewActivity.imageHeight,
								ChatListViewActivity.imageWidth,
								ChatListViewActivity.this.chatType2,
								ChatListViewActivity.this.photoPaths,
								SkipSourceEncryptFile)) {
							publishProgress(new MsgFilePaths[] { ChatListViewActivity.this.photoPaths });
						}
					}
				}
			} else if ("2".equals(ChatListViewActivity.this.albumType)) {
				ArrayList<VisibleAlbumData> selectPathLst = extra
						.getParcelableArrayList("datas");
				if (selectPathLst != null) {
					Iterator<VisibleAlbumData> localIterator = selectPathLst
							.iterator();
					while (localIterator.hasNext()) {
						String sourcePath = localIterator.next().path;
						ChatListViewActivity.this.photoPaths = new MsgFilePaths();
						ChatListViewActivity.this.photoPaths.init();
						// Type "2" uses the source path directly and sets the skip flag to true.
						ChatListViewActivity.this.photoPaths.imageDirPath = sourcePath;
						boolean SkipSourceEncryptFile = true;
						if (PhotoUtil.savePhotoWithCopies(
								ChatListViewActivity.imageHeight,
								ChatListViewActivity.imageWidth,
								ChatListViewActivity.this.chatType2,
								ChatListViewActivity.this.photoPaths,
								SkipSourceEncryptFile)) {
							publishProgress(new MsgFilePaths[] { ChatListViewActivity.this.photoPaths });
						}
					}
				}

			}

			return Boolean.valueOf(true);
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}
	}

	public void cancelTalk() {
		layoutBottomBars(this.rootLayout);

		// destroyed is set before stopRecord runs. Resetting the tag to MODE_DEFAULT afterwards
		// lets the next press start a new talk.
		this.destroyed = true;

		stopRecord();

		if (this.refreshTimer != null) {
			this.refreshTimer.cancel();
			this.refreshTimer = null;
		}

		this.stickerTabLayout.setTag(MODE_DEFAULT);
		this.selectionState = new TimestampHolder();
	}

	private void startVolumeTimer() {
		// The field is overwritten without cancelling an older timer, and cancelTalk cancels only
		// the latest one. Do not call this again before cancelTalk.
		this.refreshTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				ChatListViewActivity.this.uiHandler.sendEmptyMessage(43);
			}
		};
		// The task fires every 200 ms, five times a second, from the timer thread. Message 43
		// hands the work to uiHandler.
		this.refreshTimer.scheduleAtFixedRate(task, 0L, 200L);
	}

	private void resetTalkView() {
		this.talkVolumeImage.setImageResource(R.drawable.chat_talk_volume_0);
		this.talkBackground.setBackgroundResource(R.drawable.chat_talk_bj);
		this.talkInfoText.setText(getResources()
				.getString(R.string.Key_6083_talk));
	}

	private void startRecord(final ChatGroup chatGroup, ChatGroupMessage group) {
		this.destroyed = false;
		this.chatType = 0;
		this.autoScroll = true;

		this.currentMessage2 = group;

		this.chatModel = this.messageSender.createGroupUploadTask(chatGroup,
				group, (int) this.account.kexinId);

		WalkieTalkieRequest request = new WalkieTalkieRequest(
				this.chatModel, 0, group.id);
		WalkieTalkieManager.createWalkieTalkie(request);

		startVolumeTimer();
	}

	public void stopRecord() {
		int recordTime = 0;
		if (this.walkieTalkie != null) {
			recordTime = this.walkieTalkie.WTStopRecord();
		}

		if (this.chatModel != null) {
			MessageDispatcher.sendLengthWithId(this.chatModel.localId,
					recordTime);
			// chatType is copied into createdTime, and recordTime into contentLength. recordTime
			// stays 0 when no walkieTalkie is set.
			this.chatModel.createdTime = this.chatType;
			this.chatModel.contentLength = recordTime;
		}

		// Only a chatType above 1000 takes the finish path. startRecord resets chatType to 0, so
		// it must be raised before this call or the message row is deleted.
		if (this.chatType > 1000) {
			finishRecord();
		} else {
			discardRecord();
		}
	}

	private void finishRecord() {
		logRecordDuration(this.chatType);
		if (this.uiHandler != null)
			this.uiHandler.sendEmptyMessage(11);
	}

	private void logRecordDuration(int recordTime) {
		// The value written to column "data3" is chatType, not the record time. currentMessage2
		// must be non-null here.
		ChatGroupMessageTableOperation.updateFieldById(this,
				this.currentMessage2.id, recordTime, "data3");
	}

	/**
	 * The stored message row is deleted, but chatModel is still submitted for upload.
	 */
	private void discardRecord() {
		notifyRecordStop();

		if (this.messageSender != null) {
			this.messageSender.submitUploadTask(this.chatModel);
		}

		if (this.uiHandler != null) {
			this.uiHandler.sendEmptyMessage(28);
			this.uiHandler.sendEmptyMessage(11);
		}
	}

	private void notifyRecordStop() {
		if (this.currentMessage2 != null) {
			ChatGroupMessageTableOperation.deleteMessageById(
					this.currentMessage2.id, this);
		}
	}

	private void setupTalkTouch() {
		this.stickerTabLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					ChatListViewActivity.this.talkBackground
							.setBackgroundResource(R.drawable.chat_talk_click_bj);

					// The tag is unboxed, so it must already hold an Integer before the first
					// touch, or this throws. MODE_DEFAULT (0) means no talk is in progress, and
					// only then does a press send the group message.
					if (((Integer) ChatListViewActivity.this.stickerTabLayout
							.getTag()).intValue() == ChatListViewActivity.MODE_DEFAULT) {
						ChatListViewActivity.this.talkInfoText
								.setText(ChatListViewActivity.this
										.getResources()
										.getString(
												R.string.Key_6085_stop_talk_2));

						ChatListViewActivity.this.sendGroupMessage();
					}

					ChatListViewActivity.this.lastRefreshTime = new Date()
							.getTime();

					break;
				case MotionEvent.ACTION_UP:

					long now = new Date().getTime();

					// A press held for more than 2000 ms ends the talk on release.
					if (now - ChatListViewActivity.this.lastRefreshTime > 2000) {
						ChatListViewActivity.this.cancelTalk();
					} else {
						// A short first press sets the tag to FLAG_ENABLED and leaves the talk
						// running. The next short release, with the tag now at least 1, ends it.
						if (ChatListViewActivity.FLAG_ENABLED.intValue() <= ((Integer) ChatListViewActivity.this.stickerTabLayout
								.getTag()).intValue()) {
							ChatListViewActivity.this.cancelTalk();
						} else {
							ChatListViewActivity.this.stickerTabLayout
									.setTag(ChatListViewActivity.FLAG_ENABLED);
							ChatListViewActivity.this.talkInfoText
									.setText(ChatListViewActivity.this
											.getResources()
											.getString(
													R.string.Key_6084_stop_talk_1));
						}
					}
					break;
				default:
					break;
				}
				return true;
			}
		});
	}

	private int getVoiceVolume() {
		// This cast fails unless walkieTalkie is a WalkieTalkieInstance, and it throws if
		// walkieTalkie is null. A stream id of 0 or below yields volume 0.
		long streamId = ((WalkieTalkieInstance) this.walkieTalkie).WTStreamId;
		int volume = 0;

		if (streamId > 0L) {
			volume = this.sessionInstance.GetVoiceVolume(streamId);
			Log.i(TAG, "volumeLevel = " + volume);
		}

		return volume;
	}

	private int getVolumeIcon(int volume) {
		int volumeIcon = R.drawable.chat_talk_volume_0;
		// Levels 0 to 10 each map to their own icon. Any other value falls back to the level-0
		// icon.
		switch (volume) {
		case 0:
			volumeIcon = R.drawable.chat_talk_volume_0;
			break;
		case 1:
			volumeIcon = R.drawable.chat_talk_volume_1;
			break;
		case 2:
			volumeIcon = R.drawable.chat_talk_volume_2;
			break;
		case 3:
			volumeIcon = R.drawable.chat_talk_volume_3;
			break;
		case 4:
			volumeIcon = R.drawable.chat_talk_volume_4;
			break;
		case 5:
			volumeIcon = R.drawable.chat_talk_volume_5;
			break;
		case 6:
			volumeIcon = R.drawable.chat_talk_volume_6;
			break;
		case 7:
			volumeIcon = R.drawable.chat_talk_volume_7;
			break;
		case 8:
			volumeIcon = R.drawable.chat_talk_volume_8;
			break;
		case 9:
			volumeIcon = R.drawable.chat_talk_volume_9;
			break;
		case 10:
			volumeIcon = R.drawable.chat_talk_volume_10;
		}

		return volumeIcon;
	}

	private void confirmExit() {
		// While read-delete is active, leaving needs confirmation. Cancel keeps the activity open.
		if (ReadDeleteTracker.isReadDeleteActive()) {
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.warning);
			dialog.setMessage(getString(R.string.Key_6668_2_sec_delete));
			dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ChatListViewActivity.this.setResult(RESULT_OK);
					ChatListViewActivity.this.finish();
				}
			});
			dialog.setNegativeButton(R.string.cancel, null);
			dialog.show();
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so that it always goes through confirmExit.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
