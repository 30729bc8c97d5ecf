package app.mail.mandrill;

import com.microtripit.mandrillapp.lutung.model.HandleResponseException;
import com.microtripit.mandrillapp.lutung.model.MandrillApiError;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

import y2.b_2;

// Sends a message synchronously through the Mandrill messages/send endpoint
public final class MandrillMessageSender {
    public final String apiKey;

    public MandrillMessageSender() {
        apiKey = "YOUR_MANDRILL_API_KEY";
    }

    /**
     * Returns the parsed response array on HTTP 200; any other status throws MandrillApiError.
     */
    public b_2[] send(y2.a_2 message) throws MandrillApiError, IOException {
        Boolean async = Boolean.FALSE;
        String apiKeyParamName = "key";
        String messageParamName = "message";
        String asyncParamName = "async";
        HashMap<String, Object> params = new HashMap<>();
        params.put(apiKeyParamName, this.apiKey);
        params.put(messageParamName, message);
        params.put(asyncParamName, async);
        x2.b_2 request = new x2.b_2<>(params);
        b_2[] result = null;
        w2.a_2 logger = com.microtripit.mandrillapp.lutung.model.a_2.a;
        InputStream in = null;
        HttpResponse response = null;

        try {
            HttpClient httpclient = null;
            logger.debug("Using new instance of default http client");
            // A new client is built for every call, so no connection or setting is shared between
            // sends.
            httpclient = new DefaultHttpClient();
            String userAgentValue = String.valueOf(httpclient.getParams().getParameter("http.useragent"));
            // Appends the library tag to the client's default user agent; if there is no default,
            // the prefix is the text "null".
            userAgentValue = userAgentValue + "/Lutung-0.1";
            httpclient.getParams().setParameter("http.useragent", userAgentValue);

            com.microtripit.mandrillapp.lutung.model.a_2.a_3 proxy = com.microtripit.mandrillapp.lutung.model.a_2.a("https://mandrillapp.com/api/1.0/messages/send.json");
            // A proxy route is set only when the lookup for this endpoint URL returns one.
            if (proxy != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Using proxy @" + proxy.a + ":" + String.valueOf(proxy.b)));
                }

                HttpHost httpProxy = new HttpHost(proxy.a, proxy.b);
                httpclient.getParams().setParameter("http.route.default-proxy", httpProxy);
            }

            // Zero means no read or connect timeout, so a stalled server keeps this call blocked.
            HttpConnectionParams.setSoTimeout(httpclient.getParams(), 0);
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 0);
            logger.debug("starting request '" + "https://mandrillapp.com/api/1.0/messages/send.json" + "'");
            response = httpclient.execute(request.a());

            StatusLine status = response.getStatusLine();
            in = response.getEntity().getContent();
            // Only 200 is parsed as a result; for any other status the body is read as text before
            // throwing.
            if (status.getStatusCode() == 200) {
                try {
                    result = (b_2[]) request.b(in);
                } catch (HandleResponseException e) {
                    // A parse failure is reported as IOException, keeping the cause.
                    throw new IOException("Failed to parse response from request '" + request.a + "'", e);
                }
            } else {
                String error = IOUtils.toString(in);

                MandrillApiError.a_2 errorResponse;
                try {
                    errorResponse = (MandrillApiError.a_2) x2.a_2.a.fromJson(error, MandrillApiError.a_2.class);
                } catch (Throwable ignored) {
                }
                // The thrown error carries only the status code and reason phrase.
                throw new MandrillApiError("Unexpected http status in response: " + status.getStatusCode() + " (" + status.getReasonPhrase() + ")");
            }
        } finally {
            // Runs on every path, including parse and status errors, so the response stream is
            // always closed.
            if (in != null) {
                in.close();
            }
            if (response != null) {
                HttpEntity entity = response.getEntity();
                // A still-streaming entity has its content closed as well.
                if (entity != null && entity.isStreaming()) {
                    InputStream instream = entity.getContent();
                    if (instream != null) {
                        instream.close();
                    }
                }
            }
        }

        return result;
    }
}
