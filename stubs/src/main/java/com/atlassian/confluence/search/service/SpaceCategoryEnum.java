// Stand-in for Confluence's space categories that a search may be limited to; personal space keys start with "~".
package com.atlassian.confluence.search.service;

public enum SpaceCategoryEnum {
    ALL, GLOBAL, PERSONAL;

    public static SpaceCategoryEnum get(String representation) {
        for (SpaceCategoryEnum category : values()) {
            if (("conf_" + category.name().toLowerCase()).equals(representation)) {
                return category;
            }
        }
        return null;
    }
}
