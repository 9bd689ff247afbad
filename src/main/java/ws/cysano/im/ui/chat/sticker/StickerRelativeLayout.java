/*
 * Hosts the sticker panel: a ViewPager of sticker grids, a row of page dots, and a download area
 * that replaces the grids until premium is purchased and the sticker directory is full.
 * loadStickers must run after inflation, because it looks up child views. It must also run after
 * setmChatListViewActivity for the layout margins and sticker sending to work. The pager has a
 * blank page at each end, and landing on one jumps back to the nearest real page. currentPage is
 * kept one below the pager index so that it indexes viewPageAdapters, and a tap on a grid item
 * sends that sticker's small name through the chat activity.
 */
package ws.cysano.im.ui.chat.sticker;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.ui.chat.date.ChatBackgroundBitmaps;
import ws.cysano.im.ui.chat.media.FileUtil;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.privatecall.R;

public class StickerRelativeLayout extends RelativeLayout implements AdapterView.OnItemClickListener {
    private Context context;
    private ViewPager viewPager;
    /**
     * The StickerManager list at load time, already grouped for the current orientation.
     */
    private List<List<String>> pageStickers;
    /**
     * The pager's pages: a blank view, one grid for each sticker page, then another blank view.
     * This is pageStickers.size() + 2 in total.
     */
    private ArrayList<View> pages;
    /**
     * One dot for each pager page, at the same index. The dots for the two blank pages are hidden.
     */
    private ArrayList<ImageView> lightPoints;
    private LinearLayout lightPointLayout;
    private List<StickerGridAdapter> viewPageAdapters;
    private int currentPage;// 表情当前所在的分页
    private StickerPhotoLoader photoLoader;
    private RelativeLayout chat_sticker_no_purchase_relativeLayout;
    private RelativeLayout chat_sticker_viewpage_relativeLayout;
    private RelativeLayout noPurchaseLine;
    private Button downloadButton;

    /**
     * Must be called before loadStickers, because findViews adjusts the download layout only when
     * the activity is already set.
     */
    public void setmChatListViewActivity(ChatListViewActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    private ChatListViewActivity chatActivity;

    public StickerRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public StickerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public StickerRelativeLayout(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Log.i("cysano", "relativelayout finished");
    }

    /**
     * The order matters here: the dots are built from pages, and the pager needs both pages and
     * dots.
     */
    public void loadStickers() {
        pageStickers = StickerManager.getInstance().pages;
        findViews();
        buildPages();
        buildLightPoints();
        setupViewPager();
    }

    private void findViews() {
        viewPager = (ViewPager) findViewById(R.id.sticker_contains);
        lightPointLayout = (LinearLayout) findViewById(R.id.sticker_light_point_linearlayout);

        chat_sticker_no_purchase_relativeLayout = (RelativeLayout) findViewById(R.id.chat_sticker_no_purchase_relativelayout);
        chat_sticker_viewpage_relativeLayout = (RelativeLayout) findViewById(R.id.chat_sticker_viewpage_relativelayout);
        noPurchaseLine = (RelativeLayout) findViewById(R.id.chat_sticker_no_purchase_line_1);
        downloadButton = (Button) findViewById(R.id.chat_sticker_no_purchase_download_btn);

        if (chatActivity != null) {
            updateDownloadLayout();
        }
    }

    private void updateDownloadLayout() {
        // In portrait, top margins are added. The same test selects 5 columns in
        // buildPages and 10 stickers per page in StickerManager.
        if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            LayoutParams rlParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rlParam.topMargin = chatActivity.getResources().getDimensionPixelSize(R.dimen.space_15);
            chat_sticker_no_purchase_relativeLayout.setLayoutParams(rlParam);

            LayoutParams param = new LayoutParams(chatActivity.getResources().getDimensionPixelSize(R.dimen.space_126), LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.BELOW, R.id.chat_sticker_no_purchase_line_1);
            param.topMargin = chatActivity.getResources().getDimensionPixelSize(R.dimen.space_10);
            param.addRule(RelativeLayout.CENTER_HORIZONTAL);
            downloadButton.setLayoutParams(param);
        } else {
            LayoutParams rlParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            chat_sticker_no_purchase_relativeLayout.setLayoutParams(rlParam);

            LayoutParams param = new LayoutParams(chatActivity.getResources().getDimensionPixelSize(R.dimen.space_126), LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.BELOW, R.id.chat_sticker_no_purchase_line_1);
            param.addRule(RelativeLayout.CENTER_HORIZONTAL);
            downloadButton.setLayoutParams(param);
        }
    }

    /**
     * Works only after loadStickers, because findViews assigns both layouts.
     */
    public void setIsShowDownloadView() {
        if (PremiumFeatures.isPremiumPurchased() && FileUtil.isFullDirectory()) {
            chat_sticker_no_purchase_relativeLayout.setVisibility(View.GONE);
            chat_sticker_viewpage_relativeLayout.setVisibility(View.VISIBLE);
        } else {
            chat_sticker_no_purchase_relativeLayout.setVisibility(View.VISIBLE);
            chat_sticker_viewpage_relativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * In portrait, 40 stickers make 4 pages of 10 with 5 columns, and the list gets 6 entries with
     * the blanks. In landscape they make 5 pages of 8 with 8 columns. Each grid gets its own
     * StickerPhotoLoader with placeholder 0, and the field keeps only the last one.
     */
    private void buildPages() {
        pages = new ArrayList<View>();
        View firstBlankView = new View(this.context);
        firstBlankView.setBackgroundColor(Color.TRANSPARENT);
        pages.add(firstBlankView);
        viewPageAdapters = new ArrayList<StickerGridAdapter>();
        int columnNum = 8;
        int verticleSpace = 18;
        int horizontialSpace = 1;
        // The default is 8 columns; in portrait it becomes 5 columns with vertical spacing 15.
        if (Configuration.ORIENTATION_PORTRAIT == ChatBackgroundBitmaps.screenOrientation) {
            columnNum = 5;
            verticleSpace = 15;
        }
        for (int i = 0; i < pageStickers.size(); i++) {
            GridView girdview = new GridView(this.context);
            girdview.setNumColumns(columnNum);
            girdview.setBackgroundColor(Color.TRANSPARENT);
            girdview.setHorizontalSpacing(horizontialSpace);
            girdview.setVerticalSpacing(verticleSpace);
            girdview.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            girdview.setCacheColorHint(0);
            // These padding values are raw pixels, not density-scaled dimensions.
            girdview.setPadding(0, 15, 0, 15);
            girdview.setSelector(new ColorDrawable(Color.TRANSPARENT));
            girdview.setGravity(Gravity.CENTER);

            photoLoader = new StickerPhotoLoader(context, 0);

            StickerGridAdapter adapter = new StickerGridAdapter(pageStickers.get(i), photoLoader, this.context);

            girdview.setAdapter(adapter);
            viewPageAdapters.add(adapter);
            girdview.setOnItemClickListener(this);
            pages.add(girdview);
        }
        View lastBlankView = new View(this.context);
        lastBlankView.setBackgroundColor(Color.TRANSPARENT);
        pages.add(lastBlankView);
    }

    /**
     * light_off is the image for the selected page. With 6 pager pages, dots 0 and 5 are hidden
     * and dot 1 starts selected, to match the pager starting at index 1.
     */
    private void buildLightPoints() {
        lightPoints = new ArrayList<ImageView>();

        lightPointLayout.removeAllViews();
        for (int i = 0; i < pages.size(); i++) {
            ImageView imageView = new ImageView(this.context);
            imageView.setBackgroundResource(R.drawable.light_on);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;

            lightPointLayout.addView(imageView, layoutParams);

            if (0==i || pages.size()-1 == i) {
                imageView.setVisibility(View.GONE);
            }
            if (1 == i) {
                imageView.setBackgroundResource(R.drawable.light_off);
            }
            lightPoints.add(imageView);
        }
    }

    /**
     * Pager index 1 is the first real page, which is sticker page 0.
     */
    private void setupViewPager() {
        viewPager.setAdapter(new StickerViewPagerAdapter(pages));
        viewPager.setCurrentItem(1);
        currentPage = 0;

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                // Landing on blank page 0 briefly sets currentPage to -1. The jump back to index 1
                // fires this callback again and restores 0.
                currentPage = arg0 - 1;
                updateLightPoints(arg0);

                if (0==arg0) {
                    viewPager.setCurrentItem(arg0+1);
                    lightPoints.get(1).setBackgroundResource(R.drawable.light_off);
                }
                // With 6 pager pages, landing on index 5 jumps to 4, and currentPage ends at 3,
                // the last sticker page.
                if (arg0 == lightPoints.size()-1) {
                    viewPager.setCurrentItem(arg0-1);
                    lightPoints.get(arg0-1).setBackgroundResource(R.drawable.light_off);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * Dot 0 is skipped because it belongs to the hidden leading blank. Every other dot is set to
     * selected or unselected by comparing its index with the pager index.
     */
    private void updateLightPoints(int arg0) {
        int pageIndex = arg0;
        for (int i = 1; i < lightPoints.size(); i++) {
            if (pageIndex == i) {
                lightPoints.get(i).setBackgroundResource(R.drawable.light_off);
            } else {
                lightPoints.get(i).setBackgroundResource(R.drawable.light_on);
            }
        }
    }

    /**
     * The adapter is chosen by currentPage, not by parent, so the sticker comes from the page
     * currently shown. For example, position 3 on pager index 2 reads the fourth name of sticker
     * page 1.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StickerGridAdapter ia = viewPageAdapters.get(currentPage);
        String stickerName = (String) ia.getItem(position);
        if (chatActivity != null) {
            chatActivity.sendSticker(stickerName);
        }
    }
}
