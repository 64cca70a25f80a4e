// Stand-in for Confluence's ways of rendering a macro body.
package com.atlassian.renderer.v2;

public enum RenderMode {
    NO_RENDER
}
