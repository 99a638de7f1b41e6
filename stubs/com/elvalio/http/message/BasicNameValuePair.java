// Stand-in for org.apache.http.message.BasicNameValuePair (Apache HttpCore 4, shaded): one form field.
package com.elvalio.http.message;

public final class BasicNameValuePair {

    public final String name;
    public final String value;

    public BasicNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
