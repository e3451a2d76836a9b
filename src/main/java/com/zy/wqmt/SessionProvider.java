/*
 * The id lives in a static final field, so it is fixed when the class loads and shared by all
 * callers.
 */
package com.zy.wqmt;

/**
 * One session per process run: the id is made when the class is first used.
 */
public class SessionProvider {

    static final String SESSION_ID = IdGenerator.newId();

    public static String currentSessionId() {
        return SESSION_ID;
    }
}
