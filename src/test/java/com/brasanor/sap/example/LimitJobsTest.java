/*
 * Covers what the sap-flag attachment does to each outgoing layer: a MyBatis select on the flagged
 * table is cut down, a search on the mapped index gets a range filter, and Feign calls carry the
 * flag as a header. The flag is set directly on the context provider. The after-each hook removes
 * it so it cannot leak into other tests sharing the context.
 */
package com.brasanor.sap.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.brasanor.sap.interceptor.context.SapServiceContextProvider;
import com.brasanor.sap.interceptor.feign.IPcpDictExtQueryApi;
import com.brasanor.sap.interceptor.mybatis.SapLimitInterceptor;

import javax.annotation.Resource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.web.servlet.MockMvc;

/**
 * SQL 限制、搜索限制、Feign 透传
 */
@ExtendWith(OutputCaptureExtension.class)
class LimitJobsTest extends DictServerTestBase {

    @Resource
    private SapServiceContextProvider serviceContextProvider;

    @Resource
    private InventoryMapper inventoryMapper;

    @Resource
    private InventoryEsService inventoryEsService;

    @Resource
    private IPcpDictExtQueryApi pcpDictExtQueryApi;

    @Resource
    private MockMvc mockMvc;

    @Resource
    private SqlSessionFactory sqlSessionFactory;

    @AfterEach
    void clearFlag() {
        serviceContextProvider.removeAttachment("sap-flag");
    }

    @Test
    void selectOnFlaggedTableIsLimited() {
        // MyBatis 自动配置和 starter 的后处理器都注册拦截器时，只加入一次
        assertThat(sqlSessionFactory.getConfiguration().getInterceptors()).filteredOn(SapLimitInterceptor.class::isInstance).hasSize(1);
        serviceContextProvider.setAttachment("sap-flag", "ocs_inventory.last_export_time");
        // With the flag on ocs_inventory.last_export_time only rows 3 and 4 remain, matching GTE
        // on 2024-06-01. minId 4 shows the added condition combines with the query's own WHERE
        // rather than replacing it.
        assertThat(inventoryMapper.findFrom(0)).extracting(row -> row.get("ID")).containsExactly(3L, 4L);
        assertThat(inventoryMapper.findFrom(4)).extracting(row -> row.get("ID")).containsExactly(4L);

        serviceContextProvider.setAttachment("sap-flag", "other_table.last_export_time");
        // A flag naming another table leaves this query untouched, so all four rows return.
        assertThat(inventoryMapper.findFrom(0)).hasSize(4);
    }

    @Test
    void searchUnderFlagGetsSapFilter() throws Exception {
        serviceContextProvider.setAttachment("sap-flag", "ocs_inventory.last_export_time");
        InventorySearchVo vo = new InventorySearchVo("es_ocs_inventory");
        assertThat(inventoryEsService.search(vo)).extracting(doc -> doc.get("id")).containsExactly("3", "4");
        // The filter is added to the passed object itself, with the column converted to
        // lastExportTime and no upper bound.
        assertThat(vo.getFilters()).containsExactly(new String[] {"lastExportTime", "range", "2024-06-01", null});

        serviceContextProvider.removeAttachment("sap-flag");
        // With no flag set directly, the path mapping of the request sets it, and the default
        // index yields the same two documents.
        mockMvc.perform(get("/api/inventory/search"))
                .andExpect(jsonPath("$[*].id", Matchers.contains("3", "4")));
    }

    @Test
    void feignCallCarriesFlagOnlyWhenSet(CapturedOutput output) throws Exception {
        mockMvc.perform(get("/api/inventory/dict").param("groupCode", "JOB_WITH_FLAG"));
        pcpDictExtQueryApi.queryByGroupCode("JOB_WITHOUT_FLAG");
        // The stub server prints each request's group code, followed by the flag header when one
        // is present. The line break right after JOB_WITHOUT_FLAG shows the call made outside any
        // request carried no header.
        assertThat(output.getOut())
                .contains("groupCode=JOB_WITH_FLAG X-SAP-Flag: ocs_inventory.last_export_time")
                .containsPattern("groupCode=JOB_WITHOUT_FLAG\\R");
    }
}
