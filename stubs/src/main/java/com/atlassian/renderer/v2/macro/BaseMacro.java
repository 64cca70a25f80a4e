// Stand-in for Confluence's wiki macro: the host runs each macro call of a page through execute.
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.RenderContext;

import java.util.Map;

public abstract class BaseMacro {
    public abstract String execute(Map parameters, String body, RenderContext renderContext) throws MacroException;
}
