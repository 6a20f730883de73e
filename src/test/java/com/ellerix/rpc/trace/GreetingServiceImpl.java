/*
 * Provider side of GreetingService; greet reports the traceId and locale visible on the provider
 * thread, and its failures feed the test's error cases.
 */
package com.ellerix.rpc.trace;

import com.ellerix.common.constants.CommonConstants;
import com.ellerix.common.domain.response.ObjectResponse;
import com.ellerix.common.exception.ResponseBodyException;
import org.slf4j.MDC;
import org.springframework.context.i18n.LocaleContextHolder;

public class GreetingServiceImpl implements GreetingService {

    @Override
    public ObjectResponse<String> greet(String name) {
        // A null name fails here with NullPointerException, which the test expects to come back as
        // a code 500 response.
        if (name.isEmpty()) {
            throw new ResponseBodyException("400", "name is empty");
        }
        ObjectResponse<String> response = new ObjectResponse<>();
        response.setCode("200");
        response.setData("Hello " + name + ", traceId=" + MDC.get(CommonConstants.TRACE_ID_KEY) + ", locale=" + LocaleContextHolder.getLocale());
        return response;
    }

    @Override
    public ObjectResponse<String> quiet(String name) {
        // Delegates to greet, so the only difference from greet is the LogIgnore mark on the
        // interface method.
        return greet(name);
    }

    @Override
    public String shout(String text) {
        return text.toUpperCase();
    }
}
