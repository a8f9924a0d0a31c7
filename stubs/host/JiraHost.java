// The host example, a stand-in for Jira itself and not the real host: it seeds an in-memory Jira, starts the
// remote service's stand-in, builds the plug-in's Spring context beside the host services, serves the servlets
// and the issue page's web panel that atlassian-plugin.xml declares, and logs users in by HTTP Basic.
package host;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserDetails;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.opensymphony.workflow.loader.WorkflowLoader;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JiraHost {

    public final EventPublisher eventPublisher = new EventPublisher();
    public final IssueService issueService;
    public final RemoteService remoteService;
    private final TemplateRenderer renderer = new TemplateRenderer();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final Server server;

    public static void main(String[] args) throws Exception {
        JiraHost host = new JiraHost(args.length > 0 ? Integer.parseInt(args[0]) : 2990, args.length > 1 ? Integer.parseInt(args[1]) : 2991);
        System.out.println("Jira: " + host.getUrl() + " (users admin/admin and user/user)");
        System.out.println("Account token: " + host.remoteService.getAccountToken());
    }

    public JiraHost(int port, int remotePort) throws Exception {
        remoteService = new RemoteService(remotePort);
        // One workflow, read from workflow.xml, serves every project and issue type, unlike Jira,
        // where schemes assign workflows per project.
        WorkflowManager workflowManager = new WorkflowManager(new JiraWorkflow(WorkflowLoader.load(JiraHost.class.getResourceAsStream("workflow.xml")),
                Arrays.asList(new Status("1", "Open"), new Status("3", "In Progress"), new Status("5", "Resolved"))));
        List<IssueType> issueTypes = Arrays.asList(new IssueType("1", "Bug", "A problem which impairs the product.", false),
                new IssueType("3", "Task", "A task that needs to be done.", false));
        ProjectManager projectManager = new ProjectManager(new Project(10000L, "OPS", "Operations", "http://example.com/ops", issueTypes),
                new Project(10001L, "WEB", "Website", "http://example.com/web", issueTypes.subList(0, 1)));
        issueService = new IssueService(projectManager, workflowManager, eventPublisher);
        addUser("admin", "Administrator", "jira-administrators");
        addUser("user", "Plain User", "jira-users");

        ConfigurableListableBeanFactory hostServices = context.getBeanFactory();
        hostServices.registerSingleton("pluginSettingsFactory", new PluginSettingsFactory());
        hostServices.registerSingleton("salUserManager", new com.atlassian.sal.api.user.UserManager());
        hostServices.registerSingleton("loginUriProvider", new LoginUriProvider());
        hostServices.registerSingleton("templateRenderer", renderer);
        hostServices.registerSingleton("eventPublisher", eventPublisher);
        hostServices.registerSingleton("projectManager", projectManager);
        hostServices.registerSingleton("workflowManager", workflowManager);
        hostServices.registerSingleton("issueService", issueService);
        context.scan("com.evmelin.jira");
        context.refresh();

        Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(JiraHost.class.getResourceAsStream("/atlassian-plugin.xml"));
        ServletContextHandler handler = new ServletContextHandler();
        NodeList servlets = descriptor.getElementsByTagName("servlet");
        for (int i = 0; i < servlets.getLength(); i++) {
            Element servlet = (Element) servlets.item(i);
            // Only the first url-pattern of each servlet element is mounted under
            // /plugins/servlet; Jira maps every pattern the module declares.
            handler.addServlet(new ServletHolder((Servlet) create(servlet.getAttribute("class"))),
                    "/plugins/servlet" + servlet.getElementsByTagName("url-pattern").item(0).getTextContent());
        }
        // Only the first web-panel, with its first context-provider and resource, is loaded; Jira
        // loads every module in atlassian-plugin.xml.
        Element panel = (Element) descriptor.getElementsByTagName("web-panel").item(0);
        AbstractJiraContextProvider provider = (AbstractJiraContextProvider) create(((Element) panel.getElementsByTagName("context-provider").item(0)).getAttribute("class"));
        String template = ((Element) panel.getElementsByTagName("resource").item(0)).getAttribute("location");
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
                MutableIssue issue = issueService.getIssue(user, request.getPathInfo().substring(1)).getIssue();
                if (user == null) {
                    response.setHeader("WWW-Authenticate", "Basic realm=\"Jira\"");
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                } else if (issue == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                } else {
                    Map<String, Object> panelContext = new HashMap<String, Object>();
                    panelContext.put("helper", new JiraHelper(Collections.<String, Object>singletonMap("issue", issue)));
                    response.setContentType("text/html;charset=utf-8");
                    PrintWriter page = response.getWriter();
                    // The issue page shows only the key, the status and this one panel, far less
                    // than Jira's issue view.
                    page.print("<html><body><h1>" + issue.getKey() + "</h1><p>Status: " + issue.getStatus().getName() + "</p>");
                    renderer.render(template, provider.getContextMap(panelContext), page);
                    page.print("</body></html>");
                }
            }
        }), "/browse/*");

        HandlerWrapper basicLogin = new HandlerWrapper() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
                // Each request sets or clears the thread's user from HTTP Basic alone, so a
                // request without valid credentials runs anonymously; Jira also logs users in
                // through its login form and sessions.
                ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(basicUser(request.getHeader("Authorization")));
                super.handle(target, baseRequest, request, response);
            }
        };
        basicLogin.setHandler(handler);
        server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(basicLogin);
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
        context.close();
        remoteService.stop();
    }

    private Object create(String className) throws ClassNotFoundException {
        return context.getAutowireCapableBeanFactory().createBean(Class.forName(className));
    }

    private void addUser(String name, String displayName, String groupName) {
        UserManager users = ComponentAccessor.getUserManager();
        ComponentAccessor.getUserUtil().addUserToGroup(users.createGroup(groupName), users.createUser(new UserDetails(name, displayName)));
        // Passwords sit in a plain map and equal the user name, which gives main's admin/admin and
        // user/user; Jira keeps credentials in its user directory.
        passwords.put(name, name);
    }

    private ApplicationUser basicUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.decodeBase64(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        boolean known = credentials.length == 2 && credentials[1].equals(passwords.get(credentials[0]));
        return known ? ComponentAccessor.getUserManager().getUserByName(credentials[0]) : null;
    }
}
