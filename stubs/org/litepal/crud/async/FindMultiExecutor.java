package org.litepal.crud.async;

import org.litepal.LitePal;
import org.litepal.crud.callback.FindMultiCallback;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stand-in for LitePal's async find: listen runs it and answers on the main thread.
 */
public class FindMultiExecutor<T> {
    private final Callable<List<T>> job;

    public FindMultiExecutor(Callable<List<T>> job) {
        this.job = job;
    }

    public void listen(final FindMultiCallback<T> callback) {
        LitePal.runAsync(job, new LitePal.Answer<List<T>>() {
            @Override
            public void onAnswer(List<T> result) {
                callback.onFinish(result);
            }
        });
    }
}
