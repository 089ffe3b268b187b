/*
 * 替身（stand-in）：框架的请求上下文的最小替代，按线程保存当前请求用户。
 * 真实宿主由框架在请求入口设置用户；这里由宿主或测试调用 setRequestUserId。
 */
package com.brasanor.app;

/**
 * 当前线程的请求上下文
 */
public class ServiceContext {

    private static final ThreadLocal<ServiceContext> CONTEXT = ThreadLocal.withInitial(ServiceContext::new);

    private Long requestUserId;

    public static ServiceContext getContext() {
        return CONTEXT.get();
    }

    public Long getRequestUserId() {
        return requestUserId;
    }

    public void setRequestUserId(Long requestUserId) {
        this.requestUserId = requestUserId;
    }
}
