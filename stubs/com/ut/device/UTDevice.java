// Small working replacement for the UT device id (com.ut.device, Alibaba UTDID): the same id as
// com.ta.utdid2.device.UTDevice, which makes and keeps it.
package com.ut.device;

import android.content.Context;

public class UTDevice {

    public static String getUtdid(Context context) {
        return com.ta.utdid2.device.UTDevice.getUtdid(context);
    }
}
