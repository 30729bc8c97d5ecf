package app.mail.model;

public class EmailMessage {
    public static class EmailPart {
    }
}
