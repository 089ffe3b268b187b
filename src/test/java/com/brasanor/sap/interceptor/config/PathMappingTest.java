/*
 * Unit tests without Spring, in which a mocked SapGlobalConfigProvider feeds
 * PathMapping.isEffective and SapPathInterceptor directly. Reading the table by rows: the disabled
 * mapping is not effective, and with ignoreGlobal off the provider's answer decides. With
 * ignoreGlobal on, the mapping applies even when the provider says off, except in the row where
 * force mode is set.
 */
package com.brasanor.sap.interceptor.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.brasanor.sap.interceptor.context.SapDefaultServiceContextProvider;
import com.brasanor.sap.interceptor.web.SapPathInterceptor;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.Mockito;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * 路径映射是否生效：局部开关、强制模式、忽略全局开关
 */
class PathMappingTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own mock and stubs
     * isGlobalEnabled itself.
     */
    private final SapGlobalConfigProvider globalConfigProvider = Mockito.mock(SapGlobalConfigProvider.class);

    @ParameterizedTest
    @CsvSource({
            // enabled, ignoreGlobal, forceMode, providerEnabled, effective
            "false, true,  false, true,  false",
            "true,  false, false, true,  true",
            "true,  false, false, false, false",
            "true,  true,  false, false, true",
            "true,  true,  true,  false, false",
            "true,  false, true,  true,  true"})
    void effectiveFollowsLocalForceAndIgnoreGlobal(boolean enabled, boolean ignoreGlobal, boolean forceMode,
                                                   boolean providerEnabled, boolean effective) {
        SapConfigProperties.PathMapping mapping = new SapConfigProperties.PathMapping();
        mapping.setEnabled(enabled);
        mapping.setIgnoreGlobal(ignoreGlobal);
        SapConfigProperties.GlobalConfig global = new SapConfigProperties.GlobalConfig();
        global.setForceMode(forceMode);
        Mockito.when(globalConfigProvider.isGlobalEnabled()).thenReturn(providerEnabled);
        assertThat(mapping.isEffective(global, globalConfigProvider)).isEqualTo(effective);
        // Passing null for both the global config and the provider reduces the result to the
        // mapping's own enabled flag.
        assertThat(mapping.isEffective(null, null)).isEqualTo(enabled);
    }

    /**
     * Only * acts as a wildcard. The dot in v1.0 must match literally, so v1x0 is not flagged, and
     * {id} is not a path variable, so /api/7/list is not flagged.
     */
    @ParameterizedTest
    @CsvSource({
            // 配置路径, 请求路径, 是否标记
            "/api/v1.0/*,  /api/v1.0/items, true",
            "/api/v1.0/*,  /api/v1x0/items, false",
            "/api/{id}/*,  /api/7/list,     false"})
    void wildcardPathTakesOtherCharactersLiterally(String path, String requestPath, boolean flagged) throws Exception {
        SapConfigProperties properties = new SapConfigProperties();
        SapConfigProperties.PathMapping mapping = new SapConfigProperties.PathMapping();
        mapping.setPath(path);
        mapping.setTable("t");
        mapping.setField("f");
        properties.setPathMapping(List.of(mapping));
        Mockito.when(globalConfigProvider.isGlobalEnabled()).thenReturn(true);
        SapDefaultServiceContextProvider contextProvider = new SapDefaultServiceContextProvider();
        // On a match, preHandle stores table.field, here t.f, as sap-flag on this provider.
        new SapPathInterceptor(properties, contextProvider, globalConfigProvider)
                .preHandle(new MockHttpServletRequest("GET", requestPath), null, null);
        assertThat((Object) contextProvider.getAttachment("sap-flag")).isEqualTo(flagged ? "t.f" : null);
        contextProvider.clear();
    }

    @Test
    void forceModeNeedsEasHeaderToMarkPath() throws Exception {
        SapConfigProperties properties = new SapConfigProperties();
        properties.getGlobal().setForceMode(true);
        SapConfigProperties.PathMapping mapping = new SapConfigProperties.PathMapping();
        mapping.setPath("/api/inventory/*");
        mapping.setTable("ocs_inventory");
        mapping.setField("last_export_time");
        properties.setPathMapping(List.of(mapping));
        Mockito.when(globalConfigProvider.isGlobalEnabled()).thenReturn(true);
        SapDefaultServiceContextProvider contextProvider = new SapDefaultServiceContextProvider();
        SapPathInterceptor interceptor = new SapPathInterceptor(properties, contextProvider, globalConfigProvider);

        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/inventory/list");
        interceptor.preHandle(request, null, null);
        // With force mode on, the matching path alone does not mark the request.
        assertThat((Object) contextProvider.getAttachment("sap-flag")).isNull();

        // The x-eas-enabled header set to 1 lets the forced path mark the same request.
        request.addHeader("x-eas-enabled", "1");
        interceptor.preHandle(request, null, null);
        assertThat((Object) contextProvider.getAttachment("sap-flag")).isEqualTo("ocs_inventory.last_export_time");
        // afterCompletion removes the flag that preHandle set.
        interceptor.afterCompletion(request, null, null, null);
        assertThat((Object) contextProvider.getAttachment("sap-flag")).isNull();
    }
}
