/*
 * Holds the emoticon tables used by the chat input and a pattern for finding text smileys. The
 * static arrays are parallel by index: faceCodes[i] names the drawable faceDrawableIds[i], and the
 * two are joined into faceCodeToDrawable when the class loads. The layout arrays describe picker
 * cells, including delete cells and zero padding. init must run before getInstance, which returns
 * null until then. init builds the instance from the smiley_array string resource and compiles it
 * into one alternation pattern.
 */
package ws.cysano.im.ui.chat.date;

import android.content.Context;

import java.util.HashMap;
import java.util.regex.Pattern;

import ws.cysano.privatecall.R;

/**
 * Manager for managing smiley(emoticon).
 * 
 */
public class SmileyManager {

    /**
     * A array contains char sequence used in smiley(emoticon).
     */
    private final String[] smileyArray;
    /**
     * A pattern for marching smiley. It is built by smiley array.
     */
    private final Pattern smileyPattern;

    /**
     * 63 entries: faces 1–20, delete, 21–40, delete, 41–57, three zeros, delete. Delete cells sit
     * at indices 20, 41 and 62, every 21st slot, and the zeros at 59–61 pad the last group; 0 is
     * not a resource id, so those cells have no drawable.
     */
    public static final int[] faceLayoutIds = new int[] { R.drawable.sms_face1_layout, R.drawable.sms_face2_layout,
            R.drawable.sms_face3_layout, R.drawable.sms_face4_layout, R.drawable.sms_face5_layout,
            R.drawable.sms_face6_layout, R.drawable.sms_face7_layout, R.drawable.sms_face8_layout,
            R.drawable.sms_face9_layout, R.drawable.sms_face10_layout, R.drawable.sms_face11_layout,
            R.drawable.sms_face12_layout, R.drawable.sms_face13_layout, R.drawable.sms_face14_layout,
            R.drawable.sms_face15_layout, R.drawable.sms_face16_layout, R.drawable.sms_face17_layout,
            R.drawable.sms_face18_layout, R.drawable.sms_face19_layout, R.drawable.sms_face20_layout,
            R.drawable.sms_face_delete_layout,
            R.drawable.sms_face21_layout, R.drawable.sms_face22_layout, R.drawable.sms_face23_layout,
            R.drawable.sms_face24_layout, R.drawable.sms_face25_layout, R.drawable.sms_face26_layout,
            R.drawable.sms_face27_layout, R.drawable.sms_face28_layout, R.drawable.sms_face29_layout,
            R.drawable.sms_face30_layout, R.drawable.sms_face31_layout, R.drawable.sms_face32_layout,
            R.drawable.sms_face33_layout, R.drawable.sms_face34_layout, R.drawable.sms_face35_layout,
            R.drawable.sms_face36_layout, R.drawable.sms_face37_layout, R.drawable.sms_face38_layout,
            R.drawable.sms_face39_layout, R.drawable.sms_face40_layout, R.drawable.sms_face_delete_layout,
            R.drawable.sms_face41_layout, R.drawable.sms_face42_layout, R.drawable.sms_face43_layout,
            R.drawable.sms_face44_layout, R.drawable.sms_face45_layout, R.drawable.sms_face46_layout,
            R.drawable.sms_face47_layout, R.drawable.sms_face48_layout, R.drawable.sms_face49_layout,
            R.drawable.sms_face50_layout, R.drawable.sms_face51_layout, R.drawable.sms_face52_layout,
            R.drawable.sms_face53_layout, R.drawable.sms_face54_layout, R.drawable.sms_face55_layout,
            R.drawable.sms_face56_layout, R.drawable.sms_face57_layout, 0, 0, 0,
            R.drawable.sms_face_delete_layout };

    /**
     * 66 entries in groups of 22, each ending with a delete cell at index 21, 43 or 65. Faces 21
     * and 42 come before their group's delete cell here, so face 22 sits at index 22 instead of 21
     * as in faceLayoutIds, and six zeros pad faces 43–57 to a full group.
     */
    public static final int[] faceLayoutIdsWithGaps = new int[] { R.drawable.sms_face1_layout,
            R.drawable.sms_face2_layout, R.drawable.sms_face3_layout,
            R.drawable.sms_face4_layout, R.drawable.sms_face5_layout,
            R.drawable.sms_face6_layout, R.drawable.sms_face7_layout,
            R.drawable.sms_face8_layout, R.drawable.sms_face9_layout,
            R.drawable.sms_face10_layout, R.drawable.sms_face11_layout,
            R.drawable.sms_face12_layout, R.drawable.sms_face13_layout,
            R.drawable.sms_face14_layout, R.drawable.sms_face15_layout,
            R.drawable.sms_face16_layout, R.drawable.sms_face17_layout,
            R.drawable.sms_face18_layout, R.drawable.sms_face19_layout,
            R.drawable.sms_face20_layout,
            R.drawable.sms_face21_layout, R.drawable.sms_face_delete_layout,
            R.drawable.sms_face22_layout, R.drawable.sms_face23_layout,
            R.drawable.sms_face24_layout, R.drawable.sms_face25_layout,
            R.drawable.sms_face26_layout, R.drawable.sms_face27_layout,
            R.drawable.sms_face28_layout, R.drawable.sms_face29_layout,
            R.drawable.sms_face30_layout, R.drawable.sms_face31_layout,
            R.drawable.sms_face32_layout, R.drawable.sms_face33_layout,
            R.drawable.sms_face34_layout, R.drawable.sms_face35_layout,
            R.drawable.sms_face36_layout, R.drawable.sms_face37_layout,
            R.drawable.sms_face38_layout, R.drawable.sms_face39_layout,
            R.drawable.sms_face40_layout,
            R.drawable.sms_face41_layout, R.drawable.sms_face42_layout,
            R.drawable.sms_face_delete_layout, R.drawable.sms_face43_layout,
            R.drawable.sms_face44_layout, R.drawable.sms_face45_layout,
            R.drawable.sms_face46_layout, R.drawable.sms_face47_layout,
            R.drawable.sms_face48_layout, R.drawable.sms_face49_layout,
            R.drawable.sms_face50_layout, R.drawable.sms_face51_layout,
            R.drawable.sms_face52_layout, R.drawable.sms_face53_layout,
            R.drawable.sms_face54_layout, R.drawable.sms_face55_layout,
            R.drawable.sms_face56_layout, R.drawable.sms_face57_layout, 0, 0, 0, 0, 0,
            0, R.drawable.sms_face_delete_layout };

    /**
     * 59 entries in the same face order as the first 59 of faceLayoutIds, with delete at indices
     * 20 and 41. The static block reads this array with the index of faceCodes, so both must keep
     * the same length and order: faceCodes[20], 'delete1', maps to sms_face_delete.
     */
    public static final int[] faceDrawableIds = new int[] { R.drawable.sms_face1,
            R.drawable.sms_face2, R.drawable.sms_face3, R.drawable.sms_face4, R.drawable.sms_face5,
            R.drawable.sms_face6, R.drawable.sms_face7, R.drawable.sms_face8, R.drawable.sms_face9,
            R.drawable.sms_face10, R.drawable.sms_face11, R.drawable.sms_face12,
            R.drawable.sms_face13, R.drawable.sms_face14, R.drawable.sms_face15,
            R.drawable.sms_face16, R.drawable.sms_face17, R.drawable.sms_face18,
            R.drawable.sms_face19, R.drawable.sms_face20, R.drawable.sms_face_delete,
            R.drawable.sms_face21, R.drawable.sms_face22, R.drawable.sms_face23,
            R.drawable.sms_face24, R.drawable.sms_face25, R.drawable.sms_face26,
            R.drawable.sms_face27, R.drawable.sms_face28, R.drawable.sms_face29,
            R.drawable.sms_face30, R.drawable.sms_face31, R.drawable.sms_face32,
            R.drawable.sms_face33, R.drawable.sms_face34, R.drawable.sms_face35,
            R.drawable.sms_face36, R.drawable.sms_face37, R.drawable.sms_face38,
            R.drawable.sms_face39, R.drawable.sms_face40, R.drawable.sms_face_delete,
            R.drawable.sms_face41, R.drawable.sms_face42, R.drawable.sms_face43,
            R.drawable.sms_face44, R.drawable.sms_face45, R.drawable.sms_face46,
            R.drawable.sms_face47, R.drawable.sms_face48, R.drawable.sms_face49,
            R.drawable.sms_face50, R.drawable.sms_face51, R.drawable.sms_face52,
            R.drawable.sms_face53, R.drawable.sms_face54, R.drawable.sms_face55,
            R.drawable.sms_face56, R.drawable.sms_face57 };
    
    
    /**
     * Face Unicode code
     */
    public static final String[] faceCodes = new String[]{"\\ue415","\\ue056","\\ue057","\\ue414","\\ue405"// 0-4
    											,"\\ue106","\\ue418","\\ue417","\\ue40d","\\ue40a"//5-9
    											,"\\ue404","\\ue105","\\ue409","\\ue40e","\\ue402"
    											,"\\ue108","\\ue403","\\ue058","\\ue407","\\ue401"
    											,"delete1","\\ue40f","\\ue411","\\ue416","\\ue05a"
    											,"\\ue419","\\ue00e","\\ue421","\\ue41c","\\ue022"
    											,"\\ue023","\\ue034","\\ue10b","\\ue054","\\ue306"
    											,"\\ue110","\\ue305","\\ue04a","\\ue04c","\\ue04b"//35-39
    											,"\\ue048","delete2","\\ue045","\\ue43f","\\ue120"
    											,"\\ue340","\\ue34b","\\ue046","\\ue047","\\ue345"
    											,"\\ue348","\\ue30f","\\ue03c","\\ue445","\\ue11b" 
                    							,"\\ue448","\\ue329","\\ue01d","\\ue42e"
    											};
    /**
     * 57 entries: faceCodes with 'delete1' and 'delete2' removed and without the leading
     * backslash; in faceCodes the doubled backslash keeps a real backslash before the letters
     * rather than forming an escape. Indices shift after each removed entry: faceCodes[21] matches
     * faceCodesPlain[20] ('ue40f'), and faceCodes[42] matches faceCodesPlain[40] ('ue045').
     */
    public static final String[] faceCodesPlain = new String[]{"ue415","ue056","ue057","ue414","ue405"
    											,"ue106","ue418","ue417","ue40d","ue40a"
    											,"ue404","ue105","ue409","ue40e","ue402"
    											,"ue108","ue403","ue058","ue407","ue401"
    											,"ue40f","ue411","ue416","ue05a","ue419"
    											,"ue00e","ue421","ue41c","ue022","ue023"
    											,"ue034","ue10b","ue054","ue306","ue110"
    											,"ue305","ue04a","ue04c","ue04b","ue048"
    											,"ue045","ue43f","ue120","ue340","ue34b" 
                    							,"ue046","ue047","ue345","ue348","ue30f"      
                    							,"ue03c","ue445","ue11b","ue448","ue329" 
                    							,"ue01d","ue42e" 
    											};
    /**
     * Declared after faceCodes and faceDrawableIds, so static initialization in textual order
     * fills those arrays before the block below reads them. Keys are the backslash-prefixed
     * faceCodes entries plus 'delete1' and 'delete2', so a faceCodesPlain entry such as 'ue415' is
     * not a key.
     */
    public static HashMap<String,Integer> faceCodeToDrawable = new HashMap<String, Integer>(faceCodes.length);
    static {
    	// Bounded by faceCodes.length only, so faceDrawableIds must be at least as long or class
    	// loading throws.
    	for (int i = 0; i < faceCodes.length; i++) {
			faceCodeToDrawable.put(faceCodes[i], faceDrawableIds[i]);
		}
    }
    
    public static SmileyManager getInstance() {
        return instance;
    }

    /**
     * Each call builds a new instance, replacing any earlier one returned by getInstance.
     */
    public static void init(Context context) {
        instance = new SmileyManager(context);
    }

    private static SmileyManager instance;

    /** Android context instance */
    private final Context context;

    /**
     * Constructor.
     * 
     * @param context
     *            Context used in resource loading.
     */
    private SmileyManager(Context context) {
        super();
        // The application context is kept because the instance is static and outlives any single
        // screen.
        this.context = context.getApplicationContext();
        // The array must be loaded before buildSmileyPattern, which reads it.
        smileyArray = this.context.getResources().getStringArray(R.array.smiley_array);
        smileyPattern = buildSmileyPattern();
    }

    /**
     * Builds smiley pattern based on smiley array.
     * 
     * @return Smiley pattern.
     */
    private Pattern buildSmileyPattern() {
        // Capacity is only an estimate; the builder grows past it.
        StringBuilder patternString = new StringBuilder(smileyArray.length * 3);
        patternString.append('(');
        for (String smiley : smileyArray) {
            // Quoting makes characters such as ')' or '*' in a smiley match literally, e.g. ':)'
            // becomes \Q:)\E.
            patternString.append(Pattern.quote(smiley));
            patternString.append('|');
        }
        // Swaps the trailing '|' for ')': entries ':)' and ':(' give (\Q:)\E|\Q:(\E). The array
        // needs at least one entry, since with none the lone '(' is the character replaced.
        patternString.replace(patternString.length() - 1, patternString.length(), ")");

        // Alternatives are tried left to right, so where one smiley is a prefix of a later one,
        // the earlier one wins at that position.
        return Pattern.compile(patternString.toString());
    }

}
