/*
 * Lists the outcomes a source-parsing step can report: success, or no network, a failed request, a
 * parse exception, no source found, or a general exception.
 */
package com.calbenor.android.player.core;

public class PlayerParams {

    /**
     * 解析源的解析结果
     */
    public enum SOURCE_PARSE_RESULT {
        /**
         * 成功解析到源
         */
        RESULT_SUCCESS,
        /**
         * 网络请求异常触发的解析解析结果
         */
        RESULT_NO_NET,
        /**
         * 网络访问解析接口错误
         */
        RESULT_REQUEST_FAILED,
        /**
         * 解析异常
         */
        RESULT_PARSE_EXCEPTION,
        /**
         * 没解析到源
         */
        RESULT_CANNOT_CATCH_SOURCE,
        /**
         * 解析源异常，捕获到的一般错误
         */
        RESULT_EXCEPTION
    }

}
