/*
 * Drives the dictionary admin HTTP routes through MockMvc against the stub dictionary server set
 * up by the base class. It then checks that refreshDictConfig is registered as a scheduled task
 * and that a manual call is counted by SapConfigMonitor. Within the route test the order of
 * requests matters: later reads depend on the refresh before them, and the second clear empties
 * what the earlier calls cached.
 */
package com.brasanor.sap.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.brasanor.sap.interceptor.config.SapConfigMonitor;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 管理接口 /api/sap/dict、定时刷新与监控
 */
class AdminApiTest extends DictServerTestBase {

    @Resource
    private MockMvc mockMvc;

    @Resource
    private ScheduledTaskHolder scheduledTaskHolder;

    @Resource
    private SapConfigMonitor sapConfigMonitor;

    @Test
    void dictRoutesRefreshReadAndClear() throws Exception {
        // Clearing first means the stats line further down counts only what this test's refresh
        // and reads put into the cache.
        mockMvc.perform(post("/api/sap/dict/cache/clear")).andExpect(content().string("缓存已清空"));
        mockMvc.perform(post("/api/sap/dict/refresh/SAP_CONFIG")).andExpect(content().string("刷新完成: SAP_CONFIG"));
        mockMvc.perform(get("/api/sap/dict/group/SAP_CONFIG")).andExpect(jsonPath("$[0].code").value("global"));
        mockMvc.perform(get("/api/sap/dict/config").param("groupCode", "SAP_CONFIG").param("code", "mybatis.enabled"))
                .andExpect(jsonPath("$.value").value("1"));
        mockMvc.perform(get("/api/sap/dict/all")).andExpect(jsonPath("$['SAP_CONFIG.feign.enabled'].value").value("1"));
        // Expects six single entries and one cached group. Both counts depend on the SAP_CONFIG
        // rows in the stub dictionary file and on the refresh and reads made above.
        mockMvc.perform(get("/api/sap/dict/cache/stats")).andExpect(content().string("字典配置缓存统计 - 单个配置: 6, 分组配置: 1"));
        mockMvc.perform(post("/api/sap/dict/cache/clear"));
        // The empty JSON object after the clear shows that /all returns only what is cached at
        // that moment.
        mockMvc.perform(get("/api/sap/dict/all")).andExpect(content().json("{}"));

        // The properties routes below are read after a full refresh. The MyBatis condition value
        // is expected with its SQL quotes, as '2024-06-01'.
        mockMvc.perform(post("/api/sap/dict/refresh/all")).andExpect(content().string("所有配置刷新完成"));
        mockMvc.perform(get("/api/sap/dict/properties")).andExpect(jsonPath("$.elasticsearch.indexPrefix").value("es"));
        mockMvc.perform(get("/api/sap/dict/properties/global")).andExpect(jsonPath("$.enabled").value(true));
        mockMvc.perform(get("/api/sap/dict/properties/mybatis")).andExpect(jsonPath("$.defaultConditionValue").value("'2024-06-01'"));
        mockMvc.perform(get("/api/sap/dict/properties/path-mapping")).andExpect(jsonPath("$[0].path").value("/api/inventory/*"));
        mockMvc.perform(get("/api/sap/dict/properties/header")).andExpect(jsonPath("$.enabled").value(true));
        mockMvc.perform(get("/api/sap/dict/properties/feign")).andExpect(jsonPath("$.headerName").value("X-SAP-Flag"));
        mockMvc.perform(get("/api/sap/dict/properties/context")).andExpect(jsonPath("$.transmittable").value(false));
        mockMvc.perform(get("/api/sap/dict/health")).andExpect(content().string("SAP字典配置管理器运行正常"));
    }

    @Test
    void refreshIsScheduledAndMonitored() {
        // Matches on the end of the task description, so the refresh job is found without
        // depending on its schedule.
        assertThat(scheduledTaskHolder.getScheduledTasks())
                .anySatisfy(task -> assertThat(task.toString()).endsWith("SapDictManager.refreshDictConfig"));

        // Reading the success count before the call keeps the check independent of how many
        // scheduled runs already happened in the shared context.
        long before = sapConfigMonitor.getRefreshStats().getSuccessRefreshCount();
        sapDictManager.refreshDictConfig();
        SapConfigMonitor.RefreshStats stats = sapConfigMonitor.getRefreshStats();
        assertThat(stats.getSuccessRefreshCount()).isEqualTo(before + 1);
        assertThat(stats.getTotalRefreshCount()).isGreaterThanOrEqualTo(stats.getSuccessRefreshCount());
        assertThat(stats.getLastSuccessTime()).isNotEqualTo("从未");
        assertThat(sapConfigMonitor.getHealthStatus()).isEqualTo(SapConfigMonitor.HealthStatus.HEALTHY);
    }
}
