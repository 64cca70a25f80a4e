// Stand-in for the ActiveObjects marker of a transactional service; the stand-in database commits each statement.
package com.atlassian.activeobjects.tx;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Transactional {
}
