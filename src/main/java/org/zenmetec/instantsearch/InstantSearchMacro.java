/*
 * Renders an inline Confluence instant-search widget and returns its HTML as the macro output.
 * Each new-style call first runs checkLicense; a non-null result is returned as the output in
 * place of the widget. Otherwise it reads the trimmed macro parameters and copies those that are
 * present, plus a few defaults, into a Velocity context. It resolves space keys from explicit keys
 * and team labels, expands page-tree filter tokens into comma-separated URL paths, adds a random
 * id, and renders one fixed template. The old-renderer execute wraps its RenderContext and
 * delegates to the new one, so both renderers share one code path.
 */
package org.zenmetec.instantsearch;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.TokenType;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * Extends the old BaseMacro and implements the newer Macro interface so the same object can serve
 * either rendering pipeline; the injected managers are the only state kept between calls.
 */
public class InstantSearchMacro
        extends BaseMacro
        implements Macro
{
    Logger.Log logger = Logger.getInstance(InstantSearchMacro.class);

    /**
     * Queried at the start of every new-style execute through checkLicense; the other four
     * components are used only while building the template context.
     */
    @ComponentImport
    private PluginLicenseManager licenseManager;
    @ComponentImport
    private final SpaceManager spaceManager;
    @ComponentImport
    private final PageManager pageManager;
    @ComponentImport
    private final VelocityHelperService velocityHelperService;

    @ComponentImport
    private final LabelManager labelManager;


    /**
     * All five collaborators arrive through this constructor, which only stores them, so nothing
     * is looked up until a render call.
     */
    @Inject
    public InstantSearchMacro(SpaceManager spaceManager, PageManager pageManager, VelocityHelperService velocityHelperService, PluginLicenseManager licenseManager, LabelManager labelManager)
    {
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.velocityHelperService = velocityHelperService;
        this.licenseManager = licenseManager;
        this.labelManager = labelManager;
    }


    /**
     * This and the next four methods declare, for both renderers, that the macro has no body and
     * yields inline output, so any body text passed to execute plays no part in the result.
     */
    public TokenType getTokenType(Map parameters, String body, RenderContext context)
    {
        return TokenType.INLINE;
    }

    public boolean hasBody()
    {
        return false;
    }

    public RenderMode getBodyRenderMode()
    {
        return RenderMode.NO_RENDER;
    }

    public Macro.BodyType getBodyType()
    {
        return Macro.BodyType.NONE;
    }

    public Macro.OutputType getOutputType()
    {
        return Macro.OutputType.INLINE;
    }

    /**
     * Entry point for the old renderer: the RenderContext is wrapped in a DefaultConversionContext
     * and a MacroExecutionException is rethrown as a MacroException carrying only its message.
     */
    public String execute(Map macroParams, String body, RenderContext renderContext)
            throws MacroException
    {
        try
        {
            return execute(macroParams, body, new DefaultConversionContext(renderContext));
        }
        catch (MacroExecutionException e)
        {
            throw new MacroException(e.getMessage());
        }
    }


    private Set<String> getKeySet(String inputString, String currentSpace)
    {
        Set<String> spaceKeys = new HashSet<>();
        if (inputString == null)
            return spaceKeys;
        if (currentSpace != null)
            inputString = inputString.replaceAll("@self", currentSpace);
        if (inputString.trim().length() > 0)
        {
            if (inputString.contains(","))
            {
                for (String key : inputString.split(","))
                    if (key.trim().length() > 0)
                        spaceKeys.add(key.trim());
            }
            else
                spaceKeys.add(inputString.trim());
        }
        return spaceKeys;
    }



    /**
     * Joins the keys with commas and no trailing comma. The counter puts a separator after each
     * element except the one at position size-1. For example a set holding A, B and C yields
     * "A,B,C" in the set's iteration order, and an empty set yields "".
     */
    private String generateCommaList(Set<String> spaceKeySet)
    {
        StringBuilder returnString = new StringBuilder();
        int counter = 0;
        for (String key : spaceKeySet)
        {
            returnString.append(key);
            if (counter < spaceKeySet.size() - 1)
                returnString.append(",");
            counter++;
        }
        return returnString.toString();
    }
    private static final String ROOT_SELF = "@self";
    private static final String ROOT_PARENT = "@parent";
    private static final String ROOT_HOME = "@home";
    private static final String ROOT_NONE = "@none";
    /**
     * Label given to the search button when the searchButtonHTML parameter is blank.
     */
    private static final String DEFAULT_SEARCH_STRING = "Search";

    public String execute(Map<String, String> macroParams, String body, ConversionContext conversionContext) throws MacroExecutionException
    {
        // A license problem is reported as the rendered text itself, not as an exception, so the
        // page still renders with the message in place of the widget.
        String returnString = checkLicense();
        if (returnString != null)
            return returnString;
        // trimToNull turns empty or whitespace-only parameters into null, so each later isNotBlank
        // check only skips parameters that are effectively absent.
        String spaceKey = StringUtils.trimToNull(macroParams.get("spaceKey"));
        String spaceLabel = StringUtils.trimToNull(macroParams.get("spaceLabel"));
        String showSpaceKey = StringUtils.trimToNull(macroParams.get("showSpaceKey"));
        String type = StringUtils.trimToNull(macroParams.get("type"));
        String lastModified = StringUtils.trimToNull(macroParams.get("lastModified"));
        String showDateCreated = StringUtils.trimToNull(macroParams.get("showDateCreated"));
        String showDateLastModified = StringUtils.trimToNull(macroParams.get("showDateLastModified"));
        String inputFieldWidth = StringUtils.trimToNull(macroParams.get("inputFieldWidth"));
        String contributor = StringUtils.trimToNull(macroParams.get("contributor"));
        String limit = StringUtils.trimToNull(macroParams.get("limit"));
        String label = StringUtils.trimToNull(macroParams.get("label"));
        String filter = StringUtils.trimToNull(macroParams.get("filter"));
        String likesFilter = StringUtils.trimToNull(macroParams.get("likesFilter"));
        String showLikes = StringUtils.trimToNull(macroParams.get("showLikes"));
        String makeGlobal = StringUtils.trimToNull(macroParams.get("makeGlobal"));
        String sortLikes = StringUtils.trimToNull(macroParams.get("sortLikes"));
        String excerptLength = StringUtils.trimToNull(macroParams.get("excerptLength"));
        String showLabels = StringUtils.trimToNull(macroParams.get("showLabels"));
        String showBreadCrumbs = StringUtils.trimToNull(macroParams.get("showBreadCrumbs"));
        String hideExcerptMacro = StringUtils.trimToNull(macroParams.get("hideExcerptMacro"));
        String showSearchButton = StringUtils.trimToNull(macroParams.get("showSearchButton"));
        String searchButtonHTML = StringUtils.trimToNull(macroParams.get("searchButtonHTML"));
        String watermark = StringUtils.trimToNull(macroParams.get("watermark"));
        String watermarkClass = StringUtils.trimToNull(macroParams.get("watermarkClass"));
        String inputClass = StringUtils.trimToNull(macroParams.get("inputClass"));
        String searchClass = StringUtils.trimToNull(macroParams.get("searchClass"));
        String resultWidth = StringUtils.trimToNull(macroParams.get("resultWidth"));
        String resultClass = StringUtils.trimToNull(macroParams.get("resultClass"));
        String searchDivClass = StringUtils.trimToNull(macroParams.get("searchDivClass"));
        String searchButtonClass = StringUtils.trimToNull(macroParams.get("searchButtonClass"));
        String tabOrder = StringUtils.trimToNull(macroParams.get("tabOrder"));
        String focus = StringUtils.trimToNull(macroParams.get("focus"));
        String track = StringUtils.trimToNull(macroParams.get("track"));
        String hideText = StringUtils.trimToNull(macroParams.get("hideText"));
        String replaceText = StringUtils.trimToNull(macroParams.get("replaceText"));
        String spaceCategory = StringUtils.trimToNull(macroParams.get("spaceCategory"));



        // Starts from the helper's default context; most parameter keys are added only when
        // supplied, so the template has to cope with keys that are missing.
        Map<String, Object> contextMap = getMacroVelocityContext();
        PageContext pageContext = conversionContext.getPageContext();
        // May be null; the button and watermark steps below check for that before replacing
        // "@self" with the space name.
        Space space = spaceManager.getSpace(pageContext.getSpaceKey());
        String searchSourceSpace = StringUtils.trimToNull(pageContext.getSpaceKey());
        ContentEntityObject pageEntity = pageContext.getEntity();
        // The current entity's id as a string, or null when the page context has no entity.
        String searchSourcePage = pageEntity != null ? pageEntity.getIdAsString() : null;
        String currentSpaceKey = null;
        Set<String> spaceKeySet = null;
        // If reading the key throws, currentSpaceKey stays null and getKeySet leaves "@self"
        // untouched in the key lists.
        try
        {
            currentSpaceKey = pageContext.getSpaceKey();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // The explicit keys become both the starting set for label expansion and, for now, the
        // spaceKey entry of the context.
        if (StringUtils.isNotBlank(spaceKey))
        {
            spaceKeySet = getKeySet(spaceKey, currentSpaceKey);
            contextMap.put("spaceKey", generateCommaList(spaceKeySet));
        }
        // Label-based spaces are merged into any keys already collected, so spaceKey and
        // spaceLabel combine. Label names are matched exactly against the team labels, the
        // matching spaces are fetched, and their keys are added before the spaceKey entry is
        // rewritten with the combined list.
        if (StringUtils.isNotBlank(spaceLabel))
        {
            spaceKeySet = spaceKeySet != null ? spaceKeySet : new HashSet<String>();
            Set<String> spaceLabelKeys = getKeySet(spaceLabel, currentSpaceKey);
            List<Label> labelList = new ArrayList<>();
            List teamLabels = labelManager.getTeamLabels();
            HashMap<String, Label> teamLabelMap = new HashMap<>();
            for (Object teamLabel : teamLabels)
            {
                if (teamLabel instanceof Label)
                    teamLabelMap.put(((Label) teamLabel).getName(), (Label) teamLabel);
            }
            for (String labelKey : spaceLabelKeys)
            {
                labelList.add(teamLabelMap.get(labelKey));
            }
            SpacesQuery spacesQuery = SpacesQuery.newQuery().withLabels(labelList).build();
            // Only the first page of matches is taken, at most 200 spaces starting from the first,
            // so spaces beyond that are not added.
            List<Space> allSpaces = spaceManager.getSpaces(spacesQuery).getPage(0, 200);
            for (Space listedSpace : allSpaces)
                spaceKeySet.add(listedSpace.getKey());

            contextMap.put("spaceKey", generateCommaList(spaceKeySet));
        }
        if (StringUtils.isNotBlank(showSpaceKey))
            contextMap.put("showSpaceKey", showSpaceKey);
        if (StringUtils.isNotBlank(type))
            contextMap.put("type", type);
        if (StringUtils.isNotBlank(lastModified))
            contextMap.put("lastModified", lastModified);
        if (StringUtils.isNotBlank(showDateCreated))
            contextMap.put("showDateCreated", showDateCreated);
        if (StringUtils.isNotBlank(spaceCategory))
            contextMap.put("spaceCategory", spaceCategory);
        if (searchSourceSpace != null)
            contextMap.put("searchSourceSpace", searchSourceSpace);
        if (searchSourcePage != null)
            contextMap.put("searchSourcePage", searchSourcePage);
        if (StringUtils.isNotBlank(showDateLastModified))
            contextMap.put("showDateLastModified", showDateLastModified);
        if (StringUtils.isNotBlank(contributor))
            contextMap.put("contributor", contributor);
        if (StringUtils.isNotBlank(inputFieldWidth))
            contextMap.put("inputFieldWidth", inputFieldWidth);
        if (StringUtils.isNotBlank(limit))
            contextMap.put("limit", limit);
        if (StringUtils.isNotBlank(label))
            contextMap.put("label", label);

        if (StringUtils.isNotBlank(excerptLength))
            contextMap.put("excerptLength", excerptLength);
        if (StringUtils.isNotBlank(showLabels))
            contextMap.put("showLabels", showLabels);
        if (StringUtils.isNotBlank(showBreadCrumbs))
            contextMap.put("showBreadCrumbs", showBreadCrumbs);

        if (StringUtils.isNotBlank(searchSourceSpace))
            contextMap.put("searchSourceSpace", searchSourceSpace);
        if (StringUtils.isNotBlank(searchSourcePage))
            contextMap.put("searchSourcePage", searchSourcePage);

        if (StringUtils.isNotBlank(hideExcerptMacro))
            contextMap.put("hideExcerptMacro", hideExcerptMacro);
        // Unlike most flags, the search button is shown by default: a blank parameter stores the
        // string "true".
        if (StringUtils.isNotBlank(showSearchButton))
            contextMap.put("showSearchButton", showSearchButton);
        else
            contextMap.put("showSearchButton", "true");
        // "@self" is replaced by the space's display name here, not by its key as in getKeySet.
        // When no space was found the text is kept as written, and a blank parameter falls back to
        // DEFAULT_SEARCH_STRING.
        if (StringUtils.isNotBlank(searchButtonHTML))
        {
            if ((space != null) && (searchButtonHTML.contains("@self")))
            {
                String filtered = searchButtonHTML.replace("@self", space.getName());
                contextMap.put("searchButtonHTML", filtered);
            }
            else
                contextMap.put("searchButtonHTML", searchButtonHTML);
        }
        else
            contextMap.put("searchButtonHTML", DEFAULT_SEARCH_STRING);
        // Same "@self" handling as the button text, but a blank watermark adds no key at all.
        if (StringUtils.isNotBlank(watermark))
        {
            if ((space != null) && (watermark.contains("@self")))
            {
                String filtered = watermark.replace("@self", space.getName());
                contextMap.put("watermark", filtered);
            }
            else
                contextMap.put("watermark", watermark);

        }
        if (StringUtils.isNotBlank(watermarkClass))
            contextMap.put("watermarkClass", watermarkClass);
        if (StringUtils.isNotBlank(inputClass))
            contextMap.put("inputClass", inputClass);
        if (StringUtils.isNotBlank(searchClass))
            contextMap.put("searchClass", searchClass);
        if (StringUtils.isNotBlank(tabOrder))
            contextMap.put("tabOrder", tabOrder);
        if (StringUtils.isNotBlank(focus))
            contextMap.put("focus", focus);
        // A supplied value is stored as a string, while the default is the Boolean false, so the
        // template receives either type.
        if (StringUtils.isNotBlank(track))
            contextMap.put("track", track);
        else
            contextMap.put("track", false);
        if (StringUtils.isNotBlank(resultWidth))
            contextMap.put("resultWidth", resultWidth);
        if (StringUtils.isNotBlank(resultClass))
            contextMap.put("resultClass", resultClass);
        if (StringUtils.isNotBlank(searchDivClass))
            contextMap.put("searchDivClass", searchDivClass);
        if (StringUtils.isNotBlank(searchButtonClass))
            contextMap.put("searchButtonClass", searchButtonClass);
        if (StringUtils.isNotBlank(hideText))
            contextMap.put("hideText", hideText);
        // Defaults to an empty string rather than being left out, so the template always finds
        // this key.
        if (StringUtils.isNotBlank(replaceText))
            contextMap.put("replaceText", replaceText);
        else
            contextMap.put("replaceText","");

        if (StringUtils.isNotBlank(likesFilter))
            contextMap.put("likesFilter", likesFilter);

        // These two flags are lowercased, so "TRUE" becomes "true"; the other flags are passed
        // exactly as written.
        if (StringUtils.isNotBlank(showLikes))
            contextMap.put("showLikes", showLikes.toLowerCase());

        if (StringUtils.isNotBlank(makeGlobal))
            contextMap.put("makeGlobal", makeGlobal.toLowerCase());

        if (StringUtils.isNotBlank(sortLikes))
            contextMap.put("sortLikes", sortLikes);

        // A blank filter or "@none" adds no filter key. "@self", "@home" and "@parent" are each
        // expanded into the URL paths of a page subtree, and any other value is passed through
        // verbatim.
        if (StringUtils.isNotBlank(filter) && !filter.equals(ROOT_NONE))
        {
            if (filter.equals(ROOT_SELF))
            {
                // The current page is found by space key and title; if no page matches, the
                // recursion returns the empty builder and the filter becomes "".
                Page rootPage = pageManager.getPage(pageContext.getSpaceKey(), pageContext.getPageTitle());
                String selfUrls = generateUrlsFromChildren(rootPage, new StringBuilder()).toString();
                contextMap.put("filter", selfUrls);
            }
            else if (filter.equals(ROOT_HOME))
            {
                Page homePage = spaceManager.getSpace(pageContext.getSpaceKey()).getHomePage();
                String homeUrls = generateUrlsFromChildren(homePage, new StringBuilder()).toString();
                contextMap.put("filter", homeUrls);
            }
            else if (filter.equals(ROOT_PARENT))
            {
                Page selfPage = pageManager.getPage(pageContext.getSpaceKey(), pageContext.getPageTitle());
                // For a top-level page with no parent, or when the page is not found, this falls
                // back to the current page's own subtree, which may be empty.
                Page parentPage = selfPage != null ? selfPage.getParent() : null;
                if (parentPage != null)
                {
                    String parentUrls = generateUrlsFromChildren(parentPage, new StringBuilder()).toString();
                    contextMap.put("filter", parentUrls);
                }
                else
                {
                    String selfUrls = generateUrlsFromChildren(selfPage, new StringBuilder()).toString();
                    contextMap.put("filter", selfUrls);
                }
            }
            else
                contextMap.put("filter", filter);
        }
        // Each rendering gets a fresh random id, passed whole as UUID and as its first
        // hyphen-separated group; for example "1b4e28ba-2fa1-11d2-883f-0016d3cca427" gives the
        // prefix "1b4e28ba".
        String uuidString = UUID.randomUUID().toString();
        if (uuidString.contains("-"))
        {
            String prefix = uuidString.split("-")[0];
            contextMap.put("UUIDprefix", prefix);
        }
        contextMap.put("UUID", uuidString);
        return renderWithVelocityTemplate(contextMap);
    }

    /**
     * Appends the page's URL path and a comma, then recurses depth-first into each child, so every
     * path in the subtree ends with a comma. For example root /a with children /b and /c yields
     * "/a,/b,/c,". A null root leaves the builder unchanged, and the recursion goes as deep as the
     * page tree.
     */
    private StringBuilder generateUrlsFromChildren(Page rootPage, StringBuilder sb)
    {
        if (rootPage == null)
            return sb;
        sb.append(rootPage.getUrlPath()).append(",");
        if (rootPage.getChildren() != null && rootPage.getChildren().size() > 0)
        {
            for (Page page : rootPage.getChildren())
                generateUrlsFromChildren(page, sb);
        }

        return sb;
    }

    /**
     * Renders the single bundled template with the assembled context; being protected, a subclass
     * can supply different output.
     */
    protected String renderWithVelocityTemplate(Map<String, Object> contextMap)
    {
        return velocityHelperService.getRenderedTemplate("org/zenmetec/instantsearch/instantsearchmacro.vm", contextMap);
    }

    /**
     * A new default context is created for every call, so values from one rendering never carry
     * into the next.
     */
    protected Map<String, Object> getMacroVelocityContext()
    {
        return this.velocityHelperService.createDefaultVelocityContext();
    }

    /**
     * Returns null when the license is valid, otherwise a user-facing message. A missing or null
     * license gives the "No license found" text. An invalid license with a recorded error gets a
     * message chosen by error type, and one without an error gets the generic undefined-error
     * text.
     */
    public String checkLicense()
    {
        Option<PluginLicense> pluginLicenseOption = licenseManager.getLicense();
        if (pluginLicenseOption.isDefined() && pluginLicenseOption.get()!=null)
        {
            PluginLicense pluginLicense = pluginLicenseOption.get();
            if (pluginLicense.isValid())
                return null;
            else if (!pluginLicense.isValid())
            {
                if (pluginLicense.getError().isDefined())
                {
                    LicenseError licenseError = pluginLicense.getError().get();
                    if (licenseError == LicenseError.EDITION_MISMATCH)
                        return "Invalid license edition: The edition of your Instant Search license is invalid. Please contact your administrator to buy a new one.";
                    else if (licenseError == LicenseError.EXPIRED)
                        return "Invalid license: Your evaluation license of Instant Search expired. Please contact your administrator to buy a new one.";
                    else if (licenseError == LicenseError.TYPE_MISMATCH)
                    {
                        // The type-mismatch message names the license type from the plugin
                        // license, once in the mismatch sentence and again in the advice.
                        String licenseType = pluginLicense.getLicenseType().toString();
                        return "Invalid license: Your Instant Search license does not match the " + licenseType + " license on this Confluence installation. Please get a " + licenseType + " license for Instant Search and try again.";

                    }
                    else if (licenseError == LicenseError.USER_MISMATCH)
                        return "Invalid license: Your Instant Search License supports fewer users that your Confluence installation.";
                    else if (licenseError == LicenseError.VERSION_MISMATCH)
                    {
                        // When the version is null, the message leaves an empty gap where the
                        // number would go.
                        Integer version = pluginLicense.getLicenseVersion().get();
                        return "Invalid license: Your license for maintenance of Instant Search is not valid for this version " + (version == null ? "" : version) + " Please use the 'Renew' button to renew your Instant Search license or contact your administrator.";
                    }
                    else
                        return "Invalid license error: There was a problem with your license.  Please contact your administrator.";
                }
                else
                {
                    return "Undefined license error: There was a problem with your license.  Please contact your administrator.";
                }
            }
        }
        else
        {
            return "No license found for the Instant Search plugin.  Please use the 'Buy' button to purchase a new license or contact your administrator. ";
        }
        return null;
    }
}
