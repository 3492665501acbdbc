/*
 * Creates non-daemon threads for a pool, naming each one from a prefix plus a counter that starts
 * at 1. Each thread goes into the security manager's thread group when one is installed, or
 * otherwise into the creator's group. Every uncaught exception goes to one shared handler, which
 * logs it as a warning through this class's console logger.
 */
package com.huawei.ock.launch.cluster;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 线程池工厂类
 */
public class CustomThreadPoolFactory implements ThreadFactory {
    private static final Logger logger = Logger.getLogger(CustomThreadPoolFactory.class.getName());

    private static final LoggingExceptionHandler exceptionHandler = new LoggingExceptionHandler();

    private final ThreadGroup threadGroup;

    /**
     * Each factory has its own counter, so names run prefix-thread-1, prefix-thread-2 and so on;
     * two factories with the same prefix produce the same names.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    private final String namePrefix;

    /**
     * 构造函数
     *
     * @param prefixName prefixName
     */
    public CustomThreadPoolFactory(final String prefixName) {
        // Output goes only through this console handler with LogFormatter, never through the root
        // logger's handlers. The logger is static and shared, so only the first constructor call
        // attaches the handler.
        logger.setUseParentHandlers(false);
        if (logger.getHandlers().length == 0) {
            logger.addHandler(new ConsoleHandler() {
                {
                    this.setFormatter(new LogFormatter());
                }
            });
        }

        final SecurityManager securityManager = System.getSecurityManager();
        // The group is fixed at construction, so every thread from this factory shares it whatever
        // thread later calls newThread.
        this.threadGroup = (securityManager != null) ?
                securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
        this.namePrefix = prefixName + "-thread-";
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // A stack size of 0 asks for no particular size.
        final Thread thread = new Thread(threadGroup, runnable, this.namePrefix + threadNumber.getAndIncrement(), 0L);
        thread.setUncaughtExceptionHandler(exceptionHandler);

        // A new thread inherits daemon status from the creating thread, so this forces false and
        // pool threads keep the JVM alive while they run.
        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }

        return thread;
    }

    /**
     * One static instance serves every factory, and it uses the same shared logger.
     */
    private static class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            logger.log(Level.WARNING, "ThreadPool occurred uncaughtException:[" + thread.getName() + "]", throwable);
        }
    }
}
