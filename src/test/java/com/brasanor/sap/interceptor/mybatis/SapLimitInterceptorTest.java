package com.brasanor.sap.interceptor.mybatis;

import static org.assertj.core.api.Assertions.assertThat;

import com.brasanor.sap.interceptor.config.SapConfigProperties;
import com.brasanor.sap.interceptor.config.SapGlobalConfigProvider;
import com.brasanor.sap.interceptor.context.SapDefaultServiceContextProvider;

import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.ibatis.builder.StaticSqlSource;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.RowBounds;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.Mockito;

/**
 * SAP 条件在 SQL 中的位置，以及不改写的情形
 */
class SapLimitInterceptorTest {

    private static final String COND = "last_export_time >= '2024-06-01'";

    private final SapConfigProperties properties = new SapConfigProperties();
    private final SapDefaultServiceContextProvider contextProvider = new SapDefaultServiceContextProvider();
    private final SapGlobalConfigProvider globalConfigProvider = Mockito.mock(SapGlobalConfigProvider.class);

    @AfterEach
    void clearFlag() {
        contextProvider.clear();
    }

    /**
     * 经 MyBatis 的 StatementHandler 调用拦截器，返回改写后的 SQL
     */
    private String intercept(String sql, SqlCommandType type, Consumer<SapLimitInterceptorTest> setup) throws Throwable {
        properties.getMybatis().setDefaultConditionValue("'2024-06-01'");
        Mockito.when(globalConfigProvider.isGlobalEnabled()).thenReturn(true);
        contextProvider.setAttachment("sap-flag", "ocs_inventory.last_export_time");
        setup.accept(this);
        Configuration configuration = new Configuration();
        MappedStatement statement = new MappedStatement.Builder(configuration, "q",
                new StaticSqlSource(configuration, sql), type).build();
        StatementHandler handler = configuration.newStatementHandler(null, statement, null, RowBounds.DEFAULT, null, null);
        new SapLimitInterceptor(properties, contextProvider, globalConfigProvider)
                .intercept(new Invocation(handler, StatementHandler.class.getMethod("getBoundSql"), new Object[0]));
        return handler.getBoundSql().getSql();
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
            "SELECT * FROM ocs_inventory | SELECT * FROM ocs_inventory WHERE " + COND,
            "SELECT * FROM ocs_inventory WHERE id = 1 | SELECT * FROM ocs_inventory WHERE (id = 1) AND " + COND,
            "\"select *\nfrom ocs_inventory\nwhere id = 1\" | \"select *\nfrom ocs_inventory\nwhere (id = 1) AND " + COND + "\"",
            "\"\n  SELECT * FROM ocs_inventory WHERE a = 1 OR order_id = 2\""
                    + " | \"\n  SELECT * FROM ocs_inventory WHERE (a = 1 OR order_id = 2) AND " + COND + "\"",
            "SELECT * FROM ocs_inventory WHERE a = 1 OR b = 2 ORDER BY id"
                    + " | SELECT * FROM ocs_inventory WHERE (a = 1 OR b = 2) AND " + COND + " ORDER BY id",
            "SELECT * FROM ocs_inventory AS i WHERE i.id = 1 | SELECT * FROM ocs_inventory AS i WHERE (i.id = 1) AND i." + COND,
            "SELECT * FROM ocs_inventory, orders o WHERE o.id = 1 | SELECT * FROM ocs_inventory, orders o WHERE (o.id = 1) AND " + COND,
            "SELECT o.* FROM orders o JOIN ocs_inventory i ON o.inv = i.id"
                    + " | SELECT o.* FROM orders o JOIN ocs_inventory i ON o.inv = i.id WHERE i." + COND,
            "SELECT * FROM orders WHERE inv IN (SELECT id FROM ocs_inventory WHERE a = 1)"
                    + " | SELECT * FROM orders WHERE inv IN (SELECT id FROM ocs_inventory WHERE (a = 1) AND " + COND + ")",
            "SELECT * FROM orders WHERE inv IN (SELECT id FROM ocs_inventory WHERE d BETWEEN 1 AND 5)"
                    + " | SELECT * FROM orders WHERE inv IN (SELECT id FROM ocs_inventory WHERE (d BETWEEN 1 AND 5) AND " + COND + ")",
            "SELECT * FROM (SELECT * FROM ocs_inventory WHERE a = 1) t ORDER BY t.id"
                    + " | SELECT * FROM (SELECT * FROM ocs_inventory WHERE (a = 1) AND " + COND + ") t ORDER BY t.id",
            "SELECT * FROM ocs_inventory i JOIN (SELECT inv FROM orders WHERE qty > 0) o ON o.inv = i.id"
                    + " | SELECT * FROM ocs_inventory i JOIN (SELECT inv FROM orders WHERE qty > 0) o ON o.inv = i.id WHERE i." + COND,
            "SELECT * FROM ocs_inventory i JOIN (SELECT inv FROM orders GROUP BY inv) o ON o.inv = i.id ORDER BY i.id"
                    + " | SELECT * FROM ocs_inventory i JOIN (SELECT inv FROM orders GROUP BY inv) o ON o.inv = i.id WHERE i." + COND + " ORDER BY i.id",
            "SELECT * FROM (SELECT * FROM ocs_inventory) t WHERE t.id = 1 | SELECT * FROM (SELECT * FROM ocs_inventory) t WHERE t.id = 1",
            "SELECT a FROM ocs_inventory WHERE id > 1 GROUP BY a | SELECT a FROM ocs_inventory WHERE (id > 1) AND " + COND + " GROUP BY a",
            "SELECT * FROM ocs_inventory ORDER BY id LIMIT 5 | SELECT * FROM ocs_inventory WHERE " + COND + " ORDER BY id LIMIT 5",
            "SELECT * FROM ocs_inventory WHERE id BETWEEN 1 AND 5; | SELECT * FROM ocs_inventory WHERE (id BETWEEN 1 AND 5) AND " + COND,
            "SELECT * FROM ocs_inventory WHERE " + COND + " | SELECT * FROM ocs_inventory WHERE " + COND,
            "SELECT * FROM ocs_inventory_history | SELECT * FROM ocs_inventory_history"})
    void conditionIsPlacedInTheFlaggedTablesWhere(String sql, String expected) throws Throwable {
        assertThat(intercept(sql, SqlCommandType.SELECT, t -> { })).isEqualTo(expected);
    }

    static Stream<Arguments> untouched() {
        Consumer<SapLimitInterceptorTest> badField = t -> t.contextProvider.setAttachment("sap-flag", "ocs_inventory.a;b");
        Consumer<SapLimitInterceptorTest> threeParts = t -> t.contextProvider.setAttachment("sap-flag", "s.ocs_inventory.a");
        Consumer<SapLimitInterceptorTest> mybatisOff = t -> t.properties.getMybatis().setEnabled(false);
        Consumer<SapLimitInterceptorTest> globalOff = t -> Mockito.when(t.globalConfigProvider.isGlobalEnabled()).thenReturn(false);
        return Stream.of(Arguments.of("field not \\w+", badField, SqlCommandType.SELECT),
                Arguments.of("flag not table.field", threeParts, SqlCommandType.SELECT),
                Arguments.of("mybatis off", mybatisOff, SqlCommandType.SELECT),
                Arguments.of("global off", globalOff, SqlCommandType.SELECT),
                Arguments.of("not a select", (Consumer<SapLimitInterceptorTest>) t -> { }, SqlCommandType.UPDATE));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("untouched")
    void sqlIsLeftUnchanged(String name, Consumer<SapLimitInterceptorTest> setup, SqlCommandType type) throws Throwable {
        assertThat(intercept("SELECT * FROM ocs_inventory", type, setup)).isEqualTo("SELECT * FROM ocs_inventory");
    }
}
