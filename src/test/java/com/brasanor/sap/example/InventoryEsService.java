/*
 * Stands in for a search backend by filtering four fixed documents with the filters carried on the
 * search object. A document is kept only if every filter matches, so a search object with no
 * filters returns all four.
 */
package com.brasanor.sap.example;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * 示例搜索服务：在内存文档上按搜索条件中的过滤器筛选（字段为驼峰形式，如 lastExportTime）
 */
@Service
public class InventoryEsService {

    private final List<Map<String, String>> documents = List.of(
            Map.of("id", "1", "name", "old-bolt", "lastExportTime", "2024-01-15"),
            Map.of("id", "2", "name", "old-nut", "lastExportTime", "2024-05-31"),
            Map.of("id", "3", "name", "new-gear", "lastExportTime", "2024-06-01"),
            Map.of("id", "4", "name", "new-chain", "lastExportTime", "2024-09-30"));

    public List<Map<String, String>> search(InventorySearchVo vo) {
        return documents.stream()
                .filter(doc -> vo.getFilters().stream().allMatch(filter -> matches(doc.get(filter[0]), filter)))
                .collect(Collectors.toList());
    }

    private boolean matches(String actual, String[] filter) {
        switch (filter[1]) {
            case "range":
                // Bounds are compared as strings, which orders these yyyy-MM-dd dates correctly. A
                // null bound is open, so {lastExportTime, range, 2024-06-01, null} keeps ids 3 and
                // 4.
                return actual != null
                        && (filter[2] == null || actual.compareTo(filter[2]) >= 0)
                        && (filter[3] == null || actual.compareTo(filter[3]) <= 0);
            case "eq":
                return Objects.equals(actual, filter[2]);
            // Any operator other than range or eq is treated as not-equal.
            default:
                return !Objects.equals(actual, filter[2]);
        }
    }
}
