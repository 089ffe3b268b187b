/*
 * Holds one entry returned by the dictionary service: a code and its value, as a mutable bean with
 * plain getters and setters.
 */
package com.brasanor.sap.interceptor.feign;

/**
 * 字典项，字典服务返回的单条配置
 */
public class DictDto {

    /**
     * 字典代码
     */
    private String code;

    /**
     * 字典值
     */
    private String value;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
