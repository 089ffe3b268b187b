package com.brasanor.sap.interceptor.enums;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

/**
 * Elasticsearch 查询支持的操作符
 * 
 * 支持以下操作符：
 * - gte: 大于等于
 * - lte: 小于等于
 * - gt: 大于
 * - lt: 小于
 * - eq: 等于
 * - ne: 不等于
 * - range: 范围查询
 * - exists: 字段存在
 * - match: 模糊匹配
 * 
 * <p>使用示例:
 * <pre>{@code
 * // 字符串转枚举
 * EsOperator operator = EsOperator.fromName("gte");
 * 
 * // 获取操作符名称和描述
 * String name = operator.getName();          // "gte"
 * String desc = operator.getDescription();   // "大于等于"
 * 
 * // 构建查询
 * QueryBuilder query = operator.buildQuery("create_time", "2024-01-01");
 * }</pre>
 * 
 */
public enum EsOperator {
    
    /**
     * 大于等于
     */
    GTE("gte", "大于等于") {
        @Override
        public QueryBuilder buildQuery(String fieldName, String value) {
            // The value stays a string; Elasticsearch converts it according to the field mapping,
            // for example a date string on a date field.
            return QueryBuilders.rangeQuery(fieldName).gte(value);
        }
    },
    
    /**
     * 小于等于
     */
    LTE("lte", "小于等于") {
        @Override
        public QueryBuilder buildQuery(String fieldName, String value) {
            return QueryBuilders.rangeQuery(fieldName).lte(value);
        }
    },
    
    /**
     * 大于
     */
    GT("gt", "大于") {
        @Override
        public QueryBuilder buildQuery(String fieldName, String value) {
            return QueryBuilders.rangeQuery(fieldName).gt(value);
        }
    },
    
    /**
     * 小于
     */
    LT("lt", "小于") {
        @Override
        public QueryBuilder buildQuery(String fieldName, String value) {
            return QueryBuilders.rangeQuery(fieldName).lt(value);
        }
    },
    
    /**
     * 等于
     */
    EQ("eq", "等于") {
        @Override
        public QueryBuilder buildQuery(String fieldName, String value) {
            // A term query is not analysed, so on analysed text fields it matches only indexed
            // tokens, not the original text.
            return QueryBuilders.termQuery(fieldName, value);
        }
    },
    
    /**
     * 不等于
     */
    NE("ne", "不等于") {
        @Override
        public QueryBuilder buildQuery(String fieldName, String value) {
            return QueryBuilders.boolQuery().mustNot(QueryBuilders.termQuery(fieldName, value));
        }
    },
    
    /**
     * 范围查询
     */
    RANGE("range", "范围查询") {
        @Override
        public QueryBuilder buildQuery(String fieldName, String value) {
            // Exactly one comma is required. An empty or "*" side leaves that end open, so ",10"
            // becomes lte 10 and "*,*" gives a range with no bounds.
            String[] parts = value.split(",", -1);
            if (parts.length != 2) {
                throw new IllegalArgumentException("范围查询值格式错误，应为：value1,value2");
            }
            RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery(fieldName);
            String lowerBound = parts[0].trim();
            if (!lowerBound.isEmpty() && !"*".equals(lowerBound)) {
                rangeQuery.gte(lowerBound);
            }
            String upperBound = parts[1].trim();
            if (!upperBound.isEmpty() && !"*".equals(upperBound)) {
                rangeQuery.lte(upperBound);
            }
            return rangeQuery;
        }
    },
    
    /**
     * 字段存在
     */
    EXISTS("exists", "字段存在") {
        @Override
        public QueryBuilder buildQuery(String fieldName, String value) {
            // The value is ignored; only the field name is used.
            return QueryBuilders.existsQuery(fieldName);
        }
    },
    
    /**
     * 模糊匹配
     */
    MATCH("match", "模糊匹配") {
        @Override
        public QueryBuilder buildQuery(String fieldName, String value) {
            return QueryBuilders.matchQuery(fieldName, value);
        }
    };
    
    private final String name;
    private final String description;
    
    /**
     * 构造函数
     * 
     * @param name 操作符名称
     * @param description 操作符描述
     */
    EsOperator(String name, String description) {
        this.name = name;
        this.description = description;
    }
    
    /**
     * 获取操作符名称
     * 
     * @return 操作符名称，如 "gte"、"lte"、"range" 等
     */
    public String getName() {
        return name;
    }
    
    /**
     * 获取操作符描述
     * 
     * @return 操作符描述，如 "大于等于"、"范围查询" 等
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * 根据字段名和值构建查询
     * 
     * @param fieldName 字段名称
     * @param value 查询值
     * @return 构建的查询对象
     */
    public abstract QueryBuilder buildQuery(String fieldName, String value);
    
    /**
     * 根据操作符名称获取枚举值
     * 
     * @param name 操作符名称，如 "gte"、"lte"、"range" 等
     * @return 对应的枚举值，名称为null时返回默认值GTE
     * @throws IllegalArgumentException 不支持的操作符名称
     */
    public static EsOperator fromName(String name) {
        // A null name defaults to GTE instead of failing, so callers that pass no operator get a
        // "greater than or equal" condition.
        if (name == null) {
            return GTE; // 默认返回大于等于操作符
        }
        
        for (EsOperator operator : values()) {
            // Compared with the lower-case operator name, not the constant name, ignoring case, so
            // "GTE" and "gte" both resolve to GTE.
            if (operator.name.equalsIgnoreCase(name)) {
                return operator;
            }
        }
        
        // The list in this message is written out by hand and must be updated when a constant is
        // added.
        throw new IllegalArgumentException("不支持的ES操作符: " + name + 
            "，支持的操作符: gte, lte, gt, lt, eq, ne, range, exists, match");
    }
    
    /**
     * 获取操作符名称（别名方法）
     * 
     * @return 操作符名称
     * @see #getName()
     */
    public String getOperatorName() {
        return name;
    }
    
    @Override
    public String toString() {
        // Output looks like "gte(大于等于)"; use getName for the bare operator, for example to pass
        // back into fromName.
        return name + "(" + description + ")";
    }
}
