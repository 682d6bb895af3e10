// Stand-in for xUtils 2's database exception (com.lidroid.xutils.exception.DbException), unchecked as the callers need it.
package com.lidroid.xutils.exception;

/**
 * Unchecked in this stub, while xUtils 2's DbException is a checked exception.
 */
public class DbException extends RuntimeException {

    public DbException(Throwable cause) {
        super(cause);
    }
}
