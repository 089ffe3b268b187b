/*
 * 替身（stand-in）：框架 REST 响应包装类的最小替代，只含本项目调用的成员。
 */
package com.brasanor.rest;

/**
 * 字典服务的响应包装
 */
public class RestResponse<T> {

    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
