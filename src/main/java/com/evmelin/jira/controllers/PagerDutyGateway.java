/*
 * Exposes a small JSON API over Jira data, authenticated by a bearer token that must be an
 * HMAC-SHA256 JWT with issuer JIRA signed with the stored secret. service handles every HTTP
 * method: it authorizes, routes the path through process to the Jira data accessor, and writes the
 * result with Gson. A failed authorization ends with 401 and the error message as plain text.
 * Access and JSON parsing errors become a 500 carrying an error object. Paths that no route
 * matches produce 200 with the JSON text null.
 */
package com.evmelin.jira.controllers;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evmelin.jira.PluginSettings;
import com.evmelin.jira.dto.ChangeIssueStatusArguments;
import com.evmelin.jira.dto.CreateIssueArguments;
import com.evmelin.jira.dto.ErrorDto;
import com.evmelin.jira.dto.JiraInfo;
import com.evmelin.jira.service.JIRADataAccessor;
import com.evmelin.jira.service.PagerDutyAccessException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Scanned
public class PagerDutyGateway extends HttpServlet {

    private PluginSettings settings;
    private JIRADataAccessor jiraDataAccessor;

    /**
     * Gson is thread-safe, so this one instance serves all concurrent requests.
     */
    private Gson gson = new Gson();

    @Inject
    public PagerDutyGateway(PluginSettings settings, JIRADataAccessor jiraDataAccessor) {
        this.settings = settings;
        this.jiraDataAccessor = jiraDataAccessor;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // On failure authorize has already set 401, so nothing more is written here.
        if(authorize(request, response)) {
            Object result = null;
            try {
                result = process(request, response);
                // Reached only if process returns; exceptions other than the two caught below
                // reach the container without this JSON body.
                response.setStatus(HttpServletResponse.SC_OK);
            } catch (PagerDutyAccessException e) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                ErrorDto errorDto = new ErrorDto();
                errorDto.setMessage(e.getMessage());
                result = errorDto;
            } catch (JsonSyntaxException e) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                ErrorDto errorDto = new ErrorDto();
                errorDto.setMessage("JSON syntax error " + e.getMessage());
                result = errorDto;
            }
            String json = gson.toJson(result);
            response.getWriter().print(json);
        }
    }

    private Object process(HttpServletRequest request, HttpServletResponse response) throws PagerDutyAccessException, IOException {
        String method = request.getMethod();
        // A request to the servlet root has no path info; the empty string matches no route and
        // gives a null result.
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        Object result = null;
        // Routes are tested one after another rather than exclusively, but no two patterns match
        // the same path, so at most one sets the result; the first three routes answer any HTTP
        // method.
        if ("/projects".equals(path)) {
            result = jiraDataAccessor.getProjects();
        }
        if ("/info".equals(path)) {
            JiraInfo jiraInfo = new JiraInfo();
            jiraInfo.setMessage("ok");
            result = jiraInfo;
        }
        // Both suffixes call getIssueTypes; for example, /projects/ABC/statuses gives project key
        // ABC. Because matches() must cover the whole path, the lazy group still spans slashes, so
        // /projects/A/B/issuetypes gives A/B.
        Matcher matcher = Pattern.compile("^/projects/(.*?)/(issuetypes|statuses)$").matcher(path);
        if (matcher.matches()) {
            result = jiraDataAccessor.getIssueTypes(matcher.group(1));

        }
        if ("POST".equals(method) && "/issues".equals(path)) {
            // Gson returns null for an empty body, which is rejected here and reported as a 500.
            CreateIssueArguments createIssueArguments = gson.fromJson(request.getReader(), CreateIssueArguments.class);
            if (createIssueArguments == null) {
                throw new PagerDutyAccessException("null is not allowed");
            }
            result = jiraDataAccessor.createIssue(createIssueArguments);
        }
        // For example, /issues/ABC-12/status captures ABC-12; without a trailing $ the pattern
        // still has to cover the whole path, because matches() is used.
        matcher = Pattern.compile("^/issues/(.*?)/status").matcher(path);
        if ("POST".equals(method) && matcher.matches()) {
            ChangeIssueStatusArguments changeIssueStatusArguments = gson.fromJson(request.getReader(), ChangeIssueStatusArguments.class);
            if (changeIssueStatusArguments == null) {
                throw new PagerDutyAccessException("null is not allowed");
            }

            result = jiraDataAccessor.updateIssueStatus(matcher.group(1), changeIssueStatusArguments.getStatusId());
        }
        return result;
    }

    private boolean authorize(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String authorization = request.getHeader("Authorization");
        if (authorization == null) {
            authorization = "";
        }
        authorization = authorization.trim();
        // A missing header was turned into an empty string above, so it fails here with 401 and an
        // empty body.
        if (!authorization.startsWith("Bearer ")) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }
        // 7 is the length of "Bearer "; for example, "Bearer abc.def.ghi" leaves abc.def.ghi.
        authorization = authorization.substring(7);
        try {
            Algorithm algorithm = Algorithm.HMAC256(settings.getSecret());
            // The token must verify against the stored secret and carry issuer JIRA; the library
            // also checks expiry claims when they are present.
            JWTVerifier verifier = JWT.require(algorithm)
                    .withIssuer("JIRA")
                    .build();
            verifier.verify(authorization);
            return true;
        } catch (UnsupportedEncodingException exception){
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.getWriter().print(exception.getMessage());
            return false;
        } catch (JWTVerificationException | IllegalArgumentException exception){
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.getWriter().print(exception.getMessage());
            return false;
        }
    }
}
