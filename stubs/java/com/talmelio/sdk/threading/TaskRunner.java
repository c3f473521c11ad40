package com.talmelio.sdk.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in for the publisher's SDK task runner (not served): one background thread, in order. */
public class TaskRunner
{
    private static final ExecutorService s_Executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TaskRunner");
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable task)
    {
        s_Executor.execute(task);
    }
}
