/*
 * Wraps another Executor so each submitted task runs with a copy of the submitting thread's SAP
 * attachments. execute takes a snapshot on the caller's thread and installs it on the worker
 * before the task. Afterwards it either clears the worker's context or, if the task ran on the
 * submitter itself, puts the snapshot back. wrap never wraps an executor twice.
 */
package com.brasanor.sap.interceptor.context;

import java.util.Map;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 线程池包装器 - 用于跨线程传递SAP上下文
 * <p>
 * 适用于：
 * - ThreadPoolExecutor
 * - ScheduledExecutorService
 * - ForkJoinPool
 * - 自定义Executor
 * <p>
 * 自定义的线程池 通过SapContextExecutorWrapper方法进行线程池的包装，方便在业务逻辑的线程池的异步处理中添加上下文
 */
public class SapContextExecutorWrapper implements Executor {

    private static final Logger logger = LoggerFactory.getLogger(SapContextExecutorWrapper.class);

    private final Executor delegate;
    private final SapServiceContextProvider serviceContextProvider;

    public SapContextExecutorWrapper(Executor delegate, SapServiceContextProvider serviceContextProvider) {
        this.delegate = delegate;
        this.serviceContextProvider = serviceContextProvider;
    }

    @Override
    public void execute(Runnable command) {
        // 1. 在提交任务的线程中获取当前上下文
        Map<String, Object> currentContext = serviceContextProvider.getAttachments();
        // Kept so the cleanup can tell whether the delegate ran the task inline on the submitting
        // thread.
        Thread submitter = Thread.currentThread();

        // 2. 包装任务，在新线程中恢复上下文
        delegate.execute(() -> {
            // 3. 在新线程中设置上下文
            if (currentContext != null && !currentContext.isEmpty()) {
                serviceContextProvider.setAttachments(currentContext);
                logger.debug("在新线程中恢复SAP上下文: {}", currentContext);
            }

            try {
                // 4. 执行原始任务
                command.run();
            } finally {
                if (Thread.currentThread() == submitter) {
                    // 任务在提交线程上执行（如同线程执行器、CallerRunsPolicy），恢复提交线程自己的上下文
                    serviceContextProvider.setAttachments(currentContext);
                } else {
                    // 5. 清理上下文
                    serviceContextProvider.clear();

                    // 6. 如果使用的是SapTransmittableServiceContextProvider，需要额外清理
                    if (serviceContextProvider instanceof SapTransmittableServiceContextProvider) {
                        // remove() drops the thread-local entry entirely, so a reused pool thread
                        // gets a fresh empty map on its next get instead of the emptied one.
                        SapTransmittableServiceContextProvider.remove();
                    }
                }
            }
        });
    }

    /**
     * 静态方法：创建包装的Executor
     */
    public static SapContextExecutorWrapper wrap(Executor executor,
                                                 SapServiceContextProvider serviceContextProvider) {
        // An existing wrapper is returned as is and the given provider is ignored, so a task is
        // never wrapped twice.
        if (executor instanceof SapContextExecutorWrapper) {
            return (SapContextExecutorWrapper) executor;
        }
        return new SapContextExecutorWrapper(executor, serviceContextProvider);
    }
}
