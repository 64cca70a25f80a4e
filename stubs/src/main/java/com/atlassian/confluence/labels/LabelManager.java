// Stand-in for Confluence's label store: the team labels of the spaces in the host's content file.
package com.atlassian.confluence.labels;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.ArrayList;
import java.util.List;

public class LabelManager {
    private final SpaceManager spaceManager;

    public LabelManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public List<Label> getTeamLabels() {
        List<Label> labels = new ArrayList<Label>();
        for (Space space : spaceManager.getAllSpaces()) {
            for (String name : space.getTeamLabels()) {
                labels.add(new Label(name, null));
            }
        }
        return labels;
    }
}
