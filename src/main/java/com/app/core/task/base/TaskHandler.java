/*
 * process computes the result off the main thread, and onResult receives it.
 */
package com.app.core.task.base;

public interface TaskHandler<Params, Result> {

    Result process(Params... params);

    void onResult(Result result);
}
