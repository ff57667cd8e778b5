package com.quavera.deltatv.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pool that background work of the app runs on.
 */
public class WorkService {
    private static ExecutorService pool;

    public static void init(int threads) {
        pool = Executors.newFixedThreadPool(threads);
    }

    public static void execute(Runnable work) {
        pool.execute(work);
    }
}
