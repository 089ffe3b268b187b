/*
 * Checks four things. Startup loads the auto-configuration once and overrides the test properties
 * with dictionary values. A mapped request path sets sap-flag only while the request runs. The
 * header can mark a request while the dictionary enables it. SAP_PATH_MAPPING codes are parsed
 * into path mappings.
 */
package com.brasanor.sap.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.brasanor.sap.interceptor.config.SapConfigProperties;
import com.brasanor.sap.interceptor.config.SapInterceptorAutoConfiguration;
import com.brasanor.sap.interceptor.context.SapServiceContextProvider;

import java.util.List;

import javax.annotation.Resource;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 启动、路径标记、请求头标记
 */
class StartAndMarkingTest extends DictServerTestBase {

    @Resource
    private ApplicationContext applicationContext;

    @Resource
    private SapConfigProperties sapConfigProperties;

    @Resource
    private SapServiceContextProvider serviceContextProvider;

    @Resource
    private MockMvc mockMvc;

    @Test
    void startLoadsAutoConfigurationAndReadsDictionary() {
        // Exactly one bean of this type shows the starter is picked up and not registered twice.
        assertThat(applicationContext.getBeanNamesForType(SapInterceptorAutoConfiguration.class)).hasSize(1);
        // 配置为 false / LT / /nowhere，字典为 1 / GTE / /api/inventory/*
        assertThat(sapConfigProperties.getGlobal().isEnabled()).isTrue();
        assertThat(sapConfigProperties.getMybatis().getDefaultOperator()).isEqualTo("GTE");
        assertThat(sapConfigProperties.getPathMapping()).extracting(SapConfigProperties.PathMapping::getPath)
                .containsExactly("/api/inventory/*");
    }

    @Test
    void mappedPathMarksRequestOnlyWhileHandled() throws Exception {
        mockMvc.perform(get("/api/inventory/list"))
                .andExpect(jsonPath("$[*].ID", Matchers.contains(3, 4)));
        // The flag is gone once the request finishes, so it does not carry over to later work on
        // this thread.
        assertThat((Object) serviceContextProvider.getAttachment("sap-flag")).isNull();
    }

    @Test
    void headerMarksRequestWhenSwitchedOnInDictionary() throws Exception {
        // 请求头标记另一张表，库存表不受限制
        mockMvc.perform(get("/api/inventory/list").header("X-SAP-Flag", "other_table.last_export_time"))
                .andExpect(jsonPath("$.length()").value(4));
        // 不是 table.field 的值不标记，由路径标记
        mockMvc.perform(get("/api/inventory/list").header("X-SAP-Flag", "other_table"))
                .andExpect(jsonPath("$.length()").value(2));

        // Turning the header switch off in the dictionary and refreshing makes the same header
        // ignored, so path marking applies and two rows come back.
        writeDict("header.enabled", "SAP_CONFIG\theader.enabled\t0");
        sapDictManager.refreshDictConfig();
        mockMvc.perform(get("/api/inventory/list").header("X-SAP-Flag", "other_table.last_export_time"))
                .andExpect(jsonPath("$.length()").value(2));
    }

    @Test
    void dictionaryPathMappingCodesAreParsed() throws Exception {
        // Of the four codes, only t1.f1 and t3.f3 yield mappings. The code ending in 0 and the one
        // lacking a field produce none, and the long form sets ignoreGlobal, operator LT and value
        // 5.
        writeDict("SAP_PATH_MAPPING",
                "SAP_PATH_MAPPING\t/a/*.t1.f1\t1",
                "SAP_PATH_MAPPING\t/b/*.t2.f2.0\t1",
                "SAP_PATH_MAPPING\t/c/*.t3.f3.1.1.LT.5\t1",
                "SAP_PATH_MAPPING\t/d.t4\t1");
        sapDictManager.loadAllSapConfigs();
        List<SapConfigProperties.PathMapping> mappings = sapConfigProperties.getPathMapping();
        assertThat(mappings).extracting(SapConfigProperties.PathMapping::getTableField)
                .containsExactly("t1.f1", "t3.f3");
        assertThat(mappings.get(0).isIgnoreGlobal()).isFalse();
        assertThat(mappings.get(1)).extracting("ignoreGlobal", "operator", "conditionValue")
                .containsExactly(true, "LT", "5");

        // 空分组不清除已有映射
        writeDict("SAP_PATH_MAPPING");
        // A drop argument with no added lines removes every SAP_PATH_MAPPING row.
        sapDictManager.loadAllSapConfigs();
        // isSameAs shows the earlier list object is kept as is, not rebuilt.
        assertThat(sapConfigProperties.getPathMapping()).isSameAs(mappings);
    }
}
