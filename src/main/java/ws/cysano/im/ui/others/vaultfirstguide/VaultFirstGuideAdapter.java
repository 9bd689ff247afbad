/*
 * Supplies a six-page pager in which every page is a VaultFgPageOneFragment that learns its page
 * index from the "Mode" argument. Because the base is a state pager adapter, pages that scroll
 * away can be dropped and later rebuilt from their saved state.
 */
package ws.cysano.im.ui.others.vaultfirstguide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class VaultFirstGuideAdapter extends FragmentStatePagerAdapter {

    public VaultFirstGuideAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                Bundle bundle = new Bundle();
                fragment = new VaultFgPageOneFragment();
                bundle.putInt("Mode", position);
                fragment.setArguments(bundle);
                break;
            // Any position outside 0 to 5 returns null, and getCount keeps the pager from asking
            // for one.
            default:
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 6;
    }

}
