/*
 * Decides from the build channel and the locale country whether a hidden entry is offered: for the
 * GooglePlay and sanxing channels only a CN country allows it, and any other channel always allows
 * it.
 */
package ws.cysano.im.ui.my_account.helper;

import android.content.Context;

import ws.cysano.im.util.FileUtil;

/**
 * 渠道和国家隐藏入口控制
 */
public class ChannelRegion {

	/**
	 * 判断该渠道下是否显示该功能
	 */
	public static boolean isRegionAllowed (Context context ) {
		String channel = FileUtil.getChannel(context);
		if (channel.equals("GooglePlay") || channel.equals("sanxing") ) {
			String country = context.getResources().getConfiguration().locale.getCountry();
			if (!"CN".equalsIgnoreCase(country)) {
				return false;
			}

		}
		return true;
	}
	
	/**
	 * 判断某功能在某地区是否生效
	 * @param channel 渠道
	 * @param cc 国家代码
	 * @return boolean
	 */
	public static boolean isRegionAllowed (String channel, String cc ) {
		// Example: ('googleplay', 'US') gives false, ('GooglePlay', 'cn') gives true and
		// ('sanxing', 'US') gives false; the channel name ignores case only for GooglePlay.
		if (("GooglePlay".equalsIgnoreCase(channel) || "sanxing".equals(channel)) && (!"CN".equalsIgnoreCase(cc))) {
			return false;
		}
		return true;
	} 
	
	public static String getCountryCode(Context context) {
       return  context.getResources().getConfiguration().locale.getCountry();
		
	}
	
	public static String getChannel(Context context) {
		return FileUtil.getChannel(context);
	}
}
