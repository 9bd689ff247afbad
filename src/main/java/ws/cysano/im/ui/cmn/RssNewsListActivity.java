package ws.cysano.im.ui.cmn;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.RssSourceDao;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.gesture.EasyTouchListener;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.cmn.rss.RssNewsAdapter;
import ws.cysano.im.ui.cmn.rss.SlideMenuAdapter;
import ws.cysano.im.ui.cmn.rssmodel.RssFeed;
import ws.cysano.im.ui.cmn.rssmodel.RssFeedList;
import ws.cysano.im.ui.cmn.rssmodel.RssSource;
import ws.cysano.im.ui.cmn.rssparser.NewsFetcher;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;
import ws.cysano.im.ui.view.CmnBaseActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * A news reader with a sliding source menu on the right. Touch gestures on the list and
 * menu-adapter events arrive as handler messages that can leave this screen for the account
 * screens.
 */
public class RssNewsListActivity extends CmnBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public int screenWidth;
    public int screenHeight;

    private LinearLayout contentLayout;
    private LinearLayout rightMenuLayout;
    // menu layout on the top of the content view
    private ClickRightMenuRelativelayout rightMenu;
    private ListView slideMenuList = null;
    private TextView slideMenuTitle = null;
    private SlideMenuAdapter sourceAdapter = null;
    private List<RssSource> sources = null;
    private ListView newsList = null;
    private Button menuButton = null;
    private RelativeLayout loadingLayout = null;

    private LinearLayout.LayoutParams contentParams;
    private LinearLayout.LayoutParams rightMenuParams;
    private int rightMenuWidth;

    private RssNewsAdapter newsAdapter = null;
    private ArrayList<RssFeed> newsItems = new ArrayList<RssFeed>();

    private boolean showImages = false;
    private TimerTask killTask;
    private Timer timer;

    private EasyTouchListener autoRefresher = null;

    /**
     * whether slide menu open or not
     */
    public boolean isSlideMenuOpen = false;
    private boolean isExiting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmn_rss);
        // The guide is shown only while its "shown" flag is unset and at least one account exists.
        if (!SettingDao.getBooleanSetting(PreferenceKeys.cmnGuideShownedKey, this)) {
            if(AccountStore.getUserCount(this) > 0) {
                Intent intent = new Intent(this, RssGuideActivity.class);
                startActivity(intent);
                finish();
            }
        }

        initViews();
        initComponents();
        bindListeners();
    }

    private void initViews() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        contentLayout = (LinearLayout) findViewById(R.id.cmn_rss_content);
        rightMenuLayout = (LinearLayout) findViewById(R.id.cmn_rss_right_menu);
 
        rightMenu = (ClickRightMenuRelativelayout) contentLayout.
                findViewById(R.id.cmn_rss_news_top_right_menu_layout);
        rightMenu.setBtn((Button) contentLayout.findViewById(R.id.cmn_rss_news_top_menu_btn));
 
        slideMenuList = (ListView) rightMenuLayout.findViewById(R.id.cmn_rss_left_slidemenu_list);
        slideMenuTitle = (TextView) rightMenuLayout.findViewById(R.id.cmn_rss_left_slidemenu_title);
        newsList = (ListView) findViewById(R.id.cmn_rss_news_list);
        menuButton = (Button) findViewById(R.id.cmn_rss_news_top_menu_btn);
        loadingLayout = (RelativeLayout) findViewById(R.id.cmn_rss_news_loading_layout);
 
        contentParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        rightMenuParams = (LinearLayout.LayoutParams) rightMenuLayout.getLayoutParams();
 
        // The content is pinned to the full screen width, so the menu laid out beside it stays off
        // screen until the content's left margin is shifted.
        contentParams.width = screenWidth;
        // This width is the layout's own value and becomes the negative margin that slides the
        // menu into view.
        rightMenuWidth = rightMenuParams.width;
    }

    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 65280 is also the request code for the source editor. Both paths reload the
                // source list from storage.
                case 65280:
                    dispatchPendingCall();
                    break;
                // 16 and 17 are handled the same way.
                case 16:
                    launchIntent();
                    break;
                case 17:
                	launchIntent();
                   	break;
                default:
                    break;
            }
        }
    };

    private void launchIntent() {
        // This flag ensures repeated messages start only one screen and finish once. onDestroy
        // resets it.
        if (!isExiting) {
            isExiting = true;
            AppDataManager appDataManager = AppDataManager.peekInstance();
            Intent intent = new Intent(RssNewsListActivity.this, LockoutActivity.class);
            int userCount = AccountStore.getUserCount(this);
            // With no accounts the welcome screen opens. With accounts but no local login, sign-in
            // opens. Otherwise the lockout screen opens.
            if (userCount <= 0) {
                intent = new Intent(RssNewsListActivity.this, WelcomeActivity.class);
            } else {
            	if (!appDataManager.localLogin) {
            		Logger.log("RssNewsListActivity", "kexin is not localLogin " +
            				"start SignInActivity with userCount:" + userCount);
            		intent = new Intent(RssNewsListActivity.this, SignInActivity.class);
            	} 
            }

            startActivity(intent);
            finish();
        }
    }

    private void initComponents() {
        // The built-in sources are seeded before the defaults are updated and before the used list
        // is read, so that read sees them.
        RssSourceDao.initBuildInRssIfEmpty(this);
        addDefaultSources();
        sources = RssSourceDao.loadUsedRss(this);
        sourceAdapter = new SlideMenuAdapter(this, sources, messageHandler);
        slideMenuList.setAdapter(sourceAdapter);

        newsAdapter = new RssNewsAdapter(this, newsItems, showImages);
        newsList.setAdapter(newsAdapter);

        List<RssSource> usedSources = RssSourceDao.loadUsedRss(this);
        // When there are no used sources, no load starts and the list stays empty.
        if (usedSources != null && usedSources.size() > 0) {
            int index = clampSourceIndex(usedSources.size());
            loadNews(usedSources.get(index).url);
        }

        int userCount = AccountStore.getUserCount(this);
        // The service and the long-press listener exist only when a main app is installed or an
        // account exists. Otherwise autoRefresher stays null, and bindListeners sets no touch
        // listener on the list.
        if(AppPackageUtil.isAnyMainAppInstalled(this) || userCount > 0) {
            Intent bindIntent = new Intent(this, CMCoreService.class);
            bindIntent.putExtra("service_access", 1);
            this.startService(bindIntent);
            autoRefresher = new EasyTouchListener(messageHandler, screenHeight, screenWidth, this);
            autoRefresher.setLongPressDelay(5000L);
        }

        // The timer has to exist before startBackgroundTimer, which skips scheduling when it is
        // null.
        timer = new Timer();
        startBackgroundTimer();
    }

    private void addDefaultSources() {
        RssSource huxiu = new RssSource();
        huxiu.url = "https://www.huxiu.com/rss/0.xml";
        huxiu.name = "虎嗅网";
        RssSource xinhuaNet = new RssSource();
        xinhuaNet.url = "http://www.xinhuanet.com/world/news_world.xml";
        xinhuaNet.name = "新华网";
        RssSourceDao.updateRssUrl(huxiu, xinhuaNet, this);
    }

    private void bindListeners() {
        rightMenu.setOnClickListener(this);
        slideMenuTitle.setOnClickListener(this);
        slideMenuList.setOnItemClickListener(this);
        menuButton.setOnClickListener(this);
        newsList.setOnItemClickListener(this);
        newsList.setOnTouchListener(autoRefresher);
    }

    /**
     * Keeps the saved position inside 0..sourcesSize-1. For example, a saved 7 with 3 sources
     * gives 2, and -4 gives 0. The caller must pass at least 1, because 0 would return -1.
     */
    private int clampSourceIndex(int sourcesSize) {
        int lastReadPos = SettingDao.getIntSetting(PreferenceKeys.cmnLastReadRssPosKey, this);
        if (lastReadPos < 0) {
            lastReadPos = 0;
        } else if (lastReadPos >= sourcesSize) {
            lastReadPos = sourcesSize - 1;
        }

        return lastReadPos;
    }

    private void saveSourceIndex(int pos) {
        SettingDao.saveSetting(PreferenceKeys.cmnLastReadRssPosKey, pos, this);
    }

    protected void onResume() {
        super.onResume();

        Intent sensorService = new Intent("android.intent.action.SENSOR_START");
        // Setting the package limits the broadcast to receivers in this app.
        sensorService.setPackage(getPackageName());
        sendBroadcast(sensorService);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.log("#### UI SWITCH #### onNewIntent", getLocalClassName() + "," + getPackageName());
    }

    private void toggleSlideMenu() {
        if (isSlideMenuOpen) {
            isSlideMenuOpen = false;
            contentParams.leftMargin = 0;
            contentLayout.setLayoutParams(contentParams);
        } else {
            isSlideMenuOpen = true;
            // A negative margin of the menu width pushes the content left and uncovers the menu on
            // its right.
            contentParams.leftMargin = -rightMenuWidth;
            contentLayout.setLayoutParams(contentParams);
        }
    }

    private void closeSlideMenu() {
        isSlideMenuOpen = false;
        contentParams.leftMargin = 0;
        contentLayout.setLayoutParams(contentParams);
    }

    public void loadNews(String url) {
        newsItems.clear();
        newsAdapter.notifyDataSetChanged();
        new LoadNewsTask().execute(url);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a rotation the screen is measured again and the content width is reset to the new
        // screen width.
        initViews();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListAdapter adapter = ((ListView) parent).getAdapter();
        if (adapter instanceof SlideMenuAdapter) {
            closeSlideMenu();
            // The position indexes sources, the same list the menu adapter was built with, so the
            // two stay aligned.
            RssSource source = sources.get(position);
            saveSourceIndex(position);
            loadSourceNews(source.url);
        } else if (adapter instanceof RssNewsAdapter) {
            Intent intent = new Intent(this, RssNewsDetailActivity.class);
            RssFeed feed = newsItems.get(position);
            String link = feed.getUrl();
            // The item is marked read before the detail opens, so the list shows it as read on
            // return.
            if (!feed.isRead()) {
                feed.setRead(true);
                newsAdapter.notifyDataSetChanged();
            }
            intent.putExtra("title", feed.getTitle());
            intent.putExtra("link", link);
            startActivity(intent);
        }
    }

    private synchronized void clearNewsList() {
        if (newsAdapter != null) {
            newsItems.clear();
            newsAdapter.clearImageCache();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        if(killTask != null) {
            killTask.cancel();
        }
        clearNewsList();
        isExiting = false;

        // Downloaded images are removed when the screen is destroyed.
        FileUtil.deleteDirectory(StoragePaths.httpImagesDir);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cmn_rss_left_slidemenu_title:
                Intent intent = new Intent(this, RssEditSourceActivity.class);
                startActivityForResult(intent, 65280);
                break;
            case R.id.cmn_rss_news_top_menu_btn:
                toggleSlideMenu();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 65280:
                closeSlideMenu();
                dispatchPendingCall();
                break;
        }
    }

    public void dispatchPendingCall() {
        // The list is refilled in place rather than replaced, because the adapter holds this same
        // instance.
        sources.clear();
        sources.addAll(RssSourceDao.loadUsedRss(this));
        sourceAdapter.notifyDataSetChanged();
    }

    private void loadSourceNews(String url) {
        newsItems.clear();
        newsAdapter.notifyDataSetChanged();
        new LoadNewsTask().execute(url);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int userCount = AccountStore.getUserCount(this);
        // Back works normally only when no main app is installed and no account exists. Otherwise
        // it is consumed and this screen stays.
        if(!AppPackageUtil.isAnyMainAppInstalled(this) &&
                userCount <= 0) {
            return super.onKeyDown(keyCode, event);
        } else {
            // back key is swallowed once the main app is installed or an account exists
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
    }

    private void startBackgroundTimer() {
        if(killTask == null) {
            killTask = new TimerTask() {

                @Override
                public void run() {
                    checkKillProcess();
                }
            };
            if(timer != null) {
                // This runs at once and then every 500 ms on the timer thread, not the UI thread.
                timer.schedule(killTask, 0, 500);
                Logger.log("RssNewsListActivity", "RssNewsListActivity startBackgroundTimer to decide whether kill process");
            }
        }
    }

    private void checkKillProcess() {
        boolean isInOwnPackage = AppStateUtil.isTopActivityInOwnPackage(this);
        if(!isInOwnPackage) {
            int userCount = AccountStore.getUserCount(this);
            boolean isCMExisted = AppPackageUtil.isAnyMainAppInstalled(this);
            // The process is killed only when another package is in front, a main app is
            // installed, and no account exists.
            if(isCMExisted && userCount <= 0) {
                android.os.Process.killProcess(android.os.Process.myPid());
                Logger.log("RssNewsListActivity", "RssNewsListActivity, unfortunatelly user " +
                        "install cysano,but cmn not register, so kill process");
            }
        }
    }

    private class LoadNewsTask extends AsyncTask<String, Integer, RssFeedList> {

        @Override
        protected void onPreExecute() {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        protected RssFeedList doInBackground(String... urls) {
            NewsFetcher fetcher = new NewsFetcher();
            Logger.log("LoadDataTask", "doInBackground url:" + urls[0]);
            return fetcher.fetch(urls[0]);
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        protected void onPostExecute(RssFeedList result) {
            loadingLayout.setVisibility(View.GONE);
            // A null or empty result shows the timeout message, and the list stays as loadNews
            // cleared it.
            if (result == null || result.getItems().isEmpty()) {
                Toast.makeText(RssNewsListActivity.this,
                        getString(R.string.timeout_content),
                        Toast.LENGTH_SHORT).show();
            } else {
                // Clearing again replaces the items instead of appending to them.
                newsItems.clear();
                newsItems.addAll(result.getItems());
                newsAdapter.notifyDataSetChanged();
            }
        }
    }
}
