/*
 * Records which of three preset circle options have been created, as bits of the integer
 * preference "PresetGroupSet". savePresetFlag sets bit n-1 for option n; loadPresetFlags decodes
 * all three bits. For example, a stored 5 reads as options one and three created.
 */
package ws.cysano.im.ui.group;

import android.content.Context;

import ws.cysano.im.database3.PreferenceKeys;

public class PresetGroupHelper {
    /**
     * All fields stay false when loadPresetFlags gets a null context.
     */
    static class PresetFlags {
        boolean hasOptionOne;
        boolean hasOptionTwo;
        boolean hasOptionThree;
    }

    // PresetGroupSet keeps three bits, beginning from bit 0.
    // bit0: preset one option; bit1: preset two option; bit2 preset three option
    static PresetFlags loadPresetFlags(Context mContext) {
        PresetFlags flags = new PresetFlags();

        if(mContext != null) {
            int isCreateFlags = PreferenceKeys.getInt2("PresetGroupSet", mContext);

            // set whether have created preset options or not.
            flags.hasOptionOne =   (isCreateFlags & 1) == 1;
            flags.hasOptionTwo =   (isCreateFlags & 2) == 2;
            flags.hasOptionThree = (isCreateFlags & 4) == 4;
        }

        return flags;
    }

    //save preset flag
    public static void savePresetFlag(Context mContext, int option) {
        if(mContext != null) {
            int isCreateFlags = PreferenceKeys.getInt2("PresetGroupSet", mContext);
            // Setting a bit is idempotent: saving option 3 twice leaves 4 set. An unknown option
            // returns before anything is written.
            switch (option) {
                case 1:
                    isCreateFlags |= 1;
                    break;
                case 2:
                    isCreateFlags |= 2;
                    break;
                case 3:
                    isCreateFlags |= 4;
                    break;
                default:
                    return;

            }

            // The whole updated mask is written back, so bits set by earlier saves are kept.
            PreferenceKeys.putInt2("PresetGroupSet", isCreateFlags, mContext);
        }
    }

}
