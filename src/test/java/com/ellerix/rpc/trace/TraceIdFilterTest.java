/*
 * Runs the example service on port 20881 and checks, through real remote calls, how traceIdFilter
 * carries traceId and locale, logs calls, and turns errors into responses or exceptions. A list
 * appender on the TraceIdFilter logger captures log lines, and after each test the MDC, locale and
 * captured logs are cleared so no state leaks into the next test.
 */
package com.ellerix.rpc.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.ellerix.common.constants.CodeConstants;
import com.ellerix.common.constants.CommonConstants;
import com.ellerix.common.domain.response.ObjectResponse;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import org.apache.dubbo.config.bootstrap.DubboBootstrap;
import org.apache.dubbo.rpc.RpcException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.context.i18n.LocaleContextHolder;

class TraceIdFilterTest {

    private static final ListAppender<ILoggingEvent> logs = new ListAppender<>();

    private static GreetingService greetingService;

    @BeforeAll
    static void start() {
        // The appender is started and attached before the service starts so that messages from the
        // very first call are captured.
        logs.start();
        ((Logger) LoggerFactory.getLogger(TraceIdFilter.class)).addAppender(logs);
        greetingService = TraceIdFilterExample.start(20881);
    }

    @AfterAll
    static void stop() {
        DubboBootstrap.getInstance().stop();
    }

    @AfterEach
    void reset() {
        MDC.clear();
        LocaleContextHolder.resetLocaleContext();
        logs.list.clear();
    }

    private static List<String> messages() {
        return logs.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }

    @Test
    void traceIdReachesProviderMdc() {
        MDC.put(CommonConstants.TRACE_ID_KEY, "trace-1");
        assertTrue(greetingService.greet("a").getData().contains("traceId=trace-1,"));
        MDC.clear();
        String data = greetingService.greet("a").getData();
        // With no caller traceId the provider still sees one made of digits, and the caller's MDC
        // is left without one.
        assertTrue(data.matches(".*traceId=\\d+,.*"), data);
        assertNull(MDC.get(CommonConstants.TRACE_ID_KEY));
    }

    @Test
    void localeReachesProvider() {
        LocaleContextHolder.setLocale(Locale.JAPAN);
        assertTrue(greetingService.greet("a").getData().endsWith("locale=ja_JP"));
    }

    @Test
    void logsCallsCutPast512AndSkipsLogIgnore() {
        String name = new String(new char[600]).replace('\0', 'a');
        greetingService.greet(name);
        // Worked case: the arguments serialize as [" plus 600 a's plus "], 604 characters; the
        // expected log keeps the first 512, that is [" and 510 a's, followed by six dots.
        String cut = "receive:[\"" + name.substring(0, 510) + "......";
        assertTrue(messages().stream().anyMatch(m -> m.endsWith(cut)), messages().toString());
        assertTrue(messages().stream().anyMatch(m -> m.contains("return:")));
        logs.list.clear();
        greetingService.quiet("a");
        assertTrue(messages().stream().noneMatch(m -> m.contains("receive:") || m.contains("return:")), messages().toString());
    }

    @Test
    void objectResponseErrorsBecomeResponses() {
        ObjectResponse<String> response = greetingService.greet("");
        assertEquals("400", response.getCode());
        assertEquals("name is empty", response.getMsg());
        // greet(null) fails with NullPointerException inside the provider; the expected response
        // carries code 500 and the description registered for it.
        response = greetingService.greet(null);
        assertEquals("500", response.getCode());
        assertEquals(CodeConstants.getName("500"), response.getMsg());
    }

    @Test
    void otherErrorsAreThrown() {
        // shout returns a plain String, so its NullPointerException is expected to reach the
        // caller wrapped in RpcException instead of becoming a response.
        RpcException e = assertThrows(RpcException.class, () -> greetingService.shout(null));
        assertTrue(e.getMessage().contains("RpcException: java.lang.NullPointerException"), e.getMessage());
        // quiet returns ObjectResponse yet is expected to throw, since LogIgnore methods get their
        // result back unchanged.
        assertThrows(RuntimeException.class, () -> greetingService.quiet(""));
    }
}
