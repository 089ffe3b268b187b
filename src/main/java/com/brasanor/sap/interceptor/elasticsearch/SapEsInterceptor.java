/*
 * Intercepts matched search calls and, when a sap-flag context attachment names the table behind
 * the searched index, adds a limiting filter to the search object before the call goes on.
 * interceptEsSearch checks the ES switch and then the global switch, reads the index name off the
 * first argument by reflection, maps it to a table by stripping a configured prefix, and compares
 * that with the table part of the flag. buildSapConditions takes field, operator and value from a
 * matching index mapping or from defaults. applySingleCondition turns the result into an
 * addRangeFilter, addEqualFilter or addNotEqualFilter call found by reflection. A per-thread
 * counter map keyed by table name stops nested searches on one thread from adding the limit twice,
 * and a cache keeps matched index mappings until refreshIndexMappingCache clears it.
 */
package com.brasanor.sap.interceptor.elasticsearch;

import com.brasanor.sap.interceptor.config.SapConfigProperties;
import com.brasanor.sap.interceptor.config.SapGlobalConfigProvider;
import com.brasanor.sap.interceptor.context.SapServiceContextProvider;
import com.brasanor.sap.interceptor.enums.EsOperator;
import com.brasanor.sap.interceptor.util.FieldNameConverter;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.core.Ordered;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * SAP Elasticsearch拦截器 - 基于AOP和SAP特定配置
 */
@Aspect
@RefreshScope
public class SapEsInterceptor implements Ordered {

    private static final Logger logger = LoggerFactory.getLogger(SapEsInterceptor.class);

    /**
     * Read again on every call rather than copied, so the ES switch, prefix, mappings and defaults
     * used are whatever this object holds at that moment.
     */
    private final SapConfigProperties sapConfigProperties;
    /**
     * Source of the sap-flag attachment, which decides whether a search is limited at all.
     */
    private final SapServiceContextProvider serviceContextProvider;
    /**
     * Gives the global switch checked after the ES switch, and is passed to
     * IndexMapping.isEffective when a mapping is chosen.
     */
    private final SapGlobalConfigProvider globalConfigProvider;

    // 索引映射缓存，避免重复查找
    private final Map<String, SapConfigProperties.IndexMapping> indexMappingCache = new ConcurrentHashMap<>();

    // 递归防护的线程局部变量
    private static final ThreadLocal<Map<String, Integer>> LOCAL_STACK_MAP = new ThreadLocal<>();

    /**
     * Starts with an empty mapping cache; refreshIndexMappingCache can clear it again later so
     * that mappings are matched afresh.
     */
    public SapEsInterceptor(SapConfigProperties sapConfigProperties,
                            SapServiceContextProvider serviceContextProvider,
                            SapGlobalConfigProvider globalConfigProvider) {
        this.sapConfigProperties = sapConfigProperties;
        this.serviceContextProvider = serviceContextProvider;
        this.globalConfigProvider = globalConfigProvider;
        // 初始化索引映射缓存
        refreshIndexMappingCache();
    }

    /**
     * Matches search methods on the named interface and on any class whose simple name ends in
     * ElasticsearchService or EsService; every check below that fails hands the call on unchanged
     * through proceed().
     */
    @Around("execution(* com.brasanor.huieryun.opensearch.api.IOpenSearchService.search(..)) || " +
            "execution(* *..*ElasticsearchService.search(..)) || " +
            "execution(* *..*EsService.search(..))")
    public Object interceptEsSearch(ProceedingJoinPoint joinPoint) throws Throwable {
        // 1. 检查ES拦截器开关状态
        if (!isEsEnabled()) {
            logger.debug("SAP ES拦截器已关闭，跳过ES查询拦截处理");
            return joinPoint.proceed();
        }

        // 1.1 检查全局开关状态
        if (!isGloballyEnabled()) {
            logger.debug("SAP全局开关已关闭，跳过ES查询拦截处理");
            return joinPoint.proceed();
        }

        // 2. 兼容入参 - 提取搜索对象和索引名称
        Object[] args = joinPoint.getArgs();
        // Only the first argument is inspected; a call without arguments has nothing to limit.
        if (args.length == 0) {
            logger.debug("ES搜索方法无参数，跳过处理");
            return joinPoint.proceed();
        }

        Object searchVo = args[0];
        logger.debug("进入SAP ES切面拦截: {}", searchVo.getClass().getSimpleName());

        // 3. 提取索引名称
        String indexName = extractIndexName(searchVo);
        // Empty covers both an argument with no index getter and a getter that failed or returned
        // null.
        if (StringUtils.isEmpty(indexName)) {
            logger.debug("无法提取索引名称，跳过处理");
            return joinPoint.proceed();
        }

        logger.info("进入SAP ES切面! 索引名称: {}", indexName);

        // 4. 检查上下文附件中是否有sap-flag
        String sapFlag = serviceContextProvider.getAttachment("sap-flag");
        // The flag is expected as table.field, for example order.create_time; without it the
        // search runs untouched.
        if (StringUtils.isEmpty(sapFlag)) {
            logger.debug("未检测到sap-flag，跳过ES查询拦截处理");
            return joinPoint.proceed();
        }

        logger.debug("检测到sap-flag: {}，开始处理ES查询拦截", sapFlag);

        // 5. 如果sap标识的表名，组装对应限制
        String tableName = getMappingTableName(indexName);
        // Empty when the index name is the prefix alone, e.g. prefix idx with index idx or idx_,
        // because stripping leaves nothing; returning here also means clearStack never sees an
        // empty key.
        if (StringUtils.isEmpty(tableName)) {
            logger.debug("无法获取表名映射，跳过处理");
            return joinPoint.proceed();
        }

        // The finally block always undoes the counter that markControlled may have raised, so
        // the per-thread map is emptied before a pooled thread is reused. The counter stays raised
        // while the original method runs, so a nested search with the same table is not limited again.
        try {
            // 6. 校验表名和sap-flag关系
            if (shouldProcessTable(tableName, sapFlag)) {
                logger.info("表名: {}, 映射的索引: {} 需要进行SAP限制处理", tableName, indexName);

                // 7. 组装SAP限制条件
                if (markControlled(tableName)) {
                    // Only the first entry for this table on the current thread adds the filter;
                    // the filter is written into searchVo in place, and the same args array goes
                    // to proceed, so the target sees the changed object.
                    processSapLimitConditions(searchVo, tableName, sapFlag, indexName);
                } else {
                    logger.debug("表 {} 已被处理过，跳过重复处理", tableName);
                }
            } else {
                logger.debug("表 {} 不需要进行SAP限制处理", tableName);
            }

            // 继续执行原方法
            return joinPoint.proceed(args);
        } finally {
            // 清理递归防护栈
            clearStack(tableName);
        }
    }

    /**
     * 从搜索对象中提取索引名称
     */
    private String extractIndexName(Object searchVo) {
        // Tries getIndexName, then getIndex, then a String argument taken as the index itself;
        // hasMethod checks the name only, so a getter needing parameters makes the no-argument
        // invoke throw, which is logged and yields null.
        try {
            if (hasMethod(searchVo, "getIndexName")) {
                Object indexName = invokeMethod(searchVo, "getIndexName");
                return indexName != null ? indexName.toString() : null;
            } else if (hasMethod(searchVo, "getIndex")) {
                Object index = invokeMethod(searchVo, "getIndex");
                return index != null ? index.toString() : null;
            } else if (searchVo instanceof String) {
                // 如果参数本身就是索引名称字符串
                return (String) searchVo;
            }
        } catch (Exception e) {
            logger.warn("提取索引名称失败: {}", e.getMessage());
        }
        return null;
    }

    /**
     * 根据索引名称获取对应的表名
     */
    private String getMappingTableName(String indexName) {
        // Strips the configured prefix and one leading _ or -: with prefix idx, idx_orders and
        // idx-orders give orders, idx__orders gives _orders, and an index without the prefix is
        // returned as is.
        try {
            SapConfigProperties.ElasticsearchConfig esConfig = sapConfigProperties.getElasticsearch();
            if (esConfig == null || StringUtils.isEmpty(esConfig.getIndexPrefix())) {
                // 没有配置前缀，默认indexName就是表名
                return indexName;
            }

            String prefix = esConfig.getIndexPrefix();
            if (!indexName.startsWith(prefix)) {
                // 索引名不包含配置的前缀，默认indexName就是表名
                return indexName;
            }

            // 截取前缀部分，获取表名
            String tableName = indexName.substring(prefix.length());
            // 去除可能的分隔符（如_或-）
            if (tableName.startsWith("_") || tableName.startsWith("-")) {
                tableName = tableName.substring(1);
            }

            return tableName;
        } catch (Exception e) {
            // Any failure falls back to the index name, the same result as having no prefix
            // configured.
            logger.error("获取表名映射异常: {}", e.getMessage());
            return indexName;
        }
    }

    private boolean shouldProcessTable(String tableName, String sapFlag) {
        // sapFlag格式为: table.field
        String[] parts = sapFlag.split("\\.");
        // split drops trailing empty strings, so order. yields one part and is rejected, as is
        // a.b.c with three parts; .field passes with an empty table part that no non-empty table
        // name equals.
        if (parts.length != 2) {
            logger.warn("sap-flag格式不正确，应为table.field格式: {}", sapFlag);
            return false;
        }

        String targetTable = parts[0];
        return matchesTargetTable(tableName, targetTable);
    }

    /**
     * 检查表名是否匹配
     */
    private boolean matchesTargetTable(String tableName, String targetTable) {
        if (tableName == null || targetTable == null) {
            return false;
        }

        // Only * becomes .*, and String.matches must cover the whole name: order* matches order
        // and order_item but not sub_order.
        if (targetTable.contains("*")) {
            String regex = targetTable.replace("*", ".*");
            return tableName.matches(regex);
        }

        return tableName.equals(targetTable);
    }

    /**
     * 处理SAP限制条件
     */
    private void processSapLimitConditions(Object searchVo, String tableName, String sapFlag, String indexName) {
        // sapFlag格式为: table.field
        String[] parts = sapFlag.split("\\.");
        // parts[1] exists because shouldProcessTable already required exactly two parts before
        // this runs.
        String fieldName = parts[1];

        // 查找索引映射配置
        SapConfigProperties.IndexMapping indexMapping = findIndexMappingByPattern(indexName);

        // 构建SAP限制条件 - 使用索引映射配置
        Map<String, Object> conditionMap = buildSapConditions(tableName, fieldName, indexMapping);

        // The map is empty when no condition value could be found, and then the search proceeds
        // without a filter.
        if (!CollectionUtils.isEmpty(conditionMap)) {
            logger.info("获取到SAP限制规则: {}", conditionMap);

            // 将限制条件应用到搜索条件中
            applySapConditions(searchVo, conditionMap);
        } else {
            logger.info("表 {} 没有获取到SAP限制规则", tableName);
        }
    }

    /**
     * 构建SAP限制条件 - 支持索引映射配置
     */
    Map<String, Object> buildSapConditions(String tableName, String fieldName, SapConfigProperties.IndexMapping indexMapping) {
        // Each setting falls back in its own order: operator from the mapping, then the configured
        // default, then GTE; value from the mapping, then the default condition value, then the
        // limit time, otherwise nothing is built.
        EsOperator operator;
        String conditionValue;

        // 1. 先检查索引映射配置
        if (indexMapping != null) {
            // 使用索引映射中的操作符
            if (!StringUtils.isEmpty(indexMapping.getOperator())) {
                operator = EsOperator.fromName(indexMapping.getOperator());
                logger.debug("使用索引映射操作符：表 {}, 操作符 {}", tableName, operator);
            } else {
                // 回退到默认配置
                operator = getDefaultEsOperator();
                logger.debug("使用默认操作符：表 {}, 操作符 {}", tableName, operator);
            }

            // 使用索引映射中的条件值
            if (!StringUtils.isEmpty(indexMapping.getConditionValue())) {
                conditionValue = indexMapping.getConditionValue();
                logger.debug("使用索引映射条件值：表 {}, 条件值 {}", tableName, conditionValue);
            } else {
                // 回退到默认配置
                conditionValue = getDefaultConditionValue();
                logger.debug("使用默认条件值：表 {}, 条件值 {}", tableName, conditionValue);
            }

            // 使用索引映射中的字段名（如果有配置）
            if (!StringUtils.isEmpty(indexMapping.getField())) {
                // A mapping field replaces the field named in sap-flag; the flag's field is used
                // only when the mapping leaves this empty.
                fieldName = indexMapping.getField();
                logger.debug("使用索引映射字段名: {}", fieldName);
            }
            
            // 应用字段名转换（如果配置了转换策略）
            fieldName = convertFieldName(fieldName, indexMapping);
            logger.debug("字段名转换后: {}", fieldName);
        } else {
            // 没有找到索引映射配置，使用默认配置
            operator = getDefaultEsOperator();
            // Without a mapping the field from sap-flag is kept exactly as written, since no name
            // conversion runs in this branch.
            conditionValue = getDefaultConditionValue();
            logger.debug("使用默认配置：表 {}, 操作符 {}, 条件值 {}", tableName, operator, conditionValue);
        }

        // 2. 检查条件值有效性
        if (StringUtils.isEmpty(conditionValue)) {
            // A null or empty value yields an empty map, which processSapLimitConditions treats as
            // having no rule.
            logger.debug("条件值为空，跳过条件构建");
            return new HashMap<>();
        }

        // 3. 构建条件映射
        Map<String, Object> conditionMap = new HashMap<>();
        // The key is field, underscore, operator name, e.g. createTime_gte when the operator name
        // is gte; applySapConditions splits at the last underscore, so create_time_gte still gives
        // create_time and gte. The map never holds more than one entry.
        String conditionKey = fieldName + "_" + operator.getOperatorName();
        conditionMap.put(conditionKey, conditionValue);

        logger.debug("构建的SAP条件：{}", conditionMap);
        return conditionMap;
    }

    /**
     * 将SAP限制条件应用到搜索对象
     */
    private void applySapConditions(Object searchVo, Map<String, Object> conditionMap) {
        conditionMap.forEach((field, data) -> {
            // 解析字段名和操作符，操作符位于最后一个下划线之后
            int separatorIndex = field.lastIndexOf('_');
            // A key with no underscore at all is skipped without any log.
            if (separatorIndex >= 0) {
                String fieldName = field.substring(0, separatorIndex);
                String operator = field.substring(separatorIndex + 1);

                applySingleCondition(searchVo, fieldName, operator, data);
            }
        });
    }

    /**
     * 应用单个条件
     */
    private void applySingleCondition(Object searchVo, String fieldName, String operator, Object value) {
        try {
            // Matching is on the lower-cased operator, so GTE and >= alike add a range with only a
            // lower bound, while the lt and lte cases pass only an upper bound.
            switch (operator.toLowerCase()) {
                case "gte", ">=" -> {
                    invokeRangeFilter(searchVo, fieldName, value.toString(), null);
                }
                case "lte", "<=" -> {
                    invokeRangeFilter(searchVo, fieldName, null, value.toString());
                }
                case "gt", ">" -> {
                    // 对于gt操作符，使用gte处理（排除边界值需要特殊处理）
                    invokeRangeFilter(searchVo, fieldName, value.toString(), null);
                }
                case "lt", "<" -> {
                    // 对于lt操作符，使用lte处理（排除边界值需要特殊处理）
                    invokeRangeFilter(searchVo, fieldName, null, value.toString());
                }
                case "eq", "=" -> {
                    invokeEqualFilter(searchVo, fieldName, value.toString());
                }
                case "ne", "!=" -> {
                    invokeNotEqualFilter(searchVo, fieldName, value.toString());
                }
                // Unrecognised operators add nothing and the search still runs.
                default -> {
                    logger.warn("不支持的操作符: {}", operator);
                }
            }
        } catch (Exception e) {
            // Failures from the filter helpers, including the RuntimeException thrown once the
            // range fallback fails, stop here, so a search object lacking the filter methods still
            // gets searched, just without the limit.
            logger.error("应用SAP条件失败: field={}, operator={}, value={}, error={}",
                    fieldName, operator, value, e.getMessage());
        }
    }

    /**
     * 检查ES拦截器是否启用
     */
    private boolean isEsEnabled() {
        // A missing ES section counts as enabled, so only a section whose isEnabled returns false
        // turns the interception off.
        SapConfigProperties.ElasticsearchConfig esConfig = sapConfigProperties.getElasticsearch();
        if (esConfig == null) {
            logger.debug("ES配置为空，默认启用");
            return true; // 默认启用
        }
        boolean enabled = esConfig.isEnabled();
        logger.debug("SAP ES拦截器开关状态: {}", enabled);
        return enabled;
    }

    /**
     * 检查全局开关是否启用
     */
    private boolean isGloballyEnabled() {
        return globalConfigProvider.isGlobalEnabled();
    }

    /**
     * 查找索引映射配置
     */
    SapConfigProperties.IndexMapping findIndexMappingByPattern(String indexName) {
        // 先从缓存中查找
        SapConfigProperties.IndexMapping cached = indexMappingCache.get(indexName);
        // A cached mapping is returned without calling isEffective again, so it stays in use until
        // refreshIndexMappingCache clears the cache; misses are not cached and rescan the list on
        // each call.
        if (cached != null) {
            return cached;
        }

        SapConfigProperties.ElasticsearchConfig esConfig = sapConfigProperties.getElasticsearch();
        if (esConfig == null) {
            return null;
        }

        List<SapConfigProperties.IndexMapping> indexMappings = esConfig.getIndexMapping();
        if (CollectionUtils.isEmpty(indexMappings)) {
            return null;
        }

        // 按顺序查找匹配的索引映射
        for (SapConfigProperties.IndexMapping mapping : indexMappings) {
            // The first mapping in list order that both matches the index and is effective wins; a
            // matching but ineffective mapping lets the scan go on to later ones.
            if (mapping.matchesIndex(indexName)) {
                // 检查映射是否生效（考虑全局开关）
                if (mapping.isEffective(sapConfigProperties.getGlobal(), globalConfigProvider)) {
                    // 缓存匹配结果
                    indexMappingCache.put(indexName, mapping);
                    return mapping;
                }
            }
        }

        return null;
    }

    /**
     * 获取默认操作符
     */
    private EsOperator getDefaultEsOperator() {

        // Used when no mapping exists or the mapping gives no operator; GTE is the last resort.
        SapConfigProperties.ElasticsearchConfig esConfig = sapConfigProperties.getElasticsearch();
        if (esConfig != null && !StringUtils.isEmpty(esConfig.getDefaultOperator())) {
            return EsOperator.fromName(esConfig.getDefaultOperator());
        }

        return EsOperator.GTE;
    }

    /**
     * 获取默认条件值
     */
    private String getDefaultConditionValue() {

        SapConfigProperties.ElasticsearchConfig esConfig = sapConfigProperties.getElasticsearch();
        if (esConfig != null && !StringUtils.isEmpty(esConfig.getDefaultConditionValue())) {
            return esConfig.getDefaultConditionValue();
        }

        // 兼容原有sap配置
        String sapLimitTime = sapConfigProperties.getLimitTime();
        // Falls back to the top-level limit time when the ES section gives no default value; the
        // null returned below means no condition is built.
        if (!StringUtils.isEmpty(sapLimitTime)) {
            return sapLimitTime;
        }

        return null;
    }

    /**
     * 转换字段名
     */
    private String convertFieldName(String fieldName, SapConfigProperties.IndexMapping indexMapping) {
        // The mapping's strategy wins over the ES-wide one, and CAMEL_CASE is assumed when neither
        // is set.
        if (StringUtils.isEmpty(fieldName)) {
            return fieldName;
        }
        
        // 优先使用索引映射中的转换策略
        String conversionStrategy = indexMapping.getFieldNameConversion();
        
        // 如果索引映射中没有配置，则使用全局配置
        if (StringUtils.isEmpty(conversionStrategy)) {
            SapConfigProperties.ElasticsearchConfig esConfig = sapConfigProperties.getElasticsearch();
            if (esConfig != null) {
                conversionStrategy = esConfig.getFieldNameConversion();
            }
        }
        
        // 如果都没有配置，使用默认策略
        if (StringUtils.isEmpty(conversionStrategy)) {
            conversionStrategy = "CAMEL_CASE"; // 默认转换为驼峰形式
        }
        
        try {
            // valueOf on the upper-cased name makes the strategy case-insensitive; a name that is
            // no FieldFormat constant throws IllegalArgumentException and falls through to
            // underscoreToCamelCase.
            FieldNameConverter.FieldFormat targetFormat = FieldNameConverter.FieldFormat.valueOf(conversionStrategy.toUpperCase());
            String convertedFieldName = FieldNameConverter.convertFieldName(fieldName, targetFormat);
            logger.debug("字段名转换: {} -> {} (策略: {})", fieldName, convertedFieldName, conversionStrategy);
            return convertedFieldName;
        } catch (IllegalArgumentException e) {
            logger.warn("无效的字段名转换策略: {}, 使用默认策略", conversionStrategy);
            // 如果配置的策略无效，使用默认的驼峰转换
            return FieldNameConverter.underscoreToCamelCase(fieldName);
        }
    }

    /**
     * 递归防护检查：表的计数加一，当前线程首次进入该表时返回true
     */
    private boolean markControlled(String tableName) {
        // Counts entries per table on this thread: the first entry for orders stores 1 and returns
        // true, a nested one stores 2 and returns false; clearStack then steps 2 back to 1 and
        // then removes it.
        Map<String, Integer> stackMap = LOCAL_STACK_MAP.get();
        if (stackMap == null) {
            // The map is created lazily here and dropped by clearStack once empty, so a thread
            // with no search in progress holds no map.
            stackMap = new HashMap<>(16);
            stackMap.put(tableName, 1);
            LOCAL_STACK_MAP.set(stackMap);
            return true;
        }

        Integer count = stackMap.get(tableName);
        // A stored zero is treated like an absent entry.
        if (count == null || count == 0) {
            stackMap.put(tableName, 1);
            return true;
        } else {
            stackMap.put(tableName, count + 1);
            return false;
        }
    }

    /**
     * 清理递归防护栈
     */
    private void clearStack(String key) {
        // Decrements the count for the key and removes the entry at 1; a key never marked, as when
        // shouldProcessTable said no, leaves the map unchanged.
        Map<String, Integer> stackMap = LOCAL_STACK_MAP.get();
        if (stackMap != null) {
            Integer count = stackMap.get(key);
            if (count != null) {
                if (count > 1) {
                    stackMap.put(key, count - 1);
                } else {
                    stackMap.remove(key);
                }
            }

            // Removing the ThreadLocal once the map is empty keeps pooled threads from carrying
            // counts into unrelated requests.
            if (stackMap.isEmpty()) {
                LOCAL_STACK_MAP.remove();
            }
        }
    }

    /**
     * 刷新索引映射缓存
     */
    public void refreshIndexMappingCache() {
        // Public so the cache can be cleared from outside after mappings change; the constructor
        // calls it as well.
        indexMappingCache.clear();
        logger.debug("索引映射缓存已清空");
    }

    // ==================== 工具方法 ====================

    /**
     * 检查对象是否具有指定方法
     */
    private boolean hasMethod(Object obj, String methodName, Class<?>... parameterTypes) {
        try {
            // getMethod requires the exact public signature, inherited methods included.
            obj.getClass().getMethod(methodName, parameterTypes);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * 检查对象是否具有指定名称的方法（不考虑参数和返回值）
     */
    private boolean hasMethod(Object obj, String methodName) {
        try {
            // Any public method with this name counts, whatever its parameters or return type,
            // inherited ones included.
            Method[] methods = obj.getClass().getMethods();
            for (Method method : methods) {
                if (method.getName().equals(methodName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            logger.debug("检查方法存在性失败: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 通过反射调用对象的方法
     */
    private Object invokeMethod(Object obj, String methodName, Class<?>[] parameterTypes, Object... args) throws Exception {
        // getMethod needs the exact declared parameter types; an exception thrown by the target
        // itself comes back wrapped in InvocationTargetException.
        return obj.getClass().getMethod(methodName, parameterTypes).invoke(obj, args);
    }

    /**
     * 通过反射调用对象的无参数方法
     */
    private Object invokeMethod(Object obj, String methodName) throws Exception {
        return obj.getClass().getMethod(methodName).invoke(obj);
    }

    /**
     * 调用范围过滤器方法
     */
    private void invokeRangeFilter(Object searchVo, String fieldName, String gte, String lte) throws Exception {
        try {
            // 查找addRangeFilter方法
            Object result = invokeMethodSafely(searchVo, "addRangeFilter", fieldName, gte, lte);
            // A void addRangeFilter yields null from invoke, so success is logged only for methods
            // that return a value.
            if (result != null) {
                logger.debug("成功调用addRangeFilter方法: field={}, gte={}, lte={}", fieldName, gte, lte);
            }
        } catch (Exception e) {
            logger.warn("调用addRangeFilter方法失败，尝试备用方案: {}", e.getMessage());

            // 备用方案：尝试四参数的方法调用方式
            try {
                // Second attempt: a four-argument addRangeFilter with null as the last argument;
                // the class lookup only decides which debug message is written afterwards.
                Class<?> logicalSymbolClass = null;
                try {
                    logicalSymbolClass = Class.forName("com.brasanor.cis.search.constant.LogicalSymbol");
                } catch (ClassNotFoundException cnfe) {
                    // 忽略，尝试其他方式
                }

                if (logicalSymbolClass != null) {
                    invokeMethodSafely(searchVo, "addRangeFilter", fieldName, gte, lte, null);
                    logger.debug("使用LogicalSymbol类型调用四参数addRangeFilter方法");
                } else {
                    invokeMethodSafely(searchVo, "addRangeFilter", fieldName, gte, lte, null);
                    logger.debug("使用Object类型调用四参数addRangeFilter方法");
                }
            } catch (Exception fallbackException) {
                logger.error("所有addRangeFilter方法调用都失败: {}", fallbackException.getMessage());
                // The list of Filter and Range methods is built only when debug logging is on,
                // since it walks every public method.
                if (logger.isDebugEnabled()) {
                    logger.debug("搜索对象方法信息:\n{}", getAvailableMethods(searchVo));
                }
                // Thrown to applySingleCondition, which logs it and lets the search go on.
                throw new RuntimeException("无法调用addRangeFilter方法，搜索对象类型: " + searchVo.getClass().getName(), fallbackException);
            }
        }
    }

    /**
     * 调用等于过滤器方法
     */
    private void invokeEqualFilter(Object searchVo, String fieldName, String value) throws Exception {
        try {
            // Two String arguments, so an addEqualFilter(String, String) is found by the exact
            // lookup; other signatures are tried by the compatible scan.
            Object result = invokeMethodSafely(searchVo, "addEqualFilter", fieldName, value);
            if (result != null) {
                logger.debug("成功调用addEqualFilter方法: field={}, value={}", fieldName, value);
            }
        } catch (Exception e) {
            logger.error("调用addEqualFilter方法失败: field={}, value={}, error={}", fieldName, value, e.getMessage());
            throw new RuntimeException("无法调用addEqualFilter方法，搜索对象类型: " + searchVo.getClass().getName(), e);
        }
    }

    /**
     * 调用不等于过滤器方法
     */
    private void invokeNotEqualFilter(Object searchVo, String fieldName, String value) throws Exception {
        try {
            // Same lookup path as addEqualFilter, and failures are wrapped in RuntimeException the
            // same way.
            Object result = invokeMethodSafely(searchVo, "addNotEqualFilter", fieldName, value);
            if (result != null) {
                logger.debug("成功调用addNotEqualFilter方法: field={}, value={}", fieldName, value);
            }
        } catch (Exception e) {
            logger.error("调用addNotEqualFilter方法失败: field={}, value={}, error={}", fieldName, value, e.getMessage());
            throw new RuntimeException("无法调用addNotEqualFilter方法，搜索对象类型: " + searchVo.getClass().getName(), e);
        }
    }

    /**
     * 安全地调用方法，支持方法签名匹配和类型检查
     */
    private Object invokeMethodSafely(Object obj, String methodName, Object... args) {
        try {
            // With no arguments the no-argument overload of invokeMethod is used directly.
            if (args == null || args.length == 0) {
                // 无参数方法
                return invokeMethod(obj, methodName);
            }

            // 根据参数类型构建方法签名
            Class<?>[] parameterTypes = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                // Types come from runtime classes and a null is typed as Object, so (field, 100,
                // null) looks up (String, String, Object); a method declared (String, String,
                // String) misses here and is found by the compatible scan.
                parameterTypes[i] = args[i] != null ? args[i].getClass() : Object.class;
            }

            // 尝试精确方法匹配
            try {
                return invokeMethod(obj, methodName, parameterTypes, args);
            } catch (NoSuchMethodException e) {
                // 如果精确匹配失败，尝试兼容性匹配
                return findAndInvokeCompatibleMethod(obj, methodName, args);
            }
        } catch (Exception e) {
            // Every failure, a missing method included, leaves as IllegalStateException, which the
            // filter helpers catch to try a fallback or rethrow.
            logger.error("调用方法失败: {}.{}({}), error: {}",
                obj.getClass().getSimpleName(), methodName,
                args != null ? Arrays.toString(args) : "null",
                e.getMessage());
            // 抛给调用方，由其执行备用方案或记录失败
            throw new IllegalStateException("调用方法失败: " + methodName, e);
        }
    }

    /**
     * 查找并调用兼容的方法
     */
    private Object findAndInvokeCompatibleMethod(Object obj, String methodName, Object... args) throws Exception {
        // Takes the first public method with the right name and argument count whose parameters
        // accept the arguments; getMethods has no fixed order, so when two overloads both fit,
        // either may be chosen.
        Method[] methods = obj.getClass().getMethods();
        for (Method method : methods) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                // 检查参数兼容性
                if (isCompatibleParameters(method.getParameterTypes(), args)) {
                    return method.invoke(obj, args);
                }
            }
        }
        throw new NoSuchMethodException("找不到兼容的方法: " + methodName + " with " + args.length + " parameters");
    }

    /**
     * 检查参数兼容性
     */
    private boolean isCompatibleParameters(Class<?>[] parameterTypes, Object[] args) {
        if (parameterTypes.length != args.length) {
            return false;
        }

        for (int i = 0; i < parameterTypes.length; i++) {
            // A null fits any reference parameter but never a primitive one, since invoke cannot
            // unbox it.
            if (args[i] == null) {
                // null可以兼容任何引用类型
                if (parameterTypes[i].isPrimitive()) {
                    return false; // 但不能兼容基本类型
                }
                continue;
            }

            // isAssignableFrom(int.class, Integer.class) is false, so a boxed argument for a
            // primitive parameter needs the wrapper check before invoke unboxes it.
            Class<?> argType = args[i].getClass();
            Class<?> paramType = parameterTypes[i];

            // 检查类型兼容性
            if (!paramType.isAssignableFrom(argType)) {
                // 检查基本类型和包装类型的兼容性
                if (!isPrimitiveWrapperCompatible(paramType, argType)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 检查基本类型和包装类型的兼容性
     */
    private boolean isPrimitiveWrapperCompatible(Class<?> targetType, Class<?> sourceType) {
        // Pairs each of the eight primitives with its own wrapper in either direction; widening,
        // such as Integer to long, is not accepted.
        if (targetType.isPrimitive()) {
            // 目标是基本类型，源是包装类型
            if (targetType == int.class && sourceType == Integer.class) return true;
            if (targetType == long.class && sourceType == Long.class) return true;
            if (targetType == double.class && sourceType == Double.class) return true;
            if (targetType == float.class && sourceType == Float.class) return true;
            if (targetType == boolean.class && sourceType == Boolean.class) return true;
            if (targetType == char.class && sourceType == Character.class) return true;
            if (targetType == short.class && sourceType == Short.class) return true;
            if (targetType == byte.class && sourceType == Byte.class) return true;
        } else if (sourceType.isPrimitive()) {
            // 源是基本类型，目标是包装类型
            if (sourceType == int.class && targetType == Integer.class) return true;
            if (sourceType == long.class && targetType == Long.class) return true;
            if (sourceType == double.class && targetType == Double.class) return true;
            if (sourceType == float.class && targetType == Float.class) return true;
            if (sourceType == boolean.class && targetType == Boolean.class) return true;
            if (sourceType == char.class && targetType == Character.class) return true;
            if (sourceType == short.class && targetType == Short.class) return true;
            if (sourceType == byte.class && targetType == Byte.class) return true;
        }
        return false;
    }

    /**
     * 获取对象可用方法信息（用于调试）
     */
    private String getAvailableMethods(Object obj) {
        // Lists only methods whose names contain Filter or Range, with simple parameter type
        // names, for the debug message in invokeRangeFilter.
        try {
            Method[] methods = obj.getClass().getMethods();
            StringBuilder sb = new StringBuilder();
            sb.append("对象类型: ").append(obj.getClass().getName()).append("\n");
            sb.append("可用方法:\n");

            for (Method method : methods) {
                if (method.getName().contains("Filter") || method.getName().contains("Range")) {
                    sb.append("  ").append(method.getName());
                    sb.append("(");
                    Class<?>[] params = method.getParameterTypes();
                    for (int i = 0; i < params.length; i++) {
                        if (i > 0) sb.append(", ");
                        sb.append(params[i].getSimpleName());
                    }
                    sb.append(")\n");
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return "获取方法信息失败: " + e.getMessage();
        }
    }

    /**
     * 检查对象是否支持过滤器相关方法
     */
    private boolean supportsFilterMethod(Object obj, String methodName) {
        try {
            // Same name-only test as the two-argument hasMethod: any public method with this name
            // counts.
            Method[] methods = obj.getClass().getMethods();
            for (Method method : methods) {
                if (method.getName().equals(methodName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            logger.debug("检查过滤方法支持失败: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public int getOrder() {
        // Sorts 100 places ahead of the lowest precedence, so around advice left at the default
        // lowest precedence runs inside this one.
        return Ordered.LOWEST_PRECEDENCE - 100;
    }
}
