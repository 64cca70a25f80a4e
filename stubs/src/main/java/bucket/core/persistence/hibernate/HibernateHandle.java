// Stand-in for Confluence's handle of a stored object: the id of the page a search hit stands for.
package bucket.core.persistence.hibernate;

import com.atlassian.bonnie.Handle;

public class HibernateHandle implements Handle {
    private final long id;

    /**
     * Unlike Confluence's HibernateHandle, which also carries the class name, this one holds only
     * the id.
     */
    public HibernateHandle(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
