/*
 * Clears the app's icon badge when a badger exists for the device, then sets the stored
 * launcher_badger_count to zero whatever clean returns.
 */
package com.calbenor.android.core.badger;

import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;

public class IconBadgerCleaner {
  public static void clearBadge() {
    IIconBadger iconBadger = IconBadgerFactory.getBadger(AppHolder.getContext());
    if (iconBadger == null) return;

    iconBadger.clean();
    RunTime.setInt("launcher_badger_count", 0);
  }
}
