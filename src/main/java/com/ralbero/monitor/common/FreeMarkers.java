/*
 * Renders a FreeMarker template given as a string against a model, with one static Configuration
 * shared by every call.
 */
package com.ralbero.monitor.common;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.Map;

public class FreeMarkers {
    private static final Configuration CONFIGURATION = new Configuration(Configuration.VERSION_2_3_34);

    /**
     * 用model渲染模板字符串，失败时抛出非受检异常
     */
    public static String renderString(String templateString, Map<String, ?> model) {
        try {
            StringWriter result = new StringWriter();
            // The template is parsed again on each call. Parse errors and render errors both land
            // in the catch below and come back as a RuntimeException.
            new Template("template", templateString, CONFIGURATION).process(model, result);
            return result.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
