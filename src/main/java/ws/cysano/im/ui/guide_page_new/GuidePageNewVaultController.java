/*
 * Builds a three-page swipeable guide inside a host layout that is handed in, and keeps a row of
 * dot indicators and a navigation text in step with the page the user is on. showGuidePages
 * inflates the pages, hands them to a GuidePageNewVaultAdapter on the host's ViewPager and then
 * calls initIndicators. Page changes go through onPageChanged, which hides the indicators and text
 * on the last page. clearViews forces the next showGuidePages call to inflate everything again.
 */
package ws.cysano.im.ui.guide_page_new;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.privatecall.R;

/**
 *
 * guide 3 pages
 *
 */
public class GuidePageNewVaultController {
	Activity activity;
	RelativeLayout rootLayout;
	private ViewPager viewPager;
	private GuidePageNewVaultAdapter pagerAdapter;
	private List<View> pageViews;

	/**
	 * One indicator per page, each taken from the matching child of indicatorLayout; the disabled
	 * one marks the current page.
	 */
	private ImageView[] indicators;
	/**
	 * Index of the page whose indicator is disabled; it is reset to 0 whenever the indicators are
	 * rebuilt.
	 */
	private int currentPage;
	TextView navigationTextView;
	LinearLayout indicatorLayout;

	private int vaultType;

	View vaultView1, vaultView2, vaultView3;

	public GuidePageNewVaultController(Activity activity,
			RelativeLayout rootLayout, int vaultType) {
		this.activity = activity;
		this.rootLayout = rootLayout;
		this.vaultType = vaultType;
	}

	/***
	 * drops the inflated page views so they are rebuilt on the next show
	 */
	public void clearViews() {
		vaultView1 = null;
		vaultView2 = null;
		vaultView3 = null;
	}

	public void showGuidePages() {
		// The first call always rebuilds, because the views start null; later calls rebuild only
		// after clearViews or while GuideKeys.guideShownK is true, which is then reset so the next
		// call reuses the views.
		if (vaultView1 == null || vaultView2 == null || vaultView3 == null
				|| GuideKeys.guideShownK) {
			GuideKeys.guideShownK = false;

			LayoutInflater inflater = LayoutInflater.from(activity);
			vaultView1 = inflater.inflate(
					R.layout.guide_page_new_vault_3_views_1, null);
			vaultView2 = inflater.inflate(
					R.layout.guide_page_new_vault_3_views_2, null);
			vaultView3 = inflater.inflate(
					R.layout.guide_page_new_vault_3_views_3, null);

			prepareVaultViews();
			prepareGuideViews();

			if (AppPackageUtil.isSentryApp(activity)) {
				RelativeLayout cmnLayout = (RelativeLayout) vaultView3
						.findViewById(R.id.cmn_layout);
				cmnLayout.setVisibility(View.GONE);
			}

			pageViews = new ArrayList<View>();
			pageViews.add(vaultView1);
			pageViews.add(vaultView2);
			pageViews.add(vaultView3);

			pagerAdapter = new GuidePageNewVaultAdapter(pageViews, activity,
					vaultType);
			viewPager = (ViewPager) rootLayout
					.findViewById(R.id.guide_page_viewpager);
			viewPager.setAdapter(pagerAdapter);

			initIndicators();
		}

		// The listener is attached on every call, so viewPager must already exist; it only does if
		// an earlier call went through the rebuild branch.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				onPageChanged(arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	private void initIndicators() {
		indicatorLayout = (LinearLayout) rootLayout
				.findViewById(R.id.guide_page_navigation_indicator_layout);
		navigationTextView = (TextView) rootLayout
				.findViewById(R.id.guide_page_navigation_textview);

		// This assumes indicatorLayout has at least as many ImageView children as there are pages,
		// or getChildAt returns null and the cast or setEnabled fails.
		indicators = new ImageView[pageViews.size()];
		for (int i = 0; i < pageViews.size(); i++) {
			indicators[i] = (ImageView) indicatorLayout.getChildAt(i);
			indicators[i].setEnabled(true);
		}

		currentPage = 0;
		indicators[currentPage].setEnabled(false);

		indicatorLayout.setVisibility(View.VISIBLE);
		navigationTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * With 3 pages, only indices 0 and 1 move the indicator: going 0→1 disables indicators[1] and
	 * enables indicators[0]. Going to index 2 takes the early return and hides the row, and
	 * indicators[1] stays disabled. Coming back 2→1 then re-shows the row and re-enables
	 * indicators[2].
	 */
	private void onPageChanged(int pageIndex) {
		// on the last page the navigation text and indicators are hidden
		if ((pageIndex < 0) || (pageIndex > pageViews.size() - 2)
				|| (currentPage == pageIndex)) {
			if (pageIndex == pageViews.size() - 1) {
				indicatorLayout.setVisibility(View.GONE);
				navigationTextView.setVisibility(View.GONE);
			}
			currentPage = pageIndex;
			return;
		}

		indicatorLayout.setVisibility(View.VISIBLE);
		navigationTextView.setVisibility(View.VISIBLE);

		indicators[pageIndex].setEnabled(false);
		indicators[currentPage].setEnabled(true);

		currentPage = pageIndex;
	}

	private void prepareVaultViews() {

	}

	private void prepareGuideViews() {

	}

}
