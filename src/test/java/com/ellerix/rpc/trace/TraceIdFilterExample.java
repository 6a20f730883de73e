/*
 * Exports GreetingServiceImpl and builds a client proxy for it in one JVM, both declaring
 * traceIdFilter, so each call passes that filter on the consumer and on the provider side. start
 * must run before any call through the returned proxy, and the shared DubboBootstrap instance is
 * stopped afterwards by main or by the test.
 */
package com.ellerix.rpc.trace;

import com.alibaba.fastjson.JSON;
import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.config.bootstrap.DubboBootstrap;

/**
 * @desc 示例：同一JVM内导出并引用GreetingService，provider和consumer都声明filter="traceIdFilter"
 */
public class TraceIdFilterExample {

    public static GreetingService start(int port) {
        ApplicationConfig application = new ApplicationConfig("trace-example");
        application.setQosEnable(false);
        application.setShutwait("0");
        ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
        ServiceConfig<GreetingService> service = new ServiceConfig<>();
        service.setInterface(GreetingService.class);
        service.setRef(new GreetingServiceImpl());
        service.setFilter("traceIdFilter");
        ReferenceConfig<GreetingService> reference = new ReferenceConfig<>();
        reference.setInterface(GreetingService.class);
        // A direct URL together with the N/A registry below means no registry is consulted; the
        // client connects straight to the local port just exported.
        reference.setUrl("dubbo://127.0.0.1:" + port);
        reference.setFilter("traceIdFilter");
        DubboBootstrap.getInstance().application(application).registry(new RegistryConfig("N/A"))
                .protocol(protocol).service(service).reference(reference).start();
        // Returns the client proxy, so calls made through it go over the network and pass both
        // filters.
        return reference.get();
    }

    public static void main(String[] args) {
        GreetingService greetingService = start(20880);
        for (String name : args) {
            System.out.println(JSON.toJSONString(greetingService.greet(name)));
        }
        DubboBootstrap.getInstance().stop();
    }
}
