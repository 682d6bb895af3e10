/*
 * Single-method callback that hands one asynchronous result of type T back.
 */
package com.velrovia.vkeyapp.vkeytools.interfaces;

/**
 * 接口回调，收到返回数据
 */
public interface RemoteCallback<T> {
    void onResponse(T retMsg);
}
