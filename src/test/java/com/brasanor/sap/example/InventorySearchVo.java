/*
 * Search criteria carrying an index name and a growing list of filters. Each add method appends a
 * four-element array that InventoryEsService reads by position, with unused slots left null.
 */
package com.brasanor.sap.example;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索条件，SapEsInterceptor 通过 getIndexName 和 add*Filter 追加 SAP 条件
 */
public class InventorySearchVo {

    private final String indexName;

    /**
     * 每项为 {字段, 操作, 值1, 值2}
     */
    private final List<String[]> filters = new ArrayList<>();

    public InventorySearchVo(String indexName) {
        this.indexName = indexName;
    }

    public String getIndexName() {
        return indexName;
    }

    public List<String[]> getFilters() {
        // Returns the live list, so the interceptor's added filters show up in the object the
        // caller holds.
        return filters;
    }

    public void addRangeFilter(String field, String gte, String lte) {
        filters.add(new String[] {field, "range", gte, lte});
    }

    public void addEqualFilter(String field, String value) {
        filters.add(new String[] {field, "eq", value, null});
    }

    public void addNotEqualFilter(String field, String value) {
        filters.add(new String[] {field, "ne", value, null});
    }
}
