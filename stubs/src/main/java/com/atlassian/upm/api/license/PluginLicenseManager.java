// Stand-in for the plug-in manager's licensing: there is no licence, unless a test's own call sets one.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class PluginLicenseManager {
    private PluginLicense license;

    public Option<PluginLicense> getLicense() {
        return Option.option(license);
    }

    public void setLicense(PluginLicense license) {
        this.license = license;
    }
}
