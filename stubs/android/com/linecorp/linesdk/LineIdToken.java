// Stand-in for com.linecorp.linesdk.LineIdToken (the LINE SDK is not served). The raw token is
// "<subject>" or "<subject>:<email>", the form the stand-in server reads.
package com.linecorp.linesdk;

public class LineIdToken {

    private final String subject;
    private final String email;

    public LineIdToken(String subject, String email) {
        this.subject = subject;
        this.email = email;
    }

    public String getRawString() {
        return email == null ? subject : subject + ":" + email;
    }

    public String getSubject() {
        return subject;
    }

    public String getEmail() {
        return email;
    }
}
