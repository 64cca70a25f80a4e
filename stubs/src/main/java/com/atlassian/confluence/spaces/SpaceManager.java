// Stand-in for Confluence's space store: the spaces of the host's content file.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ListBuilder;
import com.atlassian.confluence.labels.Label;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SpaceManager {
    private final Map<String, Space> spaces;

    public SpaceManager(Map<String, Space> spaces) {
        this.spaces = spaces;
    }

    public Space getSpace(String key) {
        return key == null ? null : spaces.get(key);
    }

    public Collection<Space> getAllSpaces() {
        return spaces.values();
    }

    public ListBuilder<Space> getSpaces(SpacesQuery query) {
        List<Space> found = new ArrayList<Space>();
        for (Space space : spaces.values()) {
            for (Label label : query.getLabels()) {
                // Confluence's query can also narrow by permission, space type and status; here
                // only team labels count, and null labels are skipped.
                if (label != null && space.getTeamLabels().contains(label.getName())) {
                    found.add(space);
                    break;
                }
            }
        }
        return new ListBuilder<Space>(found);
    }
}
