/*
 * Builds a fixed two-way table between integer keys and icon name strings. buildPasswordIcons
 * creates a new BidirectionalMap on each call and adds keys 0 to 77 in order, each once, grouped
 * under the Chinese headings for internet, online shop, tickets and hotels, custom, mailbox and ID
 * documents; some runs of keys carry no heading.
 */
package ws.cysano.im.model.backup;

import android.content.Context;

import ws.cysano.im.model.chat.BidirectionalMap;

public class PasswordIconFactory {

    /**
     * Returns a fresh map each time, so callers that change it do not affect other callers.
     */
    public static BidirectionalMap buildPasswordIcons(Context context) {
        BidirectionalMap bidirectionalMap = new BidirectionalMap();
        bidirectionalMap.add(Integer.valueOf(0), "");
        // 互联网
        bidirectionalMap.add(Integer.valueOf(1), "password_icon_baidu");
        bidirectionalMap.add(Integer.valueOf(2), "password_icon_souhu");
        bidirectionalMap.add(Integer.valueOf(3), "password_icon_wangyi");
        bidirectionalMap.add(Integer.valueOf(4), "password_icon_sina");
        bidirectionalMap.add(Integer.valueOf(5), "password_icon_tianya");
        bidirectionalMap.add(Integer.valueOf(6), "password_icon_renren");
        bidirectionalMap.add(Integer.valueOf(7), "password_iocn_youku");
        bidirectionalMap.add(Integer.valueOf(8), "password_iocn_aiqiyi");

        // 网上商城
        bidirectionalMap.add(Integer.valueOf(9), "password_icon_taobao");
        bidirectionalMap.add(Integer.valueOf(10), "password_icon_jingdong");
        bidirectionalMap.add(Integer.valueOf(11), "password_icon_yixun");
        bidirectionalMap.add(Integer.valueOf(12), "password_icon_suning");
        bidirectionalMap.add(Integer.valueOf(13), "password_icon_meituan");

        //机票/旅馆
        bidirectionalMap.add(Integer.valueOf(14), "password_icon_12306");
        bidirectionalMap.add(Integer.valueOf(15), "passwrod_icon_xiecheng");
        bidirectionalMap.add(Integer.valueOf(16), "password_icon_yilong");
        bidirectionalMap.add(Integer.valueOf(17), "password_icon_qunaer");
        bidirectionalMap.add(Integer.valueOf(18), "password_icon_dazhong");

        // 自定义
        bidirectionalMap.add(Integer.valueOf(19), "password_icon_zidingyi");

        // Keys 20 to 29 follow the custom entry without a heading of their own.
        bidirectionalMap.add(Integer.valueOf(20), "password_icon_facebook");
        bidirectionalMap.add(Integer.valueOf(21), "password_icon_twitter");
        bidirectionalMap.add(Integer.valueOf(22), "password_icon_google");
        bidirectionalMap.add(Integer.valueOf(23), "password_icon_yahoo");
        bidirectionalMap.add(Integer.valueOf(24), "password_icon_linkedin");
        bidirectionalMap.add(Integer.valueOf(25), "password_icon_pinterest");
        bidirectionalMap.add(Integer.valueOf(26), "password_icon_netflix");
        bidirectionalMap.add(Integer.valueOf(27), "password_icon_youtube");
        bidirectionalMap.add(Integer.valueOf(28), "password_icon_instagram");
        bidirectionalMap.add(Integer.valueOf(29), "password_icon_flickr");

        // 网上商城
        bidirectionalMap.add(Integer.valueOf(30), "password_icon_amazon");
        bidirectionalMap.add(Integer.valueOf(31), "password_icon_ebay");
        bidirectionalMap.add(Integer.valueOf(32), "password_icon_groupon");
        bidirectionalMap.add(Integer.valueOf(33), "password_icon_craigslist");
        bidirectionalMap.add(Integer.valueOf(34), "password_icon_priceline");
        bidirectionalMap.add(Integer.valueOf(35), "password_icon_expedia");
        bidirectionalMap.add(Integer.valueOf(36), "password_icon_yelp");

        // 邮箱
        bidirectionalMap.add(Integer.valueOf(37), "password_icon_gmail");
        bidirectionalMap.add(Integer.valueOf(38), "password_icon_hotmail");
        // The name at key 39 is also added under key 23, and the name at key 41 also under key 3,
        // so the name-to-key direction has two candidate keys for each of these names.
        bidirectionalMap.add(Integer.valueOf(39), "password_icon_yahoo");
        bidirectionalMap.add(Integer.valueOf(40), "password_icon_qqmail");
        bidirectionalMap.add(Integer.valueOf(41), "password_icon_wangyi");
        bidirectionalMap.add(Integer.valueOf(42), "password_icon_ypuxiang_corporate");
        bidirectionalMap.add(Integer.valueOf(43), "password_icon_ypuxiang_custom");

        // Keys 44 to 51 start with credit, debit, bank account and securities icons and carry no
        // heading.
        bidirectionalMap.add(Integer.valueOf(44), "password_icon_credit");
        bidirectionalMap.add(Integer.valueOf(45), "password_icon_debit");
        bidirectionalMap.add(Integer.valueOf(46), "password_icon_bankaccount");
        bidirectionalMap.add(Integer.valueOf(47), "password_icon_securities");
        bidirectionalMap.add(Integer.valueOf(48), "password_icon_paypal");
        bidirectionalMap.add(Integer.valueOf(49), "password_icon_alipay");
        bidirectionalMap.add(Integer.valueOf(50), "password_icon_reward");
        bidirectionalMap.add(Integer.valueOf(51), "password_icon_qianbaocustom");

        // Keys 52 to 56 form another group with no heading.
        bidirectionalMap.add(Integer.valueOf(52), "password_icon_whatsapp");
        bidirectionalMap.add(Integer.valueOf(53), "password_icon_line");
        bidirectionalMap.add(Integer.valueOf(54), "password_icon_skype");
        bidirectionalMap.add(Integer.valueOf(55), "password_icon_itunes");
        bidirectionalMap.add(Integer.valueOf(56), "password_icon_dropbox");

        // Keys 57 to 62 name computer, server, internet, wireless and game icons, ending in a
        // custom entry.
        bidirectionalMap.add(Integer.valueOf(57), "password_icon_computer");
        bidirectionalMap.add(Integer.valueOf(58), "password_icon_server");
        bidirectionalMap.add(Integer.valueOf(59), "password_icon_internet");
        bidirectionalMap.add(Integer.valueOf(60), "password_icon_wireless");
        bidirectionalMap.add(Integer.valueOf(61), "password_icon_game");
        bidirectionalMap.add(Integer.valueOf(62), "password_icon_zhanghaocustom");

        bidirectionalMap.add(Integer.valueOf(63), "password_icon_qq");
        bidirectionalMap.add(Integer.valueOf(64), "password_icon_weixing");


        // 证件
        bidirectionalMap.add(Integer.valueOf(65), "password_icon_id");
        bidirectionalMap.add(Integer.valueOf(66), "password_icon_driver_license");
        bidirectionalMap.add(Integer.valueOf(67), "password_icon_passport");
        bidirectionalMap.add(Integer.valueOf(68), "password_icon_social");
        bidirectionalMap.add(Integer.valueOf(69), "password_icon_greencard");
        bidirectionalMap.add(Integer.valueOf(70), "password_icon_insurance");
        bidirectionalMap.add(Integer.valueOf(71), "password_icon_membership");
        bidirectionalMap.add(Integer.valueOf(72), "password_icon_zhengjiancustom");
        bidirectionalMap.add(Integer.valueOf(73), "password_icon_qitacustom");

        // Keys 74 to 77 close the table; 77 is the highest key, so any stored key above it has no
        // entry.
        bidirectionalMap.add(Integer.valueOf(74), "password_icon_safety");
        bidirectionalMap.add(Integer.valueOf(75), "password_icon_calling");
        bidirectionalMap.add(Integer.valueOf(76), "password_icon_software");
        bidirectionalMap.add(Integer.valueOf(77), "password_icon_126");
        // The map now holds 78 pairs.
        return bidirectionalMap;
    }
}
