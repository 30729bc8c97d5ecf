// Stand-in for lutung's com.microtripit.mandrillapp.lutung.model.MandrillRequest: one call of the mail
// API, a POST of its parameters as JSON, the answer parsed into the response type.
//
// For the cloud stand-in server (stubs/local/cloud): the sender (app.mail.mandrill.MandrillMessageSender)
// POSTs to {apiUrl}/messages/send.json, apiUrl being the setting (system property)
// "invoice.mail.api", with the JSON body {"key": <setting "invoice.mail.key">, "message": {...},
// "async": false}; the answer is a JSON array of {"email", "status", "_id"}.
package com.microtripit.mandrillapp.lutung.model;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class MandrillRequest<T> {
    private final String url;
    private final Map<String, Object> params;
    private final Class<T> responseType;

    public MandrillRequest(String url, Map<String, Object> params, Class<T> responseType) {
        this.url = url;
        this.params = params;
        this.responseType = responseType;
    }

    public String getUrl() {
        return url;
    }

    public HttpRequestBase getRequest() {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(LutungGsonUtils.getGson().toJson(params), ContentType.APPLICATION_JSON));
        return post;
    }

    public T handleResponse(InputStream is) throws HandleResponseException {
        try {
            return LutungGsonUtils.getGson().fromJson(new InputStreamReader(is, StandardCharsets.UTF_8), responseType);
        } catch (RuntimeException e) {
            throw new HandleResponseException("Error handling Mandrill response", e);
        }
    }
}
