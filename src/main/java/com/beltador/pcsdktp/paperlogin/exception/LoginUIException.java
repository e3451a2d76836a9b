/*
 * Exception that carries a message and a numeric kind telling the login dialog how to end the
 * login.
 */
package com.beltador.pcsdktp.paperlogin.exception;

/**
 * Ends a login chain with what the dialog should do: eType 1 shows the message as a toast,
 * 2 closes quietly (another dialog took over), 3 carries an API answer (JSON) as the message.
 */
public class LoginUIException extends Exception {

    public int eType;

    public LoginUIException(String msg) {
        // Kind 1, so the message is shown as a toast.
        this(1, msg);
    }

    public LoginUIException(int eType, String msg) {
        super(msg);
        this.eType = eType;
    }
}
