// Stand-in for Confluence's context of a macro call.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

public interface ConversionContext {
    PageContext getPageContext();
}
