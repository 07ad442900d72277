/*
 * Unchecked exception that carries a two-digit error code and resolves its message from a resource
 * bundle; with a null code, the message comes from the cause instead.
 */
package com.melraro.nms.common.telecontroller;

import com.melraro.nms.common.Resource;

/**
 * Telecontroller exceptions.
 */
public class TelecontrollerException extends RuntimeException {
    public static final String IO_EXCEPTION = "01";
    public static final String TIMEOUT = "02";
    public static final String NOT_CONNECTED = "03";
    public static final String REQUEST_CANCELLED = "04";

    private static final Resource RESOURCE = new Resource("com.melraro.nms.common.telecontroller.strings");

    private String errorCode;

    public TelecontrollerException(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Gets error message.
     *
     * @return error message.
     */
    @Override
    public String getMessage() {
        // A non-null code such as TIMEOUT "02" looks up the key
        // "TelecontrollerException.errorCode.02"; a null code reads the cause's localized message.
        return errorCode != null
            ? RESOURCE.getString("TelecontrollerException.errorCode." + errorCode)
            : getCause().getLocalizedMessage();
    }
}
