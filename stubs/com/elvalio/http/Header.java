// Stand-in for org.apache.http.Header / BasicHeader (Apache HttpCore 4, shaded): a name and a value.
package com.elvalio.http;

public final class Header {

    public final String name;
    public final String value;

    public Header(String name, String value) {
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
