/*
 * A single-method callback that takes a P and returns an R.
 */
package com.april;

public interface Callback1<R, P> {
    R execute(P param);
}
