// Stand-in for Confluence's space: a line of the host's content file.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;

import java.util.List;

public class Space {
    private final String key;
    private final String name;
    private final List<String> teamLabels;
    private Page homePage;

    public Space(String key, String name, List<String> teamLabels) {
        this.key = key;
        this.name = name;
        this.teamLabels = teamLabels;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public List<String> getTeamLabels() {
        return teamLabels;
    }

    public Page getHomePage() {
        return homePage;
    }

    public void setHomePage(Page homePage) {
        this.homePage = homePage;
    }
}
