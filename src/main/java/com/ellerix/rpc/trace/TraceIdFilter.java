/*
 * Carries a trace id and the caller's Locale across Dubbo calls, logs each call's arguments and
 * result, and turns failures into ObjectResponse bodies where the method returns that type. On the
 * consumer side it reads the trace id from the SLF4J MDC and attaches it, with the current locale,
 * to the outgoing call. On the provider side it reads both back into MDC and LocaleContextHolder.
 * The interface method is then found by reflection so that its LogIgnore annotation and return
 * type can steer logging and error handling.
 */
package com.ellerix.rpc.trace;

import cn.hutool.core.lang.Snowflake;

import com.alibaba.fastjson.JSON;
import com.ellerix.common.annotation.LogIgnore;
import com.ellerix.common.constants.CodeConstants;
import com.ellerix.common.constants.CommonConstants;
import com.ellerix.common.domain.response.ObjectResponse;
import com.ellerix.common.exception.ResponseBodyException;
import com.ellerix.common.utils.StringUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * @desc 自定义apache Dubbo filter，消费端和生产端以注解的形式声明，负责传递traceId和locale并记录调用日志
 */
@Activate(
        group = {"provider", "consumer"},
        order = -3000,
        value = "traceIdFilter"
)
public class TraceIdFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(TraceIdFilter.class);

    // Supplies a fresh id whenever no trace id is available, so a call that starts a trace still
    // gets one.
    Snowflake snowflake = new Snowflake(1,0);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        // RpcContext is bound to the thread, and isProviderSide tells which role this pass of the
        // shared filter plays.
        RpcContext rpcContext = RpcContext.getContext();

        // 如果是服务提供方,获取消费方传过来的traceId
        if(rpcContext.isProviderSide()){
            // 从consumer获取TRACE_ID_KEY
            String traceId = rpcContext.getAttachment(CommonConstants.TRACE_ID_KEY);
            // 如果getAttachment 获取不到，则重新生成并设置
            if (traceId == null ) {
                // A caller that sent no attachment gets a newly generated id, which starts a new
                // trace on this side only.
                traceId = snowflake.nextIdStr();
            }
            //将生产端的traceId设置到生产端的MDC中
            MDC.put(CommonConstants.TRACE_ID_KEY,traceId);
            //设置provider端的locale
            Locale locale = (Locale) rpcContext.getObjectAttachment(CommonConstants.LOCALE_KEY);
            log.info("当前的locale {}", locale);
            // With no locale attachment, the provider keeps its own default locale.
            if(Objects.nonNull(locale)) {
                LocaleContextHolder.setLocale(locale);
            }
        }else{
            // A provider pass of this filter has already put an id into MDC for the whole
            // downstream invoke, so nested outgoing calls on that thread reuse it and the trace
            // chains from service to service.
            String traceId = MDC.get(CommonConstants.TRACE_ID_KEY);
            // 如果getMDC获取不到，则重新生成并设置
            if (traceId == null ) {
                // The generated id is only attached to the outgoing call; MDC is left unchanged,
                // so local log lines on this thread do not carry it.
                traceId = snowflake.nextIdStr();
            }
            //将traceId通过dubbo传输，传递到另一个服务
            rpcContext.setAttachment(CommonConstants.TRACE_ID_KEY,traceId);

            log.info("当前的locale {}", LocaleContextHolder.getLocale());
            //将consumer端的locale传递到provider端
            rpcContext.setObjectAttachment(CommonConstants.LOCALE_KEY,LocaleContextHolder.getLocale());
        }

        Method invokeMethod;
        try {
            // getMethod needs the exact parameter types, and a failed lookup stops the call before
            // it reaches the invoker.
            invokeMethod = invoker.getInterface().getMethod(invocation.getMethodName(), invocation.getParameterTypes());
        } catch (Exception e) {
            log.error("[dubbo过滤器]找不到对应接口方法: {}.{}({})", invoker.getInterface().getName(), invocation.getMethodName(), Arrays.toString(invocation.getParameterTypes()), e);
            // The finally block below is not reached from here, so provider thread state is
            // cleared by hand.
            if (rpcContext.isProviderSide()) {
                MDC.remove(CommonConstants.TRACE_ID_KEY);
                LocaleContextHolder.resetLocaleContext();
            }
            throw new RpcException(e);
        }

        Annotation annotation = invokeMethod.getAnnotation(LogIgnore.class);
        URL targetUrl = invoker.getUrl();
        String address = targetUrl.getAddress();
        // Keeps the simple interface name, so "com.a.UserService" with method "get" gives
        // "UserService.get"; a name without dots is kept whole.
        String[] interfaces = invoker.getUrl().getParameter("interface").split("\\.");
        String interfaceName = (interfaces.length > 0 ? interfaces[interfaces.length - 1] : "") + "." + invocation.getMethodName();
        String contextType = rpcContext.isConsumerSide() ? "client" : "server";
        try {
            if(Objects.isNull(annotation)) {
                String param = JSON.toJSONString(invocation.getArguments());
                // Arguments are serialized with fastjson and cut to 512 characters plus "......"
                // to keep log lines bounded.
                log.info("[{}][{}|{}]receive:{}", contextType, address, interfaceName, StringUtils.isNotEmpty(param) && param.length() > 512 ? param.substring(0, 512) + "......" : param);
            }
            long beginTime = System.currentTimeMillis();
            //执行具体的调用
            Result result = invoker.invoke(invocation);
            // LogIgnore methods return the raw result here, which skips both result logging and
            // the exception conversion below.
            if(Objects.nonNull(annotation)) {
                return result;
            }
            long endTime = System.currentTimeMillis();
            if (result.hasException()) {
                Throwable throwable = result.getException();
                //如果method返回的是ObjectResponse则不抛出异常，将异常返回给客户端
                if (invokeMethod.getReturnType() == ObjectResponse.class) {
                    ObjectResponse<?> response = new ObjectResponse<>();
                    //封装异常信息中需要返回的code msg
                    if (throwable instanceof ResponseBodyException) {
                        ResponseBodyException exception = (ResponseBodyException) throwable;
                        log.error("[dubbo过滤器]调用[{}|{}.{}({})]出错: {}.{}. Arguments[{}]", address, invoker.getInterface().getName(), invocation.getMethodName(), Arrays.toString(invocation.getParameterTypes()), exception.getErrCode(), exception.getMessage(), Arrays.toString(invocation.getArguments()), exception);
                        // A ResponseBodyException supplies its own code and message; any other
                        // throwable becomes code "500" with the text CodeConstants maps to it.
                        response.setCode(exception.getErrCode());
                        response.setMsg(exception.getMessage());
                    } else {
                        log.error("[dubbo过滤器]调用[{}|{}.{}({})]出错: {}. Arguments[{}]", address, invoker.getInterface().getName(), invocation.getMethodName(), Arrays.toString(invocation.getParameterTypes()), throwable.getMessage(), Arrays.toString(invocation.getArguments()), throwable);
                        response.setCode("500");
                        response.setMsg(CodeConstants.getName("500"));
                    }
                    result.setAttachments(result.getAttachments());
                    result.setValue(response);
                    // Clearing the exception makes the caller see a normal return that carries the
                    // error response.
                    result.setException(null);
                } else {
                    // This is thrown inside the try, so the catch below logs it again before
                    // rethrowing.
                    throw new RpcException(throwable);
                }
            }
            String value = "";
            Object o = JSON.toJSON(result.getValue());
            if(o != null){
                value = o.toString();
            }
            // T is the time in milliseconds spent in invoker.invoke alone, and a null return value
            // logs as an empty string.
            log.info("[{}][{}|{}](T:{})return:{}",contextType,address,interfaceName,endTime-beginTime,value.length() > 512 ? value.substring(0, 512) + "......" : value);
            return result;
        }catch (RpcException e){
            log.error("[dubbo过滤器]调用[{}|{}.{}({})]出错: {}. Arguments[{}]", address, invoker.getInterface().getName(), invocation.getMethodName(), Arrays.toString(invocation.getParameterTypes()), e.getMessage(), Arrays.toString(invocation.getArguments()), e);
            throw e;
        }finally {
            // Only the provider side changed MDC and the locale, so the consumer side leaves the
            // caller's thread state as it found it.
            if (rpcContext.isProviderSide()) {
                MDC.remove(CommonConstants.TRACE_ID_KEY);
                LocaleContextHolder.resetLocaleContext();
            }
        }
    }
}
