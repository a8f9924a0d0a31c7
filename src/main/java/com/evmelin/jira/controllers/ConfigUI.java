/*
 * Serves the admin configuration page: GET renders it, and POST either saves a submitted token or
 * clears all stored settings before rendering it again. Both handlers first require a logged-in
 * system administrator, redirecting anyone else to the login page and returning without rendering.
 * Rendering puts the stored token, its issuer, its issue date and the last error into a template
 * model. In debug mode it also adds the secret, a test token signed with that secret, and the
 * decoded parts of the stored token.
 */
package com.evmelin.jira.controllers;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.evmelin.jira.PluginSettings;
import com.evmelin.jira.service.PagerDutyAuthService;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.util.Strings;

@Scanned
public class ConfigUI extends HttpServlet {

    @ComponentImport
    @Inject
    private UserManager userManager;

    @ComponentImport
    @Inject
    private LoginUriProvider loginUriProvider;

    @ComponentImport
    @Inject
    private TemplateRenderer renderer;

    @Inject
    private PluginSettings settings;

    @Inject
    private PagerDutyAuthService pagerDuty;

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        if (!userHasRight(req, resp)) {
            return;
        }
        renderConfigPage(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (!userHasRight(req, resp)) {
            return;
        }
        String token = req.getParameter("token");
        String delete = req.getParameter("delete");
        // Any delete parameter, even an empty one, clears the token, secret and last error, and
        // the submitted token is then ignored.
        if (delete != null) {
            settings.setAuthToken(null);
            settings.setSecret(null);
            settings.setLastError(null);
        } else {
            // The token, which is null if the field was absent, is handed to the auth service
            // before rendering, so the page below shows whatever settings that call left behind.
            pagerDuty.updateAuthToken(token);
        }
        renderConfigPage(req, resp);
    }

    private void renderConfigPage(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = new HashMap<>();
        model.put("lastError", settings.getLastError());
        model.put("timestamp", settings.getJwtIssueDate());
        model.put("domain", settings.getJwtIssuer());
        model.put("token", settings.getAuthToken());

        // Debug mode comes from a claim in the stored token, so it is true only when a decodable
        // token is stored; that keeps the decode calls below from receiving a null token.
        if (settings.isDebugMode()) {
            model.put("debug", true);
            model.put("secret", settings.getSecret());

            // Signed with the stored secret and issuer JIRA, the same checks the gateway servlet
            // applies, so this token can be used as its Bearer token for testing.
            String myToken = JWT.create()
                    .withIssuer("JIRA")
                    .sign(Algorithm.HMAC256(settings.getSecret()));
            model.put("generated", myToken);
            // The header and payload segments are base64url text; decoding them exposes their JSON
            // for inspection on the page.
            model.put("jwtheader", Strings.fromByteArray(Base64.decodeBase64(JWT.decode(settings.getAuthToken()).getHeader())));
            model.put("jwtpayload", Strings.fromByteArray(Base64.decodeBase64(JWT.decode(settings.getAuthToken()).getPayload())));
        }
        resp.setContentType("text/html;charset=utf-8");
        renderer.render("admin.vm", model, resp.getWriter());
    }

    private boolean userHasRight(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        UserKey remoteUserKey = userManager.getRemoteUserKey(request);
        if (remoteUserKey != null && userManager.isSystemAdmin(remoteUserKey)) {
            return true;
        }
        //Redirect to login if the user is not a logged-in system admin.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        URI uri = URI.create(builder.toString());
        response.sendRedirect(loginUriProvider.getLoginUri(uri).toASCIIString());
        return false;
    }
}
