/*
 * Integration tests that drive one JiraHost over HTTP. They cover a config servlet where an admin
 * connects with a remote service's JWT account token, a gateway servlet that the remote service
 * calls with a JIRA-signed bearer token to read projects and to create or move issues, the
 * forwarding of status changes, and a panel on the issue page. The host is built once for the
 * class and stopped after it. Each test first reconnects through the config page, so a test that
 * disconnects or breaks the link does not affect the next. Helpers return response bodies as text.
 */
package com.evmelin.jira;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.user.ApplicationUser;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.google.gson.Gson;
import host.JiraHost;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ofbiz.core.entity.GenericDelegator;
import org.ofbiz.core.entity.GenericValue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PluginJobsTest {

    /**
     * Both paths are relative to host.getUrl(). CONFIG takes admin form posts, and GATEWAY takes
     * JSON posts with a bearer token.
     */
    private static final String CONFIG = "/plugins/servlet/pagerduty/config";
    private static final String GATEWAY = "/plugins/servlet/pagerduty/gateway";

    private static JiraHost host;

    @BeforeClass
    public static void start() throws Exception {
        // Built once for the whole class, so issues, users and stored configuration carry over
        // from one test to the next.
        host = new JiraHost(0, 0);
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    @Before
    public void connect() throws IOException {
        // Re-posts the account token before every test, because some tests delete it or replace it
        // with a bad one. Once connected, the page shows the remote service's URL as the domain.
        assertTrue(configPage("token=" + host.remoteService.getAccountToken()).contains("<th>Domain</th><td>" + host.remoteService.getUrl()));
    }

    @Test
    public void adminSeesTheTokenAndItsDebugDetails() throws IOException {
        // A null form sends no body, so the request is a GET and only reads the page.
        String page = configPage(null);
        // Both values are JWTs, and a JWT's base64url-encoded JSON header begins with ey.
        assertTrue(page.contains("<th>Token</th><td>ey") && page.contains("<th>Generated JIRA token</th><td>ey"));
    }

    @Test
    public void connectSendsAJiraTokenSignedWithTheStoredSecret() throws Exception {
        // The page prints the stored secret as word characters, and this test captures it.
        Matcher secret = Pattern.compile("<th>Secret</th><td>(\\w+)</td>").matcher(configPage(null));
        assertTrue(secret.find());
        // verify throws on a wrong signature or issuer, which fails the test, so no assert is
        // needed.
        JWT.require(Algorithm.HMAC256(secret.group(1))).withIssuer("JIRA").build().verify(host.remoteService.getJiraToken());
    }

    @Test
    public void disconnectClearsTheToken() throws IOException {
        // After delete the token cell is empty. The next @Before connects again.
        assertTrue(configPage("delete=true").contains("<th>Token</th><td></td>"));
    }

    @Test
    public void gatewayReadsProjectsAndIssueTypes() throws IOException {
        assertEquals("{\"message\":\"ok\"}", gateway("/info", null));
        // The gateway root answers with the literal text null rather than an error status.
        assertEquals("null", gateway("", null));
        assertTrue(gateway("/projects", null).contains("\"key\":\"OPS\""));
        String issueTypes = gateway("/projects/10001/statuses", null);
        // Each issue type comes with its statuses as id and name pairs.
        assertTrue(issueTypes.contains("\"name\":\"Bug\"") && issueTypes.contains("{\"id\":\"3\",\"name\":\"In Progress\"}"));
    }

    @Test
    public void createIssueAsThePagerDutyUser() throws IOException {
        // The request asks for status 3, and the reply's statusId confirms that the issue reached
        // it.
        assertEquals("3", createIssue("OPS", "Disk full", "3").get("statusId"));
        // Issues are created as the PagerDuty user. That user must exist afterwards, be a member
        // of jira-administrators, and have an avatar 260 pixels wide.
        ApplicationUser pagerDuty = ComponentAccessor.getUserManager().getUserByName("PagerDuty");
        assertTrue(ComponentAccessor.getUserManager().getGroup("jira-administrators").getMembers().contains("PagerDuty"));
        assertEquals(260, ComponentAccessor.getAvatarService().getAvatar(pagerDuty, pagerDuty).getImage().getWidth());
    }

    @Test
    public void changeIssueStatus() throws IOException {
        String key = createIssue("OPS", "Disk full", "3").get("key");
        // The gateway's reply is ignored. The move from 3 to 5 is checked through the issue
        // service directly.
        gateway("/issues/" + key + "/status", "{\"statusId\":\"5\"}");
        assertEquals("5", host.issueService.getIssue(null, key).getIssue().getStatusId());
    }

    @Test
    public void statusChangeReachesTheRemoteService() throws IOException {
        String key = createIssue("WEB", "Site down", "3").get("key");
        // Creating straight into status 3 moves the issue on from its initial status 1, which must
        // yield exactly one update for that key.
        List<Map<String, String>> updates = host.remoteService.getUpdates(key);
        assertEquals(1, updates.size());
        assertEquals("1", updates.get(0).get("oldStatusId"));
        assertEquals("3", updates.get(0).get("newStatusId"));
    }

    @Test
    public void issuePageShowsTheSidebar() throws IOException {
        String key = createIssue("OPS", "Disk full", "3").get("key");
        // &rarr; is the HTML arrow entity between the old and new status ids.
        assertTrue(browse(key).contains("Incident status changes of " + key + ":</p><ul><li>status 1 &rarr; 3</li>"));
    }

    // configuration page

    @Test
    public void configPageErrors() throws Exception {
        // A plain user is not an admin. Redirects are not followed, so the 302 to the login page
        // is seen as it is.
        HttpURLConnection plainUser = call(CONFIG, basic("user"), null);
        assertEquals(302, plainUser.getResponseCode());
        // The login destination is the full config URL, URL-encoded as UTF-8.
        assertEquals(host.getUrl() + "/login.jsp?os_destination=" + URLEncoder.encode(host.getUrl() + CONFIG, "UTF-8"), plainUser.getHeaderField("Location"));
        // An empty token is reported with the JWT parser's message about the three dot-separated
        // parts.
        assertTrue(configPage("token=").contains("Last error: failed to connect to PagerDuty.\nThe token was expected to have 3 parts"));
        String remote = host.remoteService.getUrl();
        // A null issuer leaves iss out of the token, so it is rejected as invalid before any
        // connection is attempted.
        assertTrue(configPage("token=" + token(null, remote)).contains("Last error: invalid token. iss must not be empty"));
        // Issuer x and a live URL pass validation, but the remote service refuses the token.
        assertTrue(configPage("token=" + token("x", remote)).contains("Last error: account token refused: "));
        // closedUrl points at a port with no listener, so connecting is refused.
        assertTrue(configPage("token=" + token("x", closedUrl())).contains("Last error: failed to connect to PagerDuty.\nConnection refused"));
    }

    // gateway

    @Test
    public void gatewayRefusesAWrongBearer() throws Exception {
        // First case: no Authorization header at all.
        assertEquals(401, call(GATEWAY + "/info", null, null).getResponseCode());
        // Second case: the right issuer, but signed with a different secret.
        String forged = JWT.create().withIssuer("JIRA").sign(Algorithm.HMAC256("another secret"));
        assertEquals(401, call(GATEWAY + "/info", "Bearer " + forged, null).getResponseCode());
        // Third case: the genuine token after a disconnect. @Before reconnects for the next test.
        configPage("delete=true");
        assertEquals(401, call(GATEWAY + "/info", "Bearer " + host.remoteService.getJiraToken(), null).getResponseCode());
    }

    @Test
    public void createIssueErrorsAreMessages() throws IOException {
        // Failures come back as a message field instead of an issue reference.
        assertEquals("project NOPE not found", createIssue("NOPE", "Disk full", "1").get("message"));
        // Blank summary: the message keeps a trailing space.
        assertEquals("You must specify a summary of the issue. ", createIssue("OPS", "", "1").get("message"));
        // Status 5 cannot be requested at creation, although changeIssueStatus reaches it from 3.
        assertEquals("JIRA Does not allow direct status change to requested state", createIssue("OPS", "Disk full", "5").get("message"));
    }

    // listener and panel

    @Test
    public void noUpdateWhenTheStatusDidNotChange() throws IOException {
        String key = createIssue("OPS", "Disk full", "1").get("key");
        // A change log is built by hand and published for an issue still in its initial status 1.
        // No update may reach the remote service.
        GenericValue changeLog = new GenericDelegator().create("ChangeGroup", Collections.singletonMap("id", 1L));
        host.eventPublisher.publish(new IssueEvent(host.issueService.getIssue(null, key).getIssue(), changeLog));
        assertEquals(0, host.remoteService.getUpdates(key).size());
    }

    @Test
    public void panelSaysWhenTheServiceIsDown() throws IOException {
        String key = createIssue("OPS", "Disk full", "1").get("key");
        // Reconnecting to a closed port makes the panel's lookup fail, and the page must then show
        // a notice.
        configPage("token=" + token("x", closedUrl()));
        assertTrue(browse(key).contains("PagerDuty is unavailable."));
    }

    private static Map<String, String> createIssue(String project, String summary, String statusId) throws IOException {
        // The JSON is built by concatenation, so the arguments must not contain quotes or
        // backslashes. The issue type is always 1.
        String json = "{\"projectKey\":\"" + project + "\",\"summary\":\"" + summary + "\",\"issueTypeId\":\"1\",\"issueStatusId\":\"" + statusId + "\"}";
        // Gson fills a raw Map. The values read here are JSON strings, so get returns strings.
        return new Gson().fromJson(gateway("/issues", json), Map.class);
    }

    private static String gateway(String path, String json) throws IOException {
        // Authenticates with the JIRA token that the remote service was given on connect, just as
        // that service would.
        return text(call(GATEWAY + path, "Bearer " + host.remoteService.getJiraToken(), json));
    }

    private static String configPage(String form) throws IOException {
        return text(call(CONFIG, basic("admin"), form));
    }

    private static String browse(String issueKey) throws IOException {
        return text(call("/browse/" + issueKey, basic("user"), null));
    }

    private static String basic(String user) {
        // The password equals the user name, so admin sends admin:admin base64-encoded.
        return "Basic " + Base64.encodeBase64String((user + ":" + user).getBytes(StandardCharsets.UTF_8));
    }

    private static String token(String issuer, String serverUrl) throws IOException {
        // Signed with the fixed secret another secret. A null issuer omits iss, and serverUrl
        // becomes the server.url claim.
        return JWT.create().withIssuer(issuer).withIssuedAt(new Date()).withClaim("server.url", serverUrl).sign(Algorithm.HMAC256("another secret"));
    }

    private static String closedUrl() throws IOException {
        // Binds any free port and then closes the socket, so the returned URL has no listener
        // behind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort();
        }
    }

    private static HttpURLConnection call(String path, String authorization, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(host.getUrl() + path).openConnection();
        // Keeps 3xx responses visible, because configPageErrors asserts a 302 and its Location.
        connection.setInstanceFollowRedirects(false);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (body != null) {
            // setDoOutput switches HttpURLConnection to POST, so only calls with a body are posts.
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String text(HttpURLConnection connection) throws IOException {
        // For status 400 and above, getInputStream throws, so the body is read from the error
        // stream instead.
        InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return IOUtils.toString(body, StandardCharsets.UTF_8);
    }
}
