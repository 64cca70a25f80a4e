// Stand-in for Confluence's content types that a search may be limited to.
package com.atlassian.confluence.search.service;

public enum ContentTypeEnum {
    PAGE("page"), BLOG("blogpost");

    private final String representation;

    ContentTypeEnum(String representation) {
        this.representation = representation;
    }

    public static ContentTypeEnum getByRepresentation(String representation) {
        for (ContentTypeEnum type : values()) {
            if (type.representation.equals(representation)) {
                return type;
            }
        }
        return null;
    }
}
