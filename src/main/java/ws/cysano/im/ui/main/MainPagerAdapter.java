package ws.cysano.im.ui.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ws.cysano.im.ui.call.CallHistoryManagerFragment;
import ws.cysano.im.ui.chat.nativechat.ChatFragment;
import ws.cysano.im.ui.newfriends.FriendFragment;
import ws.cysano.im.ui.others.MoreFragment;
import ws.cysano.im.ui.vault.SafeboxFragment;
import ws.cysano.im.ui.view.BaseFragment;

/**
 * The main screen's tabs, one page per bottom title: messages, calls, friends, vault and more.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private FragmentManager fragmentManager;
    private String[] titles;

    public MainPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        this.fragmentManager = fm;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
        case 0:
            return new ChatFragment();
        case 1:
            return new CallHistoryManagerFragment();
        case 2:
            return new FriendFragment();
        case 3:
            return new SafeboxFragment();
        default:
            return new MoreFragment();
        }
    }

    @Override
    public int getCount() {
        return titles == null ? 0 : titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    /**
     * The page the pager with that view id holds at index, once it has been made; null before.
     * FragmentPagerAdapter files each page under "android:switcher:" + view id + ":" + item id.
     */
    public BaseFragment getFragment(int viewPagerId, int index) {
        Fragment fragment = fragmentManager.findFragmentByTag(
                "android:switcher:" + viewPagerId + ":" + getItemId(index));
        return (BaseFragment) fragment;
    }
}
