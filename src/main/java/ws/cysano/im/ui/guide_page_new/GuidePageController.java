/*
 * Builds and runs a three-page swipe guide inside a container that already holds a ViewPager, a
 * row of indicator images and a navigation text. show() chooses the first page layout by whether
 * this is the chat guide and the third by GuideManager.isUsOrCaRegion. It then wraps the pages in
 * a GuidePageNewAdapter and resets the indicators. Later calls reuse the pages already built
 * unless the matching static GuideKeys flag asks for a rebuild. Page changes go to
 * updateIndicators, which moves the current dot and hides the indicators on the last page.
 */
package ws.cysano.im.ui.guide_page_new;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.ui.chat.nativechat.ChatActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.privatecall.R;

public class GuidePageController{
    private ViewPager viewPager;
    private GuidePageNewAdapter pagerAdapter;
    private List<View> pageViews;
	private ImageView[] indicators;
    private int currentIndex;
    
    View firstPage;
    View secondPage;
    View thirdPage;
    
    Activity activity;
    
    RelativeLayout container;
    
    private boolean usRegion;
    
    LinearLayout indicatorLayout;
    TextView navigationText;
    
    //0: chat; 1: call history; 2: friends; 3: vault
    private int pageType;

    public GuidePageController(Activity activity, RelativeLayout container, int pageType){
    	this.activity = activity;
    	this.container = container;
    	this.pageType = pageType;
    }

    public void show() {
    	
        LayoutInflater inflater = null;
        
        // The flag is read and then cleared at once, so each rebuild request from GuideKeys causes
        // one rebuild; the chat guide and the other guides use separate flags.
        boolean flag;
		if (activity instanceof ChatActivity || pageType == 0) {
			flag = GuideKeys.guideShownL;
			GuideKeys.guideShownL = false;
		} else {
			flag = GuideKeys.guideShownM;
			GuideKeys.guideShownM = false;
		}
		
		// Pages are built on the first call, again if any page is missing, or when a rebuild was
		// requested; otherwise the existing pager and indicators stay as they are.
		if (firstPage == null || secondPage == null || thirdPage == null || flag) {
			
			inflater = LayoutInflater.from(activity);
						
			if (activity instanceof ChatActivity || pageType == 0) {
				
				firstPage = inflater.inflate(R.layout.guide_page_new_text_3_views_1, null);
				
			} else {
				
				firstPage = inflater.inflate(R.layout.guide_page_new_call_3_views_1, null);
				
			}
			
			secondPage = inflater.inflate(R.layout.guide_page_new_text_3_views_2, null);
			
			// Besides choosing the third page, this value is passed to the adapter as
			// privateNumberFlow, so the enter button on that page opens the private number manager
			// instead of friend search.
			usRegion = GuideManager.isUsOrCaRegion(activity);
			
			if (usRegion) {
				thirdPage = inflater.inflate(R.layout.guide_page_new_text_3_views_3_us, null);
			} else {
				thirdPage = inflater.inflate(R.layout.guide_page_new_text_3_views_3_no_us, null);
			}
			
			prepareViews();
			prepareListeners();
			
			if (AppPackageUtil.isSentryApp(activity)) {
				RelativeLayout cmnLayout = (RelativeLayout)secondPage.findViewById(R.id.cmn_layout);
				cmnLayout.setVisibility(View.GONE);
			}

			pageViews = new ArrayList<View>();
			pageViews.add(firstPage);
			pageViews.add(secondPage);
			pageViews.add(thirdPage);

			pagerAdapter = new GuidePageNewAdapter(pageViews, activity, pageType, usRegion);
			
			viewPager = (ViewPager) container.findViewById(R.id.guide_page_viewpager);
			viewPager.setAdapter(pagerAdapter);
			
			setupIndicators();
		}
        
        // This runs on every call, even when the pages are reused; setOnPageChangeListener
        // replaces the earlier listener rather than adding a second one.
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {				
				updateIndicators(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
    }
    
    /**
     * Expects the indicator layout to have at least one ImageView child per page, in page order.
     * An enabled dot means inactive and a disabled dot means current, so after the loop only dot 0
     * shows as current.
     */
    private void setupIndicators() {
    	indicatorLayout = (LinearLayout) container.findViewById(R.id.guide_page_navigation_indicator_layout);
    	navigationText = (TextView) container.findViewById(R.id.guide_page_navigation_textview);
    		
    	indicators = new ImageView[pageViews.size()];
    	for(int i = 0; i < pageViews.size(); i++) {
    		indicators[i] = (ImageView) indicatorLayout.getChildAt(i);  
			indicators[i].setEnabled(true);
    	}
    	
    	currentIndex = 0; 
        indicators[currentIndex].setEnabled(false); 
        indicatorLayout.setVisibility(View.VISIBLE); 
        navigationText.setVisibility(View.VISIBLE); 
    }

    /**
     * A position outside 0..size-2, or equal to the current one, only updates currentIndex; the
     * last page (2 of 3) also hides the dots and the text. Example: moving 0→1 disables dot 1 and
     * enables dot 0; moving 1→2 hides the row while dot 1 stays disabled; going back 2→1 shows the
     * row again and disables dot 1.
     */
    private void updateIndicators(int position) {
    	if (position < 0 || position > pageViews.size() -2 || currentIndex == position) {
    		if (position == pageViews.size() -1) {
    			indicatorLayout.setVisibility(View.GONE); 
    			navigationText.setVisibility(View.GONE); 
    		}
    		
        	currentIndex = position;
            return;
		}
    	
    	indicatorLayout.setVisibility(View.VISIBLE); 
        navigationText.setVisibility(View.VISIBLE);  
    	indicators[position].setEnabled(false); 
        indicators[currentIndex].setEnabled(true); 
        currentIndex = position;
	}
    
    private void prepareViews() {
        
    }

    private void prepareListeners() {
    	
    }
}
