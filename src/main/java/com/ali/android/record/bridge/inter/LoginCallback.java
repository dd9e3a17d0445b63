/*
 * Merges three function interfaces into the single callback type the IUserLogin login methods
 * accept.
 */
package com.ali.android.record.bridge.inter;

import com.calbenor.base.lib.function.Action;
import com.calbenor.base.lib.function.Action1;
import com.calbenor.base.lib.function.DelayAction;

public interface LoginCallback extends Action, Action1<Throwable>, DelayAction {
}
