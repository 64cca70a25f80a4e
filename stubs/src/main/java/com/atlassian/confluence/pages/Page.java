// Stand-in for Confluence's page or blog post: a line of the host's content file.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Page extends ContentEntityObject {
    private final String type;
    private final Space space;
    private final String title;
    private final Page parent;
    private final List<Page> children = new ArrayList<Page>();
    private final List<String> labels;
    private final int likes;
    private final String creator;
    private final Date lastModificationDate;
    private final String body;

    public Page(long id, String type, Space space, String title, Page parent, List<String> labels, int likes, String creator, Date lastModificationDate, String body) {
        super(id);
        this.type = type;
        this.space = space;
        this.title = title;
        this.parent = parent;
        this.labels = labels;
        this.likes = likes;
        this.creator = creator;
        this.lastModificationDate = lastModificationDate;
        this.body = body;
        // Unlike Confluence's Page, building one adds it to its parent's children and makes the
        // first top-level page of a space its home page.
        if (parent != null) {
            parent.children.add(this);
        } else if (space.getHomePage() == null && "page".equals(type)) {
            space.setHomePage(this);
        }
    }

    public String getType() {
        return type;
    }

    public Space getSpace() {
        return space;
    }

    public String getTitle() {
        return title;
    }

    public String getDisplayTitle() {
        return title;
    }

    public Page getParent() {
        return parent;
    }

    public List<Page> getChildren() {
        return children;
    }

    public List<String> getLabels() {
        return labels;
    }

    public int getLikes() {
        return likes;
    }

    public String getCreator() {
        return creator;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public String getBodyAsString() {
        return body;
    }

    public String getUrlPath() {
        try {
            // Blog post paths are dated by the last modification here; Confluence dates them by
            // the posting date.
            String date = "blogpost".equals(type) ? new SimpleDateFormat("yyyy/MM/dd/").format(lastModificationDate) : "";
            return "/display/" + space.getKey() + "/" + date + URLEncoder.encode(title, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
