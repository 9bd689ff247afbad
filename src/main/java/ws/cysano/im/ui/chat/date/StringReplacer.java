package ws.cysano.im.ui.chat.date;

public class StringReplacer {
	/**
	 * <p>
	 * Replaces all occurrences of Strings within another String.
	 * </p>
	 * 
	 * <p>
	 * A <code>null</code> reference passed to this method is a no-op, or if
	 * any "search string" or "string to replace" is null, that replace will be
	 * ignored. This will not repeat.
	 * </p>
	 * 
	 * <pre>
	 * StringReplacer.replaceEach(null, *, *)        = null
	 * StringReplacer.replaceEach(&quot;&quot;, *, *)          = &quot;&quot;
	 * StringReplacer.replaceEach(&quot;aba&quot;, null, null) = &quot;aba&quot;
	 * StringReplacer.replaceEach(&quot;aba&quot;, new String[0], null) = &quot;aba&quot;
	 * StringReplacer.replaceEach(&quot;aba&quot;, null, new String[0]) = &quot;aba&quot;
	 * StringReplacer.replaceEach(&quot;aba&quot;, new String[]{&quot;a&quot;}, null)  = &quot;aba&quot;
	 * StringReplacer.replaceEach(&quot;aba&quot;, new String[]{&quot;a&quot;}, new String[]{&quot;&quot;})  = &quot;b&quot;
	 * StringReplacer.replaceEach(&quot;aba&quot;, new String[]{null}, new String[]{&quot;a&quot;})  = &quot;aba&quot;
	 * StringReplacer.replaceEach(&quot;abcde&quot;, new String[]{&quot;ab&quot;, &quot;d&quot;}, new String[]{&quot;w&quot;, &quot;t&quot;})  = &quot;wcte&quot;
	 * (example of how it does not repeat)
	 * StringReplacer.replaceEach(&quot;abcde&quot;, new String[]{&quot;ab&quot;, &quot;d&quot;}, new String[]{&quot;d&quot;, &quot;t&quot;})  = &quot;dcte&quot;
	 * </pre>
	 * 
	 * @param text
	 *        text to search and replace in, no-op if null
	 * @param searchList
	 *        the Strings to search for, no-op if null
	 * @param replacementList
	 *        the Strings to replace them with, no-op if null
	 * @return the text with any replacements processed, <code>null</code> if
	 *         null String input
	 * @throws IllegalArgumentException
	 *         if the lengths of the arrays are not the same (null is ok,
	 *         and/or size 0)
	 */
	public static String replaceEach(String text, String[] searchList,
			String[] replacementList) {
		return replaceEachRecursive(text, searchList, replacementList, false,
				0);
	}

	/**
	 * When greedy is true the finished text is fed back in for another full pass, and timeToLive
	 * drops by one each time; replaceEach passes false, so it makes one pass only.
	 */
	private static String replaceEachRecursive(String text,
			String[] searchList, String[] replacementList, boolean greedy,
			int timeToLive) {
		// Null or empty input returns text unchanged before the array lengths are compared. So
		// mismatched arrays throw only when both are non-empty.
		if (text == null || text.length() == 0 || searchList == null
				|| searchList.length == 0 || replacementList == null
				|| replacementList.length == 0) {
			return text;
		}

		// if recursing, this shouldn't be less than 0
		if (timeToLive < 0) {
			throw new IllegalStateException("Aborting to protect against StackOverflowError - "
							+ "output of one loop is the input of another");
		}

		final int searchLength = searchList.length;
		final int replacementLength = replacementList.length;

		// make sure lengths are ok, these need to be equal
		if (searchLength != replacementLength) {
			throw new IllegalArgumentException("Search and Replace array lengths don't match: "
							+ searchLength + " vs "	+ replacementLength);
		}

		// keep track of which still have matches
		final boolean[] noMoreMatchesForReplIndex = new boolean[searchLength];

		// index on index that the match was found
		int textIndex = -1;
		int replaceIndex = -1;
		int tempIndex = -1;

		// index of replace array that will replace the search string found
		// NOTE: logic duplicated below START
		for (int i = 0; i < searchLength; i++) {
			// A null or empty search string is skipped, because an empty one would match at every
			// index and start would never move forward. A null replacement also skips its pair.
			if (noMoreMatchesForReplIndex[i] || searchList[i] == null
					|| searchList[i].length() == 0
					|| replacementList[i] == null) {
				continue;
			}
			tempIndex = text.indexOf(searchList[i]);

			// see if we need to keep searching for this
			if (tempIndex == -1) {
				// start only grows, so a string missing from this point on stays missing and is
				// never searched for again.
				noMoreMatchesForReplIndex[i] = true;
			} else {
				// The earliest match in the text wins. On a tie the strict < keeps the lower
				// searchList index.
				if (textIndex == -1 || tempIndex < textIndex) {
					textIndex = tempIndex;
					replaceIndex = i;
				}
			}
		}
		// NOTE: logic mostly below END

		// no search strings found, we are done
		if (textIndex == -1) {
			return text;
		}

		int start = 0;

		// get a good guess on the size of the result buffer so it doesn't have
		// to double if it goes over a bit
		int increase = 0;

		// count the replacement text elements that are larger than their
		// corresponding text being replaced
		for (int i = 0; i < searchList.length; i++) {
			if (searchList[i] == null || replacementList[i] == null) {
				continue;
			}
			int greater = replacementList[i].length() - searchList[i].length();
			if (greater > 0) {
				// For example, replacing "a" with "abc" grows by 2, so this adds 6.
				increase += 3 * greater; // assume 3 matches
			}
		}
		// have upper-bound at 20% increase, then let Java take over
		increase = Math.min(increase, text.length() / 5);

		final StringBuilder buf = new StringBuilder(text.length() + increase);

		while (textIndex != -1) {

			for (int i = start; i < textIndex; i++) {
				buf.append(text.charAt(i));
			}
			buf.append(replacementList[replaceIndex]);

			// Scanning resumes in the original text after the match, so replaced output is never
			// re-scanned. That is why "ab"->"d" followed by "d"->"t" gives "dcte", not "tcte".
			start = textIndex + searchList[replaceIndex].length();

			textIndex = -1;
			replaceIndex = -1;
			tempIndex = -1;
			// find the next earliest match
			// NOTE: logic mostly duplicated above START
			for (int i = 0; i < searchLength; i++) {
				if (noMoreMatchesForReplIndex[i] || searchList[i] == null
						|| searchList[i].length() == 0
						|| replacementList[i] == null) {
					continue;
				}
				tempIndex = text.indexOf(searchList[i], start);

				// see if we need to keep searching for this
				if (tempIndex == -1) {
					noMoreMatchesForReplIndex[i] = true;
				} else {
					if (textIndex == -1 || tempIndex < textIndex) {
						textIndex = tempIndex;
						replaceIndex = i;
					}
				}
			}
			// NOTE: logic duplicated above END

		}
		final int textLength = text.length();
		// Copies whatever follows the last match.
		for (int i = start; i < textLength; i++) {
			buf.append(text.charAt(i));
		}
		final String result = buf.toString();
		if (greedy == true) {
			// try recursive replaces
			return replaceEachRecursive(result, searchList, replacementList,
					greedy, --timeToLive);
		}
		return result;
	}

}
