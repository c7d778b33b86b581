package net.vallara.internal.service.utils;

import net.vallara.service.b.AcbError;

/**
 * thrown when invoke api on service failed
 */
public final class ServiceException extends Exception {
    /** error reason */
    public final AcbError error;

    /**
     * create a exception with reason.
     * @param error the error description
     */
    public ServiceException(AcbError error) {
        this.error = error;
    }
}
