/*
 * Turns underscore field names into camel case, or leaves them as they are, depending on the
 * requested format. convertFieldName calls underscoreToCamelCase only for CAMEL_CASE and returns
 * every other format unchanged.
 */
package com.brasanor.sap.interceptor.util;

/**
 * ES字段名转换工具
 * 例如：last_export_time -> lastExportTime
 */
public final class FieldNameConverter {

    /**
     * 字段名格式
     */
    public enum FieldFormat {
        /**
         * 驼峰形式（默认）
         */
        CAMEL_CASE,
        /**
         * 保持原样
         */
        ORIGINAL
    }

    private FieldNameConverter() {
    }

    /**
     * 按目标格式转换字段名
     */
    public static String convertFieldName(String fieldName, FieldFormat format) {
        if (format == FieldFormat.CAMEL_CASE) {
            return underscoreToCamelCase(fieldName);
        }
        return fieldName;
    }

    /**
     * 下划线转驼峰
     */
    public static String underscoreToCamelCase(String fieldName) {
        // A null name, or a name with no underscore, comes back as the same instance without
        // building a new string.
        if (fieldName == null || fieldName.indexOf('_') < 0) {
            return fieldName;
        }
        StringBuilder sb = new StringBuilder(fieldName.length());
        boolean upper = false;
        for (char c : fieldName.toCharArray()) {
            if (c == '_') {
                // A leading underscore sets no capital because nothing has been appended yet, so
                // "_id" becomes "id". Repeated underscores keep the flag set, so "a__b" becomes
                // "aB". A trailing underscore is simply dropped.
                upper = sb.length() > 0;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }
}
