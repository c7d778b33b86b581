package net.vallara.internal.service.utils;

import net.vallara.service.b.AcbError;

/**
 * thrown when invoke api on service failed
 */
public final class ServiceException extends Exception {
    /** error reason */
    public final AcbError listener;

    /**
     * create a exception with reason.
     * @param error the error description
     */
    public ServiceException(AcbError error) {
        // The error is stored in a field named listener; callers read it from there.
        this.listener = error;
    }
}
