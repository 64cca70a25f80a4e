// Stand-in for the plug-in manager's licence. The host never makes one; only a test may.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public class PluginLicense {
    private final boolean valid;
    private final LicenseError error;
    private final String licenseType;
    private final Integer licenseVersion;

    public PluginLicense(boolean valid, LicenseError error, String licenseType, Integer licenseVersion) {
        this.valid = valid;
        this.error = error;
        this.licenseType = licenseType;
        this.licenseVersion = licenseVersion;
    }

    public boolean isValid() {
        return valid;
    }

    public Option<LicenseError> getError() {
        return Option.option(error);
    }

    /**
     * A plain String here; the plug-in manager's API returns a LicenseType enum.
     */
    public String getLicenseType() {
        return licenseType;
    }

    public Option<Integer> getLicenseVersion() {
        return Option.option(licenseVersion);
    }
}
