package com.ellerix.common.constants;

/**
 * @desc 公共常量
 */
public class CommonConstants {

    /** traceId在dubbo attachment和MDC中的key */
    public static final String TRACE_ID_KEY = "traceId";

    /** locale在dubbo attachment中的key */
    public static final String LOCALE_KEY = "locale";
}
