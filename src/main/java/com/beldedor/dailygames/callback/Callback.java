/*
 * Single-method interface that hands a result of type T back to the caller.
 */
package com.beldedor.dailygames.callback;

public interface Callback<T> {
    void onResult(T result);
}
