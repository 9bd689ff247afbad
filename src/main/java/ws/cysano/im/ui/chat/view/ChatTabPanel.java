/*
 * Builds and lays out the attachment and face panel below the chat input for the owning activity.
 * init binds the eight tab views, the two row layouts and the sticker image; initViews then sizes
 * the tabs for the orientation, hides the gift tab outside chat mode 0, sends tab and page-dot
 * clicks to the activity, and sets up three paged face grids. Portrait pages take 21 codes in 7
 * columns, other orientations 22 codes in 11 columns, each row ending in a delete entry. hideTabs
 * gives a reduced layout with only the image and location tabs. After release the activity is
 * null, and every method except the gift check dereferences it.
 */
package ws.cysano.im.ui.chat.view;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import ws.cysano.im.ui.adapter.FaceImageAdapter;
import ws.cysano.im.ui.chat.date.ChatBackgroundBitmaps;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.layout.ScrollLayout;
import ws.cysano.im.ui.layout.ScrollLayout.OnScrollToScreenListener;
import ws.cysano.privatecall.R;

public class ChatTabPanel {
	/**
	 * Owning activity: it supplies views, resources, the click listener, chatMode, chatEditText
	 * and bottomLayout.
	 */
	private ChatListViewActivity activity;
	
	private RelativeLayout chatTabImage;
	private RelativeLayout chatTabContact;
	private RelativeLayout chatTabLocation;
	private RelativeLayout chatTabVideo;
	private RelativeLayout chatTabNote;
	private RelativeLayout chatTabDocument;
	private RelativeLayout chatTabAudio;
	private RelativeLayout chatTabGift;
	private ImageView stickerImageView;
	//第1行布局
	private LinearLayout clipLine1;
	//第2行布局
	private LinearLayout clipLine2;
	//表情
	private ImageView faceImageView;
	// sticker
	private ImageView stickerIcon;
	/**
	 * The face and sticker labels are looked up lazily by setFaceTabSelected, together with their
	 * icons.
	 */
	private TextView faceText;
	private TextView stickerText;

    /**
     * Paged container for the three face grids; its page changes drive the indicator dots.
     */
    private ScrollLayout scrollLayout;
    private OnScrollToScreenListener scrollListener;
    
  	/**
  	 * Looked up only by hideTabs, which hides it.
  	 */
  	RelativeLayout smsPopDownLayout;
    
    /**
     * Entries per portrait page: 20 codes and a trailing delete entry, which is three rows of the
     * 7 columns set in initPanels.
     */
    public static int smallFacePageSize = 21;
    /**
     * Row i supplies the adapter for chat_face_grid_(i+1). Empty strings pad the end of the third
     * page.
     */
    public static String[][] faceCodesSmall = {{"\\ue415","\\ue056","\\ue057","\\ue414","\\ue405","\\ue106","\\ue418","\\ue417","\\ue40d","\\ue40a","\\ue404","\\ue105","\\ue409","\\ue40e","\\ue402","\\ue108","\\ue403","\\ue058","\\ue407","\\ue401","delete1"},
        	                            {"\\ue40f","\\ue411","\\ue416","\\ue05a","\\ue419","\\ue00e","\\ue421","\\ue41c","\\ue022","\\ue023","\\ue034","\\ue10b","\\ue054","\\ue306","\\ue110","\\ue305","\\ue04a","\\ue04c","\\ue04b","\\ue048","delete2"},
        	                            {"\\ue045","\\ue43f","\\ue120","\\ue340","\\ue34b","\\ue046","\\ue047","\\ue345","\\ue348","\\ue30f","\\ue03c","\\ue445","\\ue11b","\\ue448","\\ue329","\\ue01d","\\ue42e","","","","delete3"}};
   
    /**
     * Entries per page outside portrait: 21 codes and a delete entry, which is two rows of 11
     * columns.
     */
    public static int largeFacePageSize = 22;
    public static String[][] faceCodesLarge = {{"\\ue415","\\ue056","\\ue057","\\ue414","\\ue405","\\ue106","\\ue418","\\ue417","\\ue40d","\\ue40a","\\ue404","\\ue105","\\ue409","\\ue40e","\\ue402","\\ue108","\\ue403","\\ue058","\\ue407","\\ue401","\\ue40f","delete1"},
											   {"\\ue411","\\ue416","\\ue05a","\\ue419","\\ue00e","\\ue421","\\ue41c","\\ue022","\\ue023","\\ue034","\\ue10b","\\ue054","\\ue306","\\ue110","\\ue305","\\ue04a","\\ue04c","\\ue04b","\\ue048","\\ue045","\\ue43f","delete2"},                         
											   {"\\ue120","\\ue340","\\ue34b","\\ue046","\\ue047","\\ue345","\\ue348","\\ue30f","\\ue03c","\\ue445","\\ue11b","\\ue448","\\ue329","\\ue01d","\\ue42e","","","","","","","delete3"}};

	/**
	 * Only stores the activity. init must run once the activity's content holds these view ids,
	 * because findViewById returns null otherwise and the later calls would throw.
	 */
	public ChatTabPanel(ChatListViewActivity activity) {
		this.activity = activity;
	}

	/**
	 * Drops the activity reference. The bound views are kept.
	 */
	public void release() {
        this.activity = null;
	}

	/**
	 * Looks up the tab views and the sticker image, then sets up tabs and panels; the views
	 * must be bound before initViews uses them.
	 */
	public void init() {
		bindTabViews();
		bindStickerImage();
		initViews();
	}

	
	/**
	 * Called first by initViews and does nothing.
	 */
	public void prepare() {
	}
	
	public void bindStickerImage() {
		stickerImageView = (ImageView) activity.findViewById(R.id.chat_tab_sticker_imageview);
	}
	
	/**
	 * Must run before adjustTabLayout, hideTabs or hideGiftTabIfNeeded, since they use these
	 * fields.
	 */
	public void bindTabViews() {
		chatTabContact = (RelativeLayout) activity.findViewById(R.id.chat_tab_contact);
		chatTabDocument = (RelativeLayout) activity.findViewById(R.id.chat_tab_document);
		chatTabImage = (RelativeLayout) activity.findViewById(R.id.chat_tab_image);
		chatTabLocation = (RelativeLayout) activity.findViewById(R.id.chat_tab_location);
		chatTabNote = (RelativeLayout) activity.findViewById(R.id.chat_tab_note);
		chatTabVideo = (RelativeLayout) activity.findViewById(R.id.chat_tab_video);
		chatTabAudio = (RelativeLayout) activity.findViewById(R.id.chat_tab_audio);
		chatTabGift = (RelativeLayout) activity.findViewById(R.id.chat_tab_gift);
		clipLine1 = (LinearLayout) activity.findViewById(R.id.chat_clip_line_1);
		clipLine2 = (LinearLayout) activity.findViewById(R.id.chat_clip_line_2);
	}
	/**
	 * adjust tab layout depending on screen orientation
	 */
	public void adjustTabLayout() {
		int layoutWidth = 0;
		// Any orientation other than portrait takes the landscape layout.
		if (Configuration.ORIENTATION_PORTRAIT == activity.getResources().getConfiguration().orientation) {
			// 竖向
			int padding = activity.getResources().getDimensionPixelSize(R.dimen.space_5);
			// Portrait: row 2 is placed below row 1 and gets extra bottom padding; each tab is a
			// quarter of imageWidth wide.
			LayoutParams line1Lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			clipLine1.setPadding(0, padding, 0, 0);
			clipLine1.setLayoutParams(line1Lp);
			padding = activity.getResources().getDimensionPixelSize(R.dimen.space_10);
			LayoutParams line2Lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			line2Lp.addRule(RelativeLayout.BELOW, R.id.chat_clip_line_1);
			clipLine2.setPadding(0, padding, 0, padding * 2);
			clipLine2.setLayoutParams(line2Lp);
			// Example: an imageWidth of 1080 gives 270-pixel tabs, four to a row.
			layoutWidth = ChatListViewActivity.imageWidth / 4;

		} else {
			// 横向
			int lineHeight = activity.getResources().getDimensionPixelSize(R.dimen.space_126) + activity.getResources().getDimensionPixelSize(R.dimen.space_2);
			// Landscape: both rows share a fixed height of space_126 plus space_2 and sit side by
			// side. Each tab takes an eighth of imageHeight, so the eight tabs span imageHeight.
			LayoutParams line1Lp = new LayoutParams(LayoutParams.WRAP_CONTENT, lineHeight);
			clipLine1.setPadding(0, 0, 0, 0);
			clipLine1.setLayoutParams(line1Lp);
			clipLine1.setGravity(Gravity.CENTER_VERTICAL);
			LayoutParams line2Lp = new LayoutParams(LayoutParams.WRAP_CONTENT, lineHeight);
			line2Lp.addRule(RelativeLayout.RIGHT_OF, R.id.chat_clip_line_1);
			clipLine2.setPadding(0, 0, 0, 0);
			clipLine2.setLayoutParams(line2Lp);
			clipLine2.setGravity(Gravity.CENTER_VERTICAL);
			layoutWidth = ChatListViewActivity.imageHeight / 8;
		}
		// The same params instance goes to all eight tabs, so a later edit to it reaches every
		// tab.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(layoutWidth, LayoutParams.WRAP_CONTENT);

		chatTabContact.setLayoutParams(lp);
		chatTabDocument.setLayoutParams(lp);
		chatTabImage.setLayoutParams(lp);
		chatTabLocation.setLayoutParams(lp);
		chatTabNote.setLayoutParams(lp);
		chatTabVideo.setLayoutParams(lp);
		chatTabAudio.setLayoutParams(lp);
		chatTabGift.setLayoutParams(lp);
	}

	/**
	 * Resizes only the image and location tabs to half of imageWidth in portrait, or half of
	 * imageHeight otherwise. The other tabs keep their sizes.
	 */
	public void adjustHalfTabLayout() {
		int layoutWidth = 0;
		if (Configuration.ORIENTATION_PORTRAIT == activity.getResources().getConfiguration().orientation) {
			// 竖向
			layoutWidth = ChatListViewActivity.imageWidth / 2;
		} else {
			layoutWidth = ChatListViewActivity.imageHeight / 2;
		}
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(layoutWidth, LayoutParams.WRAP_CONTENT);
		chatTabImage.setLayoutParams(lp1);
		chatTabLocation.setLayoutParams(lp1);
	}

	
    // the gift tab stays visible only in chat mode 0
    private void hideGiftTabIfNeeded(){
    	// Skipped once the activity is released. chatTabGift must already be bound.
    	if (null != activity) {
        	if (activity.chatMode != 0) {
        		chatTabGift.setVisibility(View.GONE);
        	}
        }
    }
    
	/**
	 * Reduced panel: row 2 moves to the right of row 1, image and location get half width, and
	 * every other tab plus the SMS pop-down is hidden. Only image and location get the activity as
	 * click listener. bindTabViews must have run first.
	 */
	public void hideTabs() {

        RelativeLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, R.id.chat_clip_line_1);
        clipLine2.setLayoutParams(lp);
        adjustHalfTabLayout();

        chatTabContact.setVisibility(View.GONE);
        chatTabDocument.setVisibility(View.GONE);
        chatTabNote.setVisibility(View.GONE);
        chatTabVideo.setVisibility(View.GONE);
        chatTabAudio.setVisibility(View.GONE);
        chatTabGift.setVisibility(View.GONE);
        
        smsPopDownLayout = (RelativeLayout) activity.findViewById(R.id.sms_pop_down_outer_relativelayout);
    	smsPopDownLayout.setVisibility(View.GONE);
    	
        
        int[] tabIds = new int[] { R.id.chat_tab_image, R.id.chat_tab_location };

		for (int id : tabIds) {
			View v = activity.findViewById(id);
			v.setOnClickListener(activity);
		}
	}

	/**
	 * Order matters: the tabs are sized before the gift check, and initPanels runs after the
	 * listeners are set. Every listed id must exist, or setOnClickListener throws on a null view.
	 */
	public void initViews() {

		prepare();

		adjustTabLayout();
		hideGiftTabIfNeeded();
		


		int[] tabIds = new int[] {
				R.id.chat_tab_image, R.id.chat_tab_contact, R.id.chat_tab_location, R.id.chat_tab_video, R.id.chat_tab_note,
				R.id.chat_tab_document, R.id.chat_tab_audio, R.id.chat_tab_gift };

		for (int id : tabIds) {
			View v = activity.findViewById(id);
			v.setOnClickListener(activity);
		}
		
		initPanels();
		
		
	    // Three indicator dots, one per face page; their clicks also go to the activity.
	    int[] lightIDs = new int[]{R.id.chat_light_1,R.id.chat_light_2,R.id.chat_light_3};
		
		for (int id : lightIDs) {
			View v = activity.findViewById(id);
			v.setOnClickListener(activity);
		}
	}

	/**
	 * Gives the dot at index the light_off drawable and the others light_on. i tracks the position
	 * in ids, so an index outside 0 to 2 leaves all three on light_on.
	 */
	private void highlightLight(int index){
		int[] ids = new int[]{R.id.chat_light_1,R.id.chat_light_2,R.id.chat_light_3};
	    int i = 0;
	    for (int id : ids) {
	    	if (index == i) {
		    	activity.findViewById(id).setBackgroundResource(R.drawable.light_off);			
			} else {
				activity.findViewById(id).setBackgroundResource(R.drawable.light_on);
			}
	    	i++;
		}
	}
	
	
    /**
     * Sizes the activity's bottom area from ChatBackgroundBitmaps.screenOrientation, not the live
     * configuration that adjustTabLayout reads. The params are RelativeLayout ones.
     */
    private void adjustScrollHeight() {
    	// Portrait picks the taller bottom area, space_40 plus space_126; any other orientation
    	// uses space_130.
    	if (Configuration.ORIENTATION_PORTRAIT == ChatBackgroundBitmaps.screenOrientation) {
    		int panelHeight = activity.getResources().getDimensionPixelSize(R.dimen.space_126);
    		int scrollLayoutHeight = activity.getResources().getDimensionPixelSize(R.dimen.space_40) + panelHeight;
    		
    		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, scrollLayoutHeight);
    		activity.bottomLayout.setLayoutParams(p);
    	} else {
    		int scrollLayoutHeightLand = activity.getResources().getDimensionPixelSize(R.dimen.space_130);
    		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, scrollLayoutHeightLand);
    		activity.bottomLayout.setLayoutParams(p);
    	}
    }
    
	/**
	 * Sizes the bottom area and the scroll layout, links page changes to highlightLight and starts
	 * on page 0. Then each of the three face grids gets an adapter over its own row of codes.
	 */
	public void initPanels() {
		adjustScrollHeight();
		
		// The scroll layout is space_109 tall in portrait and space_73 tall otherwise,
		// set space_1 below its top.
		int panelHeight = Configuration.ORIENTATION_PORTRAIT == ChatBackgroundBitmaps.screenOrientation ? activity.getResources().getDimensionPixelOffset(
                R.dimen.space_109) : activity.getResources().getDimensionPixelOffset(R.dimen.space_73);
        int pos = activity.getResources().getDimensionPixelOffset(R.dimen.space_1);
        scrollLayout =(ScrollLayout) activity.findViewById(R.id.chat_scroll_layout);
        LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, panelHeight);
        p.setMargins(0, pos, 0, 0);
        scrollLayout.setLayoutParams(p);
        scrollListener = new OnScrollToScreenListener() {
			
			@Override
			public void doAction(int whichScreen) {	
				highlightLight(whichScreen);
			}
		}; 
		scrollLayout.setOnScrollToScreen(scrollListener);

		scrollLayout.setDefaultScreen(0);
		
        if (Configuration.ORIENTATION_PORTRAIT == ChatBackgroundBitmaps.screenOrientation) {
        	
        	int[] faceIds = {
        			R.id.chat_face_grid_1, R.id.chat_face_grid_2, R.id.chat_face_grid_3
        	};
        	
        	// index ties grid i to code row i and is also passed to the adapter as the page
        	// number.
        	int index = 0;
        	for (int id : faceIds) {
        		GridView facePage = (GridView) activity.findViewById(id);
        		// Seven columns times three rows holds the 21 entries of a small page.
        		facePage.setNumColumns(7);
        		FaceImageAdapter adapter = new FaceImageAdapter(activity, 
        				activity.chatEditText, 
        				faceCodesSmall[index], 
        				ChatListViewActivity.imageWidth, 
        				ChatListViewActivity.imageHeight,
        				index);
        		index++;
        		facePage.setAdapter(adapter);
			}
        	
        } else {
        	       	
        	int[] faceIdsLandscape = {
        			R.id.chat_face_grid_1, R.id.chat_face_grid_2, R.id.chat_face_grid_3
        	};
        	
        	int index = 0;
        	for (int id : faceIdsLandscape) {
        		GridView facePage = (GridView) activity.findViewById(id);
        		// Eleven columns times two rows holds the 22 entries of a large page.
        		facePage.setNumColumns(11);
        		FaceImageAdapter adapter = new FaceImageAdapter(activity, 
        				activity.chatEditText, 
        				faceCodesLarge[index], 
        				ChatListViewActivity.imageWidth, 
        				ChatListViewActivity.imageHeight, 
        				index); 
        		index++;
        		facePage.setAdapter(adapter);
			}
        	
		}
        		
	}

	/**
	 * The views are looked up on first use, or again whenever any of them is null. focused true
	 * makes the face icon and label active (black) and the sticker ones grey (color_aaaaaa); false
	 * swaps the two.
	 */
	public void setFaceTabSelected(boolean focused) {
		if (null == faceImageView || null == stickerIcon || null == faceText || null == stickerText) {
			faceImageView = (ImageView) activity.findViewById(R.id.chat_face_imageview);
			stickerIcon = (ImageView) activity.findViewById(R.id.chat_sticker_imageview);
			faceText = (TextView) activity.findViewById(R.id.face_textview);
			stickerText = (TextView) activity.findViewById(R.id.sticker_textview);
		}
		
		if (focused) {
			faceImageView.setBackgroundResource(R.drawable.chat_bottom_inner_face);
			faceText.setTextColor(activity.getResources().getColor(R.color.black));
			stickerIcon.setBackgroundResource(R.drawable.chat_bottom_inner_sticker_gray);
			stickerText.setTextColor(activity.getResources().getColor(R.color.color_aaaaaa));
		} else {
			faceImageView.setBackgroundResource(R.drawable.chat_bottom_inner_face_gray);
			faceText.setTextColor(activity.getResources().getColor(R.color.color_aaaaaa));
			stickerIcon.setBackgroundResource(R.drawable.chat_bottom_inner_sticker);
			stickerText.setTextColor(activity.getResources().getColor(R.color.black));
		}
	}
	
}
