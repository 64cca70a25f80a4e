package org.zenmetec.instantsearch.tracker;

import org.apache.commons.lang.StringUtils;

public class FixUrl {

	public static String getTitleDispaly(String url) {
		if (!StringUtils.isBlank(url) && url.contains("/")) {
			int lastIndex = url.lastIndexOf("/");
			if (lastIndex < 0) {
				return "";
			}
			String display = url.substring(lastIndex + 1).replaceAll("%", " ");
			return display;
		}
		return "";
	}
	
}
