/*
 * Builds the fragment for one page of the advanced-version pager from its position. The position
 * is first shifted according to the shared static AdvancedVerSetActivity.pageCount, so that a
 * shorter pager skips pages it does not show. A second switch then picks the fragment for the
 * shifted index, and the two shared fragment types receive that index as their "Mode" argument.
 */
package ws.cysano.im.ui.others.advancedversion;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ws.cysano.im.util.AppPackageUtil;

public class AdvancedFragmentFactory {
    public static Fragment createFragment(Context context, int pos) {
        Fragment fragment = null;
        // Shift the page position depending on how many pages are shown
        switch (AdvancedVerSetActivity.pageCount) {
            case 3:
                if (pos > 0) {
                    pos = pos + 3;
                }
                break;
            case 4:
                if (AppPackageUtil.isVaultApp(context)) {
                    if (pos > 1) {
                        pos = pos + 2;
                    }
                } else {
                    if (pos > 0) {
                        pos = pos + 3;
                    }
                }
                break;
            case 6:
                if (pos > 0) {
                    pos = pos + 1;
                }
                break;
            default:
                break;
        }
        switch (pos) {
            case 0:
                fragment = new AdvancedLockScrnFragment();
                break;
            case 1:
                fragment = new AdvanceDisguiseFragment();
                break;
            case 2:
            case 3:
                Bundle bundle = new Bundle();
                fragment = new AdvancedPrivateFragment();
                bundle.putInt("Mode", pos);
                fragment.setArguments(bundle);
                break;
            case 4:
            case 5:
                Bundle bundle1 = new Bundle();
                fragment = new AdvanceVerFragement();
                bundle1.putInt("Mode", pos);
                fragment.setArguments(bundle1);
                break;
            case 6:
                fragment = new AdvanceStickerFragment();
                break;
            // An index outside 0–6 leaves fragment null, so the caller receives null.
            default:
                break;
        }
        return fragment;
    }
}
