// Part of the stand-in host: atlassian-template-renderer's TemplateRenderer, rendering Velocity 1.7
// templates from the class path (the plug-in's resources).
package host;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public final class HostTemplates implements TemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();

    public HostTemplates() {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
        engine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.NullLogChute");
        engine.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        // Only the given map becomes the Velocity context, while atlassian-template-renderer's
        // Velocity renderer also adds the context items that plug-ins contribute.
        engine.mergeTemplate(templateName, "UTF-8", new VelocityContext(context), writer);
        writer.flush();
    }
}
