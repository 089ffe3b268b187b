package com.brasanor.sap.interceptor.elasticsearch;

import static org.assertj.core.api.Assertions.assertThat;

import com.brasanor.sap.example.InventoryEsService;
import com.brasanor.sap.example.InventorySearchVo;
import com.brasanor.sap.interceptor.config.SapConfigProperties;
import com.brasanor.sap.interceptor.config.SapGlobalConfigProvider;
import com.brasanor.sap.interceptor.context.SapDefaultServiceContextProvider;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.aspectj.lang.ProceedingJoinPoint;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.Mockito;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

/**
 * 搜索切面：索引到表、操作符、字段名转换与未标记的搜索
 */
class SapEsInterceptorTest {

    private final SapDefaultServiceContextProvider contextProvider = new SapDefaultServiceContextProvider();

    @AfterEach
    void clearFlag() {
        contextProvider.clear();
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            // 标记, 索引, 映射操作符, 字段名转换, 追加的过滤器
            "ocs_inventory.last_export_time | es-ocs_inventory | eq     | ORIGINAL   | last_export_time eq 2024-06-01 null",
            "ocs_inventory.last_export_time | es_ocs_inventory | ne     |            | lastExportTime ne 2024-06-01 null",
            "ocs_inventory.last_export_time | es_ocs_inventory | lte    | CAMEL_CASE | lastExportTime range null 2024-06-01",
            "ocs_*.last_export_time         | es_ocs_inventory | gte    |            | lastExportTime range 2024-06-01 null",
            "ocs_inventory.last_export_time | es_ocs_inventory | match  |            | ",
            "ocs_inventory.last_export_time | es_other_table   | gte    |            | ",
            "                               | es_ocs_inventory | gte    |            | "})
    void searchGetsFilterForFlaggedTable(String flag, String index, String operator, String conversion, String filters) {
        SapConfigProperties properties = new SapConfigProperties();
        properties.getElasticsearch().setIndexPrefix("es");
        properties.getElasticsearch().setDefaultConditionValue("2024-06-01");
        SapConfigProperties.IndexMapping mapping = new SapConfigProperties.IndexMapping();
        mapping.setIndexPattern("es*");
        mapping.setOperator(operator);
        mapping.setFieldNameConversion(conversion);
        properties.getElasticsearch().setIndexMapping(List.of(mapping));
        SapGlobalConfigProvider globalConfigProvider = Mockito.mock(SapGlobalConfigProvider.class);
        Mockito.when(globalConfigProvider.isGlobalEnabled()).thenReturn(true);
        contextProvider.setAttachment("sap-flag", flag);

        AspectJProxyFactory factory = new AspectJProxyFactory(new InventoryEsService());
        factory.setProxyTargetClass(true);
        factory.addAspect(new SapEsInterceptor(properties, contextProvider, globalConfigProvider));
        InventorySearchVo vo = new InventorySearchVo(index);
        factory.<InventoryEsService>getProxy().search(vo);
        assertThat(vo.getFilters().stream().map(f -> Arrays.stream(f).map(String::valueOf).collect(Collectors.joining(" "))))
                .containsExactlyElementsOf(filters == null ? List.of() : List.of(filters));
    }

    @Test
    void rangeFilterFallsBackToFourArgumentMethod() throws Throwable {
        SapConfigProperties properties = new SapConfigProperties();
        properties.getElasticsearch().setDefaultConditionValue("2024-06-01");
        SapGlobalConfigProvider globalConfigProvider = Mockito.mock(SapGlobalConfigProvider.class);
        Mockito.when(globalConfigProvider.isGlobalEnabled()).thenReturn(true);
        contextProvider.setAttachment("sap-flag", "ocs_inventory.last_export_time");
        FourArgumentSearchVo vo = new FourArgumentSearchVo();
        ProceedingJoinPoint joinPoint = Mockito.mock(ProceedingJoinPoint.class);
        Mockito.when(joinPoint.getArgs()).thenReturn(new Object[] {vo});

        new SapEsInterceptor(properties, contextProvider, globalConfigProvider).interceptEsSearch(joinPoint);
        assertThat(vo.range).containsExactly("last_export_time", "2024-06-01", null);
    }

    /**
     * 只有四参数 addRangeFilter 的搜索对象
     */
    public static class FourArgumentSearchVo {

        private List<String> range = List.of();

        public String getIndexName() {
            return "ocs_inventory";
        }

        public void addRangeFilter(String field, String gte, String lte, Object logicalSymbol) {
            range = Arrays.asList(field, gte, lte);
        }
    }
}
