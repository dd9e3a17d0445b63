package com.calbenor.android.base.basefragment.page;

import com.calbenor.android.base.basefragment.model.Model;

import java.util.List;

/**
 * Takes a list of models and returns the list derived from it.
 */
public interface DataFilter {
    List<Model> generate(List<Model> sourceData);
}
