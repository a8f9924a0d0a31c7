/*
 * Sends HTTP requests from the plugin to PagerDuty. postAuthToken and postIssueStatusUpdate
 * serialise their payload to JSON and POST it to URLs read from PluginSettings, with the stored
 * auth token as bearer token. getSidebarHtml fetches a page body with GET. post reads the reply,
 * whether success or error, as a flat JSON object of strings and turns non-200 replies into
 * PagerDutyAccessException.
 */
package com.evmelin.jira.service;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.evmelin.jira.PluginSettings;
import com.evmelin.jira.dto.IssueStatusUpdateDto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;

@Named("PagerDutyRequestService")
public class PagerDutyRequestService {

    private PluginSettings settings;

    @Inject
    public PagerDutyRequestService(PluginSettings settings) {
        this.settings = settings;
    }

    public void postAuthToken(String token) throws PagerDutyAccessException, IOException {
        // Sent as the JSON body {"token": token} to the configured auth-token URL.
        Map<String,String> data = Collections.singletonMap("token", token);
        post(settings.getAuthTokenUrl(), data);
    }

    public void postIssueStatusUpdate(IssueStatusUpdateDto statusUpdate) throws PagerDutyAccessException, IOException {
        post(settings.getWebhookUrl(), statusUpdate);
    }

    /**
     * Any IOException, including an error status that makes getInputStream throw, gives a fixed
     * unavailable message instead of the page.
     */
    public String getSidebarHtml(String frameUrl) {
        try {
            return get(frameUrl);
        }  catch (IOException e) {
            return "PagerDuty is unavailable.";
        }
    }

    private String get(String urlPath) throws IOException {
        URL url = new URL(urlPath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("GET");
            return IOUtils.toString(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Returns the reply parsed as a map of strings; a body that does not parse as that type is
     * reported as an invalid response.
     */
    private Map<String, String> post(String urlPath, Object data) throws PagerDutyAccessException, IOException {
        Gson gson = new Gson();
        String json = gson.toJson(data);
        URL url = new URL(urlPath);
        System.out.println("request to " + url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + settings.getAuthToken());

            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(json.getBytes("UTF-8"));
            outputStream.close();

            // error responses are read from the error stream
            InputStream is = null;
            try {
                is = conn.getInputStream();
            } catch (IOException ioe) {
                is = conn.getErrorStream();
            }

            // When neither stream is available the reply is treated as an empty object, as is an
            // empty body below, so parsing gets "{}" instead of nothing.
            if (is == null) {
                is = new ByteArrayInputStream("{}".getBytes());
            }

            String res = IOUtils.toString(is, "UTF-8");

            if (res == null || res.length() == 0) {
                res="{}";
            }

            Map<String, String> result = null;
            try {
                result = gson.fromJson(res, new TypeToken<Map<String, String>>(){}.getType());
            } catch (JsonSyntaxException e) {
                throw new PagerDutyAccessException("invalid response from PagerDuty server.");
            }

            // The status is checked only after the body is parsed, so a non-200 reply with an
            // unparseable body is reported as an invalid response. Otherwise its error field, when
            // present, becomes the message; e.g. a 401 with {"error":"bad token"} throws "bad
            // token", and a 401 without that field throws with the response code.
            if (conn.getResponseCode() != 200) {
                String error = "PagerDuty server error, response code " + conn.getResponseCode();
                if (result.containsKey("error")) {
                    error = result.get("error");
                }
                throw new PagerDutyAccessException(error);
            }

            return result;
        } finally {
            conn.disconnect();
        }
    }
}
