/*
 * Stores the plugin's global settings (the auth token, the shared secret and the last error) in
 * Jira's plugin settings store. It also derives remote endpoint URLs and display values from
 * claims inside the stored token. Claims are read by decoding the token without checking its
 * signature. Each claim lookup returns an empty claim when no token is stored or the token cannot
 * be decoded, so the URL getters fall back to defaults. Every getter re-reads the store, so a
 * token saved through the admin page is seen on the very next call.
 */
package com.evmelin.jira;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.impl.NullClaim;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Date;

import javax.inject.Inject;
import javax.inject.Named;

@Named("PluginSettings")
public class PluginSettings {
    private static final String DEFAULT_PD_SERVER = "https://app.evmelin.com";
    private static final String DEFAULT_PD_SERVER_TEST = "http://app.pagerduty.net";

    private static final String POST_AUTH_TOKEN_URL = "/jira_server_auth/token";

    private static final String POST_JIRA_SERVER_WEBHOOK = "/jira_server_webhooks/issue_update";

    private static final String JIRA_SIDEBAR_FRAME_URL = "/jira_server_views/issue_sidebar";

    /**
     * Keys for the only three values kept in the settings store; token claims are never stored
     * separately but re-read from the token on each call.
     */
    private static final String AUTH_TOKEN = "pd.token";
    private static final String LAST_ERROR = "lasterror";
    private static final String SECRET = "secret";

    @ComponentImport
    private PluginSettingsFactory pluginSettingsFactory;

    @Inject
    public PluginSettings(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        // Global rather than per-project settings; the field is declared further down, and every
        // getter and setter goes through it.
        settings = pluginSettingsFactory.createGlobalSettings();
    }

    private com.atlassian.sal.api.pluginsettings.PluginSettings  settings;

    public String getSecret() {
        return get(SECRET);
    }

    public void setSecret(String secret) {
        set(SECRET, secret);
    }

    public String getAuthToken() {
        return get(AUTH_TOKEN);
    }

    public void setAuthToken(String authToken) {
        set(AUTH_TOKEN, authToken);
    }

    public String getLastError() {
        return get(LAST_ERROR);
    }

    public void setLastError(String val) {
        set(LAST_ERROR, val);
    }

    public String getFrameUrl() {
        // When the token lacks a frame.url claim, getClaim yields an empty claim whose asString is
        // null, so the default is built from the server URL plus the sidebar path.
        String res = getClaim("frame.url").asString();
        if (res == null) {
            res = getPagerDutyServerUrl() + JIRA_SIDEBAR_FRAME_URL;
        }
        return res;
    }
 
    public String getPagerDutyServerUrl() {
        String res = getClaim("server.url").asString();
        if (res == null) {
            // no server URL in the token: choose the default by environment
            String jiraEnv = System.getenv().get("PD_JIRA_ENV");
            // Only the exact value test selects the test server; an unset variable or any other
            // value keeps the production default.
            if ("test".equals(jiraEnv)) {
                res = DEFAULT_PD_SERVER_TEST;
            } else {
                res = DEFAULT_PD_SERVER;
            }
        }
        return res;
    }

    public String getAuthTokenUrl() {
        return getPagerDutyServerUrl() + POST_AUTH_TOKEN_URL;
    }


    public String getWebhookUrl() {
        return getPagerDutyServerUrl() + POST_JIRA_SERVER_WEBHOOK;
    }

    public String getJwtIssuer() {
        return getClaim("iss").asString();
    }

    public String getJwtIssueDate() {
        // The library turns the numeric iat seconds into a Date; with no token or no iat the Date
        // is null and this method returns null.
        Date iat = getClaim("iat").asDate();
        if (iat != null) {
            return iat.toString();
        }
        return null;
    }

    public boolean isDebugMode() {
        // asBoolean gives null for a missing or non-boolean claim; comparing against TRUE turns
        // that into false instead of an unboxing error.
        return Boolean.TRUE.equals(getClaim("debug").asBoolean());
    }

    private String get(String name) {
        // The cast holds because set only ever stores strings.
        return (String) settings.get(name);
    }

    private void set(String name, String value) {
        settings.put(name, value);
    }

    private Claim getClaim(String name) {
        String token = (String) settings.get(AUTH_TOKEN);
        if (token != null) {
            try {
                // decode only parses the token and does not check its signature, so claims come
                // from whatever token was saved.
                DecodedJWT decode = JWT.decode(token);
                return decode.getClaim(name);
            } catch (JWTDecodeException e) {
                // A malformed token is treated like no token: every claim reads as empty and
                // callers use their defaults.
                return new NullClaim();
            }
        }
        return new NullClaim();

    }
}
