/*
 * Remote interface used by the trace tests: two calls return ObjectResponse, one of them marked
 * LogIgnore, and one returns a plain String.
 */
package com.ellerix.rpc.trace;

import com.ellerix.common.annotation.LogIgnore;
import com.ellerix.common.domain.response.ObjectResponse;

/**
 * @desc 示例服务：返回provider端看到的traceId和locale
 */
public interface GreetingService {

    ObjectResponse<String> greet(String name);

    @LogIgnore
    ObjectResponse<String> quiet(String name);

    String shout(String text);
}
