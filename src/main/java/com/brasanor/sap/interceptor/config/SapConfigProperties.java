/*
 * Binds the ocs.sap.* properties into a tree of settings objects that decide when an SAP condition
 * is added and how it is built for HTTP paths, export keys, MyBatis SQL, Feign headers, the
 * context holder and Elasticsearch indexes. Spring Boot fills each nested object through its
 * setters. Every nested settings object starts as a default instance, while the three mapping
 * lists stay null until configured. PathMapping, ExportKeyConfig, ExportKeyMapping and
 * IndexMapping each carry an isEffective check that runs the same ordered test: local switch, null
 * global settings, force mode, ignoreGlobal, then the provider's isGlobalEnabled result.
 * ExportKeyMapping and IndexMapping also match incoming keys or index names against a pattern in
 * which '*' stands for any run of characters, and @RefreshScope lets a Spring Cloud context
 * refresh rebuild the bean with new values.
 */
package com.brasanor.sap.interceptor.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.cloud.context.config.annotation.RefreshScope;

/**
 * SAP配置属性类，支持配置动态刷新
 * 当配置变更时，会自动更新配置值
 */
@RefreshScope
@ConfigurationProperties(prefix = "ocs.sap")
public class SapConfigProperties {

    /**
     * SAP功能总开关
     */
    private boolean enabled = true;

    /**
     * 全局配置
     */
    @NestedConfigurationProperty
    private GlobalConfig global = new GlobalConfig();

    /**
     * 全局配置对象
     */
    public static class GlobalConfig {
        /**
         * 全局开关：true-开启，false-关闭
         */
        private boolean enabled = true;

        /**
         * 全局强制模式：
         * <ul>
         *   <li>true - 强制模式：全局开关强制覆盖所有SAP配置，所有SAP功能将按照全局开关状态强制执行</li>
         *   <li>false - 灵活模式（默认）：支持分项配置豁免，局部配置可以覆盖全局默认值</li>
         * </ul>
         */
        private boolean forceMode = false;

        /**
         * The isEffective methods in this class never read this value; they take the global on/off
         * answer from SapGlobalConfigProvider.isGlobalEnabled() and use GlobalConfig only for
         * forceMode.
         */
        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * When true, each isEffective in this class returns the provider's global answer
         * regardless of ignoreGlobal, once the entry's own enabled switch has passed.
         */
        public boolean isForceMode() {
            return forceMode;
        }

        public void setForceMode(boolean forceMode) {
            this.forceMode = forceMode;
        }

        @Override
        public String toString() {
            // Prints both flags, e.g. GlobalConfig{enabled=true, forceMode=false} for the
            // defaults.
            return "GlobalConfig{" +
                    "enabled=" + enabled +
                    ", forceMode=" + forceMode +
                    '}';
        }
    }

    /**
     * 路径映射列表，每项配置一个路径及其SAP条件
     */
    private List<PathMapping> pathMapping;

    /**
     * 时间规则
     */
    private String limitTime;

    /**
     * Header配置
     */
    @NestedConfigurationProperty
    private HeaderConfig header = new HeaderConfig();

    /**
     * Path路径配置
     */
    @NestedConfigurationProperty
    private PathConfig path = new PathConfig();

    /**
     * ExportKey配置
     */
    @NestedConfigurationProperty
    private ExportKeyConfig exportKey = new ExportKeyConfig();

    /**
     * ExportKey映射，支持多个export key映射，支持星号模式匹配
     * 例如：ocs-export* 将匹配所有以ocs-export开头的export key
     */
    private List<ExportKeyMapping> exportKeyMapping;

    /**
     * MyBatis拦截器配置
     */
    @NestedConfigurationProperty
    private MybatisConfig mybatis = new MybatisConfig();

    /**
     * Feign拦截器配置
     */
    @NestedConfigurationProperty
    private FeignConfig feign = new FeignConfig();

    /**
     * SAP上下文管理器配置
     */
    @NestedConfigurationProperty
    private ContextConfig context = new ContextConfig();

    /**
     * Elasticsearch配置
     */
    @NestedConfigurationProperty
    private ElasticsearchConfig elasticsearch = new ElasticsearchConfig();

    /**
     * 路径映射对象
     */
    public static class PathMapping {
        /**
         * 路径，ant pattern格式，如 /api/v2/** 或 /api/admin/**
         */
        private String path;

        /**
         * 表名，例如：ocs_inventory
         */
        private String table;

        /**
         * 字段名，例如：last_export_time
         */
        private String field;

        /**
         * 是否启用该路径的开关：true-开启，false-关闭
         */
        private boolean enabled = true;

        /**
         * 是否忽略全局开关：true-忽略全局开关（即全局关闭时，该路径配置仍生效），false-遵循全局开关（默认）
         */
        private boolean ignoreGlobal = false;

        /**
         * 操作符：GT（>）、GTE（>=）、LT（<）、LTE（<=）、EQ（=）
         * 默认：GTE
         */
        private String operator = "GTE";

        /**
         * 条件值：支持SpEL表达式，例如：#{@inventorySapConditionResolver.getExportTime()}
         */
        private String conditionValue;

        /**
         * Returned exactly as configured; this class does no pattern matching on it.
         */
        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isIgnoreGlobal() {
            return ignoreGlobal;
        }

        public void setIgnoreGlobal(boolean ignoreGlobal) {
            this.ignoreGlobal = ignoreGlobal;
        }

        /**
         * Returned as configured with default upper-case GTE; nothing here limits the value to GT,
         * GTE, LT, LTE or EQ or normalises its case.
         */
        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        /**
         * Returned as raw text, so any SpEL expression in it is still unevaluated at this point.
         */
        public String getConditionValue() {
            return conditionValue;
        }

        public void setConditionValue(String conditionValue) {
            this.conditionValue = conditionValue;
        }

        /**
         * Joins table and field with a dot, e.g. table ocs_inventory and field last_export_time
         * give ocs_inventory.last_export_time; an unset part appears as the text null, as in
         * null.last_export_time.
         */
        public String getTableField() {
            return table + "." + field;
        }

        /**
         * 判断该路径配置是否生效（综合考虑全局开关和局部开关）
         * <p>
         * 生效条件：
         * <ul>
         *   <li>该路径配置的开关开启</li>
         *   <li>并且满足以下任一条件：
         *     <ul>
         *       <li>全局开关开启</li>
         *       <li>配置了ignoreGlobal（忽略全局开关）</li>
         *     </ul>
         *   </li>
         * </ul>
         * </p>
         *
         * @param globalConfig              全局配置
         * @param sapGlobalConfigProvider   全局配置提供者
         * @return true-生效，false-不生效
         */
        public boolean isEffective(GlobalConfig globalConfig, SapGlobalConfigProvider sapGlobalConfigProvider) {
            // 若该路径配置开关已关闭，直接返回false
            if (!enabled) {
                // A disabled entry is rejected before any global setting is looked at, so
                // enabled=false wins even when ignoreGlobal or force mode is on.
                return false;
            }

            // 若全局配置为null，则认为全局开关开启，该路径配置生效
            if (globalConfig == null) {
                // With no GlobalConfig the provider is not consulted at all, so a null provider is
                // accepted on this path; getGlobal() returns null, for example, after
                // setGlobal(null).
                return true;
            }

            // 若启用强制模式，则全局开关强制生效，忽略分项配置
            if (globalConfig.isForceMode()) {
                // Force mode is checked before ignoreGlobal, so the provider decides even for
                // entries marked ignoreGlobal: with forceMode=true, ignoreGlobal=true and
                // isGlobalEnabled() false, the result is false.
                return sapGlobalConfigProvider.isGlobalEnabled();
            }

            // 若忽略全局开关（强制生效），则直接返回true
            if (ignoreGlobal) {
                // Reached only when force mode is off; then ignoreGlobal=true returns true even if
                // the provider would report the global switch off.
                return true;
            }

            // 若遵循全局开关，则判断全局开关是否开启
            return sapGlobalConfigProvider.isGlobalEnabled();
        }

        @Override
        public String toString() {
            // Lists every field of the mapping, with conditionValue shown as raw, unevaluated
            // text.
            return "PathMapping{" +
                    "path='" + path + '\'' +
                    ", table='" + table + '\'' +
                    ", field='" + field + '\'' +
                    ", enabled=" + enabled +
                    ", ignoreGlobal=" + ignoreGlobal +
                    ", operator='" + operator + '\'' +
                    ", conditionValue='" + conditionValue + '\'' +
                    '}';
        }
    }

    /**
     * Header配置对象
     */
    public static class HeaderConfig {
        /**
         * 是否启用Header控制SAP开关：true-启用，false-禁用（默认）
         */
        private boolean enabled = false;

        /**
         * Header名称
         */
        private String name = "X-SAP-Flag";

        /**
         * Defaults to false, so header control stays off unless ocs.sap.header.enabled is set to
         * true.
         */
        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Defaults to X-SAP-Flag, the same text as FeignConfig's default headerName; the two are
         * separate properties, so changing one does not change the other.
         */
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Path路径配置对象
     */
    public static class PathConfig {
        /**
         * 是否启用路径控制SAP开关：true-启用（默认），false-禁用
         * <p>
         * 启用后，SAP过滤器将检查当前请求路径是否匹配 pathMapping 中配置的路径，
         * 只有匹配时才会自动开启 SAP 功能
         * </p>
         */
        private boolean enabled = true;

        /**
         * Only this switch lives here; the path patterns themselves come from the top-level
         * pathMapping list.
         */
        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * ExportKey配置对象
     */
    public static class ExportKeyConfig {
        /**
         * 是否启用ExportKey控制SAP开关：true-启用（默认），false-禁用
         */
        private boolean enabled = true;

        /**
         * ExportKey在Header中的key，默认：exportKey
         */
        private String keyName = "exportKey";

        /**
         * 表名，例如：ocs_inventory
         */
        private String table;

        /**
         * 字段名，例如：last_export_time
         */
        private String field;

        /**
         * 是否忽略全局开关：true-忽略全局开关（即全局关闭时，该路径配置仍生效），false-遵循全局开关（默认）
         */
        private boolean ignoreGlobal = false;

        /**
         * 操作符：GT（>）、GTE（>=）、LT（<）、LTE（<=）、EQ（=）
         * 默认：GTE
         */
        private String operator = "GTE";

        /**
         * 条件值：支持SpEL表达式，例如：#{@inventorySapConditionResolver.getExportTime()}
         */
        private String conditionValue;

        /**
         * ExportKeyConfig holds a single table, field, operator and condition, alongside the
         * pattern-keyed exportKeyMapping list at the top level.
         */
        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Defaults to the literal exportKey; it names where the key is read from, while
         * exportKeyMapping entries are matched against the key's value.
         */
        public String getKeyName() {
            return keyName;
        }

        public void setKeyName(String keyName) {
            this.keyName = keyName;
        }

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public boolean isIgnoreGlobal() {
            return ignoreGlobal;
        }

        public void setIgnoreGlobal(boolean ignoreGlobal) {
            this.ignoreGlobal = ignoreGlobal;
        }

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        public String getConditionValue() {
            return conditionValue;
        }

        public void setConditionValue(String conditionValue) {
            this.conditionValue = conditionValue;
        }

        /**
         * Same dot join as PathMapping.getTableField; an unset table or field shows as null in the
         * result.
         */
        public String getTableField() {
            return table + "." + field;
        }

        /**
         * 判断该ExportKey配置是否生效（综合考虑全局开关和局部开关）
         * <p>
         * 生效条件：
         * <ul>
         *   <li>该配置的开关开启</li>
         *   <li>并且满足以下任一条件：
         *     <ul>
         *       <li>全局开关开启</li>
         *       <li>配置了ignoreGlobal（忽略全局开关）</li>
         *     </ul>
         *   </li>
         * </ul>
         * </p>
         *
         * @param globalConfig            全局配置
         * @param sapGlobalConfigProvider 全局配置提供者
         * @return true-生效，false-不生效
         */
        public boolean isEffective(GlobalConfig globalConfig, SapGlobalConfigProvider sapGlobalConfigProvider) {
            // 若该配置开关已关闭，直接返回false
            if (!enabled) {
                // Same ordered test as PathMapping.isEffective; the four copies in this class use
                // the same order, so path, export key, key mapping and index decisions agree for
                // equal flags.
                return false;
            }

            // 若全局配置为null，则认为全局开关开启，该配置生效
            if (globalConfig == null) {
                // A null GlobalConfig means the provider is never called on this path.
                return true;
            }

            // 若启用强制模式，则全局开关强制生效，忽略分项配置
            if (globalConfig.isForceMode()) {
                // Force mode overrides ignoreGlobal here as well, leaving the decision to the
                // provider.
                return sapGlobalConfigProvider.isGlobalEnabled();
            }

            // 若忽略全局开关（强制生效），则直接返回true
            if (ignoreGlobal) {
                // ignoreGlobal takes effect only when force mode is off.
                return true;
            }

            // 若遵循全局开关，则判断全局开关是否开启
            return sapGlobalConfigProvider.isGlobalEnabled();
        }

        @Override
        public String toString() {
            // Prints every field, with keyName and conditionValue as raw text.
            return "ExportKeyConfig{" +
                    "enabled=" + enabled +
                    ", keyName='" + keyName + '\'' +
                    ", table='" + table + '\'' +
                    ", field='" + field + '\'' +
                    ", ignoreGlobal=" + ignoreGlobal +
                    ", operator='" + operator + '\'' +
                    ", conditionValue='" + conditionValue + '\'' +
                    '}';
        }
    }

    /**
     * MyBatis拦截器配置类
     * <p>
     * 用于控制MyBatis SAP拦截器的行为。
     * </p>
     */
    public static class MybatisConfig {

        /**
         * 是否启用MyBatis拦截器
         * <p>
         * 默认为true，启用SAP拦截器对SQL查询的条件添加。
         * 设置为false时，拦截器将不会执行任何SQL条件修改操作。
         * </p>
         */
        private boolean enabled = true;

        /**
         * 是否启用增强的 WHERE 逻辑
         * <p>
         * 默认为 true，使用改进的逻辑检测和添加 SAP WHERE 条件：
         * <ul>
         *   <li>新逻辑：直接在 WHERE 子句末尾添加 SAP 条件</li>
         *   <li>不检测表别名，使用完整表名，兼容所有已有 WHERE 条件的 SQL</li>
         * </ul>
         * </p>
         * <p>
         * 设置为 false 时使用传统逻辑：
         * <ul>
         *   <li>传统逻辑：检测首表是否有别名，有别名用别名拼接，无别名用表名拼接</li>
         * </ul>
         * </p>
         */
        private boolean enhancedWhereLogic = true;

        /**
         * 默认操作符，用于SAP条件的SQL比较操作
         * <p>
         * 支持的操作符格式：
         * <ul>
         *   <li>GT - 大于 (>)</li>
         *   <li>GTE - 大于等于 (>=)</li>
         *   <li>LT - 小于 (<)</li>
         *   <li>LTE - 小于等于 (<=)</li>
         *   <li>EQ - 等于 (=)</li>
         * </ul>
         * 默认为GTE(大于等于)
         * </p>
         */
        private String defaultOperator = "GTE";

        /**
         * 默认条件值，用于在添加SAP条件时生成SQL表达式
         * <p>
         * 支持以下类型的值：
         * <ul>
         *   <li>带单引号的日期字符串: '2023-01-01 00:00:00'</li>
         *   <li>数值: 100</li>
         *   <li>SQL函数: DATE_SUB(NOW(), INTERVAL 7 DAY)</li>
         *   <li>已格式化的值: '2023-01-01'</li>
         * </ul>
         * </p>
         */
        private String defaultConditionValue;

        /**
         * 判断MyBatis拦截器是否启用
         *
         * @return true-启用, false-禁用
         */
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * 设置MyBatis拦截器是否启用
         *
         * @param enabled true-启用, false-禁用
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * 获取默认操作符
         *
         * @return 操作符字符串，如 GT, GTE, LT, LTE, EQ
         */
        public String getDefaultOperator() {
            // Upper-case names as in the mapping classes; the value is stored as given, with no
            // check against the listed operators.
            return defaultOperator;
        }

        /**
         * 设置默认操作符
         *
         * @param defaultOperator 操作符字符串，如 GT, GTE, LT, LTE, EQ
         */
        public void setDefaultOperator(String defaultOperator) {
            this.defaultOperator = defaultOperator;
        }

        /**
         * 获取默认条件值
         *
         * @return 默认条件值表达式，如：'2023-01-01 00:00:00', DATE_SUB(NOW(), INTERVAL 7 DAY)
         */
        public String getDefaultConditionValue() {
            // Null unless configured; no default value is supplied in this class.
            return defaultConditionValue;
        }

        /**
         * 设置默认条件值
         *
         * @param defaultConditionValue 默认条件值表达式，如：'2023-01-01 00:00:00', DATE_SUB(NOW(), INTERVAL 7 DAY)
         */
        public void setDefaultConditionValue(String defaultConditionValue) {
            this.defaultConditionValue = defaultConditionValue;
        }

        /**
         * Defaults to true, so the alias-detecting logic applies only when this is explicitly set
         * to false.
         */
        public boolean isEnhancedWhereLogic() {
            return enhancedWhereLogic;
        }

        public void setEnhancedWhereLogic(boolean enhancedWhereLogic) {
            this.enhancedWhereLogic = enhancedWhereLogic;
        }

        @Override
        public String toString() {
            // Prints enabled, defaultOperator and defaultConditionValue; enhancedWhereLogic does
            // not appear in this text.
            return "MybatisConfig{" +
                    "enabled=" + enabled +
                    ", defaultOperator='" + defaultOperator + '\'' +
                    ", defaultConditionValue='" + defaultConditionValue + '\'' +
                    '}';
        }
    }

    /**
     * Feign拦截器配置，用于控制Feign请求的SAP Header传播
     */
    public static class FeignConfig {
        /**
         * 是否启用Feign拦截器，默认为true
         * 启用后，Feign请求将自动携带SAP Header
         */
        private boolean enabled = true;

        /**
         * SAP Header名称，默认为X-SAP-Flag
         * 与Header配置中的name保持一致
         */
        private String headerName = "X-SAP-Flag";

        /**
         * Defaults to true, independently of HeaderConfig.enabled, which defaults to false.
         */
        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Kept in step with header.name only through configuration; nothing in this class copies
         * one value into the other.
         */
        public String getHeaderName() {
            return headerName;
        }

        public void setHeaderName(String headerName) {
            this.headerName = headerName;
        }
    }

    /**
     * 上下文配置，用于管理SAP上下文管理器的行为
     */
    public static class ContextConfig {
        /**
         * 是否启用 TransmittableThreadLocal 传递，默认为 false
         * <p>
         * 启用后，将使用 TransmittableThreadLocal 替代普通的 ThreadLocal，
         * 可以在线程池和异步任务之间传递 SAP 上下文
         * </p>
         */
        private boolean transmittable = false;

        /**
         * A plain boolean flag exposed through this getter; nothing in this class acts on it.
         */
        public boolean isTransmittable() {
            return transmittable;
        }

        public void setTransmittable(boolean transmittable) {
            this.transmittable = transmittable;
        }
    }

    /**
     * Elasticsearch配置
     */
    public static class ElasticsearchConfig {
        /**
         * 是否启用ES增量查询，默认为true
         */
        private boolean enabled = true;

        /**
         * 默认操作符，使用ES语法：gte, gt, lt, lte, eq
         */
        private String defaultOperator = "gte";

        /**
         * 默认条件值，支持SpEL表达式，例如：#{@inventorySapConditionResolver.getExportTime()}
         */
        private String defaultConditionValue;

        /**
         * 索引名前缀，索引名 = 前缀 + 可选的_或- + 表名，例如前缀 es 时索引 es_ocs_inventory 对应表 ocs_inventory
         */
        private String indexPrefix;

        /**
         * 默认字段名转换策略：CAMEL_CASE（默认）、ORIGINAL
         */
        private String fieldNameConversion;

        /**
         * 索引映射列表
         */
        private List<IndexMapping> indexMapping;

        /**
         * Defaults to true and is separate from the top-level enabled switch; neither reads the
         * other in this class.
         */
        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Defaults to lower-case gte in ES syntax, whereas PathMapping, ExportKeyConfig,
         * ExportKeyMapping and MybatisConfig default to upper-case GTE.
         */
        public String getDefaultOperator() {
            return defaultOperator;
        }

        public void setDefaultOperator(String defaultOperator) {
            this.defaultOperator = defaultOperator;
        }

        public String getDefaultConditionValue() {
            return defaultConditionValue;
        }

        public void setDefaultConditionValue(String defaultConditionValue) {
            this.defaultConditionValue = defaultConditionValue;
        }

        /**
         * Null when no ocs.sap.elasticsearch.index-mapping entries are bound, so callers must
         * guard against null before iterating.
         */
        public List<IndexMapping> getIndexMapping() {
            return indexMapping;
        }

        public void setIndexMapping(List<IndexMapping> indexMapping) {
            this.indexMapping = indexMapping;
        }

        /**
         * Null unless configured; this class does not compose index names from it.
         */
        public String getIndexPrefix() {
            return indexPrefix;
        }

        public void setIndexPrefix(String indexPrefix) {
            this.indexPrefix = indexPrefix;
        }

        /**
         * Stored as plain text such as CAMEL_CASE or ORIGINAL and left null when unset; no value
         * is validated here.
         */
        public String getFieldNameConversion() {
            return fieldNameConversion;
        }

        public void setFieldNameConversion(String fieldNameConversion) {
            this.fieldNameConversion = fieldNameConversion;
        }

        @Override
        public String toString() {
            // Prints enabled, defaultOperator, defaultConditionValue and the indexMapping list
            // through each IndexMapping.toString; indexPrefix and fieldNameConversion are not part
            // of the text.
            return "ElasticsearchConfig{" +
                    "enabled=" + enabled +
                    ", defaultOperator='" + defaultOperator + '\'' +
                    ", defaultConditionValue='" + defaultConditionValue + '\'' +
                    ", indexMapping=" + indexMapping +
                    '}';
        }
    }

    /**
     * ES索引映射配置
     */
    public static class IndexMapping {
        /**
         * 索引模式，支持通配符，例如：ocs-inventory*
         */
        private String indexPattern;

        /**
         * ES字段名，例如：last_export_time、create_time
         */
        private String field;

        /**
         * 是否启用该索引的开关
         */
        private boolean enabled = true;

        /**
         * 是否忽略全局开关：true-忽略全局开关，false-遵循全局开关（默认）
         */
        private boolean ignoreGlobal = false;

        /**
         * 操作符：GT（>）、GTE（>=）、LT（<）、LTE（<=）、EQ（=），也可以是ES语法：gte、gt、lt、lte、eq
         */
        private String operator = "gte";

        /**
         * 条件值：支持SpEL表达式，例如：#{@inventorySapConditionResolver.getExportTime()}
         */
        private String conditionValue;

        /**
         * 该索引的字段名转换策略：CAMEL_CASE、ORIGINAL，未配置时使用全局策略
         */
        private String fieldNameConversion;

        /**
         * Read by matchesIndex; a null pattern makes every match attempt return false.
         */
        public String getIndexPattern() {
            return indexPattern;
        }

        public void setIndexPattern(String indexPattern) {
            this.indexPattern = indexPattern;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isIgnoreGlobal() {
            return ignoreGlobal;
        }

        public void setIgnoreGlobal(boolean ignoreGlobal) {
            this.ignoreGlobal = ignoreGlobal;
        }

        /**
         * Defaults to lower-case gte; the field accepts either the upper-case names or ES syntax,
         * and the value is returned without normalising its case.
         */
        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        public String getConditionValue() {
            return conditionValue;
        }

        public void setConditionValue(String conditionValue) {
            this.conditionValue = conditionValue;
        }

        /**
         * Null means no per-index strategy was set for this mapping.
         */
        public String getFieldNameConversion() {
            return fieldNameConversion;
        }

        public void setFieldNameConversion(String fieldNameConversion) {
            this.fieldNameConversion = fieldNameConversion;
        }

        /**
         * 判断该配置是否生效（综合考虑全局开关和局部开关）
         */
        public boolean isEffective(GlobalConfig globalConfig, SapGlobalConfigProvider sapGlobalConfigProvider) {
            // Same ordered checks as the other isEffective methods: local switch, null global
            // settings, force mode, ignoreGlobal, then the provider.
            if (!enabled) {
                return false;
            }

            // Returns true without calling the provider when GlobalConfig is null.
            if (globalConfig == null) {
                return true;
            }

            // Force mode makes the provider's answer final, even when ignoreGlobal is true.
            if (globalConfig.isForceMode()) {
                return sapGlobalConfigProvider.isGlobalEnabled();
            }

            // Reached only when force mode is off, and then returns true regardless of what the
            // provider reports.
            if (ignoreGlobal) {
                return true;
            }

            // Default path: the entry follows whatever isGlobalEnabled() reports, and reaching
            // this call requires a non-null provider.
            return sapGlobalConfigProvider.isGlobalEnabled();
        }

        /**
         * 判断索引名称是否匹配索引模式（支持通配符）
         * <p>
         * 支持格式：
         * <ul>
         *   <li>简单通配符：ocs-inventory* → ^ocs-inventory.*$</li>
         *   <li>精确匹配：ocs-inventory → ^ocs-inventory$</li>
         * </ul>
         * </p>
         */
        public boolean matchesIndex(String indexName) {
            // A null pattern or a null name returns false before any regex work. Otherwise a
            // pattern containing '*' becomes a regex with each '*' replaced by '.*', and
            // String.matches must match the whole name: ocs-inventory* becomes ocs-inventory.*,
            // which accepts ocs-inventory and ocs-inventory-v2 but not es-ocs-inventory. Only '*'
            // is rewritten, and other characters pass to the regex as written. A pattern without
            // '*' uses an exact, case-sensitive equals.
            if (indexPattern == null || indexName == null) {
                return false;
            }

            // 支持简单的通配符模式：ocs-inventory* → ocs-inventory.*（Pattern.matches()会自动处理锚点^$）
            if (indexPattern.contains("*")) {
                // 将通配符模式转换为正则表达式
                String regex = indexPattern.replace("*", ".*");
                // 使用String.matches()方法，它会自动处理^和$锚点
                return indexName.matches(regex);
            } else {
                // 精确匹配
                return indexName.equals(indexPattern);
            }
        }

        @Override
        public String toString() {
            // Prints the pattern, field, switches, operator and conditionValue;
            // fieldNameConversion is not part of the text.
            return "IndexMapping{" +
                    "indexPattern='" + indexPattern + '\'' +
                    ", field='" + field + '\'' +
                    ", enabled=" + enabled +
                    ", ignoreGlobal=" + ignoreGlobal +
                    ", operator='" + operator + '\'' +
                    ", conditionValue='" + conditionValue + '\'' +
                    '}';
        }
    }

    /**
     * ExportKey映射对象
     */
    public static class ExportKeyMapping {
        /**
         * ExportKey值，支持星号模式匹配，例如：ocs-export*
         */
        private String key;

        /**
         * 表名，例如：ocs_inventory
         */
        private String table;

        /**
         * 字段名，例如：last_export_time
         */
        private String field;

        /**
         * 是否启用该映射的开关：true-开启，false-关闭
         */
        private boolean enabled = true;

        /**
         * 是否忽略全局开关：true-忽略全局开关（即全局关闭时，该映射仍生效），false-遵循全局开关（默认）
         */
        private boolean ignoreGlobal = false;

        /**
         * 操作符：GT（>）、GTE（>=）、LT（<）、LTE（<=）、EQ（=）
         * 默认：GTE
         */
        private String operator = "GTE";

        /**
         * 条件值：支持SpEL表达式，例如：#{@inventorySapConditionResolver.getExportTime()}
         */
        private String conditionValue;

        /**
         * Pattern text read by matchesKey, where '*' is the only character that is rewritten.
         */
        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isIgnoreGlobal() {
            return ignoreGlobal;
        }

        public void setIgnoreGlobal(boolean ignoreGlobal) {
            this.ignoreGlobal = ignoreGlobal;
        }

        /**
         * Defaults to upper-case GTE and is stored as given.
         */
        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        public String getConditionValue() {
            return conditionValue;
        }

        public void setConditionValue(String conditionValue) {
            this.conditionValue = conditionValue;
        }

        /**
         * Dot join like the other getTableField methods, e.g. ocs_inventory.last_export_time.
         */
        public String getTableField() {
            return table + "." + field;
        }

        /**
         * 判断该ExportKey映射是否生效（综合考虑全局开关和局部开关）
         * <p>
         * 生效条件：
         * <ul>
         *   <li>该映射开关开启</li>
         *   <li>并且满足以下任一条件：
         *     <ul>
         *       <li>全局开关开启</li>
         *       <li>配置了ignoreGlobal（忽略全局开关）</li>
         *     </ul>
         *   </li>
         * </ul>
         * </p>
         *
         * @param globalConfig            全局配置
         * @param sapGlobalConfigProvider 全局配置提供者
         * @return true-生效，false-不生效
         */
        public boolean isEffective(GlobalConfig globalConfig, SapGlobalConfigProvider sapGlobalConfigProvider) {
            // 若该映射开关已关闭，直接返回false
            if (!enabled) {
                // Same order as the other isEffective copies; a disabled mapping returns false
                // before any global check.
                return false;
            }

            // 若全局配置为null，则认为全局开关开启，该映射生效
            if (globalConfig == null) {
                // A null GlobalConfig returns true without consulting the provider.
                return true;
            }

            // 若启用强制模式，则全局开关强制生效，忽略分项配置
            if (globalConfig.isForceMode()) {
                // Force mode lets the provider decide and overrides ignoreGlobal; e.g.
                // ignoreGlobal=true with isGlobalEnabled() false still gives false.
                return sapGlobalConfigProvider.isGlobalEnabled();
            }

            // 若忽略全局开关（强制生效），则直接返回true
            if (ignoreGlobal) {
                // ignoreGlobal=true short-circuits to true only when force mode is off.
                return true;
            }

            // 若遵循全局开关，则判断全局开关是否开启
            return sapGlobalConfigProvider.isGlobalEnabled();
        }

        /**
         * 判断ExportKey是否匹配该映射的key（支持通配符）
         * <p>
         * 支持格式：
         * <ul>
         *   <li>星号模式：ocs-export* → ^ocs-export.*$</li>
         *   <li>精确匹配：ocs-export-key → ^ocs-export-key$</li>
         * </ul>
         * </p>
         *
         * @param exportKey 实际的ExportKey值
         * @return true-匹配，false-不匹配
         */
        public boolean matchesKey(String exportKey) {
            // A null key or a null exportKey gives false before any pattern work. Keys without '*'
            // take the exact, case-sensitive equals branch instead of the regex.
            if (this.key == null || exportKey == null) {
                return false;
            }

            // 支持简单的通配符模式：ocs-export* → ocs-export.*
            if (this.key.contains("*")) {
                // 将通配符模式转换为正则表达式
                String regex = this.key.replace("*", ".*");
                // Whole-string regex match: key ocs-export* becomes ocs-export.*, so ocs-export
                // and ocs-export-key match but my-ocs-export does not; only '*' is rewritten, and
                // other characters reach the regex as written.
                return exportKey.matches(regex);
            } else {
                // 精确匹配
                return exportKey.equals(this.key);
            }
        }

        @Override
        public String toString() {
            // Prints every field of the mapping.
            return "ExportKeyMapping{" +
                    "key='" + key + '\'' +
                    ", table='" + table + '\'' +
                    ", field='" + field + '\'' +
                    ", enabled=" + enabled +
                    ", ignoreGlobal=" + ignoreGlobal +
                    ", operator='" + operator + '\'' +
                    ", conditionValue='" + conditionValue + '\'' +
                    '}';
        }
    }

    // ==================== Getter/Setter ====================

    public boolean isEnabled() {
        // Master switch defaulting to true; none of the isEffective methods in this class read it.
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Non-null by default unless setGlobal(null) was called; passing a null result to isEffective
     * makes any enabled entry effective.
     */
    public GlobalConfig getGlobal() {
        return global;
    }

    public void setGlobal(GlobalConfig global) {
        this.global = global;
    }

    /**
     * Null rather than empty when no ocs.sap.path-mapping entries are bound; the list is returned
     * as stored.
     */
    public List<PathMapping> getPathMapping() {
        return pathMapping;
    }

    public void setPathMapping(List<PathMapping> pathMapping) {
        this.pathMapping = pathMapping;
    }

    /**
     * Plain string, null unless configured; nothing in this class parses it.
     */
    public String getLimitTime() {
        return limitTime;
    }

    public void setLimitTime(String limitTime) {
        this.limitTime = limitTime;
    }

    public HeaderConfig getHeader() {
        return header;
    }

    public void setHeader(HeaderConfig header) {
        this.header = header;
    }

    /**
     * Returns the PathConfig switch object, not a path string; the path patterns are in
     * getPathMapping().
     */
    public PathConfig getPath() {
        return path;
    }

    public void setPath(PathConfig path) {
        this.path = path;
    }

    /**
     * Returns the single ExportKeyConfig; the pattern-matched entries are in
     * getExportKeyMapping().
     */
    public ExportKeyConfig getExportKey() {
        return exportKey;
    }

    public void setExportKey(ExportKeyConfig exportKey) {
        this.exportKey = exportKey;
    }

    /**
     * Null when no ocs.sap.export-key-mapping entries are bound.
     */
    public List<ExportKeyMapping> getExportKeyMapping() {
        return exportKeyMapping;
    }

    public void setExportKeyMapping(List<ExportKeyMapping> exportKeyMapping) {
        this.exportKeyMapping = exportKeyMapping;
    }

    /**
     * Default instance unless replaced; the same holds for feign, context and elasticsearch below.
     */
    public MybatisConfig getMybatis() {
        return mybatis;
    }

    public void setMybatis(MybatisConfig mybatis) {
        this.mybatis = mybatis;
    }

    public FeignConfig getFeign() {
        return feign;
    }

    public void setFeign(FeignConfig feign) {
        this.feign = feign;
    }

    public ContextConfig getContext() {
        return context;
    }

    public void setContext(ContextConfig context) {
        this.context = context;
    }

    /**
     * The Elasticsearch settings carry their own enabled flag and index list, separate from the
     * top-level pathMapping and exportKeyMapping.
     */
    public ElasticsearchConfig getElasticsearch() {
        return elasticsearch;
    }

    public void setElasticsearch(ElasticsearchConfig elasticsearch) {
        // Like the other setters, stores the reference as given, so a null argument makes the
        // matching getter return null.
        this.elasticsearch = elasticsearch;
    }
}
