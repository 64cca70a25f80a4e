// Stand-in for Confluence's macro.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro {
    /**
     * Confluence also has PLAIN_TEXT and RICH_TEXT; this stub only NONE.
     */
    enum BodyType { NONE }

    enum OutputType { INLINE }

    String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException;

    BodyType getBodyType();

    OutputType getOutputType();
}
