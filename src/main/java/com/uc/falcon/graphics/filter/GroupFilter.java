/*
 * Runs a list of child filters as one filter. Lifecycle calls and events go to every child in
 * insertion order, and glProcess draws only the children whose category shares a bit with the
 * event's drawType.
 */
package com.uc.falcon.graphics.filter;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.base.FBO;
import com.uc.falcon.base.model.FalconEvent;

import java.util.ArrayList;

/**
 * @description :  一组滤镜机制 对单个滤镜的包装
 **/
public class GroupFilter extends AFilter {
    // 保存所有滤镜
    private ArrayList<IFilter> filters = new ArrayList<IFilter>();
    private FalconEvent event;

    public GroupFilter(EngineContext framework) {
        super(framework);
    }

    @Override
    public int glInit() {
        for (IFilter filter : this.filters) {
            filter.glInit();
        }
        // Returns 0 whatever the children report.
        return 0;
    }

    @Override
    public void dispose() {
        for (IFilter filter : this.filters) {
            filter.dispose();
        }
    }

    @Override
    public void onEvent(FalconEvent event) {
        this.event = event;
        for (IFilter filter : this.filters) {
            filter.onEvent(event);
        }
    }

    @Override
    public void glProcess(FBO frame, int width, int height, int textureId) {
        for (IFilter filter : this.filters) {
            // onEvent must have set event before this runs. Example: drawType 0b0110 runs a child
            // of category 0b0010 but skips one of category 0b1000.
            if ((this.event.drawType & filter.getCategory()) != 0) {
                filter.glProcess(frame, width, height, textureId);
            }
        }
    }

    public void addFilter(IFilter filter) {
        this.filters.add(filter);
    }

    public void removeFilter(IFilter filter) {
        this.filters.remove(filter);
    }

}
