/*
 * A Runnable with an optional name, which is the form CancellableFuture requires.
 */
package com.app.core.task.named;

public abstract class NamedRunnable extends NamedTask implements Runnable{

    public NamedRunnable(String name) {
        super.taskName = name;
    }

    public NamedRunnable() {
        super();
    }

}
