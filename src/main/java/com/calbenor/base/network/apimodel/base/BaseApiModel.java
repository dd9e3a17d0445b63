/*
 * Common envelope fields for parsed API responses: status, message, trace id, paging Header and
 * cost, with a getter and setter for each.
 */
package com.calbenor.base.network.apimodel.base;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class BaseApiModel implements Serializable {
    private static final long serialVersionUID = -4009444344387596535L;
    /** Status equals 0 is successful. */
    @JSONField(alternateNames = {"status", "code"})
    public int status;
    @JSONField(alternateNames = {"message", "msg"})
    public String message;

    public String traceId;
    public Header header;
    public String cost;

    public void setCost(String cost) {
        this.cost = cost;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getTraceId() {
        return traceId;
    }

    public Header getHeader() {
        return header;
    }

    public String getCost() {
        return cost;
    }

    /**
     * Success is decided only by status 0. A response whose JSON lacks both keys keeps the int
     * default 0, so it also counts as successful.
     */
    public boolean isSuccessful() {
        return status == 0;
    }
}
