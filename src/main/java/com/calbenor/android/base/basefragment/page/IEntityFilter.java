package com.calbenor.android.base.basefragment.page;

import com.calbenor.android.base.basefragment.model.Entity;

/**
 * Boolean test on a single Entity; its meaning is set by whoever calls it.
 */
public interface IEntityFilter {
    boolean filter(Entity entity);
}
