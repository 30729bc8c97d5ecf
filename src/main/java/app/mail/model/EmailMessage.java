package app.mail.model;

import java.util.List;

/** A message of the mail API (sent as JSON: subject, html, to). */
public class EmailMessage {
    public String subject;
    public String html;
    public List<EmailPart> to;

    /** A recipient. */
    public static class EmailPart {
        public String email;
    }
}
