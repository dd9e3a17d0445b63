package com.calbenor.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 待处理
 * 仅需要开发者处理的地方
 *
 * <p>
 * Usages:
 * <p>
 * - 正常实现
 * - PERF 性能优化
 * - TIPS 特征
 * <p>
 * 一般模版:
 * <p>
 * 这里是一些功能描述
 * <p>
 * 1. Design 这里是一些设计
 *
 * {@link #detail}
 */
@Retention(RetentionPolicy.SOURCE)
public @interface TODO
{

    /**
     * With SOURCE retention these values exist only in source. Neither bytecode nor reflection
     * ever sees them.
     */
    String assignee() default "";

    String detail() default "";
}
