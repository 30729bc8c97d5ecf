/*
 * Builds a key, message and async request for MandrillRequest, sends it with a new
 * DefaultHttpClient for each call, and returns the parsed status array on HTTP 200. Any other
 * status raises MandrillApiError with the code and reason, and an unparsable body raises
 * IOException. The finally block closes the response stream, closes any still-streaming entity and
 * shuts the client down, so no connection outlives the call.
 */
package app.mail.mandrill;

import app.mail.model.EmailMessage;

import com.microtripit.mandrillapp.lutung.model.HandleResponseException;
import com.microtripit.mandrillapp.lutung.model.LutungGsonUtils;
import com.microtripit.mandrillapp.lutung.model.MandrillApiError;
import com.microtripit.mandrillapp.lutung.model.MandrillRequest;
import com.microtripit.mandrillapp.lutung.model.MandrillRequestDispatcher;
import com.microtripit.mandrillapp.lutung.view.MandrillMessageStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

// Sends a message synchronously through the Mandrill messages/send endpoint; the API's URL and key
// are settings (system properties invoice.mail.api and invoice.mail.key)
public final class MandrillMessageSender {
    /**
     * Read once in the constructor, so later changes to the property do not reach an existing
     * sender; an unset property gives null.
     */
    public final String apiKey;
    /**
     * send appends /messages/send.json to this base, so a base ending in a slash would give a
     * double slash.
     */
    public final String apiUrl;

    public MandrillMessageSender() {
        apiKey = System.getProperty("invoice.mail.key");
        apiUrl = System.getProperty("invoice.mail.api");
    }

    public MandrillMessageStatus[] send(EmailMessage message) throws MandrillApiError, IOException {
        // async is always false here, and params holds exactly three entries: key, message and
        // async.
        Boolean async = Boolean.FALSE;
        String apiKeyParamName = "key";
        String messageParamName = "message";
        String asyncParamName = "async";
        HashMap<String, Object> params = new HashMap<>();
        params.put(apiKeyParamName, this.apiKey);
        params.put(messageParamName, message);
        params.put(asyncParamName, async);
        MandrillRequest<MandrillMessageStatus[]> request = new MandrillRequest<>(apiUrl + "/messages/send.json", params, MandrillMessageStatus[].class);
        MandrillMessageStatus[] result = null;
        Log logger = MandrillRequestDispatcher.log;
        InputStream in = null;
        HttpResponse response = null;
        HttpClient httpclient = null;

        try {
            logger.debug("Using new instance of default http client");
            httpclient = new DefaultHttpClient();
            // The default user agent gets /Lutung-0.1 appended; String.valueOf turns a missing
            // value into the text null before the suffix.
            String userAgentValue = String.valueOf(httpclient.getParams().getParameter("http.useragent"));
            userAgentValue = userAgentValue + "/Lutung-0.1";
            httpclient.getParams().setParameter("http.useragent", userAgentValue);

            // A proxy detected for the request URL becomes the client's default route; with none,
            // the client connects directly.
            MandrillRequestDispatcher.ProxyData proxy = MandrillRequestDispatcher.detectProxyServer(request.getUrl());
            if (proxy != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Using proxy @" + proxy.host + ":" + String.valueOf(proxy.port)));
                }

                HttpHost httpProxy = new HttpHost(proxy.host, proxy.port);
                httpclient.getParams().setParameter("http.route.default-proxy", httpProxy);
            }

            // Zero means no timeout for socket reads or for connecting, so the call waits as long
            // as the server takes.
            HttpConnectionParams.setSoTimeout(httpclient.getParams(), 0);
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 0);
            logger.debug("starting request '" + request.getUrl() + "'");
            response = httpclient.execute(request.getRequest());

            StatusLine status = response.getStatusLine();
            in = response.getEntity().getContent();
            // Only exactly 200 counts as success; other 2xx codes also take the error branch.
            if (status.getStatusCode() == 200) {
                try {
                    result = request.handleResponse(in);
                } catch (HandleResponseException e) {
                    throw new IOException("Failed to parse response from request '" + request.getUrl() + "'", e);
                }
            } else {
                // The error body is read whole as text using the platform default charset.
                String error = IOUtils.toString(in);

                MandrillApiError.MandrillError errorResponse;
                try {
                    errorResponse = LutungGsonUtils.getGson().fromJson(error, MandrillApiError.MandrillError.class);
                } catch (Throwable ignored) {
                }
                // The thrown message carries only the status code and reason phrase, e.g. 500
                // (Internal Server Error).
                throw new MandrillApiError("Unexpected http status in response: " + status.getStatusCode() + " (" + status.getReasonPhrase() + ")");
            }
        } finally {
            // Cleanup runs on success and on every throw. The stream read above is closed first,
            // then a still-streaming entity's content is closed too.
            if (in != null) {
                in.close();
            }
            if (response != null) {
                HttpEntity entity = response.getEntity();
                if (entity != null && entity.isStreaming()) {
                    InputStream instream = entity.getContent();
                    if (instream != null) {
                        instream.close();
                    }
                }
            }
            if (httpclient != null) {
                // Shutting down the connection manager releases its connections, so each call
                // opens a new one.
                httpclient.getConnectionManager().shutdown();
            }
        }

        // null comes back only if handleResponse returns null; every other failure throws.
        return result;
    }
}
