// Stand-in for org.apache.http.Header / BasicHeader (Apache HttpCore 4, shaded and renamed): a name and a value.
package com.elvalio.http;

public final class b_2 {

    public final String name;
    public final String value;

    public b_2(String name, String value) {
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
