// Stand-in for Confluence itself: reads a content file into the stand-in services, reads the plug-in's
// atlassian-plugin.xml, creates its macros, actions and servlet with their constructor arguments, and serves
// them with Jetty on localhost. Usage: Host CONTENT-FILE, with -Dport=N (default 8090).
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.beans.Introspector;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.inject.Named;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Host {
    private static final Pattern MACRO_CALL = Pattern.compile("\\{([\\w-]+)(?::([^}]*))?\\}");

    public final AccessModeService accessModeService = new AccessModeService();
    public final PluginLicenseManager licenseManager = new PluginLicenseManager();
    private final VelocityHelperService velocity = new VelocityHelperService();
    private final Map<String, ConfluenceUser> users = new HashMap<>();
    private final List<Object> components = new ArrayList<>();
    private final List<Class<?>> namedClasses = new ArrayList<>();
    private final Map<String, BaseMacro> macros = new HashMap<>();
    private final Map<String, Element> actions = new HashMap<>();
    private final PageManager pageManager;
    private final Server server = new Server();

    public Host(Path contentFile) throws Exception {
        Set<String> admins = new HashSet<>();
        Map<String, Space> spaces = new LinkedHashMap<>();
        List<Page> pages = new ArrayList<>();
        pageManager = new PageManager(pages);
        for (String line : Files.readAllLines(contentFile)) {
            String[] f = line.split("\t");
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            } else if (f[0].equals("user")) {
                users.put(f[1], new ConfluenceUser(f[1]));
                if (f[2].equals("admin")) {
                    admins.add(f[1]);
                }
            } else if (f[0].equals("space")) {
                spaces.put(f[1], new Space(f[1], f[2], list(f[3])));
            } else {
                Page parent = f[3].equals("-") ? null : pageManager.getPage(f[1], f[3]);
                pages.add(new Page(pages.size() + 1, f[0], spaces.get(f[1]), f[2], parent, list(f[4]), Integer.parseInt(f[5]), f[6],
                        new SimpleDateFormat("yyyy-MM-dd").parse(f[7]), f[8]));
            }
        }
        SpaceManager spaceManager = new SpaceManager(spaces);
        components.addAll(Arrays.asList(accessModeService, licenseManager, velocity, pageManager, spaceManager,
                new LabelManager(spaceManager), new LikeManager(), new SearchManager(pageManager), new PredefinedSearchBuilder(),
                new PermissionManager(admins)));
        loadPlugin();
    }

    private static List<String> list(String commaSeparated) {
        return commaSeparated.equals("-") ? Collections.<String>emptyList() : Arrays.asList(commaSeparated.split(","));
    }

    @SuppressWarnings("unchecked")
    private void loadPlugin() throws Exception {
        URL descriptor = Host.class.getResource("/atlassian-plugin.xml");
        Path classes = Paths.get(descriptor.toURI()).getParent();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Object file : files.filter(p -> p.toString().endsWith(".class")).toArray()) {
                String name = classes.relativize((Path) file).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, Host.class.getClassLoader());
                if (type.isAnnotationPresent(Named.class)) {
                    namedClasses.add(type);
                }
            }
        }
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor.openStream()).getDocumentElement();
        List<Class<?>> entities = new ArrayList<>();
        for (Element entity : elements(root, "entity")) {
            entities.add(Class.forName(entity.getTextContent().trim()));
        }
        components.add(new ActiveObjects(entities.toArray(new Class[0])));
        for (Element macro : elements(root, "macro")) {
            macros.put(macro.getAttribute("name"), (BaseMacro) create(Class.forName(macro.getAttribute("class"))));
        }
        for (Element action : elements(root, "action")) {
            actions.put(((Element) action.getParentNode()).getAttribute("namespace") + "/" + action.getAttribute("name") + ".action", action);
        }
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        for (Element servlet : elements(root, "servlet")) {
            Servlet instance = (Servlet) create(Class.forName(servlet.getAttribute("class")));
            context.addServlet(new ServletHolder(instance), "/plugins/servlet" + elements(servlet, "url-pattern").get(0).getTextContent().trim());
        }
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                serve(request, response);
            }
        }), "/");
        context.addFilter(new FilterHolder(new Filter() {
            public void init(FilterConfig config) {
            }

            public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
                HttpSession session = ((HttpServletRequest) request).getSession();
                // Anyone naming a known user in os_username is signed in for the session without a
                // password, whereas Confluence's login also checks os_password.
                String name = request.getParameter("os_username");
                if (users.containsKey(name)) {
                    session.setAttribute("user", users.get(name));
                }
                AuthenticatedUserThreadLocal.set((ConfluenceUser) session.getAttribute("user"));
                try {
                    chain.doFilter(request, response);
                } finally {
                    AuthenticatedUserThreadLocal.set(null);
                }
            }

            public void destroy() {
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> found = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    /** Creates a plug-in class through its public constructor, with the host's and the plug-in's components. */
    private Object create(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = component(constructor.getParameterTypes()[i]);
        }
        return constructor.newInstance(arguments);
    }

    private Object component(Class<?> type) throws Exception {
        Object found = existing(type);
        for (int i = 0; found == null && i < namedClasses.size(); i++) {
            if (type.isAssignableFrom(namedClasses.get(i))) {
                found = create(namedClasses.get(i));
                components.add(found);
            }
        }
        if (found == null) {
            throw new IllegalStateException("No component for " + type.getName());
        }
        return found;
    }

    private Object existing(Class<?> type) {
        for (Object component : components) {
            if (type.isInstance(component)) {
                return component;
            }
        }
        return null;
    }

    private void serve(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI();
        // A page is found only by the /display path that getUrlPath gives; Confluence also serves
        // pages by id through viewpage.action.
        Page page = pageManager.getAllPages().stream().filter(p -> p.getUrlPath().equals(path)).findFirst().orElse(null);
        response.setContentType("text/html;charset=UTF-8");
        try {
            if (page != null) {
                response.getWriter().write(renderPage(page));
            } else if (actions.containsKey(path)) {
                runAction(actions.get(path), request, response);
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (Exception e) {
            // Any failure answers 500 with just the exception message as the body, not
            // Confluence's error page.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(String.valueOf(e.getMessage()));
        }
    }

    private String renderPage(Page page) {
        String title = StringEscapeUtils.escapeHtml(page.getTitle());
        String userName = AuthenticatedUserThreadLocal.getUsername();
        StringBuilder html = new StringBuilder("<html><head><meta name=\"ajs-remote-user\" content=\"")
                .append(userName == null ? "" : StringEscapeUtils.escapeHtml(userName))
                .append("\"><title>").append(title).append("</title></head><body><h1>").append(title).append("</h1>\n");
        String body = page.getBodyAsString();
        Matcher call = MACRO_CALL.matcher(body);
        int end = 0;
        while (call.find()) {
            // Page text outside macro calls is only HTML-escaped, so wiki markup shows as typed,
            // where Confluence would render it.
            html.append(StringEscapeUtils.escapeHtml(body.substring(end, call.start())));
            BaseMacro macro = macros.get(call.group(1));
            // A call to a macro the descriptor does not declare is dropped silently; Confluence
            // shows an unknown-macro error in its place.
            if (macro != null) {
                Map<String, String> parameters = new HashMap<>();
                for (String parameter : call.group(2) == null ? new String[0] : call.group(2).split("\\|")) {
                    String[] keyValue = parameter.split("=", 2);
                    parameters.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
                }
                try {
                    // The body is always null because this host reads no macro bodies, unlike
                    // Confluence, which passes the text between a body macro's tags.
                    html.append(macro.execute(parameters, null, new PageContext(page)));
                } catch (MacroException e) {
                    // The message is written inline as escaped text; Confluence shows a macro
                    // failure in an error panel.
                    html.append(StringEscapeUtils.escapeHtml(e.getMessage()));
                }
            }
            end = call.end();
        }
        return html.append(StringEscapeUtils.escapeHtml(body.substring(end))).append("\n</body></html>").toString();
    }

    /** Request parameters go through the action's setters, components through setters of their type, then the result's view. */
    private void runAction(Element config, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Object action = create(Class.forName(config.getAttribute("class")));
        for (Method setter : action.getClass().getMethods()) {
            if (!setter.getName().startsWith("set") || setter.getParameterCount() != 1) {
                continue;
            }
            Class<?> type = setter.getParameterTypes()[0];
            String value = request.getParameter(Introspector.decapitalize(setter.getName().substring(3)));
            Object component = existing(type);
            // Only String and boolean setters take request values; other types get a matching
            // component or nothing, while Confluence's actions also convert numbers and more.
            if (type == String.class && value != null) {
                setter.invoke(action, value);
            } else if (type == boolean.class && value != null) {
                setter.invoke(action, Boolean.parseBoolean(value));
            } else if (component != null) {
                setter.invoke(action, component);
            }
        }
        String result = ((ConfluenceActionSupport) action).execute();
        for (Element view : elements(config, "result")) {
            if (view.getAttribute("name").equals(result)) {
                Map<String, Object> context = velocity.createDefaultVelocityContext();
                // The template sees only the action; Confluence's view context also supplies its
                // standard helper objects.
                context.put("action", action);
                response.getWriter().write(velocity.getRenderedTemplate(view.getTextContent().trim().substring(1), context));
            }
        }
    }

    public int start(int port) throws Exception {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.start();
        return connector.getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(Paths.get(args[0]));
        System.out.println("Serving on http://localhost:" + host.start(Integer.getInteger("port", 8090)) + "/");
        host.server.join();
    }
}
