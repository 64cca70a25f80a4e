// Stand-in for Confluence's context of a macro call made from a wiki rendering.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;

public class DefaultConversionContext implements ConversionContext {
    private final RenderContext renderContext;

    public DefaultConversionContext(RenderContext renderContext) {
        this.renderContext = renderContext;
    }

    public PageContext getPageContext() {
        return (PageContext) renderContext;
    }
}
