// Part of the stand-in host: what the host reads of the plug-in's atlassian-plugin.xml.
package host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Descriptor {
    String key;
    String i18nBundle;
    String restPath;
    String restVersion;
    final List<String> restPackages = new ArrayList<>();
    final List<Class<?>> entities = new ArrayList<>();
    final List<String> globalPermissions = new ArrayList<>();
    final List<Element> webActions = new ArrayList<>();
    final List<Element> webFragments = new ArrayList<>();

    static Descriptor read() throws Exception {
        Descriptor d = new Descriptor();
        Document doc;
        try (InputStream in = Host.class.getResourceAsStream("/atlassian-plugin.xml")) {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        Element root = doc.getDocumentElement();
        d.key = root.getAttribute("key");
        for (Element resource : elements(root, "resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                d.i18nBundle = resource.getAttribute("location").replace('/', '.');
            }
        }
        // Only the first rest module is read, and a descriptor without one throws here, whereas
        // Jira's plug-in system serves every rest module and needs none.
        Element rest = elements(root, "rest").get(0);
        d.restPath = rest.getAttribute("path");
        d.restVersion = rest.getAttribute("version");
        elements(rest, "package").forEach(it -> d.restPackages.add(it.getTextContent().trim()));
        for (Element entity : elements(root, "entity")) {
            d.entities.add(Class.forName(entity.getTextContent().trim()));
        }
        elements(root, "global-permission").forEach(it -> d.globalPermissions.add(it.getAttribute("key")));
        d.webActions.addAll(elements(root, "action"));
        d.webFragments.addAll(elements(root, "web-item"));
        d.webFragments.addAll(elements(root, "web-panel"));
        return d;
    }

    static List<Element> elements(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }
}
