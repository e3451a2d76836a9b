/*
 * Chains EnDecrypt handlers. Each call goes to the wrapped handler first, and only when that
 * returns null are the same value and key passed to next, so a chain of wrappers tries handlers in
 * order until one returns a result. With no next set, a null from the wrapped handler is returned
 * as is.
 */
package com.beltador.gamelib.utils.tlog.secure;

public class EnDecryptWrapper implements EnDecrypt {

    public final EnDecrypt wrapper;
    public EnDecrypt next;

    public EnDecryptWrapper(EnDecrypt wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public String decrypt(String value, String key) {
        String ret = wrapper.decrypt(value, key);
        if (ret != null) {
            return ret;
        }
        if (next != null) {
            return next.decrypt(value, key);
        }
        return null;
    }

    @Override
    public String encrypt(String value, String key) {
        String ret = wrapper.encrypt(value, key);
        if (ret != null) {
            return ret;
        }
        if (next != null) {
            return next.encrypt(value, key);
        }
        return null;
    }

    public void setNext(EnDecrypt next) {
        this.next = next;
    }
}
