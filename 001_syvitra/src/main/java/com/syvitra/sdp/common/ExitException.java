/*
 * Unchecked exception that carries an integer code with its message and optional cause, readable
 * through getCode. Both constructors are tagged with BeanConstructor, which lists their argument
 * names in parameter order.
 */
package com.syvitra.sdp.common;

import com.syvitra.sdp.common.test.BeanConstructor;

public class ExitException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private int code;

    @BeanConstructor(arguments={"code", "message"})
    public ExitException(int code, String message) {
        super(message);
        this.code = code;
    }

    @BeanConstructor(arguments={"code", "message", "cause"})
    public ExitException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
