/*
 * Renders each row of a list-based help tree built from HelpItem objects. getView reuses a row
 * view through a ViewHolder, then sets it up in three passes: indentation and visibility of the
 * open/close icon, the arrow for hidden items, and the body text built by the shared TipsHelper
 * with the current filter text. A last pass picks the icon image and whether the title or the body
 * shows, from the item's children and expanded state.
 */
package ws.cysano.im.ui.others.help.treeview;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.model.help.HelpItem;
import ws.cysano.im.model.help.TipsHelper;
import ws.cysano.privatecall.R;

public class TreeViewAdapter extends BaseAdapter {
	/**
	 * Rows currently shown, in display order; getCount, getItem and getView all index into this
	 * list, so its size must match what the list view was told.
	 */
	private ArrayList<HelpItem> items;
	/**
	 * Kept only to be returned by getAllItems; getView never reads it.
	 */
	private ArrayList<HelpItem> allItems;
	/**
	 * Left indent per tree level, in pixels: an item at level 2 gets a left margin of 20 * (2 + 1)
	 * = 60.
	 */
	private int indentWidth;
	private Context context;
	private String searchKey;
	/**
	 * Passed to every buildTipText call. It starts empty rather than null, so the first render
	 * runs before any filter is set.
	 */
	private String filterText = "";
	private boolean selectable;

	/**
	 * Holds the child views found once per inflated row and stored as its tag, so recycled rows
	 * skip the findViewById lookups.
	 */
	static class ViewHolder {
		ImageView openCloseImage;
		TextView titleText;
		TextView contentText;
		TextView extraText;
		ImageView arrowImage;
	}

	public void setFilterText(String text) {
		filterText = text;
	}

	public String getFilterText () {
		return filterText;
	}

	public Context getContext() {
		return context;
	}

	public ArrayList<HelpItem> getItems() {
		return items;
	}

	/**
	 * Short form: not selectable and an empty search key, which are handed to TipsHelper on every
	 * row.
	 */
	public TreeViewAdapter(ArrayList<HelpItem> items,
			ArrayList<HelpItem> allItems, Context context) {
		this.items = items;
		this.allItems = allItems;
		this.indentWidth = 20;
		this.context = context;
		this.selectable = false;
		this.searchKey = "";
	}

	public TreeViewAdapter(ArrayList<HelpItem> items,
			ArrayList<HelpItem> allItems, Context context, boolean selectable, String searchKey) {
		this.items = items;
		this.allItems = allItems;
		this.indentWidth = 20;
		this.context = context;
		this.selectable = selectable;
		this.searchKey = searchKey;
	}

	public int getCount() {
		return items.size();
	}

	public ArrayList<HelpItem> getAllItems() {
		return allItems;
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * The id is just the position, so ids shift whenever the items list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.treeview_item, null);
			viewHolder.openCloseImage = (ImageView) convertView
					.findViewById(R.id.open_close_img);
			viewHolder.titleText = (TextView) convertView
					.findViewById(com.facebook.core.R.id.title);
			viewHolder.contentText = (TextView) convertView
					.findViewById(R.id.content);
			viewHolder.extraText = (TextView) convertView
					.findViewById(R.id.content_ex);
			viewHolder.arrowImage = (ImageView) convertView
					.findViewById(R.id.arrow_img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		HelpItem item = items.get(position);
		int val = item.getLevel();
		viewHolder.titleText.setText(item.getTitle());

		// && binds tighter than ||, so this is (top-level item with no children) or (any hidden
		// item). These rows get no right margin; the other branch adds 10.
		if (item.getParentId() == -1 && !item.hasChildren() || item.isHidden()) {
			RelativeLayout.LayoutParams margin = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			margin.setMargins(indentWidth * (val + 1),
					viewHolder.openCloseImage.getPaddingTop(), 0,
					viewHolder.openCloseImage.getPaddingBottom());
			margin.addRule(RelativeLayout.CENTER_VERTICAL);
			viewHolder.openCloseImage.setLayoutParams(margin);
			viewHolder.openCloseImage.setVisibility(View.GONE);
		} else {
			RelativeLayout.LayoutParams margin = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			margin.setMargins(indentWidth * (val + 1),
					viewHolder.openCloseImage.getPaddingTop(), 10,
					viewHolder.openCloseImage.getPaddingBottom());
			margin.addRule(RelativeLayout.CENTER_VERTICAL);
			viewHolder.openCloseImage.setLayoutParams(margin);
			viewHolder.openCloseImage.setVisibility(View.VISIBLE);
		}

		// The arrow shows only for hidden items.
		if (item.isHidden()) {
			viewHolder.arrowImage.setVisibility(View.VISIBLE);
		} else {
			viewHolder.arrowImage.setVisibility(View.GONE);
		}

		// The singleton's state is set again for every row, right before any tip text is built.
		TipsHelper tipsHelper = TipsHelper.getInstance(context);
		tipsHelper.setActivityState(searchKey, selectable);
		// Rows at positions 30 and 21 show two paragraphs, built from fixed tip ids and string
		// resources. Every other row uses its own position as the tip id and its title as the
		// text.
		if (item.getPosition() == 30) {
			viewHolder.extraText.setVisibility(View.VISIBLE);
			viewHolder.contentText.setText(tipsHelper.buildTipText(
					25,
					context.getString(R.string.phone_number_tips_tricks_block_contacts_black),
					filterText));
			viewHolder.extraText.setText(tipsHelper.buildTipText(
					26,
					context.getString(R.string.phone_number_tips_tricks_block_contacts_white),
					filterText));
			// Lets any links in the built text react to taps.
			viewHolder.contentText.setMovementMethod(LinkMovementMethod
					.getInstance());
			viewHolder.extraText.setMovementMethod(LinkMovementMethod
					.getInstance());
		}
		else if(item.getPosition() == 21) {
			viewHolder.extraText.setVisibility(View.VISIBLE);
			viewHolder.contentText.setText(tipsHelper.buildTipText(
					9,
					context.getString(R.string.Key_5077_tips_email_alarm_content_1),
					filterText));
			viewHolder.extraText.setText(tipsHelper.buildTipText(
					10,
					context.getString(R.string.Key_5078_tips_email_alarm_content_2),
					filterText));
			viewHolder.contentText.setMovementMethod(LinkMovementMethod
					.getInstance());
			viewHolder.extraText.setMovementMethod(LinkMovementMethod
					.getInstance());
		}
		else {
			// Hidden again here because a recycled row may have shown it for position 30 or 21.
			viewHolder.extraText.setVisibility(View.GONE);
			viewHolder.contentText.setText(tipsHelper.buildTipText(
					item.getPosition(),
					item.getTitle(),
					filterText));
			viewHolder.contentText.setMovementMethod(LinkMovementMethod
					.getInstance());
		}
		// Runs last, so it overrides the icon visibility set above. Parents show the closed or
		// open icon plus only the title. Leaves make the icon INVISIBLE, which keeps its space. A
		// hidden leaf shows its title, and a visible leaf shows its body text.
		if (item.hasChildren() && !item.isExpanded()) {
			viewHolder.openCloseImage
					.setImageResource(R.drawable.tips_tricks_close_icon);
			viewHolder.openCloseImage.setVisibility(View.VISIBLE);
			viewHolder.contentText.setVisibility(View.GONE);
			viewHolder.titleText.setVisibility(View.VISIBLE);
		} else if (item.hasChildren() && item.isExpanded()) {
			viewHolder.openCloseImage
					.setImageResource(R.drawable.tips_tricks_open_icon);
			viewHolder.openCloseImage.setVisibility(View.VISIBLE);
			viewHolder.contentText.setVisibility(View.GONE);
			viewHolder.titleText.setVisibility(View.VISIBLE);
		} else if (!item.hasChildren()) {
			viewHolder.openCloseImage.setImageResource(R.drawable.close);
			viewHolder.openCloseImage.setVisibility(View.INVISIBLE);
			if (item.isHidden()) {
				viewHolder.contentText.setVisibility(View.GONE);
				viewHolder.titleText.setVisibility(View.VISIBLE);
			} else {
				viewHolder.titleText.setVisibility(View.GONE);
				viewHolder.contentText.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}
}
