// Stand-in for Confluence's context of a wiki rendering.
package com.atlassian.renderer;

public class RenderContext {
}
