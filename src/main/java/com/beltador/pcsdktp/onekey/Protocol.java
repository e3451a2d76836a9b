/*
 * A changeable name/url pair with a no-argument constructor and setters, so it can be filled field
 * by field. clone returns a new Protocol holding the same two strings.
 */
package com.beltador.pcsdktp.onekey;

/**
 * A protocol the player agrees to: its name (e.g. 《用户协议》) and the page's URL. Read from the
 * assets' JSON arrays ({"name","url"}).
 */
public class Protocol {

    private String name;
    private String url;

    public Protocol() {
    }

    public Protocol(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public Protocol clone() {
        return new Protocol(name, url);
    }

    @Override
    public String toString() {
        // Joins the two with one space; a null field prints as "null".
        return name + " " + url;
    }
}
