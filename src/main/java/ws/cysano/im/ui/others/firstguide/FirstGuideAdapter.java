/*
 * Supplies the four guide pages to the ViewPager, creating a new FgPageOneFragment for each
 * position with that position stored as its Mode argument.
 */
package ws.cysano.im.ui.others.firstguide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class FirstGuideAdapter extends FragmentStatePagerAdapter {
    public FirstGuideAdapter(FragmentManager fm) {
        super(fm);
    }
    
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        
        // Positions 0 to 3 map directly to the fragment's modes. Any other position returns null,
        // and the count of 4 keeps the pager from asking for one.
        switch (position) {
            case 0:
            case 1:
            case 2:
            case 3:
                Bundle bundle = new Bundle();
                fragment = new FgPageOneFragment();
                bundle.putInt("Mode", position);
                fragment.setArguments(bundle);
                break;
                
            default:
                break;
        }
        
        return fragment;
    }
    
    @Override
    public int getCount() {
        return 4;
    }
}
