/*
 * Turns the text after "://" into one of three fragment-shader filters, tags it with category 1
 * and wraps it alone in a new FilterGroup. Any other name gives null.
 */
package com.uc.falcon.parser;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.FilterGroup;
import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.graphics.filter.ShaderEffectFilter;

class EffectFilterFactory {

    public static IFilter createFilter(EngineContext context, String data) {
        String type = data.substring(data.indexOf("://") + 3, data.length());
        IFilter filter = null;

        if ("ghost".equals(type)) {
            filter = new ShaderEffectFilter(context, "assets://glsl/soul.frag");
        } else if ("shake".equals(type)) {
            filter = new ShaderEffectFilter(context, "assets://glsl/incting.frag");
        } else if ("wave".equals(type)) {
            filter = new ShaderEffectFilter(context, "assets://glsl/effect.frag");
        }

        if (filter != null) {
            filter.setCategory(1L);
            FilterGroup group = new FilterGroup(context);
            group.addFilter(filter);

            return group;
        }

        return null;
    }
}
