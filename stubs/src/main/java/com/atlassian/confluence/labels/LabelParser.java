// Stand-in for Confluence's label parser: "~owner:name" is a personal label, anything else a global one.
package com.atlassian.confluence.labels;

import com.atlassian.user.User;

public class LabelParser {
    public static ParsedLabelName parse(String labelText, User user) {
        int colon = labelText.indexOf(':');
        if (labelText.startsWith("~") && colon > 1) {
            return new ParsedLabelName(labelText.substring(colon + 1), labelText.substring(1, colon));
        }
        return new ParsedLabelName(labelText, null);
    }
}
