// Stand-in for lutung's com.microtripit.mandrillapp.lutung.model.HandleResponseException: a mail API
// response that could not be parsed.
package com.microtripit.mandrillapp.lutung.model;

public class HandleResponseException extends Exception {
    public HandleResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
