package org.litepal.crud.callback;

import java.util.List;

/**
 * Stand-in for LitePal's callback of an async find.
 */
public interface FindMultiCallback<T> {
    void onFinish(List<T> list);
}
