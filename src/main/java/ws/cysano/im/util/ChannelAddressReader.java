package ws.cysano.im.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ws.cysano.privatecall.R;

public class ChannelAddressReader {
	StringBuilder buffer;

	public ChannelAddressReader() {
		//init variables
		buffer = new StringBuilder("");
	}

	public String getUpdateAddress(Context context, String channelId) {
		Resources resources = context.getResources();
		return readChannelValue(resources, channelId, "update");
	}

	public String getRateAddress(Context context, String channelId) {
		Resources resources = context.getResources();
		return readChannelValue(resources, channelId, "rate");
	}

	/**
	 * Scans the channel_address raw XML for the first address element whose channelID equals
	 * channelId. It then returns the text of the next element named tag. Once a channel matches,
	 * the flag is never cleared, so a later address block can also supply the tag. Gives "" when
	 * nothing matches or parsing fails.
	 */
	private String readChannelValue(Resources resources, String channelId,
			String tag) {
		String result = "";
		InputStream is = resources.openRawResource(R.raw.channel_address);
		XmlPullParser xpp = Xml.newPullParser();
		boolean isMatchChannel = false;
		try {
			xpp.setInput(is, "utf-8");
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {

				if (xpp.getEventType() == XmlPullParser.START_TAG) {
					String tagName = xpp.getName();
					if (tagName.equals("address")) {
						String dstChannelId = xpp.getAttributeValue(null,
								"channelID");
						if (dstChannelId.equals(channelId)) {
							isMatchChannel = true;
						}
					} else if (isMatchChannel && tagName.equals(tag)) {
						return xpp.nextText();
					}
				}
				xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
		return result;
	}

}
