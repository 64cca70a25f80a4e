/*
 * Confluence macro, usable through both the legacy BaseMacro and the XHTML Macro interfaces, that
 * renders the instantsearchtrack.vm Velocity template. The legacy execute wraps its render context
 * in a DefaultConversionContext and delegates to the XHTML execute. That method reads the macro
 * parameters, turns them into template variables with defaults and returns the rendered string. It
 * keeps no state beyond the injected VelocityHelperService.
 */
package org.zenmetec.instantsearch.tracker;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.TokenType;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class InstantSearchLogMacro extends BaseMacro implements Macro {

	private final VelocityHelperService velocityHelperService;

    public InstantSearchLogMacro(final VelocityHelperService velocityHelperService) {
        this.velocityHelperService = velocityHelperService;
    }

    /**
     * Both interfaces describe the macro the same way: inline output and no body.
     */
    public TokenType getTokenType(final Map parameters, final String body, final RenderContext context) {
        return TokenType.INLINE;
    }

    public boolean hasBody() {
        return false;
    }

    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    public OutputType getOutputType() {
        return OutputType.INLINE;
    }

    public String execute(final Map macroParams, final String body, final RenderContext renderContext) throws MacroException {
        try{
            return execute(macroParams, body, new DefaultConversionContext(renderContext));
        } catch(MacroExecutionException e) {
            // Only the message is carried over; the original cause is dropped.
            throw new MacroException(e.getMessage());
        }
    }

	public String execute(Map<String, String> macroParams, String body, ConversionContext conversionContext) throws MacroExecutionException {

		// trimToNull makes a whitespace-only value count as absent.
		String showPopularTable = StringUtils.trimToNull(macroParams.get("showPopularTable"));
		String showFailedTable = StringUtils.trimToNull(macroParams.get("showFailedTable"));
		String showUserSearchTable = StringUtils.trimToNull(macroParams.get("showUserSearchTable"));
		
		String popularTableRowCount = StringUtils.trimToNull(macroParams.get("PopularTableRowCount"));
		String failedTableRowCount = StringUtils.trimToNull(macroParams.get("FailedTableRowCount"));
		String userSearchTableRowCount = StringUtils.trimToNull(macroParams.get("UserSearchTableRowCount"));
		
		String lineItemDelete = StringUtils.trimToNull(macroParams.get("lineItemDelete"));
		String showUserDelete = StringUtils.trimToNull(macroParams.get("showUserDelete"));
		String spaceKey = StringUtils.trimToNull(macroParams.get("spaceKey"));
	
		// Starts from the service's default context, to which the variables below are added.
		Map<String, Object> contextMap = velocityHelperService.createDefaultVelocityContext();
		
		// Only the exact lowercase "false" hides a table; "False", "no" or an absent value leaves
		// it shown, and the flag goes to the template as the string "true" or "false".
		if (StringUtils.isNotBlank(showPopularTable) && (showPopularTable.equals("false"))) {
			contextMap.put("hidePopularTable", "true");
		} else {
			contextMap.put("hidePopularTable", "false");
		}
		
		if (StringUtils.isNotBlank(showFailedTable) && (showFailedTable.equals("false"))) {
			contextMap.put("hideFailedTable", "true");
		} else {
			contextMap.put("hideFailedTable", "false");
		}
	    	
		if (StringUtils.isNotBlank(showUserSearchTable) && (showUserSearchTable.equals("false"))) {
			contextMap.put("hideUserSearchTable", "true");
		} else {
			contextMap.put("hideUserSearchTable", "false");
		}
		
		// The space key and row counts are set only when given, so otherwise the template sees no
		// such variable; row counts go through as raw strings.
		if (StringUtils.isNotBlank(spaceKey)) {
			contextMap.put("spaceKey", spaceKey);
		} 

		if (StringUtils.isNotBlank(popularTableRowCount)) {
			contextMap.put("popularTableRowCount", popularTableRowCount);
		} 
		
		if (StringUtils.isNotBlank(failedTableRowCount)) {
			contextMap.put("failedTableRowCount", failedTableRowCount);
		} 
		
		if (StringUtils.isNotBlank(userSearchTableRowCount)) {
			contextMap.put("userSearchTableRowCount", userSearchTableRowCount);
		} 
		
		// These two default to "false" but otherwise pass through whatever text was given.
		if (StringUtils.isNotBlank(lineItemDelete)) {
			contextMap.put("lineItemDelete", lineItemDelete);
		} else {
			contextMap.put("lineItemDelete", "false");
		}
		
		if (StringUtils.isNotBlank(showUserDelete)) {
			contextMap.put("showUserDelete", showUserDelete);
		} else {
			contextMap.put("showUserDelete", "false");
		}

	    contextMap.put("tableInsertion", "false");
	    // A fresh random id on every render, so two copies of the macro on one page get different
	    // values.
	    contextMap.put("UUID", UUID.randomUUID().toString());
		return velocityHelperService.getRenderedTemplate("org/zenmetec/instantsearch/instantsearchtrack.vm", contextMap);
	}
}
