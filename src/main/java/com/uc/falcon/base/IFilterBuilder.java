/*
 * Builds a filter on demand, so callers can create filters without knowing the concrete class.
 */
package com.uc.falcon.base;

import com.uc.falcon.graphics.filter.IFilter;

public interface IFilterBuilder {
    IFilter build();
}
