/*
 * Supplies the paid-feature pages to a ViewPager, building each fragment through
 * AdvancedFragmentFactory. In emoji-only mode every position gets factory item 6. Otherwise the
 * position is passed unchanged as the factory index for 0 to 6. The page count is read from the
 * static AdvancedVerSetActivity.pageCount, so it reflects whatever that activity last assigned.
 */
package ws.cysano.im.ui.others.advancedversion;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * this class is used to show all fragment relative to advanced version pics
 */
public class AdvancedVerPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private boolean emojiOnly;

    public AdvancedVerPagerAdapter(Context context, FragmentManager fm, boolean emojiOnly) {
        super(fm);
        this.context = context;
        this.emojiOnly = emojiOnly;
    }

    @Override
    public Fragment getItem(int pageIndex) {
        // Stays null for any position outside 0 to 6 in the full mode.
        Fragment fragmentIndex = null;
        if (emojiOnly) {
            // Every position maps to item 6 here, and the activity sets pageCount to 1 for this
            // mode, so only one page exists.
            fragmentIndex = AdvancedFragmentFactory.createFragment(context, 6);
        } else {
            // Every case forwards pageIndex unchanged, so this switch only limits the range to 0
            // through 6.
            switch (pageIndex) {
                case 0:
                    fragmentIndex = AdvancedFragmentFactory.createFragment(context, pageIndex);
                    break;
                case 1:
                    fragmentIndex = AdvancedFragmentFactory.createFragment(context, pageIndex);
                    break;
                case 2:
                    fragmentIndex = AdvancedFragmentFactory.createFragment(context, pageIndex);
                    break;
                case 3:
                    fragmentIndex = AdvancedFragmentFactory.createFragment(context, pageIndex);
                    break;
                case 4:
                    fragmentIndex = AdvancedFragmentFactory.createFragment(context, pageIndex);
                    break;
                case 5:
                    fragmentIndex = AdvancedFragmentFactory.createFragment(context, pageIndex);
                    break;
                case 6:
                    fragmentIndex = AdvancedFragmentFactory.createFragment(context, pageIndex);
                    break;
                default:
                    break;
            }
        }

        return fragmentIndex;
    }

    @Override
    public int getCount() {
        // Read on every call, so a later change to the static value changes the count this adapter
        // reports.
        return AdvancedVerSetActivity.pageCount;
    }
}
