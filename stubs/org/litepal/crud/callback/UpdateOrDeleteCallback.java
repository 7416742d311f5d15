package org.litepal.crud.callback;

/**
 * Stand-in for LitePal's callback of an async update or delete.
 */
public interface UpdateOrDeleteCallback {
    void onFinish(int rowsAffected);
}
