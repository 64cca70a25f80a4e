package org.zenmetec.servlet;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.PrintWriter;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.zenmetec.instantsearch.tracker.InstantSearchTrackingService;

/*
 * Servlet to accept queries to be added to the Tracking DB.
 */
public final class TrackingServlet extends HttpServlet
{
  private final int dataRowRequestSize = 5000; // number of rows requested from the tracking service per call
  private final InstantSearchTrackingService trackingService;
  @ComponentImport private final AccessModeService accessModeService;

  @Inject
  public TrackingServlet(final InstantSearchTrackingService trackingService, final AccessModeService accessModeService)
  {
    // A null tracking service fails here rather than on the first request.
    this.trackingService = Preconditions.checkNotNull(trackingService);
    this.accessModeService = accessModeService;
  }

  /**
    Used to insert query information in the database.
   */
  private void databaseAdd(final String searchLink,
                           String searchDisplay,
                           String pageLink,
                           String pageDisplay,
                           final String userName,
                           final String searchSourceSpace,
                           final String searchSourcePage)
  {
    // In read-only access mode nothing is recorded, but doGet still redirects afterwards.
    if ( accessModeService.isReadOnlyAccessModeEnabled() ) return;
    if ( searchLink == null || StringUtils.isEmpty(searchDisplay) ) return;
    if ( userName == null ) return;
    if ( searchDisplay == null ) searchDisplay = searchLink;
    if ( pageDisplay == null ) pageDisplay = pageLink;
    // Strips only one trailing '*', so "foo*" is stored as "foo" and "foo**" as "foo*".
    if ( searchDisplay.endsWith("*") ) searchDisplay = searchDisplay.substring(0,searchDisplay.length()-1);
    trackingService.addSearch(searchLink,
                              searchDisplay,
                              pageLink,
                              pageDisplay,
                              userName,
                              searchSourceSpace,
                              searchSourcePage);
  }


  /**
    Only do a sendRedirect if there is no '://' in the url and it does not start
    with '//' (a '\' counts as '/'), otherwise output an error message. This could be a malicious attack.
   */
  private void checkOrRedirectExternalLink(final HttpServletResponse res,final String inputString) throws IOException
  {
    // Rejects any "://" after the first character, and any leading "//" once backslashes count as
    // slashes, so "\\host/x" is refused like "//host/x". Everything else is passed to
    // sendRedirect.
    if ( inputString.indexOf("://") > 0 || inputString.replace('\\', '/').startsWith("//") )
    {
      final PrintWriter w = res.getWriter();
      // The rejected target is echoed back, so it is HTML-escaped before writing.
      w.write("Can not redirect to '" + StringEscapeUtils.escapeHtml(inputString) + "' from here");
      w.close();
    }
    else res.sendRedirect(inputString);
  }

  @Override
  protected void doGet(final HttpServletRequest  req,
                       final HttpServletResponse res) throws ServletException, IOException
  {
    // if there is a "CSVdownload" in the request
    // the user is downloading the data from the tracking database in CSV format
    final String CSVdownload = req.getParameter("CSVdownload");
    // Only the parameter's presence matters. "?CSVdownload=" with an empty value also starts the
    // download.
    if(CSVdownload != null)
    {
      downloadCSV(res);
      return;
    }

    // add queries to the database
    final String searchLink = req.getParameter("searchlink");
    final String searchDisplay = req.getParameter("searchdisplay");
    final String pageLink = req.getParameter("pagelink");
    final String pageDisplay = req.getParameter("pageDisplay");
    final String userName = req.getParameter("userName");
    final String searchSourceSpace = req.getParameter("searchSourceSpace");
    final String searchSourcePage = req.getParameter("searchSourcePage");
    // The search is recorded before redirecting, whether or not the redirect target is later
    // refused.
    databaseAdd(searchLink,searchDisplay,pageLink,pageDisplay,userName,searchSourceSpace,searchSourcePage);

    final String redirect = req.getParameter("redirect");
    // Target precedence is redirect, then pagelink, then searchlink.
    if ( redirect != null ) checkOrRedirectExternalLink(res,redirect);
    else
      if ( pageLink != null ) checkOrRedirectExternalLink(res,pageLink);
      else
        if ( searchLink != null ) checkOrRedirectExternalLink(res,searchLink);
        else
        {
          final PrintWriter w = res.getWriter();
          w.write("Error: No page to redirect to");
          w.close();
        }
  }

  /**
    Used to add queries to the database.
    The request might not have pageLink information.
   */
  @Override
  protected void doPost(final HttpServletRequest  req,
                        final HttpServletResponse res) throws ServletException, IOException
  {
    final String searchLink = req.getParameter("searchlink");
    final String searchDisplay = req.getParameter("searchdisplay");
    final String userName = req.getParameter("userName");
    final String searchSourceSpace = req.getParameter("searchSourceSpace");
    final String searchSourcePage = req.getParameter("searchSourcePage");

    // POST only records the search. It has no page fields and writes no response body.
    databaseAdd(searchLink, searchDisplay, null, null, userName, searchSourceSpace, searchSourcePage);
  }

  /**
    Outputs the database tracking in CSV format to the User.
   */
  private void downloadCSV(final HttpServletResponse res)
  {
    try
    {
      // we have to load the data in segments, and put it together
      int i = 0;

      // download config
      res.setHeader("Content-Type",        "text/csv");
      // Headers are set before getWriter so they precede any body output.
      res.setHeader("Content-Disposition", "attachment; filename=\"InstantSearchTracking.csv\"");
      final PrintWriter writer = res.getWriter();

      // get first batch
      String dataSegment = trackingService.allInCSV(dataRowRequestSize,0).toString();
      // Paging stops at the first empty segment. Segment i starts at row i*5000, so the third call
      // asks for rows from 10000.
      while(dataSegment.compareTo("")!=0)
      {
        writer.append(dataSegment); // print to CSV file
        i++;
        dataSegment = trackingService.allInCSV(dataRowRequestSize,i*dataRowRequestSize).toString();
      }

      writer.close();
      writer.flush();
    }

    catch(IOException e){}
  }
}
