/*
 * Base of the response classes here, holding the success flag, status code, version string and
 * message, with getters for the message and the success flag.
 */
package com.beldedor.dailygames.response;

import java.io.Serializable;

public class BaseResult implements Serializable {
    public boolean success;
    public int statusCode;
    public String ver;
    public String message;

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }
}
