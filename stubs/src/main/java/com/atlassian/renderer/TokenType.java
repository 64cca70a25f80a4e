// Stand-in for Confluence's kinds of rendered macro output.
package com.atlassian.renderer;

public enum TokenType {
    /**
     * Only INLINE here; the renderer's TokenType also has BLOCK.
     */
    INLINE
}
