/*
 * Returns the text after the last slash with each '%' made a space, so "/x/My%20Page" gives "My
 * 20Page"; blank or slash-less input gives "".
 */
package org.zenmetec.instantsearch.tracker;

import org.apache.commons.lang.StringUtils;

public class FixUrl {

	public static String getTitleDisplay(String url) {
		if (!StringUtils.isBlank(url) && url.contains("/")) {
			int lastIndex = url.lastIndexOf("/");
			if (lastIndex < 0) {
				return "";
			}
			return url.substring(lastIndex + 1).replaceAll("%", " ");
		}
		return "";
	}
	
}
