// Stand-in for lutung's com.microtripit.mandrillapp.lutung.model.MandrillApiError (the served lutung
// jar's internals don't fit the app's mail sender): the mail API answered with an error status.
package com.microtripit.mandrillapp.lutung.model;

public class MandrillApiError extends Exception {
    public MandrillApiError(String message) {
        super(message);
    }

    /** The error body the mail API sends: {"status", "code", "name", "message"}. */
    public static class MandrillError {
        public String status;
        public Integer code;
        public String name;
        public String message;
    }
}
