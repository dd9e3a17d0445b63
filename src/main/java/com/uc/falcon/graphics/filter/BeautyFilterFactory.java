/*
 * Builds the beauty group filter. A shared, lazily created factory returns a new GroupFilter
 * holding a buffing filter followed by a slim-face filter, each tagged with its category.
 */
package com.uc.falcon.graphics.filter;

import com.uc.falcon.base.TypeCode;
import com.uc.falcon.context.EngineContext;

public class BeautyFilterFactory {
    private static BeautyFilterFactory instance;

    public static BeautyFilterFactory instance(){
        if (instance == null){
            instance = new BeautyFilterFactory();
        }
        return instance;
    }


    /**
     * 创建美颜Filter，包含磨皮、美白、瘦脸
     */
    public IFilter create(EngineContext mContext){
        // Buffing is added to the group before slimming.
        GroupFilter groupFilter = new GroupFilter(mContext);

        /* 磨皮+美白+滤镜 */
        IFilter beautyFilter = new BeautyBuffingFilter(mContext);
        beautyFilter.setCategory(TypeCode.TYPE_FACE_BUFF);
        groupFilter.addFilter(beautyFilter);

        /* 瘦脸 */
        IFilter slimFaceFilter = new BeautySlimFaceFilter(mContext);
        slimFaceFilter.setCategory(TypeCode.TYPE_FACE_DISTORTION);
        groupFilter.addFilter(slimFaceFilter);


        return groupFilter;
    }
}
