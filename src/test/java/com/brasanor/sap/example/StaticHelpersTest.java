/*
 * Checks that the static accessors SapServiceContextAdapter and ServiceContextAdapter, and the
 * static SapEsQueryHelper, all work on the context provider bean the application uses. Values set
 * through one are therefore visible through the others. The ES part sets and clears a flag, then
 * checks which index names are intercepted and how queries of different types come back.
 */
package com.brasanor.sap.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.brasanor.sap.interceptor.config.SapConfigProperties;
import com.brasanor.sap.interceptor.context.SapServiceContextAdapter;
import com.brasanor.sap.interceptor.context.SapServiceContextProvider;
import com.brasanor.sap.interceptor.context.ServiceContextAdapter;
import com.brasanor.sap.interceptor.elasticsearch.SapEsQueryHelper;

import javax.annotation.Resource;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * 静态适配器与 ES 查询帮助类，作用于应用使用的上下文提供者
 */
class StaticHelpersTest extends DictServerTestBase {

    private static final String INDEX = "es_ocs_inventory";

    @Resource
    private SapServiceContextProvider serviceContextProvider;

    @Resource
    private SapConfigProperties sapConfigProperties;

    @AfterEach
    void clearFlag() {
        // Clears every attachment, not just sap-flag, because these tests also set other keys.
        serviceContextProvider.clear();
    }

    @Test
    void staticAdaptersWorkOnApplicationProvider() {
        SapServiceContextAdapter.getContext().setAttachment("k1", "v1");
        ServiceContextAdapter.getContext().setAttachment("k2", "v2");
        // Keys set through either adapter land in the same attachments the bean holds.
        assertThat(serviceContextProvider.getAttachments()).containsEntry("k1", "v1").containsEntry("k2", "v2");
        assertThat(SapServiceContextAdapter.getContext().getAttachment("k2")).isEqualTo("v2");
        assertThat(ServiceContextAdapter.getContext().hasAttachment("k1")).isTrue();

        SapServiceContextAdapter.getContext().removeAttachment("k2");
        ServiceContextAdapter.getContext().removeAttachment("k1");
        assertThat(SapServiceContextAdapter.getContext().hasAttachment("k1")).isFalse();
        assertThat(ServiceContextAdapter.getContext().getAttachment("k2")).isNull();
    }

    @Test
    void esHelperFlagsAndIntercepts() {
        assertThat(SapEsQueryHelper.shouldIntercept(INDEX)).isFalse();
        SapEsQueryHelper.setSapFlag("es_ocs_*", "last_export_time");
        // setSapFlag joins the index pattern and the field with a dot, and es_ocs_* then matches
        // es_ocs_inventory but not es_other.
        assertThat(SapEsQueryHelper.getCurrentSapFlag()).isEqualTo("es_ocs_*.last_export_time");
        assertThat(SapEsQueryHelper.shouldIntercept(INDEX)).isTrue();
        assertThat(SapEsQueryHelper.shouldIntercept("es_other")).isFalse();

        QueryBuilder original = QueryBuilders.matchAllQuery();
        BoolQueryBuilder bool = (BoolQueryBuilder) SapEsQueryHelper.interceptQuery(INDEX, original);
        // A QueryBuilder is wrapped in a bool query whose must list holds the original query and a
        // range on the camel-case field from the configured value.
        assertThat(bool.must()).containsExactly(original, QueryBuilders.rangeQuery("lastExportTime").gte("2024-06-01"));
        // A value of an unsupported type, here an Integer, is returned as it was given.
        assertThat(SapEsQueryHelper.interceptQuery(INDEX, 42)).isEqualTo(42);

        SapEsQueryHelper.clearSapFlag();
        assertThat(SapEsQueryHelper.getCurrentSapFlag()).isNull();
        // With no flag set, a JSON string query comes back unchanged.
        assertThat(SapEsQueryHelper.interceptQuery(INDEX, "{\"match_all\":{}}")).isEqualTo("{\"match_all\":{}}");

        // 三参数调用临时设置 sap-flag，调用后恢复原值
        serviceContextProvider.setAttachment("sap-flag", "ocs_inventory.last_export_time");
        assertThat(SapEsQueryHelper.interceptQuery(INDEX, "last_export_time", "{\"match_all\":{}}")).isEqualTo(
                "{\"bool\":{\"must\":[{\"match_all\":{}},{\"range\":{\"lastExportTime\":{\"gte\":\"2024-06-01\"}}}]}}");
        // The call put its own flag in place only for its duration, and the earlier value is back
        // afterwards.
        assertThat(SapEsQueryHelper.getCurrentSapFlag()).isEqualTo("ocs_inventory.last_export_time");

        // 没有条件值时原样返回
        sapConfigProperties.getElasticsearch().setDefaultConditionValue(null);
        try {
            // The finally block restores the condition value so the shared context keeps it for
            // other tests.
            assertThat(SapEsQueryHelper.interceptQuery("es_unmapped", "f", "{}")).isEqualTo("{}");
        } finally {
            sapConfigProperties.getElasticsearch().setDefaultConditionValue("2024-06-01");
        }
    }
}
