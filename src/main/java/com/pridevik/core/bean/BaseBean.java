package com.pridevik.core.bean;

import java.io.Serializable;

/**
 * 日志实体的基类
 */
public class BaseBean<T> implements Serializable {
}
