/*
 * Wrapper holding a status code and the UpdateInfo payload of an update response.
 */
package com.calbenor.android.update;

import java.io.Serializable;

public class UpdateResponse implements Serializable {
    private static final long serialVersionUID = -8041450829609786979L;

    public UpdateInfo data;
    public int status;

}
