/*
 * exists reads false when the server sends no such key.
 */
package com.beltador.gamelib.model.bean;

/**
 * Whether an account name is already registered.
 */
public class AccountDetectResult extends BaseSvrResult {
    public boolean exists;

    public boolean isExists() {
        return exists;
    }
}
