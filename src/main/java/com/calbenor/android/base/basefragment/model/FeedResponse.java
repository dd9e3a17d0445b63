/*
 * API response model that extends BaseApiModel with a list of Entity items, serializable as a
 * whole.
 */
package com.calbenor.android.base.basefragment.model;

import com.calbenor.base.network.apimodel.base.BaseApiModel;

import java.io.Serializable;
import java.util.List;

public class FeedResponse extends BaseApiModel implements Serializable {
    private static final long serialVersionUID = -2721703145593870878L;
    public List<Entity> entities;
}
