/*
 * Keeps one fixed pool of 6 threads shared by all callers for background work. submit queues a
 * task, network exposes the pool itself, and after shutdown the pool rejects new tasks.
 */
package com.cydanix.app;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局共享的网络请求线程池。
 */
public class GlobalExecutors {
    /*
     * 固定 6 个线程
     */
        private static final int POOL_SIZE = 6;

        private static final ExecutorService NETWORK = Executors.newFixedThreadPool(POOL_SIZE);

        /** 
         * 获取全局网络线程池
         */
        public static ExecutorService network() {
            return NETWORK;
        }

        /** 关闭线程池 */
        public static void shutdown() {
            NETWORK.shutdown();
        }

        /** 快捷提交 */
        public static void submit(Runnable task) {
            // The returned Future is discarded, so an exception thrown by the task stays inside it
            // and is never reported.
            NETWORK.submit(task);
        }
    }
