// Stand-in for Confluence's label visibility: a personal label is seen by its owner alone.
package com.atlassian.confluence.labels;

import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.List;

public class LabelPermissionSupport {
    public static List<Label> filterVisibleLabels(List<Label> labels, User user, boolean includePersonal) {
        List<Label> visible = new ArrayList<Label>();
        for (Label label : labels) {
            if (label.getOwner() == null || (includePersonal && label.getOwner().equals(user.getName()))) {
                visible.add(label);
            }
        }
        return visible;
    }
}
