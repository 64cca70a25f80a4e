// Stand-in for the marker of a host component that a plug-in imports.
package com.atlassian.plugin.spring.scanner.annotation.imports;

public @interface ComponentImport {
}
