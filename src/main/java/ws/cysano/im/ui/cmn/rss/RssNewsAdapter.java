/*
 * Binds RSS feed items to news list rows, each showing the title, the publication date, the feed's
 * URL text and an optional thumbnail. The thumbnail URL is the string returned by getCountryCode.
 * It is stored in the image view's tag and handed to an ImageDownLoader, which scales to a target
 * size read from two dimension resources. Thumbnails are skipped when that string is null or
 * empty, or when the image-loading preference is off. clearImageCache lets the owner stop
 * downloads and free the cached bitmaps.
 */
package ws.cysano.im.ui.cmn.rss;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.ui.cmn.image.ImageDownLoader;
import ws.cysano.im.ui.cmn.image.ImageDownLoader.ImageLoadCallback;
import ws.cysano.im.ui.cmn.rssmodel.RssFeed;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class RssNewsAdapter extends BaseAdapter implements ImageLoadCallback {
    private LayoutInflater inflater = null;

    private ArrayList<RssFeed> items = null;

    private ImageDownLoader imageLoader = null;

    private int imageWidth = 0;
    private int imageHeight = 0;

    // title and content text colors
    private static int[] textColors;

    /**
     * Read once in the constructor, so a later change to the preference applies only to a new
     * adapter.
     */
    private boolean loadImages = true;

    public RssNewsAdapter(Context context, ArrayList<RssFeed> items, boolean isDarkTheme) {
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each adapter gets its own loader, and with it its own bitmap cache and thread pool.
        imageLoader = new ImageDownLoader(context);

        Resources res = context.getResources();
        // images sizes
        imageWidth = res.getDimensionPixelSize(R.dimen.space_80);
        imageHeight = res.getDimensionPixelSize(R.dimen.space_60);

        // Because the field is static, each constructor call replaces these colors for every
        // adapter instance; the light pair is replaced by the dark pair when isDarkTheme is set.
        textColors = new int[] {
                res.getColor(R.color.black),
                res.getColor(R.color.dark_gray)
        };
        if(isDarkTheme) {
            textColors = new int[] {
                        res.getColor(R.color.white),
                        res.getColor(R.color.gray)
            };
        }

        loadImages = PreferenceKeys.getBooleanDefaultTrue(PreferenceKeys.cmnImageLoadedKey, context);
        Logger.log("Addapter", "loadImg:"+loadImages+",imageItemHeight:"+imageHeight);
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getRssItem(position);
    }

    public RssFeed getRssItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RssFeed feedItem = items.get(position);
        String mediaUrl = feedItem.getCountryCode();

        RssNewsViewHolder rssItemHolder = null;
        if(convertView == null) {

            convertView = inflater.inflate(R.layout.cmn_rss_news_list_item, parent, false);

            rssItemHolder = new RssNewsViewHolder();
            rssItemHolder.image = (ImageView) convertView.findViewById(R.id.cmn_rss_news_list_item_image);
            rssItemHolder.nullImage = (ImageView) convertView.findViewById(R.id.cmn_rss_new_list_item__null_imageView);
            rssItemHolder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.cmn_rss_news_list_item_left);
            rssItemHolder.title = (TextView) convertView.findViewById(R.id.cmn_rss_news_list_item_title);
            rssItemHolder.pubDate = (TextView) convertView.findViewById(R.id.cmn_rss_news_list_item_pubdate);
            rssItemHolder.content = (TextView) convertView.findViewById(R.id.cmn_rss_news_list_item_content);

            convertView.setTag(rssItemHolder);
        }
        else {
            rssItemHolder = (RssNewsViewHolder) convertView.getTag();
        }

        // The tag must be set before loadImage, which reads it as the URL and later compares it to
        // drop a result meant for an earlier row of a recycled view.
        rssItemHolder.image.setTag(mediaUrl);
        String feedTitle = feedItem.getTitle();
        if(feedItem.isRead()) {
        }

        //set data
        rssItemHolder.image.setVisibility(View.INVISIBLE);
        rssItemHolder.title.setText(feedTitle);
        rssItemHolder.pubDate.setText(feedItem.getPubDate());
        rssItemHolder.content.setText(feedItem.getUrl());

        // GONE removes the image's space entirely for rows without a thumbnail.
        if(mediaUrl == null || mediaUrl.isEmpty() || !loadImages) {
            rssItemHolder.image.setVisibility(View.GONE);
        }
        else {
            imageLoader.loadImage(rssItemHolder.image, this, imageWidth, imageHeight);
        }

        // The last row draws no separator because no row follows it.
        if(position == items.size()-1) {
            rssItemHolder.nullImage.setVisibility(View.GONE);
        }
        else {
            rssItemHolder.nullImage.setVisibility(View.VISIBLE);
        }

        return convertView;
    }



    private static final class RssNewsViewHolder {
        ImageView image;
        ImageView nullImage;
        RelativeLayout leftLayout;
        TextView title;
        TextView pubDate;
        TextView content;
    }


    /**
     * Stops pending downloads and empties the bitmap cache. A later load makes a new thread pool.
     */
    public void clearImageCache() {
        imageLoader.clearAll();
    }
}
