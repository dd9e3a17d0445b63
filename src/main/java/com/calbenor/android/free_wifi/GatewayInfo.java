/*
 * Public fields filled by the caller. isValid checks the four values that name the gateway and
 * device, and toString prints all five under the gw_ labels.
 */
package com.calbenor.android.free_wifi;

import android.text.TextUtils;

/**
 * The hotspot gateway named in the auth portal's query: what the auth request signs and sends
 * back.
 */
public class GatewayInfo {
    public String gatewayId;
    public String gatewayAddress;
    public String gatewayPort;
    public String mac;
    public String url;

    /**
     * The gateway and the device must be named; the url to return to may be empty.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(gatewayId) && !TextUtils.isEmpty(gatewayAddress)
                && !TextUtils.isEmpty(gatewayPort) && !TextUtils.isEmpty(mac);
    }

    @Override
    public String toString() {
        // A url that was never set prints as null.
        return "GatewayInfo{gw_id=" + gatewayId + ", gw_address=" + gatewayAddress + ", gw_port=" + gatewayPort
                + ", mac=" + mac + ", url=" + url + "}";
    }
}
