/*
 * Turns chat text holding backslash emoji codes, each a backslash and five characters, into
 * SpannableStrings with image spans looked up in SmileyManager, and supports keyword search over
 * such text. splitEmojiText strips the codes and returns their original start positions as a comma
 * list, and buildEmojiSpansAt, buildSizedEmojiSpans and findEmojiMatch read that positions string.
 * findEmojiMatch picks a window of about six characters around a match without cutting a code.
 * highlightMatch cuts that window out, adds "..." markers, restores the emoji images and colours
 * the keyword. matchesKeyword and containsKeyword give a case-insensitive contains test.
 */
package ws.cysano.im.ui.chat.date;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import java.util.HashMap;

import ws.cysano.privatecall.R;

public class EmojiSpanHelper {

    /**
     * Scans for a backslash whose next five characters appear in SmileyManager.faceCodesPlain,
     * then spans those six characters with the drawable mapped to backslash plus code. The check i
     * + 5 < length guarantees the five characters exist. A recognised code advances the scan by
     * six even when the drawable map lacks it, so no later span starts inside a code.
     */
    public static SpannableString buildEmojiSpans(Context context, String text) {
        char[] textcharArr = text.toCharArray();
        SpannableString emotionSpannableString = new SpannableString(text);
        for (int i = 0; i < textcharArr.length; ) {
            boolean isEmoji = false;
            if (textcharArr[i] == '\\' && i + 5 < textcharArr.length) {
                StringBuffer sb = new StringBuffer();
                for (int j = 1; j < 6; j++) {
                    sb.append(textcharArr[i + j]);
                }
                for (String emoji : SmileyManager.faceCodesPlain) {
                    if (emoji.equals(sb.toString())) {
                        isEmoji = true;
                        break;
                    }
                }
                if (isEmoji) {
                    String tmpString = "\\" + sb.toString();
                    if (tmpString != null && SmileyManager.faceCodeToDrawable.containsKey(tmpString)) {
                        int resId = SmileyManager.faceCodeToDrawable.get(tmpString);
                        ImageSpan span = new ImageSpan(context, resId, ImageSpan.ALIGN_BOTTOM);
                        emotionSpannableString.setSpan(span, i, i + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            i = (isEmoji) ? (i + 6) : (i + 1);
        }
        return emotionSpannableString;
    }

    /**
     * Expects a comma list of start positions like splitEmojiText's second entry, whose trailing
     * comma split drops. Each position covers six characters and gets a span only if those
     * characters are a key of faceCodeToDrawable. The first position that is negative or runs past
     * the text ends the loop, so later positions are ignored, and a non-numeric entry throws
     * NumberFormatException.
     */
    public static SpannableString buildEmojiSpansAt(Context context, String text, String expressioins) {
        SpannableString emotionSpannableString = new SpannableString(text);
        if (text.length() == 0 || expressioins == null || "".equals(expressioins.trim())) {
            return emotionSpannableString;
        }
        String[] splitText = expressioins.split(",");
        for (int i = 0; i < splitText.length; i++) {

            int start = Integer.parseInt(splitText[i]);
            int end = start + 6;
            if (start < 0 || end > text.length()) {
                break;
            }
            String tmp_emoji_str = text.substring(start, end);


            if (tmp_emoji_str != null && SmileyManager.faceCodeToDrawable.containsKey(tmp_emoji_str)) {
                int resId = SmileyManager.faceCodeToDrawable.get(tmp_emoji_str);
                ImageSpan span = new ImageSpan(context, resId, ImageSpan.ALIGN_BOTTOM);
                emotionSpannableString.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

        }


        return emotionSpannableString;
    }

    /**
     * Same walk as buildEmojiSpansAt, but each drawable's bounds are set to an emojiSize square,
     * so the image is drawn at that size rather than its intrinsic size.
     */
    public static SpannableString buildSizedEmojiSpans(Context context, String text, String expressioins, int emojiSize) {
        SpannableString emotionSpannableString = new SpannableString(text);
        if (text.length() == 0 || expressioins == null || "".equals(expressioins.trim())) {
            return emotionSpannableString;
        }
        String[] splitText = expressioins.split(",");
        for (int i = 0; i < splitText.length; i++) {

            int start = Integer.parseInt(splitText[i]);
            int end = start + 6;
            if (start < 0 || end > text.length()) {
                break;
            }
            String tmp_emoji_str = text.substring(start, end);

            if (tmp_emoji_str != null && SmileyManager.faceCodeToDrawable.containsKey(tmp_emoji_str)) {
                int resId = SmileyManager.faceCodeToDrawable.get(tmp_emoji_str);
                Drawable d = context.getResources().getDrawable(resId);
                d.setBounds(0, 0, emojiSize, emojiSize);
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                emotionSpannableString.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return emotionSpannableString;
    }

    /**
     * Finds the first occurrence of the keyword that does not start inside an emoji code and
     * returns the range of text to show around it, or null if there is none.
     *
     * @param text        text with the emoji codes left in
     * @param expressions comma separated start positions of the emoji codes
     * @param keyWords    keyword to look for
     */
    public static ChatItemState findEmojiMatch(Context context, String text, String expressions, String keyWords) {

        String[] splitText = null;
        // Every code is six characters: a backslash and five more.
        int emojiLength = "\\ue415".length();
        boolean noExpressions = false;
        int more = 6;

        if ("".equals(expressions) || expressions == null) {
            noExpressions = true;
            SpannableString emotionSpannableString = new SpannableString(text);
        } else {
            splitText = expressions.split(",");
        }
        // j persists across matches, so the search moves forward through the positions, which
        // splitEmojiText writes in ascending order.
        int j = 0;
        boolean hasFind = false;
        int i = 0;
        while (i < text.length()) {

            i = text.indexOf(keyWords, i);
            if (i == -1) {
                return null;
            }

            if (!noExpressions) {
                // A match before code j counts as found, and a match inside it moves i past the
                // code to search again. A match past the last code counts as found; otherwise the
                // loop steps on to the next code.
                for (; j < splitText.length; j++) {
                    if (i < Integer.parseInt(splitText[j])) {
                        hasFind = true;
                        break;
                    } else if (i < (Integer.parseInt(splitText[j]) + emojiLength)) {
                        // the match starts inside an emoji code, search again behind it
                        i = Integer.parseInt(splitText[j]) + emojiLength;
                        break;
                    } else if (j == splitText.length - 1 && i >= (Integer.parseInt(splitText[j]) + emojiLength)) {
                        j = splitText.length - 1;
                        hasFind = true;
                        break;
                    }
                }
            } else {
                hasFind = true;
            }

            // hasFind is still false only after i was moved past a code, so the next indexOf
            // starts from there.
            if (!hasFind) {
                continue;
            }

            int emoji_start2 = 0;
            int emoji_end2 = 0;
            if (!noExpressions) {
                emoji_start2 = Integer.parseInt(splitText[0]);
                emoji_end2 = Integer.parseInt(splitText[0]) + emojiLength;
            }
            boolean indexVisble = false;
            int prevWord = 0;
            System.out.println("i=" + i);
            // The window starts six characters before the match, and if that point lands inside
            // the previous code it moves back to the code's start. Example: a code at 10 and a
            // match at 18 give start 12, which snaps to 10. A match within the first six
            // characters keeps prevWord 0 and indexVisble false.
            if (i > more) {
                int start = i - more;
                prevWord = start;
                if (!noExpressions && j > 0) {
                    int end_time = Integer.parseInt(splitText[j - 1]) + emojiLength;
                    if (start > Integer.parseInt(splitText[j - 1]) && start <= end_time) {
                        prevWord = Integer.parseInt(splitText[j - 1]);
                    }
                } else if (!noExpressions && j == 0) {
                    if (start > emoji_start2 && start <= emoji_end2) {
                        prevWord = Integer.parseInt(splitText[0]);
                    }
                } else {
                    prevWord = i - more;
                }
                indexVisble = true;
            }

            int currentWord = text.length();
            boolean hasMoreAfter;
            // The window ends six characters after the keyword only when more than six characters
            // follow it. If that end falls inside code j, or the first code when j is 0, it moves
            // back to that code's start. Otherwise currentWord stays at the text length and
            // hasMoreAfter is false.
            if (i + keyWords.length() < currentWord - more) {
                int emojiEndTime = i + more + keyWords.length();
                int emojiEndTime2 = 0;
                int emojistartrTime2 = 0;

                if (j > 0) {
                    emojiEndTime2 = Integer.parseInt(splitText[j]) + emojiLength;
                    emojistartrTime2 = Integer.parseInt(splitText[j]);
                }
                // do not cut the shown range in the middle of an emoji code
                if (!noExpressions && j > 0 && emojiEndTime > emojistartrTime2 && emojiEndTime <= emojiEndTime2) {
                    currentWord = Integer.parseInt(splitText[j]);
                } else if (!noExpressions && j == 0 && emojiEndTime > emoji_start2 && emojiEndTime <= emoji_end2) {
                    currentWord = Integer.parseInt(splitText[0]);
                } else {
                    currentWord = emojiEndTime;
                }
                hasMoreAfter = true;
            } else {
                hasMoreAfter = false;
            }
            // order is the first occurrence in the whole text, not necessarily the match i chosen
            // above.
            int order = text.indexOf(keyWords);

            return new ChatItemState(prevWord, currentWord, indexVisble, hasMoreAfter, order);
        }
        return null;
    }

    /**
     * Cuts text from count to position, adds a leading "..." when selected is set and count is not
     * 0, and adds a trailing one when enabled is set. Emoji spans are then built on that string,
     * and the keyword is coloured in the same spannable.
     */
    public static SpannableString highlightMatch(ChatItemState crtMatchState, String text, Context context, String keyWords) {
        StringBuffer strBuffer = new StringBuffer();

        if (crtMatchState.selected && crtMatchState.count != 0) {
            strBuffer.append("...");
        }

        strBuffer.append(text.substring(crtMatchState.count, crtMatchState.position));

        if (crtMatchState.enabled) {
            strBuffer.append("...");
        }

        SpannableString contentSpannableString = buildEmojiSpans(context, strBuffer.toString());
        SpannableString result = highlightKeyword(context, strBuffer.toString(), keyWords, contentSpannableString, crtMatchState);

        return result;
    }

    // Colors the first case-insensitive occurrence of the keyword.
    private static SpannableString highlightKeyword(Context context, String text, String keyWords, SpannableString contentSpannableString, ChatItemState crtMatchState) {
        // lowerCaseMatch picks whether both strings are lowered or raised before searching.
        int k = (crtMatchState.lowerCaseMatch) ? text.toLowerCase().indexOf(keyWords.toLowerCase()) : text.toUpperCase().indexOf(keyWords.toUpperCase());

        // Skips the span when there is no match or when it would run past the spannable.
        if ((keyWords.length() + k) <= contentSpannableString.length() && k >= 0) {
            contentSpannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_3095fc)), k, (k + keyWords.length()), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return contentSpannableString;
    }

    /**
     * Key 1 holds the text with every recognised code removed, and key 2 holds the codes' start
     * positions in the unmodified text, each followed by a comma, for example "3,15,". replace
     * removes all copies of a code at its first sighting, but later copies still get their
     * positions recorded because the scan runs over the unchanged array.
     */
    public static HashMap<Integer, String> splitEmojiText(String text) {
        HashMap<Integer, String> result = new HashMap<Integer, String>();
        String newText = new String(text);

        StringBuffer emotionPositions = new StringBuffer();
        boolean isEmotion = false;
        char[] textcharArr = text.toCharArray();
        int textcharArrSize = textcharArr.length;
        for (int i = 0; i < textcharArrSize; ) {
            isEmotion = false;

            if (textcharArr[i] == '\\' && i + 5 < textcharArrSize) {
                String expression = text.substring(i + 1, i + 6);
                for (String plainExpression : SmileyManager.faceCodesPlain) {

                    if (plainExpression.equals(expression)) {
                        emotionPositions.append(i).append(",");
                        newText = newText.replace("\\" + expression, "");
                        isEmotion = true;
                        break;
                    }
                }
            }

            i = (isEmotion) ? (i + 6) : (i + 1);
        }

        result.put(1, newText);
        result.put(2, emotionPositions.toString());

        return result;
    }

    /**
     * Tries the four pairings of lowered and raised keyword and content, stopping at the first
     * hit.
     */
    public static boolean matchesKeyword(String key, String content, int selectedType, int index) {
        boolean bool = false;

        String targetContent = content.toLowerCase();
        String targetContent2 = content.toUpperCase();
        String originKeyword = key.toLowerCase();
        String upperCaseKeyword = key.toUpperCase();

        bool = containsKeyword(originKeyword, targetContent, selectedType, index);

        if (!bool) {
            bool = containsKeyword(originKeyword, targetContent2, selectedType, index);
            if (!bool) {
                bool = containsKeyword(upperCaseKeyword, targetContent, selectedType, index);
                if (!bool) {
                    bool = containsKeyword(upperCaseKeyword, targetContent2, selectedType, index);
                }
            }
        }
        return bool;
    }

    /**
     * Returns false whenever selectedType is 0 and index is 2, whatever the content; otherwise it
     * is a plain contains, which is true for an empty key.
     */
    public static boolean containsKeyword(String key, String content, int selectedType, int index) {
        boolean bool = false;
        if (content.contains(key) && !(selectedType == 0 && 2 == index)) {
            bool = true;
        }
        return bool;
    }
}
