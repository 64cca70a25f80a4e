/*
 * Confluence action whose execute only returns SUCCESS; it holds the tracking service, rejecting a
 * null one at construction, and handles no request parameters itself.
 */
package org.zenmetec.instantsearch.tracker;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.google.common.base.Preconditions;

import javax.inject.Inject;

public class TrackLogAction extends ConfluenceActionSupport
{
    protected final InstantSearchTrackingService trackingService;

    @Inject
    public TrackLogAction(InstantSearchTrackingService trackingService)
    {
        this.trackingService = Preconditions.checkNotNull(trackingService);
    }

    public String execute(){
        return SUCCESS;
    }
}
