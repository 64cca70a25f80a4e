// Stand-in for Confluence's action base: its result names and its texts, read from ConfluenceActionSupport.properties.
package com.atlassian.confluence.core;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ConfluenceActionSupport {
    public static final String SUCCESS = "success";

    public String execute() throws Exception {
        return SUCCESS;
    }

    public String getText(String key, Object[] args) {
        return MessageFormat.format(ResourceBundle.getBundle(ConfluenceActionSupport.class.getName()).getString(key), args);
    }
}
