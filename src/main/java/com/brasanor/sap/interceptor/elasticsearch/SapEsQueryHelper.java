/*
 * Rewrites Elasticsearch queries by adding a condition chosen through a "sap-flag" attachment of
 * the form index.field, held by the service context provider. Spring calls setApplicationContext,
 * which stores the context in a static field and builds the shared SapEsInterceptor; every static
 * method reads that state, so nothing is intercepted before the bean is created or when that build
 * failed. shouldIntercept checks the flag against the index, and interceptQuery asks the
 * interceptor for conditions and appends one, either as JSON through buildEsConditionJson and
 * mergeEsQuery or as a QueryBuilder through EsOperator. The three-argument interceptQuery sets the
 * flag for one call and then restores the previous value.
 */
package com.brasanor.sap.interceptor.elasticsearch;

import com.brasanor.sap.interceptor.config.SapConfigProperties;
import com.brasanor.sap.interceptor.config.SapGlobalConfigProvider;
import com.brasanor.sap.interceptor.context.SapServiceContextProvider;
import com.brasanor.sap.interceptor.enums.EsOperator;

import java.util.Map;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * SAP ES查询帮助类
 * 提供便捷的ES查询拦截和改写功能
 */
@Component
public class SapEsQueryHelper implements ApplicationContextAware {
    
    private static final Logger logger = LoggerFactory.getLogger(SapEsQueryHelper.class);
    
    /**
     * Static so the static helpers can reach beans; it is set by Spring through
     * setApplicationContext and read by getContextProvider on each call.
     */
    private static ApplicationContext applicationContext;
    /**
     * Stays null if initialization failed; shouldIntercept, the three-argument interceptQuery and
     * refreshConfig all treat null as interception being off.
     */
    private static SapEsInterceptor esInterceptor;
    
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // The context must be stored before initializeEsInterceptor runs, since that method reads
        // it.
        SapEsQueryHelper.applicationContext = applicationContext;
        initializeEsInterceptor();
    }
    
    /**
     * 初始化ES拦截器
     */
    private static void initializeEsInterceptor() {
        // Any lookup or constructor failure is only logged, leaving esInterceptor null so queries
        // pass through unchanged instead of the bean failing to start.
        try {
            SapConfigProperties configProperties = applicationContext.getBean(SapConfigProperties.class);
            SapServiceContextProvider contextProvider = applicationContext.getBean(SapServiceContextProvider.class);
            SapGlobalConfigProvider globalProvider = applicationContext.getBean(SapGlobalConfigProvider.class);
            
            esInterceptor = new SapEsInterceptor(configProperties, contextProvider, globalProvider);
            logger.info("SAP ES拦截器初始化完成");
        } catch (Exception e) {
            logger.warn("SAP ES拦截器初始化失败: {}", e.getMessage());
        }
    }
    
    /**
     * 拦截ES查询（基于sap-flag）
     * 
     * @param indexName 索引名称
     * @param originalQuery 原始查询对象（ES DSL或QueryBuilder）
     * @return 追加SAP条件后的查询对象，无需拦截或没有条件值时原样返回
     */
    public static Object interceptQuery(String indexName, Object originalQuery) {
        if (!shouldIntercept(indexName)) {
            return originalQuery;
        }
        // 操作符和条件值按ES拦截器对该索引的解析结果确定，条件键为 字段名_操作符
        String fieldName = getCurrentSapFlag().split("\\.")[1];
        // shouldIntercept has already checked that the flag has exactly two dot-separated parts,
        // so index 1 of the split above is in range; keys of the returned map are read as
        // field_operator.
        Map<String, Object> conditionMap = esInterceptor.buildSapConditions(indexName, fieldName,
                esInterceptor.findIndexMappingByPattern(indexName));
        // Each branch below returns, so for String or QueryBuilder queries only the first entry in
        // the map's iteration order is applied; an empty map or any other query type leaves the
        // query unchanged.
        for (Map.Entry<String, Object> condition : conditionMap.entrySet()) {
            // The last underscore splits the key, so field names may contain underscores:
            // "create_time_gte" gives field "create_time" and operator "gte".
            int separatorIndex = condition.getKey().lastIndexOf('_');
            String field = condition.getKey().substring(0, separatorIndex);
            String operator = condition.getKey().substring(separatorIndex + 1);
            String value = condition.getValue().toString();
            if (originalQuery instanceof String) {
                // If the condition JSON comes back null (blank value, malformed range, unknown
                // operator), mergeEsQuery returns the original string.
                return mergeEsQuery((String) originalQuery, buildEsConditionJson(field, operator, value));
            }
            if (originalQuery instanceof QueryBuilder) {
                // Wraps both in a new bool query with two must clauses; an unknown operator makes
                // fromName throw IllegalArgumentException, which is not caught here.
                return QueryBuilders.boolQuery().must((QueryBuilder) originalQuery)
                        .must(EsOperator.fromName(operator).buildQuery(field, value));
            }
        }
        return originalQuery;
    }
    
    /**
     * 拦截ES查询（通过索引字段）
     * 
     * @param indexName 索引名称
     * @param fieldName 字段名称
     * @param originalQuery 原始查询对象
     * @return 查询对象
     */
    public static Object interceptQuery(String indexName, String fieldName, Object originalQuery) {
        // 设置临时sap-flag用于本次查询
        String originalSapFlag = null;
        try {
            if (esInterceptor != null) {
                SapServiceContextProvider contextProvider = getContextProvider();
                if (contextProvider != null) {
                    // The previous flag is saved so the finally block can put it back; "user_logs"
                    // and "create_time" give "user_logs.create_time", while a field name
                    // containing a dot yields three parts, which shouldIntercept rejects.
                    originalSapFlag = contextProvider.getAttachment("sap-flag");
                    contextProvider.setAttachment("sap-flag", indexName + "." + fieldName);
                }
            }
            
            return interceptQuery(indexName, originalQuery);
            
        } finally {
            // 恢复原始sap-flag
            if (esInterceptor != null) {
                SapServiceContextProvider contextProvider = getContextProvider();
                if (contextProvider != null) {
                    // A flag that was absent before is removed rather than left set, so the
                    // temporary value does not carry over to later queries on the same context.
                    if (originalSapFlag != null) {
                        contextProvider.setAttachment("sap-flag", originalSapFlag);
                    } else {
                        contextProvider.removeAttachment("sap-flag");
                    }
                }
            }
        }
    }
    
    /**
     * 构建ES查询条件JSON
     * 
     * @param fieldName 字段名
     * @param operator 操作符
     * @param value 值
     * @return ES查询JSON字符串
     */
    public static String buildEsConditionJson(String fieldName, String operator, String value) {
        // A blank value returns null for every operator, EXISTS included, even though the EXISTS
        // clause does not use the value.
        if (StringUtils.isEmpty(fieldName) || StringUtils.isEmpty(value)) {
            return null;
        }
        
        try {
            // A null operator becomes GTE; an unknown one throws and is caught below, giving null.
            EsOperator esOperator = EsOperator.fromName(operator);
            // 转义后再拼入JSON，避免引号破坏查询结构
            fieldName = escapeJson(fieldName);
            value = escapeJson(value);
            
            switch (esOperator) {
                case GTE:
                    return String.format("{\"range\":{\"%s\":{\"gte\":\"%s\"}}}", fieldName, value);
                case LTE:
                    return String.format("{\"range\":{\"%s\":{\"lte\":\"%s\"}}}", fieldName, value);
                case GT:
                    return String.format("{\"range\":{\"%s\":{\"gt\":\"%s\"}}}", fieldName, value);
                case LT:
                    return String.format("{\"range\":{\"%s\":{\"lt\":\"%s\"}}}", fieldName, value);
                case EQ:
                    return String.format("{\"term\":{\"%s\":\"%s\"}}", fieldName, value);
                case NE:
                    return String.format("{\"bool\":{\"must_not\":{\"term\":{\"%s\":\"%s\"}}}}", fieldName, value);
                case RANGE:
                    // The split drops trailing empty strings, so "10,20" yields gte "10" and lte
                    // "20" while "10," yields one part and returns null; unlike EsOperator.RANGE,
                    // an empty or "*" bound is not treated as open.
                    String[] parts = value.split(",");
                    if (parts.length == 2) {
                        return String.format("{\"range\":{\"%s\":{\"gte\":\"%s\",\"lte\":\"%s\"}}}", 
                                           fieldName, parts[0].trim(), parts[1].trim());
                    }
                    return null;
                case EXISTS:
                    return String.format("{\"exists\":{\"field\":\"%s\"}}", fieldName);
                case MATCH:
                    return String.format("{\"match\":{\"%s\":\"%s\"}}", fieldName, value);
                default:
                    return null;
            }
        } catch (Exception e) {
            logger.warn("构建ES条件失败: operator={}, field={}, value={}, error={}", 
                       operator, fieldName, value, e.getMessage());
            return null;
        }
    }
    
    /**
     * 转义JSON字符串中的反斜杠和双引号
     */
    private static String escapeJson(String text) {
        // Backslashes are doubled before quotes are escaped; the reverse order would also double
        // the backslash added for each quote. Example: a"b becomes a\"b.
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    /**
     * 合并ES查询条件
     * 
     * @param originalQuery 原始查询
     * @param additionalCondition 附加条件
     * @return 合并后的查询
     */
    public static String mergeEsQuery(String originalQuery, String additionalCondition) {
        // A null or empty condition leaves the original as is, which covers every null returned by
        // buildEsConditionJson.
        if (StringUtils.isEmpty(additionalCondition)) {
            return originalQuery;
        }
        
        // Each input must be one JSON query object; {"match_all":{}} plus {"term":{"a":"1"}}
        // becomes {"bool":{"must":[{"match_all":{}},{"term":{"a":"1"}}]}}.
        if (StringUtils.isEmpty(originalQuery)) {
            return additionalCondition;
        }
        
        // 简单的bool查询合并
        return String.format("{\"bool\":{\"must\":[%s,%s]}}", originalQuery, additionalCondition);
    }
    
    /**
     * 检查当前请求是否需要拦截ES查询
     * 
     * @param indexName 索引名称
     * @return true-需要拦截，false-不需要拦截
     */
    public static boolean shouldIntercept(String indexName) {
        if (esInterceptor == null) {
            return false;
        }
        
        SapServiceContextProvider contextProvider = getContextProvider();
        if (contextProvider == null) {
            return false;
        }
        
        String sapFlag = contextProvider.getAttachment("sap-flag");
        if (StringUtils.isEmpty(sapFlag)) {
            return false;
        }
        
        // A flag must split into exactly index and field: "a.b.c" fails, and so does "a." because
        // split drops the trailing empty part.
        String[] parts = sapFlag.split("\\.");
        if (parts.length != 2) {
            return false;
        }
        
        String targetIndex = parts[0];
        
        // 检查索引是否匹配
        return matchesIndex(indexName, targetIndex);
    }
    
    /**
     * 检查索引是否匹配
     * 
     * @param indexName 实际索引名称
     * @param targetIndex 目标索引配置
     * @return true-匹配，false-不匹配
     */
    private static boolean matchesIndex(String indexName, String targetIndex) {
        if (indexName == null || targetIndex == null) {
            return false;
        }
        
        // 支持通配符匹配
        if (targetIndex.contains("*")) {
            // Each * becomes .* and String.matches needs the whole name to match, so "user_*"
            // matches "user_logs" but not "old_user_logs".
            String regex = targetIndex.replace("*", ".*");
            return indexName.matches(regex);
        }
        
        // Without a wildcard, matching is exact and case-sensitive.
        return indexName.equals(targetIndex);
    }
    
    /**
     * 获取当前上下文的sap-flag信息
     * 
     * @return sap-flag值，格式为 index.field
     */
    public static String getCurrentSapFlag() {
        // Unlike the interception methods, this does not require esInterceptor to be set.
        SapServiceContextProvider contextProvider = getContextProvider();
        if (contextProvider != null) {
            return contextProvider.getAttachment("sap-flag");
        }
        return null;
    }
    
    /**
     * 设置当前上下文的sap-flag信息
     * 
     * @param indexName 索引名称
     * @param fieldName 字段名称
     */
    public static void setSapFlag(String indexName, String fieldName) {
        SapServiceContextProvider contextProvider = getContextProvider();
        if (contextProvider != null) {
            // The flag stays until clearSapFlag or another set, unlike the three-argument
            // interceptQuery, which restores it automatically.
            contextProvider.setAttachment("sap-flag", indexName + "." + fieldName);
        }
    }
    
    /**
     * 清除当前上下文的sap-flag信息
     */
    public static void clearSapFlag() {
        SapServiceContextProvider contextProvider = getContextProvider();
        if (contextProvider != null) {
            contextProvider.removeAttachment("sap-flag");
        }
    }
    
    /**
     * 获取Context Provider实例
     */
    private static SapServiceContextProvider getContextProvider() {
        // The provider bean is looked up on every call rather than cached; null means no context
        // yet or a failed lookup, and callers then skip interception or flag changes.
        if (applicationContext == null) {
            return null;
        }
        
        try {
            return applicationContext.getBean(SapServiceContextProvider.class);
        } catch (Exception e) {
            logger.debug("获取SapServiceContextProvider失败: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * 刷新ES拦截配置缓存
     */
    public static void refreshConfig() {
        if (esInterceptor != null) {
            // Does nothing if initialization failed, so a refresh cannot bring back a null
            // interceptor.
            esInterceptor.refreshIndexMappingCache();
            logger.info("ES拦截器配置已刷新");
        }
    }
    
    /**
     * 使用示例类
     */
    public static class UsageExamples {
        
        /**
         * 基础拦截示例（基于sap-flag）
         */
        public static void example1() {
            // The result depends on whatever sap-flag is already attached; with none, the
            // match_all query is returned unchanged.
            String indexName = "user_logs";
            
            // 原始ES查询（JSON字符串）
            String originalQuery = "{\"match_all\":{}}";
            
            // 使用拦截器处理
            Object enhancedQuery = interceptQuery(indexName, originalQuery);
            
            logger.info("增强后的ES查询: {}", enhancedQuery);
        }
        
        /**
         * 通过字段拦截示例
         */
        public static void example2() {
            String indexName = "user_logs";
            String fieldName = "create_time";
            
            String originalQuery = "{\"term\":{\"status\":\"active\"}}";
            
            // The flag is "user_logs.create_time" only for the duration of this call.
            Object enhancedQuery = interceptQuery(indexName, fieldName, originalQuery);
            
            logger.info("增强后的ES查询: {}", enhancedQuery);
        }
        
        /**
         * 构建和合并查询条件示例
         */
        public static void example3() {
            String fieldName = "create_time";
            String operator = "gte";
            String value = "2024-01-01";
            
            // 构建SAP条件
            String condition = buildEsConditionJson(fieldName, operator, value);
            
            // 合并到原始查询
            String originalQuery = "{\"term\":{\"status\":\"active\"}}";
            // With operator gte the condition is a range clause with a gte bound, merged with the
            // term query into a two-clause bool must.
            String mergedQuery = mergeEsQuery(originalQuery, condition);
            
            logger.info("合并后的ES查询: {}", mergedQuery);
        }
        
        /**
         * 检查是否需要拦截示例
         */
        public static void example4() {
            String indexName = "user_logs";
            
            // Also false whenever the interceptor or provider is missing, not only when the flag
            // names another index.
            if (shouldIntercept(indexName)) {
                logger.info("索引 {} 需要进行SAP拦截", indexName);
            } else {
                logger.info("索引 {} 不需要进行SAP拦截", indexName);
            }
        }
    }
}
