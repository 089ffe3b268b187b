/*
 * Rewrites SELECT statements just before MyBatis prepares them, adding a filter on the column
 * named by a "table.field" value from the "sap-flag" service-context attachment. After the on/off
 * checks, doProcess finds each FROM/JOIN occurrence of the table with its alias, position and
 * parenthesis depth, and takes the shallowest one. It then picks the nearest WHERE sharing that
 * parenthesised query block, builds the condition from path-mapping or default settings, and
 * splices it in. Non-empty WHERE conditions are put in parentheses before AND is added; with no
 * WHERE, a new one goes into the table's block. All analysis scans positions in the original text,
 * and the result replaces the BoundSql's SQL by reflection.
 */
package com.brasanor.sap.interceptor.mybatis;

import com.brasanor.sap.interceptor.config.SapConfigProperties;
import com.brasanor.sap.interceptor.config.SapGlobalConfigProvider;
import com.brasanor.sap.interceptor.context.SapServiceContextProvider;
import com.brasanor.sap.interceptor.enums.SqlOperator;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.DefaultReflectorFactory;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.core.Ordered;
import org.springframework.util.StringUtils;

/**
 * 用于对查询SQL中指定的字段加上查询时间限制
 */
@Intercepts({
        // Hooks StatementHandler.prepare(Connection, Integer), which MyBatis calls before it
        // creates the JDBC statement from the BoundSql, so a change made to the BoundSql here is
        // what gets prepared.
        @Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class,Integer.class})
})
@RefreshScope
public class SapLimitInterceptor implements Interceptor, Ordered {

    private static final Logger logger = LoggerFactory.getLogger(SapLimitInterceptor.class);

    /**
     * 预编译的正则表达式模式，用于提升字符串解析效率
     */
    private static final Pattern WHERE_PATTERN = Pattern.compile("\\bwhere\\b", Pattern.CASE_INSENSITIVE);
    // All clause patterns run against lower-cased SQL, and \s+ accepts any whitespace run between
    // the words, so "GROUP\n  BY" is still found; \b stops matches inside longer identifiers.
    private static final Pattern GROUP_BY_PATTERN = Pattern.compile("\\bgroup\\s+by\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern HAVING_PATTERN = Pattern.compile("\\bhaving\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern ORDER_BY_PATTERN = Pattern.compile("\\border\\s+by\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LIMIT_PATTERN = Pattern.compile("\\blimit\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern UNION_PATTERN = Pattern.compile("\\bunion\\b", Pattern.CASE_INSENSITIVE);
    // FOR UPDATE counts as a clause boundary, so an added condition or new WHERE is placed before
    // a trailing lock clause rather than after it.
    private static final Pattern FOR_UPDATE_PATTERN = Pattern.compile("\\bfor\\s+update\\b", Pattern.CASE_INSENSITIVE);
    // Used with matches(), so the whole field name must be word characters ([A-Za-z0-9_] without
    // the UNICODE flag); the name later goes into the generated condition as a column name.
    private static final Pattern FIELD_NAME_PATTERN = Pattern.compile("\\w+");

    // Read again on every intercepted call rather than cached, so switches, defaults and path
    // mappings are looked up afresh for each statement.
    private final SapConfigProperties sapConfigProperties;
    private final SapServiceContextProvider serviceContextProvider;
    // Supplies the global switch, and is also passed to PathMapping.isEffective when a mapping is
    // chosen for a table.
    private final SapGlobalConfigProvider globalConfigProvider;

    public SapLimitInterceptor(SapConfigProperties sapConfigProperties, SapServiceContextProvider serviceContextProvider, SapGlobalConfigProvider globalConfigProvider) {
        this.sapConfigProperties = sapConfigProperties;
        this.serviceContextProvider = serviceContextProvider;
        this.globalConfigProvider = globalConfigProvider;
    }

    // Rewrites only when both switches are on, the statement is a SELECT and a well-formed
    // "table.field" flag is present; every other path, including a malformed flag, proceeds with
    // the SQL untouched. The rewrite finishes before proceed(), so prepare sees the new text.
    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // 首先检查MyBatis增强功能是否启用
        if (!isMybatisEnabled()) {
            logger.debug("SAP MyBatis拦截器已关闭，跳过SQL拦截器处理");
            return invocation.proceed();
        }
        
        // 检查全局开关
        if (!isGloballyEnabled()) {
            logger.debug("SAP全局开关已关闭，跳过SQL拦截器处理");
            return invocation.proceed();
        }
        
        // plugin() wraps only StatementHandler instances, so the target can always be cast here.
        StatementHandler statementHandler = (StatementHandler) invocation.getTarget();
        // MetaObject resolves the nested path "parameterHandler.mappedStatement" through getters
        // or fields, reaching the MappedStatement that carries the command type.
        MetaObject metaObject = MetaObject.forObject(statementHandler,
                SystemMetaObject.DEFAULT_OBJECT_FACTORY,
                SystemMetaObject.DEFAULT_OBJECT_WRAPPER_FACTORY,
                new DefaultReflectorFactory());

        // 获取 sql 类型
        MappedStatement mappedStatement = (MappedStatement) metaObject.getValue("parameterHandler.mappedStatement");
        // Compared as strings against SqlCommandType.SELECT, so INSERT, UPDATE, DELETE and other
        // types pass through unchanged.
        String sqlType = mappedStatement.getSqlCommandType().toString();
        // 只处理查询语句
        if (sqlType.equals(SqlCommandType.SELECT.toString())) {
            // 通过服务上下文适配器获取SAP标记
            String sapFlag = serviceContextProvider.getAttachment("sap-flag");
            
            // A missing or empty attachment means no rewrite for this request and no warning.
            if (!StringUtils.isEmpty(sapFlag)) {
                logger.debug("检测到sap-flag: {}", sapFlag);
                // split takes a regex, hence the escaped dot. Example: "t_order.create_time" gives
                // two parts, while "db.t.col" gives three and "t_order." gives one (trailing empty
                // strings are dropped); both of those are rejected with a warning.
                String[] parts = sapFlag.split("\\.");
                if (parts.length == 2) {
                    String tableName = parts[0];
                    String fieldName = parts[1];
                    // Only the field name is checked here. The table name is wrapped in
                    // Pattern.quote wherever it enters a regex, so its characters cannot alter the
                    // patterns. Example: "create_time" passes; "create-time" is rejected.
                    if (FIELD_NAME_PATTERN.matcher(fieldName).matches()) {
                        processSqlIntercept(statementHandler,tableName,fieldName);
                    } else {
                        logger.warn("sap-flag字段名格式不正确，仅允许字母、数字和下划线: {}", sapFlag);
                    }
                } else {
                    logger.warn("sap-flag格式不正确，应为table.field格式: {}", sapFlag);
                }
            }
        }
        return invocation.proceed();
    }

    /**
     * 检查MyBatis增强功能是否启用
     * 
     * @return true: MyBatis增强功能已启用，false: MyBatis增强功能已关闭
     */
    private boolean isMybatisEnabled() {
        // A missing mybatis section counts as enabled, just as isEnhancedWhereLogicEnabled treats
        // absent settings as on.
        SapConfigProperties.MybatisConfig mybatisConfig = sapConfigProperties.getMybatis();
        if (mybatisConfig == null) {
            logger.debug("MyBatis配置为空，默认启用");
            return true;
        }
        
        boolean enabled = mybatisConfig.isEnabled();
        logger.debug("SAP MyBatis拦截器开关状态: {}", enabled);
        return enabled;
    }

    /**
     * 检查全局开关是否启用
     * 
     * @return true: 全局开关已启用，false: 全局开关已关闭
     */
    private boolean isGloballyEnabled() {
        // No default is applied here; the provider's answer is used as is.
        return globalConfigProvider.isGlobalEnabled();
    }

    // Takes the handler's own BoundSql; doProcess changes that same object in place, which is why
    // nothing is returned.
    private void processSqlIntercept(StatementHandler statementHandler,String tableName ,String fieldName) {
        BoundSql boundSql = statementHandler.getBoundSql();
        doProcess(tableName, fieldName, boundSql);

    }

    // Runs the same analysis and condition placement as doProcess on a plain SQL string, but has
    // no BoundSql, so the rewritten SQL only appears in the info log. It checks neither the
    // switches nor the field-name format.
    public void test(String tableName, String fieldName, String originalSql) {
        logger.debug("SAP拦截器检查SQL中是否包含表 {}: {}", tableName, originalSql);

        // 获取所有表实例信息，支持多层嵌套
        List<TableAliasInfo> aliasInfoList = getAllTableAliasInfo(originalSql, tableName);

        if (!aliasInfoList.isEmpty()) {
            logger.debug("SQL中包含表 {}, 找到 {} 个实例", tableName, aliasInfoList.size());

            // 找到与目标表相关的WHERE位置
            int wherePosition = findRelevantWherePosition(originalSql, aliasInfoList);

            // 检查是否有WHERE子句，如果没有，允许在SQL末尾添加
            boolean hasWhereClause = hasWhereClause(originalSql);

            // 如果找到了与目标表相关的WHERE位置，允许添加条件

            // 如果没有找到相关WHERE子句但有WHERE子句存在，说明存在嵌套查询问题，避免在错误位置添加条件；
            // 表在最外层查询中时，其查询块没有WHERE则新增WHERE子句
            if (wherePosition == -1 && hasWhereClause && aliasInfoList.stream().noneMatch(aliasInfo -> aliasInfo.getLevel() == 0)) {
                logger.warn("表 {} 的别名在当前SQL结构中不可见，跳过添加限制条件。这可能是由于表别名定义在深层嵌套的子查询中，在外层WHERE子句中不可访问。",
                        tableName);
                return;
            }

            String modifiedSql = originalSql;

            // 只处理最外层的表实例（层级为最小值的）
            int minLevel = Integer.MAX_VALUE;
            TableAliasInfo outerMostTable = null;
            for (TableAliasInfo aliasInfo : aliasInfoList) {
                if (aliasInfo.getLevel() < minLevel) {
                    minLevel = aliasInfo.getLevel();
                    outerMostTable = aliasInfo;
                }
            }

            // 如果找到了最外层的表实例，为其添加限制条件
            if (outerMostTable != null) {
                logger.debug("处理表 {} 的最外层实例，别名: {} 层级: {}", tableName, outerMostTable.getAlias(), outerMostTable.getLevel());
                String condition = buildCondition(tableName, fieldName, outerMostTable.getAlias());
                if (!StringUtils.isEmpty(condition)) {
                    // 防止重复添加相同的条件
                    if (modifiedSql.toLowerCase().contains(condition.toLowerCase())) {
                        logger.warn("SQL中已经包含条件 '{}', 跳过重复添加。表: {}, 别名: {}", condition, tableName, outerMostTable.getAlias());
                    } else {
                        // The result is only logged; unlike doProcess, nothing is written back
                        // anywhere.
                        modifiedSql = appendCondition(modifiedSql, condition, aliasInfoList, wherePosition);
                        logger.debug("为表 {} 最外层实例 (别名: {}) 添加条件: {}", tableName, outerMostTable.getAlias(), condition);
                        logger.info("SQL改写完成: table={}, alias={}, level={}, sql={}", tableName
                                , outerMostTable.getAlias(), outerMostTable.getLevel(), modifiedSql);
                    }
                } else {
                    logger.debug("构造的条件为空，跳过SQL改写");
                }
            }
        } else {
            logger.debug("SQL中不包含表 {}, 跳过处理", tableName);
        }
    }

    // Works on the statement's BoundSql in place: it locates the target table, decides where the
    // condition belongs and, when the text changes, replaces the SQL inside the BoundSql. Every
    // skip path leaves the statement exactly as MyBatis built it.
    private void doProcess(String tableName, String fieldName, BoundSql boundSql) {
        String originalSql = boundSql.getSql();
        logger.debug("SAP拦截器检查SQL中是否包含表 {}: {}", tableName, originalSql);
        
        // 获取所有表实例信息，支持多层嵌套
        List<TableAliasInfo> aliasInfoList = getAllTableAliasInfo(originalSql, tableName);
        
        // An empty list means neither the FROM/JOIN patterns nor the loose fallback found the
        // table, for example when the name appears only in a column list.
        if (!aliasInfoList.isEmpty()) {
            logger.debug("SQL中包含表 {}, 找到 {} 个实例", tableName, aliasInfoList.size());
            
            // 找到与目标表相关的WHERE位置
            int wherePosition = findRelevantWherePosition(originalSql, aliasInfoList);
            
            // 检查是否有WHERE子句，如果没有，允许在SQL末尾添加
            boolean hasWhereClause = hasWhereClause(originalSql);
            
            // 如果找到了与目标表相关的WHERE位置，允许添加条件
            
            // 如果没有找到相关WHERE子句但有WHERE子句存在，说明存在嵌套查询问题，避免在错误位置添加条件；
            // 表在最外层查询中时，其查询块没有WHERE则新增WHERE子句
            if (wherePosition == -1 && hasWhereClause && aliasInfoList.stream().noneMatch(aliasInfo -> aliasInfo.getLevel() == 0)) {
                // Reached when the SQL has a WHERE but none lies in the block of a shallowest
                // instance, and no instance is at depth 0. Example: in "select * from (select *
                // from t a order by a.id) s where s.id = 1", the only WHERE belongs to the outer
                // block where alias a is out of scope, so nothing is added. With no WHERE at all,
                // or a depth-0 instance, processing continues and a new WHERE is inserted.
                logger.warn("表 {} 的别名在当前SQL结构中不可见，跳过添加限制条件。这可能是由于表别名定义在深层嵌套的子查询中，在外层WHERE子句中不可访问。", tableName);
                return;
            }
            
            String modifiedSql = originalSql;
            
            // 只处理最外层的表实例（层级为最小值的）
            int minLevel = Integer.MAX_VALUE;
            TableAliasInfo outerMostTable = null;
            // Strict < keeps the first instance among those at the minimum depth. The list holds
            // FROM hits in text order followed by JOIN hits, so a FROM occurrence wins a tie with
            // a JOIN occurrence.
            for (TableAliasInfo aliasInfo : aliasInfoList) {
                if (aliasInfo.getLevel() < minLevel) {
                    minLevel = aliasInfo.getLevel();
                    outerMostTable = aliasInfo;
                }
            }
            
            // 如果找到了最外层的表实例，为其添加限制条件
            if (outerMostTable != null) {
                logger.debug("处理表 {} 的最外层实例，别名: {} 层级: {}", tableName, outerMostTable.getAlias(), outerMostTable.getLevel());
                // That instance's alias qualifies the field: alias "o" gives "o.create_time",
                // while an unaliased or loose-fallback instance gives plain "create_time".
                String condition = buildCondition(tableName, fieldName, outerMostTable.getAlias());
                if (!StringUtils.isEmpty(condition)) {
                    // 防止重复添加相同的条件
                    if (modifiedSql.toLowerCase().contains(condition.toLowerCase())) {
                        // The check is a case-insensitive substring search over the whole
                        // statement, so the same condition text anywhere, even inside a subquery,
                        // prevents adding it again.
                        logger.warn("SQL中已经包含条件 '{}', 跳过重复添加。表: {}, 别名: {}", condition, tableName, outerMostTable.getAlias());
                    } else {
                        // wherePosition was computed on originalSql. appendCondition strips only
                        // trailing whitespace and ';', so this position and the table positions
                        // still point at the same characters.
                        modifiedSql = appendCondition(modifiedSql, condition, aliasInfoList, wherePosition);
                        logger.debug("为表 {} 最外层实例 (别名: {}) 添加条件: {}", tableName, outerMostTable.getAlias(), condition);
                        // Only the SQL text is replaced; the BoundSql's parameter mappings stay as
                        // they were, so the appended condition is not bound to any parameter.
                        updateBoundSql(boundSql, modifiedSql);
                        logger.info("SQL改写完成: table={}, alias={}, level={}, sql={}", tableName, outerMostTable.getAlias(), outerMostTable.getLevel(), modifiedSql);
                    }
                } else {
                    logger.debug("构造的条件为空，跳过SQL改写");
                }
            }
        } else {
            logger.debug("SQL中不包含表 {}, 跳过处理", tableName);
        }
    }


    /**
     * 表别名信息内部类
     */
    private static class TableAliasInfo {
        /**
         * True for every entry getAllTableAliasInfo adds; only getTableAliasInfo produces false.
         */
        private final boolean found;
        /**
         * Null when the table is written without an alias, and always null for loose-fallback
         * matches.
         */
        private final String alias;
        /**
         * Start index of the matching FROM or JOIN keyword, including any
         * LEFT/RIGHT/INNER/OUTER/FULL prefix, for pattern matches, or of the table name itself for
         * loose matches; -1 from the two-argument constructor.
         */
        private final int position;
        /**
         * Parenthesis depth at that position from calculateNestingLevel; 0 is the outermost
         * statement.
         */
        private final int level;
        
        public TableAliasInfo(boolean found, String alias) {
            this(found, alias, -1, 0);
        }
        
        public TableAliasInfo(boolean found, String alias, int position) {
            this(found, alias, position, 0);
        }
        
        public TableAliasInfo(boolean found, String alias, int position, int level) {
            this.found = found;
            this.alias = alias;
            this.position = position;
            this.level = level;
        }
        
        public boolean isFound() { return found; }
        public String getAlias() { return alias; }
        public int getPosition() { return position; }
        public int getLevel() { return level; }
    }
    
    /**
     * 从SQL中提取指定表名的别名信息
     */
    private TableAliasInfo getTableAliasInfo(String sql, String tableName) {
        // Returns the first occurrence of the name that is followed either by a non-word character
        // or by a non-keyword word; an occurrence followed by a keyword is skipped and scanning
        // continues. Example: in "select * from t where t.x = 1", the first t captures "where" and
        // is skipped, and the second t, followed by '.', yields found with a null alias. No
        // position or depth is recorded.
        String lowerSql = sql.toLowerCase();
        String lowerTableName = tableName.toLowerCase();
        
        // 查找别名的正则表达式: table [as] alias 或 table alias
        String regex = "\\b" + Pattern.quote(lowerTableName) + "\\b(?:\\s+(?:as\\s+)?(\\w+))?";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(lowerSql);
        
        while (matcher.find()) {
            String alias = matcher.group(1);
            // 如果找到别名且不是SQL关键字，则返回该别名
            if (alias != null && isValidAlias(alias)) {
                logger.debug("找到表 {} 的别名: {}", tableName, alias);
                return new TableAliasInfo(true, alias);
            } else if (alias == null) {
                // 没有别名
                logger.debug("表 {} 没有别名", tableName);
                return new TableAliasInfo(true, null);
            }
        }
        return new TableAliasInfo(false, null); // 未找到
    }
    
    /**
     * 检查别名是否有效（不是SQL关键字）
     */
    private boolean isValidAlias(String alias) {
        if (StringUtils.isEmpty(alias)) {
            return false;
        }
        
        // SQL关键字列表，需要避免误识别
        String[] sqlKeywords = {
            "where", "and", "or", "not", "in", "like", "between",
            "is", "null", "group", "by", "having", "order", "limit",
            "offset", "union", "join", "inner", "left", "right",
            "outer", "on", "select", "from", "insert", "update",
            "delete", "create", "drop", "alter", "table", "index",
            "primary", "key", "foreign", "references", "constraint",
            "unique", "check", "default", "auto_increment", "if",
            "exists", "case", "when", "then", "else", "end",
            "distinct", "all", "any", "some", "exists", "for", "update"
        };
        
        // Exact comparison against the lower-cased word, so "orders" is a valid alias while
        // "order" is rejected.
        String lowerAlias = alias.toLowerCase();
        for (String keyword : sqlKeywords) {
            if (keyword.equals(lowerAlias)) {
                return false;
            }
        }
        
        return true;
    }
    
    
    /**
     * 计算嵌套层级，通过计算括号深度来确定。
     */
    private int calculateNestingLevel(String sql, int position) {
        // Counts every '(' minus every ')' before position, without regard to string literals.
        // Example: in "select count(*) from (select * from t", count(*) nets zero and the next '('
        // puts "from t" at level 1. A position past the end is clamped to the length.
        int level = 0;
        for (int i = 0; i < position && i < sql.length(); i++) {
            if (sql.charAt(i) == '(') {
                level++;
            } else if (sql.charAt(i) == ')') {
                level--;
            }
        }
        return level;
    }

    /**
     * 查询块的结束位置：从from起第一个使括号层级低于起点层级的右括号，没有时为SQL长度
     */
    private int findQueryBlockEnd(String sql, int from) {
        // Depth is counted from the start point, so the first ')' closing a parenthesis opened
        // before that point ends the block. Example: from the inner "from" in "(select * from t
        // where x in (1,2)) s", (1,2) rises and returns to 0, and the following ')' is returned;
        // with no such ')', the block runs to the end of the string.
        int level = 0;
        for (int i = from; i < sql.length(); i++) {
            if (sql.charAt(i) == '(') {
                level++;
            } else if (sql.charAt(i) == ')' && --level < 0) {
                return i;
            }
        }
        return sql.length();
    }

    /**
     * 两个位置是否在同一查询块中：括号层级相同，且之间没有结束该查询块的右括号
     */
    private boolean isSameQueryBlock(String sql, int from, int to) {
        // Both tests are needed. Equal depth alone would accept a sibling subquery, as in "(select
        // * from t) union (select * from u where x = 1)", where the inner WHERE has the same depth
        // as t; the block-end test rejects it. The depth test rejects deeper subqueries nested
        // inside the block.
        return to < findQueryBlockEnd(sql, from) && calculateNestingLevel(sql, from) == calculateNestingLevel(sql, to);
    }
    
    /**
     * 与起点在同一查询块中的第一个匹配位置，跳过子查询中和查询块之外的匹配，没有时返回-1
     */
    private int findInQueryBlock(Pattern pattern, String lowerSql, int startIndex) {
        // find(startIndex) resets the matcher and ignores earlier text. Later matches are tested
        // until one shares the block; all matches past the block end fail, so -1 results when the
        // block contains none.
        Matcher matcher = pattern.matcher(lowerSql);
        boolean found = matcher.find(startIndex);
        while (found && !isSameQueryBlock(lowerSql, startIndex, matcher.start())) {
            found = matcher.find();
        }
        return found ? matcher.start() : -1;
    }
    
    /**
     * 从SQL中提取指定表名的所有别名信息，包括嵌套查询中的实例
     */
    public List<TableAliasInfo> getAllTableAliasInfo(String sql, String tableName) {
        // Collects every FROM and JOIN occurrence of the table with alias, position and depth,
        // adding all FROM hits before all JOIN hits. Only when both passes find nothing does a
        // loose whole-word search run, keeping occurrences sitting right after "from" or "join";
        // those never carry an alias.
        List<TableAliasInfo> aliasInfoList = new ArrayList<>();
        String lowerSql = sql.toLowerCase();
        String lowerTableName = tableName.toLowerCase();
        
        // 查找所有表实例的正则表达式
        // 匹配FROM子句中的表名和别名
        String fromRegex = "from\\s+" + Pattern.quote(lowerTableName) + "(?:\\s+(?:as\\s+)?(\\w+))?(?=\\s+(?:where|order|group|having|limit|union|on|left|right|inner|outer|full|join|$)|$)";
        // After the optional alias, the lookahead requires whitespace plus a listed keyword, or
        // the end of the string. So "from t a where" gives alias "a", "from t where" gives none by
        // backtracking out of the optional group, and a table followed directly by ')' or ',' is
        // not matched.
        Pattern fromPattern = Pattern.compile(fromRegex, Pattern.CASE_INSENSITIVE);
        Matcher fromMatcher = fromPattern.matcher(lowerSql);
        
        // 匹配JOIN子句中的表名和别名
        String joinRegex = "(?:(?:left|right|inner|outer|full)\\s+)?join\\s+" + Pattern.quote(lowerTableName) + "(?:\\s+(?:as\\s+)?(\\w+))?(?=\\s+(?:where|order|group|having|limit|union|on|left|right|inner|outer|full|join|$)|$)";
        // Same shape as the FROM pattern with an optional join-type prefix that becomes part of
        // the match. A table listed after a comma, as in "from a, t", is found by neither pattern.
        Pattern joinPattern = Pattern.compile(joinRegex, Pattern.CASE_INSENSITIVE);
        Matcher joinMatcher = joinPattern.matcher(lowerSql);
        
        logger.debug("搜索表 {} 的所有实例，FROM正则: {}, JOIN正则: {}", tableName, fromRegex, joinRegex);
        
        // 处理FROM子句中的表
        while (fromMatcher.find()) {
            String alias = fromMatcher.group(1);
            int position = fromMatcher.start();
            int level = calculateNestingLevel(sql, position);
            
            if (alias != null && isValidAlias(alias)) {
                aliasInfoList.add(new TableAliasInfo(true, alias, position, level));
                logger.debug("找到表 {} 的别名: {} 位置: {} 层级: {}", tableName, alias, position, level);
            } else if (alias == null) {
                // 没有别名，别名记为null
                aliasInfoList.add(new TableAliasInfo(true, null, position, level));
                logger.debug("找到表 {} (无别名) 位置: {} 层级: {}", tableName, position, level);
            } else {
                // Reached when the word after the table is a keyword, e.g. "from t left join u"
                // captures "left" because the lookahead then sees " join"; that occurrence of t is
                // not recorded.
                logger.debug("跳过表 {} 的无效别名: {} 位置: {} 层级: {}", tableName, alias, position, level);
            }
        }
        
        // 处理JOIN子句中的表
        while (joinMatcher.find()) {
            String alias = joinMatcher.group(1);
            int position = joinMatcher.start();
            int level = calculateNestingLevel(sql, position);
            
            if (alias != null && isValidAlias(alias)) {
                aliasInfoList.add(new TableAliasInfo(true, alias, position, level));
                logger.debug("找到表 {} 的别名: {} 位置: {} 层级: {}", tableName, alias, position, level);
            } else if (alias == null) {
                // 没有别名，别名记为null
                aliasInfoList.add(new TableAliasInfo(true, null, position, level));
                logger.debug("找到表 {} (无别名) 位置: {} 层级: {}", tableName, position, level);
            } else {
                logger.debug("跳过表 {} 的无效别名: {} 位置: {} 层级: {}", tableName, alias, position, level);
            }
        }
        
        // 如果没有找到表，尝试更宽松的匹配（可能是复杂查询中的隐式表）
        if (aliasInfoList.isEmpty()) {
            // Example: "select * from (select * from t) s", where ')' right after t defeats both
            // lookaheads; the word search finds t and isValidTableContext confirms the "from "
            // before it.
            logger.debug("使用标准正则未找到表 {}，尝试更宽松的匹配", tableName);
            String looseRegex = "\\b" + Pattern.quote(lowerTableName) + "\\b";
            Pattern loosePattern = Pattern.compile(looseRegex, Pattern.CASE_INSENSITIVE);
            Matcher looseMatcher = loosePattern.matcher(lowerSql);
            
            while (looseMatcher.find()) {
                // Here position is the table name's own index, not a keyword's.
                int position = looseMatcher.start();
                int level = calculateNestingLevel(sql, position);
                
                // 简单检查：表名前面是否有FROM或JOIN关键字
                if (isValidTableContext(lowerSql, position, lowerTableName)) {
                    aliasInfoList.add(new TableAliasInfo(true, null, position, level));
                    logger.debug("使用宽松匹配找到表 {} 位置: {} 层级: {}", tableName, position, level);
                }
            }
        }
        
        return aliasInfoList;
    }
    
    /**
     * 检查表名位置是否在有效的表上下文中（FROM或JOIN之后）
     */
    private boolean isValidTableContext(String lowerSql, int tablePosition, String tableName) {
        // 检查表名前面的内容
        int searchStart = Math.max(0, tablePosition - 50);
        // Looks at no more than 50 characters before the name and accepts it when the last "from"
        // or last "join" in that window is followed only by whitespace up to the name. Example:
        // "from   t" passes, while "from a, t" leaves "from a, " and is rejected. A name at index
        // 0 gives an empty window and is rejected.
        String beforeTable = lowerSql.substring(searchStart, tablePosition);
        
        // 检查是否包含from或join关键字
        boolean hasFrom = beforeTable.contains("from");
        boolean hasJoin = beforeTable.contains("join");
        
        if (!hasFrom && !hasJoin) {
            logger.debug("表名 {} 位置 {} 前后没有FROM或JOIN关键字，可能不是表名", tableName, tablePosition);
            return false;
        }
        
        // 如果找到了from或join，检查它们是否在合理的位置
        if (hasFrom) {
            // Only the nearest "from" can sit directly before the name; any earlier one is
            // followed by the later text.
            int fromIndex = beforeTable.lastIndexOf("from");
            String afterFrom = beforeTable.substring(fromIndex);
            // 检查from和表名之间是否只有空白（beforeTable截止于表名之前）
            if (afterFrom.matches("from\\s*")) {
                return true;
            }
        }
        
        // Checked even after a failed FROM test, so "from a join t" is accepted through the join
        // branch.
        if (hasJoin) {
            int joinIndex = beforeTable.lastIndexOf("join");
            String afterJoin = beforeTable.substring(joinIndex);
            // 检查join和表名之间是否只有空白（beforeTable截止于表名之前）
            if (afterJoin.matches("join\\s*")) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 构造条件，根据路径映射配置确定操作符和条件值
     * 
     * @param tableName 表名
     * @param fieldName 字段名
     * @param tableAlias 表别名（可为null）
     * @return 构造好的条件
     */
    private String buildCondition(String tableName, String fieldName, String tableAlias) {
        // 1. 查找路径映射配置
        SapConfigProperties.PathMapping pathMapping = findPathMappingByTable(tableName);
        
        // 2. 确定操作符
        SqlOperator operator;
        // Operator and value are resolved separately: a mapping may set only one, and the other
        // comes from the defaults. Example: a mapping with an operator and an empty conditionValue
        // uses its own operator with getDefaultConditionValue().
        String conditionValue;
        
        if (pathMapping != null) {
            // 路径映射存在，优先使用路径映射配置
            // 确定操作符：路径映射操作符 > 默认操作符
            if (!StringUtils.isEmpty(pathMapping.getOperator())) {
                operator = SqlOperator.fromName(pathMapping.getOperator());
                logger.debug("使用路径映射操作符：表 {}, 操作符 {}", tableName, operator);
            } else {
                operator = getDefaultOperator();
                logger.debug("使用默认操作符：表 {}, 操作符 {}", tableName, operator);
            }
            
            // 确定条件值：路径映射条件值 > 默认条件值
            if (!StringUtils.isEmpty(pathMapping.getConditionValue())) {
                conditionValue = pathMapping.getConditionValue();
                logger.debug("使用路径映射条件值：表 {}, 条件值 {}", tableName, conditionValue);
            } else {
                conditionValue = getDefaultConditionValue();
                logger.debug("使用默认条件值：表 {}, 条件值 {}", tableName, conditionValue);
            }
            
            logger.debug("使用路径映射配置：表 {}, 最终操作符 {}, 最终条件值 {}", 
                tableName, operator, conditionValue);
        } else {
            // 路径映射不存在，使用默认配置
            operator = getDefaultOperator();
            conditionValue = getDefaultConditionValue();
            logger.debug("使用默认配置：表 {}, 操作符 {}, 条件值 {}", 
                tableName, operator, conditionValue);
        }
        
        // 3. 验证条件值
        if (StringUtils.isEmpty(conditionValue)) {
            logger.debug("条件值为空，跳过条件构建");
            // A null return makes doProcess and test skip the rewrite.
            return null;
        }
        
        // 4. 使用别名限定字段名
        String qualifiedFieldName;
        if (!StringUtils.isEmpty(tableAlias)) {
            // 如果有表别名，使用别名限定字段名
            qualifiedFieldName = tableAlias + "." + fieldName;
            logger.debug("使用别名限定字段名: {}", qualifiedFieldName);
        } else {
            // 如果没有表别名，直接使用字段名
            qualifiedFieldName = fieldName;
            logger.debug("使用普通字段名: {}", qualifiedFieldName);
        }
        
        // 5. 使用操作符构建条件
        String condition = operator.buildCondition(qualifiedFieldName, conditionValue);
        logger.debug("构建的SQL条件：{}", condition);
        return condition;
    }

    /**
     * 构造条件，根据路径映射配置确定操作符和条件值（兼容重载方法）
     * 
     * @param tableName 表名
     * @param fieldName 字段名
     * @return 构造好的条件
     * @deprecated 使用 {@link #buildCondition(String, String, String)} 替代
     */
    @Deprecated
    private String buildCondition(String tableName, String fieldName) {
        // Passes a null alias, so the field is never qualified.
        return buildCondition(tableName, fieldName, null);
    }

    /**
     * 根据表名查找路径映射配置
     * 
     * @param tableName 表名
     * @return 路径映射配置，如果不存在则返回null
     */
    private SapConfigProperties.PathMapping findPathMappingByTable(String tableName) {
        // Returns the first mapping, in configured order, whose table equals the name exactly and
        // case-sensitively (unlike the case-insensitive table search in the SQL) and that
        // isEffective reports active. A later mapping for the same table is used only when earlier
        // ones are not effective.
        List<SapConfigProperties.PathMapping> pathMappings = sapConfigProperties.getPathMapping();
        if (pathMappings == null || pathMappings.isEmpty()) {
            return null;
        }
        
        for (SapConfigProperties.PathMapping mapping : pathMappings) {
            // 表名匹配且路径映射生效
            if (tableName.equals(mapping.getTable())
                    && mapping.isEffective(sapConfigProperties.getGlobal(), globalConfigProvider)) {
                return mapping;
            }
        }
        return null;
    }

    /**
     * 获取默认操作符
     * 
     * @return 默认操作符
     */
    private SqlOperator getDefaultOperator() {
        // An empty configured name counts as unset, falling back to GTE.
        SapConfigProperties.MybatisConfig mybatisConfig = sapConfigProperties.getMybatis();
        if (mybatisConfig != null && !StringUtils.isEmpty(mybatisConfig.getDefaultOperator())) {
            return SqlOperator.fromName(mybatisConfig.getDefaultOperator());
        }
        // 默认使用大于等于
        return SqlOperator.GTE;
    }

    /**
     * 获取默认条件值
     * 
     * @return 默认条件值
     */
    private String getDefaultConditionValue() {
        // Falls back from the mybatis default condition value to the top-level limitTime and then
        // to the literal "12", with empty strings counting as unset. Because the last step is a
        // non-empty constant, this method never returns an empty value.
        SapConfigProperties.MybatisConfig mybatisConfig = sapConfigProperties.getMybatis();
        if (mybatisConfig != null && !StringUtils.isEmpty(mybatisConfig.getDefaultConditionValue())) {
            return mybatisConfig.getDefaultConditionValue();
        }
        String sapLimitTime = sapConfigProperties.getLimitTime();
        if (!StringUtils.isEmpty(sapLimitTime) ) {
            return sapLimitTime;
        }
        return "12";
    }

    /**
     * 在SQL中智能添加查询条件，支持在WHERE子句存在时添加AND条件
     * 
     * @param originalSql 原始SQL
     * @param condition 要添加的条件
     * @param tableInfos 表信息列表，包含位置和层级信息
     * @param wherePosition 相关的WHERE位置（如果找到的话）
     * @return 修改后的SQL
     */
    private String appendCondition(String originalSql, String condition, List<TableAliasInfo> tableInfos, int wherePosition) {
        if (StringUtils.isEmpty(condition)) {
            return originalSql;
        }

        // A trailing ";" is removed so that an appended WHERE/AND does not end up after the
        // statement terminator.
        // Only trailing whitespace is removed, so the table and WHERE positions found in the original
        // SQL still apply.
        String sql = originalSql.stripTrailing();

        // 移除末尾的分号和空格
        if (sql.endsWith(";")) {
            // One terminating ';' is removed: "select * from t;  " becomes "select * from t".
            sql = sql.substring(0, sql.length() - 1).stripTrailing();
        }

        // Fixed to true in this overload, so the debug log always reports the enhanced path here.
        boolean enhancedUsed = true;
        String result;

        // 如果找到了相关的WHERE子句，在其中添加条件
        if (wherePosition > -1) {
            result = insertConditionAfterWhereWithPosition(sql, condition, wherePosition);
        }
        // 没有相关的WHERE子句，在最外层表实例所在的查询块中插入新的WHERE子句
        else {
            // With no relevant WHERE, the new WHERE goes into the block of the shallowest
            // instance, starting the clause search at its keyword. orElse(0) applies only to an
            // empty list, which doProcess and test never pass.
            int tablePosition = tableInfos.stream().min(Comparator.comparingInt(TableAliasInfo::getLevel))
                    .map(TableAliasInfo::getPosition).orElse(0);
            result = insertWhereClause(sql, condition, tablePosition);
        }

        // 记录WHERE逻辑增强使用情况
        logEnhancedWhereLogicUsage(sql, result, enhancedUsed);

        return result;
    }

    /**
     * 在SQL中智能添加查询条件，支持在WHERE子句存在时添加AND条件（兼容旧方法）
     * 
     * @param originalSql 原始SQL
     * @param condition 要添加的条件
     * @return 修改后的SQL
     * @deprecated 使用带表信息的 {@link #appendCondition(String, String, List, int)} 替代
     */
    @Deprecated
    private String appendCondition(String originalSql, String condition) {
        // Works without precomputed positions, so trimming both ends does not matter here. The
        // WHERE used is simply the first in the statement, via insertConditionAfterWhere(sql,
        // condition).
        if (StringUtils.isEmpty(condition)) {
            return originalSql;
        }
        
        String sql = originalSql.trim();
        
        // 移除末尾的分号和空格
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        
        // Unlike the newer overload, the logged flag follows the configuration switch.
        boolean enhancedUsed = isEnhancedWhereLogicEnabled();
        String result;
        
        // 检查是否有WHERE子句
        if (hasWhereClause(sql)) {
            // 有WHERE子句，需要在WHERE后添加AND条件
            result = insertConditionAfterWhere(sql, condition);
        } else {
            // 没有WHERE子句，插入新的WHERE子句
            result = insertWhereClause(sql, condition, 0);
        }
        
        // 记录WHERE逻辑增强使用情况
        logEnhancedWhereLogicUsage(sql, result, enhancedUsed);
        
        return result;
    }
    
    /**
     * 检查SQL中是否存在WHERE子句（根据增强开关自动选择逻辑）
     * 如果增强开关开启：使用正则表达式匹配，支持换行
     * 如果增强开关关闭：使用原有的简单字符串包含判断逻辑
     * 
     * @param sql SQL语句
     * @return 是否存在WHERE子句
     */
    private boolean hasWhereClause(String sql) {
        // Both modes answer for the whole statement, not a particular block. Example: "select
        // *\nfrom t\nwhere x = 1" is true with the regex but false in legacy mode, which needs a
        // space on each side of "where".
        if (StringUtils.isEmpty(sql)) {
            return false;
        }
        
        String lowerSql = sql.toLowerCase();
        
        // 检查MyBatis增强功能
        if (isEnhancedWhereLogicEnabled()) {
            // 使用正则表达式匹配，(?s)使.可匹配换行
            return lowerSql.matches("(?s).*\\bwhere\\b.*");
        } else {
            // 使用原有的简单字符串包含判断逻辑（向后兼容）
            return lowerSql.contains(" where ");
        }
    }
    
    /**
     * 检查MyBatis增强的WHERE逻辑是否启用
     * 
     * @return true如果启用，false如果禁用
     */
    private boolean isEnhancedWhereLogicEnabled() {
        SapConfigProperties.MybatisConfig mybatisConfig = sapConfigProperties.getMybatis();
        if (mybatisConfig == null) {
            // 如果配置为空，默认启用增强功能
            return true;
        }
        
        // Boxed, so an unset value is null and counts as enabled.
        Boolean enhancedWhereLogic = mybatisConfig.isEnhancedWhereLogic();
        // 如果配置为空，默认启用增强功能
        return enhancedWhereLogic != null ? enhancedWhereLogic : true;
    }
    
    /**
     * 使用正则表达式找到第一个WHERE子句的位置
     * 
     * @param sql SQL语句
     * @return WHERE子句的位置，如果不存在则返回-1
     */
    private int findWherePosition(String sql) {
        // First whole-word "where" anywhere, even inside a subquery ahead of the outer WHERE;
        // called only from the deprecated insertConditionAfterWhere(sql, condition).
        if (StringUtils.isEmpty(sql)) {
            return -1;
        }
        
        String lowerSql = sql.toLowerCase();
        
        Matcher matcher = WHERE_PATTERN.matcher(lowerSql);
        if (matcher.find()) {
            return matcher.start();
        }
        return -1;
    }
    
    /**
     * 找到所有WHERE子句的位置
     * 
     * @param sql SQL语句
     * @return 所有WHERE子句的位置列表
     */
    private List<Integer> findAllWherePositions(String sql) {
        // Positions come in ascending order because the matcher scans left to right.
        List<Integer> positions = new ArrayList<>();
        if (StringUtils.isEmpty(sql)) {
            return positions;
        }
        
        String lowerSql = sql.toLowerCase();
        
        // 使用正则表达式匹配所有WHERE子句
        Matcher matcher = WHERE_PATTERN.matcher(lowerSql);
        while (matcher.find()) {
            positions.add(matcher.start());
            logger.debug("找到WHERE位置: {}", matcher.start());
        }
        
        return positions;
    }
    
    /**
     * 找到与当前拦截表相关的WHERE子句位置
     * 
     * @param sql SQL语句
     * @param tableInfos 表信息列表
     * @return 相关的WHERE子句位置，如果没有找到则返回-1
     */
    private int findRelevantWherePosition(String sql, List<TableAliasInfo> tableInfos) {
        // Among instances at the minimum depth, considers each WHERE after the instance's keyword
        // in the same block and keeps the closest. Since isSameQueryBlock requires equal depth,
        // levelDiff is 0 for each candidate and distance decides. Example: "select * from t a
        // where a.x in (select y from u where z = 1)" keeps the first WHERE; the second is at
        // depth 1.
        List<Integer> wherePositions = findAllWherePositions(sql);
        
        if (tableInfos.isEmpty() || wherePositions.isEmpty()) {
            logger.debug("没有找到表信息或WHERE子句");
            return -1;
        }
        
        // 首先找到目标表的层级
        int minLevel = Integer.MAX_VALUE;
        TableAliasInfo outerMostTable = null;
        for (TableAliasInfo tableInfo : tableInfos) {
            if (tableInfo.getLevel() < minLevel) {
                minLevel = tableInfo.getLevel();
                outerMostTable = tableInfo;
            }
        }
        
        logger.debug("目标表的最外层级: {}, 最外层表别名: {}", minLevel, 
            outerMostTable != null ? outerMostTable.getAlias() : "null");
        
        int bestWherePosition = -1;
        int minDistance = Integer.MAX_VALUE;
        int bestLevelDiff = Integer.MAX_VALUE;
        
        // 只处理最外层级的表实例
        for (TableAliasInfo tableInfo : tableInfos) {
            if (tableInfo.getLevel() != minLevel) {
                logger.debug("跳过内层表实例：别名 {} 层级 {}", tableInfo.getAlias(), tableInfo.getLevel());
                continue;
            }
            
            for (Integer wherePos : wherePositions) {
                int whereLevel = calculateNestingLevel(sql, wherePos);
                
                // 只选择与表在同一查询块中、在表定义之后的WHERE子句
                if (wherePos > tableInfo.getPosition() && isSameQueryBlock(sql, tableInfo.getPosition(), wherePos)) {
                    int distance = wherePos - tableInfo.getPosition();
                    int levelDiff = whereLevel - tableInfo.getLevel();
                    
                    // 优先选择层级差异最小的WHERE
                    boolean isBetter = false;
                    if (levelDiff < bestLevelDiff) {
                        isBetter = true;
                    } else if (levelDiff == bestLevelDiff && distance < minDistance) {
                        isBetter = true;
                    }
                    
                    if (isBetter) {
                        minDistance = distance;
                        bestLevelDiff = levelDiff;
                        bestWherePosition = wherePos;
                        logger.debug("找到更合适的WHERE位置: {} 层级: {} (层级差异: {}, 距离: {})", 
                            wherePos, whereLevel, levelDiff, distance);
                    }
                } else {
                    // 记录不合适的WHERE位置及其原因
                    logger.debug("跳过不合适的WHERE位置: {} 层级: {} (表层级: {}, 原因: {})", 
                        wherePos, whereLevel, tableInfo.getLevel(),
                        wherePos <= tableInfo.getPosition() ? "WHERE在表定义之前" : "表别名在WHERE中不可见");
                }
            }
        }
        
        if (bestWherePosition == -1) {
            logger.debug("未找到与目标表相关的WHERE位置，表别名可能在所有WHERE子句中都不可见");
        } else {
            logger.debug("确定与目标表相关的WHERE位置: {}", bestWherePosition);
        }
        
        return bestWherePosition;
    }
    
    /**
     * 在已存在的WHERE子句中添加条件（支持多个WHERE子句）
     * 
     * @param sql 原始SQL
     * @param condition 要添加的条件
     * @param tableInfos 表信息列表，用于确定相关的WHERE位置
     * @return 修改后的SQL
     */
    private String insertConditionAfterWhere(String sql, String condition, List<TableAliasInfo> tableInfos) {
        // Finds the relevant WHERE itself. Unlike insertConditionAfterWhereWithPosition, it does
        // not parenthesise the existing conditions, and with no later clause it appends " AND
        // condition" at the very end.
        int whereIndex = findRelevantWherePosition(sql, tableInfos);
        if (whereIndex == -1) {
            // 未找到相关WHERE，插入新的WHERE子句
            logger.debug("未找到相关WHERE位置，需要添加新的WHERE子句");
            return insertWhereClause(sql, condition, 0);
        }
        
        // 找到WHERE子句的结束位置（即下一个子句的开始位置）
        int whereEndIndex = whereIndex + 5; // "where".length()
        // The clause search starts just past "where" and counts only clauses in that WHERE's own
        // block.
        int nextClauseIndex = findNextClauseIndex(sql.toLowerCase(), whereEndIndex);
        
        if (nextClauseIndex == -1) {
            // 如果没有后续子句，在SQL末尾添加AND条件
            logger.debug("在SQL末尾添加条件");
            return sql + " AND " + condition;
        }
        
        // 在下一个子句前插入条件
        String beforeNextClause = sql.substring(0, nextClauseIndex).trim();
        String afterNextClause = sql.substring(nextClauseIndex);
        
        // 检查beforeNextClause是否以"where"结尾（可能在换行后）
        if (beforeNextClause.toLowerCase().endsWith("where")) {
            logger.debug("在WHERE关键字后直接添加条件");
            // The WHERE had no conditions before the next clause, so no AND is written.
            return beforeNextClause + " " + condition + " " + afterNextClause;
        } else {
            logger.debug("在WHERE子句中间添加AND条件");
            return beforeNextClause + " AND " + condition + " " + afterNextClause;
        }
    }
    
    /**
     * 在已存在的WHERE子句中添加条件（使用已找到的WHERE位置）
     * 
     * @param sql 原始SQL
     * @param condition 要添加的条件
     * @param wherePosition 已找到的相关WHERE位置
     * @return 修改后的SQL
     */
    private String insertConditionAfterWhereWithPosition(String sql, String condition, int wherePosition) {
        // 找到WHERE子句的结束位置（即下一个子句的开始位置）
        int whereEndIndex = wherePosition + 5; // "where".length()
        // Splits the WHERE body at the next clause in its block, or else at the end from
        // findWhereConditionEndIndex, wraps the body in parentheses and appends " AND condition",
        // so an OR in the original cannot bypass the new limit. Example: "where a.x = 1 or a.y = 2
        // order by a.id" becomes "where (a.x = 1 or a.y = 2) AND <condition> order by a.id".
        int nextClauseIndex = findNextClauseIndex(sql.toLowerCase(), whereEndIndex);
        
        if (nextClauseIndex == -1) {
            // 如果没有后续子句，检查WHERE条件是否已经结束
            int whereConditionEndIndex = findWhereConditionEndIndex(sql, whereEndIndex);
            if (whereConditionEndIndex != -1) {
                // WHERE条件已存在，原条件加括号后在末尾添加AND条件，避免其中的OR绕过限制条件
                String beforeCondition = sql.substring(0, whereEndIndex) + " ("
                        + sql.substring(whereEndIndex, whereConditionEndIndex).trim() + ")";
                String afterCondition = sql.substring(whereConditionEndIndex);
                logger.debug("在WHERE条件后插入AND条件");
                return beforeCondition + " AND " + condition + afterCondition;
            } else {
                // 没有WHERE条件，直接在WHERE后添加条件
                logger.debug("在WHERE关键字后直接添加条件");
                return sql.substring(0, whereEndIndex) + " " + condition + " " + sql.substring(whereEndIndex);
            }
        }
        
        // 在下一个子句前插入条件
        String beforeNextClause = sql.substring(0, nextClauseIndex).trim();
        String afterNextClause = sql.substring(nextClauseIndex);
        
        // 检查beforeNextClause是否以"where"结尾（可能在换行后）
        if (beforeNextClause.toLowerCase().endsWith("where")) {
            // Example: an empty "where order by x" becomes "where <condition> order by x", with no
            // AND and no parentheses.
            logger.debug("在WHERE关键字后直接添加条件");
            return beforeNextClause + " " + condition + " " + afterNextClause;
        } else {
            logger.debug("在WHERE子句中间添加AND条件");
            // 原条件加括号，避免其中的OR绕过限制条件
            return sql.substring(0, whereEndIndex) + " (" + sql.substring(whereEndIndex, nextClauseIndex).trim()
                    + ") AND " + condition + " " + afterNextClause;
        }
    }
    
    /**
     * 在第一个WHERE子句中添加条件
     * 
     * @param sql 原始SQL
     * @param condition 要添加的条件
     * @return 修改后的SQL
     */
    @Deprecated
    private String insertConditionAfterWhere(String sql, String condition) {
        // Takes the first WHERE in the statement regardless of block, and neither parenthesises
        // nor locates the end of the existing conditions.
        int whereIndex = findWherePosition(sql);
        if (whereIndex == -1) {
            // 未找到WHERE，插入新的WHERE子句
            logger.debug("未找到WHERE位置，需要添加新的WHERE子句");
            return insertWhereClause(sql, condition, 0);
        }
        
        // 找到WHERE子句的结束位置（即下一个子句的开始位置）
        int whereEndIndex = whereIndex + 5; // "where".length()
        int nextClauseIndex = findNextClauseIndex(sql.toLowerCase(), whereEndIndex);
        
        if (nextClauseIndex == -1) {
            // 如果没有后续子句，在SQL末尾添加AND条件
            return sql + " AND " + condition;
        }
        
        // 在下一个子句前插入条件
        String beforeNextClause = sql.substring(0, nextClauseIndex).trim();
        String afterNextClause = sql.substring(nextClauseIndex);
        
        // 检查beforeNextClause是否以"where"结尾（可能在换行后）
        if (beforeNextClause.toLowerCase().endsWith("where")) {
            return beforeNextClause + " " + condition + " " + afterNextClause;
        } else {
            return beforeNextClause + " AND " + condition + " " + afterNextClause;
        }
    }
    
    /**
     * 在SQL的适当位置插入WHERE子句
     * 
     * @param sql 原始SQL
     * @param condition 要添加的条件
     * @param tablePosition 表在SQL中的位置，WHERE子句插入该表所在的查询块
     * @return 修改后的SQL
     */
    private String insertWhereClause(String sql, String condition, int tablePosition) {
        // 找到第一个需要插入WHERE子句的位置
        String lowerSql = sql.toLowerCase();
        
        // 检查表所在的查询块是否已经包含WHERE相关子句
        int firstClauseIndex = findFirstClauseIndex(lowerSql, tablePosition);
        
        // Places " WHERE condition" before the block's first clause, or before the ')' that closes
        // the block, or at the end when neither exists. Example: "select * from t a order by a.id"
        // becomes "select * from t a WHERE <condition> order by a.id", and "(select * from t) s"
        // becomes "(select * from t WHERE <condition> ) s".
        if (firstClauseIndex == -1) {
            // 没有其他子句，直接在末尾添加WHERE
            return sql + " WHERE " + condition;
        } else {
            // 在第一个子句前插入WHERE
            String beforeClause = sql.substring(0, firstClauseIndex).trim();
            String afterClause = sql.substring(firstClauseIndex);
            return beforeClause + " WHERE " + condition + " " + afterClause;
        }
    }
    
    /**
     * 找到下一个子句的开始位置
     * 
     * @param lowerSql 小写的SQL
     * @param startIndex 开始搜索的位置
     * @return 下一个子句的开始位置，如果不存在则返回-1
     */
    private int findNextClauseIndex(String lowerSql, int startIndex) {
        // 使用预编译的正则表达式模式，提升性能
        Pattern[] patterns = {
            GROUP_BY_PATTERN, HAVING_PATTERN, ORDER_BY_PATTERN, 
            LIMIT_PATTERN, UNION_PATTERN, FOR_UPDATE_PATTERN
        };
        
        // The smallest in-block index over the six patterns wins, so pattern order does not
        // matter. WHERE is not searched here; callers start just after one.
        int minIndex = Integer.MAX_VALUE;
        
        for (Pattern pattern : patterns) {
            int index = findInQueryBlock(pattern, lowerSql, startIndex);
            if (index != -1 && index < minIndex) {
                minIndex = index;
            }
        }
        
        return minIndex == Integer.MAX_VALUE ? -1 : minIndex;
    }
    
    /**
     * 找到第一个子句的开始位置（包括WHERE、GROUP BY等）
     * 
     * @param lowerSql 小写的SQL
     * @param startIndex 开始搜索的位置，只查找与该位置在同一查询块中的子句
     * @return 第一个子句的开始位置，查询块在右括号处结束时为该右括号的位置，如果不存在则返回-1
     */
    private int findFirstClauseIndex(String lowerSql, int startIndex) {
        // 使用预编译的正则表达式模式，提升性能
        Pattern[] patterns = {
            WHERE_PATTERN, GROUP_BY_PATTERN, HAVING_PATTERN, 
            ORDER_BY_PATTERN, LIMIT_PATTERN, UNION_PATTERN, FOR_UPDATE_PATTERN
        };
        
        // Seeding with the block's closing ')' makes that parenthesis the insertion point when the
        // block has none of the clauses; a block running to the end of the string seeds nothing,
        // so -1 means append at the end.
        int blockEnd = findQueryBlockEnd(lowerSql, startIndex);
        int minIndex = blockEnd < lowerSql.length() ? blockEnd : Integer.MAX_VALUE;
        
        for (Pattern pattern : patterns) {
            int index = findInQueryBlock(pattern, lowerSql, startIndex);
            if (index != -1 && index < minIndex) {
                minIndex = index;
            }
        }
        
        return minIndex == Integer.MAX_VALUE ? -1 : minIndex;
    }

    /**
     * 智能找到WHERE条件的结束位置，处理括号和作用域
     * 
     * @param sql SQL语句
     * @param startIndex 开始搜索的位置（WHERE后的位置）
     * @return WHERE条件的结束位置，找不到结束关键字时返回SQL长度
     */
    private int findWhereConditionEndIndex(String sql, int startIndex) {
        // Walks from after "where", tracking depth relative to that point: a ')' going below zero
        // ends the condition, BETWEEN ranges are skipped as a unit so their AND is not misread,
        // and at depth 0 " group" or " order" followed by a non-identifier character ends it. AND
        // and OR never end it. Keywords are matched with a leading space character, so one
        // preceded by a newline or tab is not seen.
        String lowerSql = sql.toLowerCase();
        int currentLevel = 0; // 括号嵌套层级
        int i = startIndex;
        
        // 跳过WHERE后的空白字符
        while (i < lowerSql.length() && Character.isWhitespace(lowerSql.charAt(i))) {
            i++;
        }
        
        while (i < lowerSql.length()) {
            char c = lowerSql.charAt(i);
            
            // 处理括号
            if (c == '(') {
                currentLevel++;
            } else if (c == ')') {
                currentLevel--;
                // 如果括号层级变为负数，说明WHERE条件在括号外结束
                if (currentLevel < 0) {
                    return i;
                }
            }
            
            // 只有在括号层级为0时才检查子句关键字
            if (currentLevel == 0) {
                // 检查BETWEEN操作符，避免误判AND
                if (i + 8 <= lowerSql.length() && lowerSql.substring(i, i + 8).equals(" between")) {
                    // 找到BETWEEN操作符，需要找到对应的AND
                    int betweenEnd = findBetweenEndPosition(lowerSql, i + 8);
                    // The scan resumes where findBetweenEndPosition stopped, possibly at a ')';
                    // this loop then processes that parenthesis and may end the condition there.
                    if (betweenEnd != -1) {
                        i = betweenEnd;
                        continue;
                    }
                }
                
                // 检查其他子句关键字（AND、OR属于WHERE条件本身，不结束条件；关键字后须为单词边界）
                if (i + 6 < lowerSql.length() && lowerSql.substring(i, i + 6).equals(" group")
                        && !Character.isJavaIdentifierPart(lowerSql.charAt(i + 6))) {
                    return i;
                }
                if (i + 6 < lowerSql.length() && lowerSql.substring(i, i + 6).equals(" order")
                        && !Character.isJavaIdentifierPart(lowerSql.charAt(i + 6))) {
                    return i;
                }
                if (i + 5 < lowerSql.length() && lowerSql.substring(i, i + 5).equals(" limit")) {
                    return i;
                }
                if (i + 5 < lowerSql.length() && lowerSql.substring(i, i + 5).equals(" union")) {
                    return i;
                }
            }
            
            i++;
        }
        
        return sql.length(); // WHERE条件延续到SQL结尾
    }

    /**
     * 找到BETWEEN ... AND ... 表达式之后的结束位置
     * 
     * @param lowerSql 小写的SQL
     * @param startIndex BETWEEN关键字后的位置
     * @return 表达式之后下一个关键字的位置，找不到时返回SQL长度
     */
    private int findBetweenEndPosition(String lowerSql, int startIndex) {
        // Skips "x between lo and hi": the first " and" at depth 0 is taken as the range's own
        // AND, and the scan then stops at the next " and", " or", " group" or " order" at depth 0,
        // or at a ')' closing an enclosing parenthesis. Example: "d between 1 and 5 and e = 2"
        // stops at the space before the second "and".
        int i = startIndex;
        boolean foundBetweenAnd = false;
        
        // 跳过空白字符
        while (i < lowerSql.length() && Character.isWhitespace(lowerSql.charAt(i))) {
            i++;
        }
        
        // 在BETWEEN值范围内查找AND
        int parenthesesLevel = 0;
        while (i < lowerSql.length()) {
            char c = lowerSql.charAt(i);
            
            // 处理括号
            if (c == '(') {
                parenthesesLevel++;
            } else if (c == ')') {
                parenthesesLevel--;
                // 右括号结束了WHERE所在的子查询
                if (parenthesesLevel < 0) {
                    return i;
                }
            }
            
            // 只有在不在括号内时才检查AND
            if (parenthesesLevel == 0) {
                if (!foundBetweenAnd && i + 4 <= lowerSql.length() && lowerSql.substring(i, i + 4).equals(" and")) {
                    // 找到BETWEEN的AND
                    foundBetweenAnd = true;
                    i += 4; // 跳过" and"
                    // 跳过AND后的空白字符
                    while (i < lowerSql.length() && Character.isWhitespace(lowerSql.charAt(i))) {
                        i++;
                    }
                    continue;
                } else if (foundBetweenAnd) {
                    // 找到BETWEEN对应的AND后，检查是否有其他子句
                    if (i + 4 <= lowerSql.length() && lowerSql.substring(i, i + 4).equals(" and")) {
                        return i; // 找到另一个AND，这应该是WHERE的AND
                    }
                    if (i + 3 <= lowerSql.length() && lowerSql.substring(i, i + 3).equals(" or")) {
                        return i;
                    }
                    if (i + 6 <= lowerSql.length() && lowerSql.substring(i, i + 6).equals(" group")) {
                        return i;
                    }
                    if (i + 6 <= lowerSql.length() && lowerSql.substring(i, i + 6).equals(" order")) {
                        return i;
                    }
                    if (i + 5 <= lowerSql.length() && lowerSql.substring(i, i + 5).equals(" limit")) {
                        return i;
                    }
                    if (i + 5 <= lowerSql.length() && lowerSql.substring(i, i + 5).equals(" union")) {
                        return i;
                    }
                }
            }
            
            i++;
        }
        
        return lowerSql.length(); // BETWEEN-AND延续到SQL结尾
    }
    
    /**
     * 记录WHERE逻辑增强使用情况
     * 
     * @param originalSql 原始SQL
     * @param modifiedSql 修改后的SQL
     * @param enhancedUsed 是否使用了增强逻辑
     */
    private void logEnhancedWhereLogicUsage(String originalSql, String modifiedSql, boolean enhancedUsed) {
        // The isDebugEnabled guard means the whitespace-collapsing replaceAll calls run only when
        // the message is logged; both messages show each whitespace run as one space.
        if (logger.isDebugEnabled()) {
            if (enhancedUsed) {
                logger.debug("WHERE逻辑增强已启用，处理SQL: {} -> {}", 
                    originalSql.replaceAll("\\s+", " ").trim(),
                    modifiedSql.replaceAll("\\s+", " ").trim());
            } else {
                logger.debug("WHERE逻辑增强未启用，使用兼容模式处理SQL: {} -> {}", 
                    originalSql.replaceAll("\\s+", " ").trim(),
                    modifiedSql.replaceAll("\\s+", " ").trim());
            }
        }
    }
    
    /**
     * 更新BoundSql中的SQL
     */
    private void updateBoundSql(BoundSql boundSql, String newSql) {
        // BoundSql offers the SQL only through getSql(), so its declared field "sql" is
        // overwritten by reflection. Any exception is logged and swallowed, and the statement then
        // runs with its original SQL.
        try {
            Field field = boundSql.getClass().getDeclaredField("sql");
            field.setAccessible(true);
            field.set(boundSql, newSql);
        } catch (Exception e) {
            logger.error("更新BoundSql失败", e);
        }
    }

    // Only StatementHandler targets get a proxy; every other object MyBatis offers is returned
    // unwrapped.
    @Override
    public Object plugin(Object target) {
        return (target instanceof StatementHandler) ? Plugin.wrap(target, this) : target;
    }

    // No plugin properties are read; all settings come from SapConfigProperties and the two
    // providers.
    @Override
    public void setProperties(Properties properties) {
    }
    
    // Ordered.LOWEST_PRECEDENCE is Integer.MAX_VALUE, the last position in Spring ordering.
    @Override
    public int getOrder() {
        // 最低优先级
        return Ordered.LOWEST_PRECEDENCE;
    }
}
