/*
 * Maps each supported SQL comparison to its symbol and a label, resolves an operator from its
 * constant name with GTE as the fallback, and renders field, symbol and value into a condition by
 * plain string concatenation, adjusting the value only for IN, NOT IN and LIKE.
 */
package com.brasanor.sap.interceptor.enums;

/**
 * SQL操作符枚举
 * 定义支持的SQL操作符及其符号
 *
 */
public enum SqlOperator {

    /**
     * 大于等于操作符
     */
    GTE(">=", "大于等于"),

    /**
     * 等于操作符
     */
    EQ("=", "等于"),
    
    /**
     * 不等于操作符
     */
    NEQ("!=", "不等于"),

    /**
     * IN操作符
     */
    IN("IN", "包含"),

    /**
     * NOT IN操作符
     */
    NOT_IN("NOT IN", "不包含"),

    /**
     * 小于操作符
     */
    LT("<", "小于"),

    /**
     * 小于等于操作符
     */
    LTE("<=", "小于等于"),

    /**
     * 大于操作符
     */
    GT(">", "大于"),

    /**
     * LIKE操作符
     */
    LIKE("LIKE", "模糊匹配");

    private final String symbol;
    private final String description;

    /**
     * 构造方法
     * 
     * @param symbol SQL操作符符号
     * @param description 操作符描述
     */
    SqlOperator(String symbol, String description) {
        this.symbol = symbol;
        this.description = description;
    }

    /**
     * 获取操作符符号
     * 
     * @return SQL操作符符号
     */
    public String getSymbol() {
        return symbol;
    }

    /**
     * 获取操作符描述
     * 
     * @return 操作符描述
     */
    public String getDescription() {
        return description;
    }

    /**
     * 根据枚举名称获取操作符
     * 
     * @param name 枚举名称
     * @return 对应的SqlOperator枚举，默认返回GTE
     */
    public static SqlOperator fromName(String name) {
        // Null, blank or unknown names all fall back to GTE, so this never returns null; lookup is
        // by constant name rather than symbol, so "lte" gives LTE while "<=" gives GTE.
        if (name == null || name.trim().isEmpty()) {
            return GTE;
        }
        
        try {
            return SqlOperator.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            // 如果枚举名称不存在，返回默认的GTE操作符
            return GTE;
        }
    }

    /**
     * 构建SQL条件表达式
     * 
     * @param fieldName 字段名
     * @param conditionValue 条件值
     * @return 完整的SQL条件表达式
     */
    public String buildCondition(String fieldName, String conditionValue) {
        // A blank field or value yields an empty string instead of a partial condition, so callers
        // must skip empty results when joining conditions.
        if (fieldName == null || fieldName.trim().isEmpty()) {
            return "";
        }
        
        if (conditionValue == null || conditionValue.trim().isEmpty()) {
            return "";
        }

        switch (this) {
            case IN:
            case NOT_IN:
                // IN操作符需要特殊处理，确保值被括号包围
                if (!conditionValue.trim().startsWith("(")) {
                    // Wraps only when the trimmed value lacks a leading parenthesis, e.g. field
                    // status with value 1,2 gives status IN (1,2).
                    conditionValue = "(" + conditionValue + ")";
                }
                return fieldName + " " + symbol + " " + conditionValue;
                
            // Without a percent sign the value becomes '%value%' after surrounding single quotes
            // are stripped, so abc and 'abc' both give '%abc%'; with a percent sign only a missing
            // leading quote is added, so ab% gives 'ab%'.
            case LIKE:
                // LIKE操作符需要添加通配符
                if (!conditionValue.contains("%")) {
                    // 已带引号的值先去掉两端引号
                    conditionValue = "'%" + conditionValue.replaceAll("^'(.*)'$", "$1") + "%'";
                } else if (!conditionValue.startsWith("'")) {
                    conditionValue = "'" + conditionValue + "'";
                }
                return fieldName + " " + symbol + " " + conditionValue;
                
            // The value is used verbatim, so quoting string literals is left to the caller, e.g.
            // age with 18 gives age >= 18.
            default:
                // 其他操作符直接拼接
                return fieldName + " " + symbol + " " + conditionValue;
        }
    }

    @Override
    public String toString() {
        return "SqlOperator{" +
                "name='" + name() + '\'' +
                ", symbol='" + symbol + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
