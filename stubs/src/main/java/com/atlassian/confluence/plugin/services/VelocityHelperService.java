// Stand-in for Confluence's Velocity service: renders templates from the class path with Velocity 1.7.
package com.atlassian.confluence.plugin.services;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class VelocityHelperService {
    private final VelocityEngine engine;

    public VelocityHelperService() {
        Properties properties = new Properties();
        properties.setProperty("resource.loader", "class");
        properties.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        engine = new VelocityEngine(properties);
    }

    /**
     * Returns an empty map; Confluence's default context already holds its standard helper
     * objects.
     */
    public Map<String, Object> createDefaultVelocityContext() {
        return new HashMap<String, Object>();
    }

    public String getRenderedTemplate(String templateName, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        engine.mergeTemplate(templateName, "UTF-8", new VelocityContext(context), writer);
        return writer.toString();
    }
}
