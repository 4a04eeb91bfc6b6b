/*
 * Holds the URL, user name and password of one database connection. They are set only by the
 * constructor, since there are no setters, and nothing here opens a connection.
 */
package com.zenbetia.datasource;

public class ConnectionProperty {
    private String url;
    private String user;
    private String password;

    public ConnectionProperty(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
