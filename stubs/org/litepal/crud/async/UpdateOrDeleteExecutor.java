package org.litepal.crud.async;

import org.litepal.LitePal;
import org.litepal.crud.callback.UpdateOrDeleteCallback;

import java.util.concurrent.Callable;

/**
 * Stand-in for LitePal's async update or delete: listen runs it and answers on the main thread.
 */
public class UpdateOrDeleteExecutor {
    private final Callable<Integer> job;

    public UpdateOrDeleteExecutor(Callable<Integer> job) {
        this.job = job;
    }

    public void listen(final UpdateOrDeleteCallback callback) {
        LitePal.runAsync(job, new LitePal.Answer<Integer>() {
            @Override
            public void onAnswer(Integer rows) {
                callback.onFinish(rows);
            }
        });
    }
}
