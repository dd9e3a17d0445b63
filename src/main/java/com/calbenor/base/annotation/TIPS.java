package com.calbenor.base.annotation;

/**
 * 提示文档
 * 仅描述错误、异常处理，边界情况等可能遗漏的地方
 *
 * 一般模版:
 *
 * 这里是一些提示文档
 *
 * Design:
 *
 * 1. @TIPS 这里可能会有边界异常（可能边界，可能根据不同渠道监听到 过早/过晚 处理）
 * {@link #detail}
 */

public @interface TIPS {
    /**
     * Free-text note on the edge case, error handling or timing issue being flagged.
     */
    String detail() default "";
}
