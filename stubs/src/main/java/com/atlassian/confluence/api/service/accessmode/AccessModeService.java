// Stand-in for Confluence's read-only mode: off unless a test turns it on.
package com.atlassian.confluence.api.service.accessmode;

public class AccessModeService {
    private boolean readOnly;

    public boolean isReadOnlyAccessModeEnabled() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
