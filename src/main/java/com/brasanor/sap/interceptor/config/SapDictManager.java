/*
 * Copies switches and path mappings from the dictionary service into the shared
 * SapConfigProperties, once during initialisation and again every five minutes, and reports each
 * pass to SapConfigMonitor. The section loaders each catch their own exceptions, so a failing
 * section is logged as a warning while the others still load, and the pass is still recorded as a
 * success. The two maps are a separate lookup cache that only refreshGroup fills and the getters
 * read; the scheduled load never writes to them.
 */
package com.brasanor.sap.interceptor.config;

import com.brasanor.sap.interceptor.feign.DictDto;
import com.brasanor.sap.interceptor.feign.IPcpDictExtQueryApi;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * SAP字典配置管理器 - 支持热更新
 * <p>
 * 通过定时刷新机制实现配置的热更新，无需重启服务
 * </p>
 *
 * <h3>使用方式</h3>
 * <ol>
 *   <li>定时自动刷新（5分钟）</li>
 *   <li>手动调用 refreshGroup() 刷新指定字典组</li>
 * </ol>
 *
 * <h3>字典配置示例</h3>
 * <pre>
 * group_code: SAP_CONFIG
 * code: mybatis.enabled
 * value: 1
 * </pre>
 */
@Component
@RefreshScope
public class SapDictManager {

    private static final Logger log = LoggerFactory.getLogger(SapDictManager.class);

    @Resource
    private IPcpDictExtQueryApi pcpDictQueryApi;
    
    @Resource
    private SapConfigProperties sapConfigProperties;

    @Resource
    private SapConfigMonitor sapConfigMonitor;

    /**
     * 字典配置缓存
     */
    private final Map<String, DictDto> dictCache = new ConcurrentHashMap<>();

    /**
     * 分组缓存
     */
    private final Map<String, List<DictDto>> groupCache = new ConcurrentHashMap<>();

    /**
     * Bean初始化后立即加载配置
     */
    @PostConstruct
    public void init() {
        log.info("开始初始化SAP字典配置管理器");
        loadAllSapConfigs();
        log.info("SAP字典配置管理器初始化完成");
    }

    /**
     * 定时刷新配置 - 每5分钟执行一次
     * 可以通过修改fixedRate调整刷新频率
     */
    @Scheduled(fixedRate = 300000) // 5分钟 = 300000毫秒
    public void refreshDictConfig() {
        // With fixedRate, the 300000 ms are counted between the starts of runs, not from the end
        // of the previous run.
        log.info("开始定时刷新SAP字典配置");
        loadAllSapConfigs();
        log.info("SAP字典配置定时刷新完成");
    }

    /**
     * 加载所有SAP配置
     */
    public void loadAllSapConfigs() {
        // The monitor hears of the start before the clock is read, so the reported duration covers
        // only the loaders and the summary log.
        sapConfigMonitor.recordRefreshStart();
        long startTime = System.currentTimeMillis();
        try {
            // 加载全局开关配置
            loadGlobalConfig();
            
            // 加载MyBatis配置
            loadMybatisConfig();
            
            // 加载路径映射配置
            loadPathMappingConfig();
            
            // 加载其他配置
            loadOtherConfigs();
            
            // This logs the size of dictCache, which only refreshGroup fills, so it stays 0 unless
            // a group was refreshed by hand.
            log.info("所有SAP字典配置加载完成，缓存大小: {}", dictCache.size());
            sapConfigMonitor.recordRefreshSuccess(System.currentTimeMillis() - startTime);
            
        } catch (Exception e) {
            // Only exceptions that escape the loaders reach this catch, such as one from the
            // summary log or the success callback, because each loader catches its own.
            log.error("加载SAP字典配置失败", e);
            sapConfigMonitor.recordRefreshFailure(e.getMessage(), System.currentTimeMillis() - startTime);
        }
    }
    
    /**
     * 全局开关配置，目前不做处理
     */
    private void loadGlobalConfig() {
    }
    
    /**
     * 加载MyBatis配置
     */
    private void loadMybatisConfig() {
        // All three entries are fetched before any setter runs, so if one query throws, none of
        // the MyBatis settings change in this pass.
        try {
            // 先查询全部配置项，再逐项应用
            DictDto mybatisEnabledDto = pcpDictQueryApi.queryByGroupCodeAndCode("SAP_CONFIG", "mybatis.enabled").getData();
            DictDto defaultOperatorDto = pcpDictQueryApi.queryByGroupCodeAndCode("SAP_CONFIG", "mybatis.default-operator").getData();
            DictDto defaultConditionValueDto = pcpDictQueryApi.queryByGroupCodeAndCode("SAP_CONFIG", "mybatis.default-condition-value").getData();

            // MyBatis自动处理开关
            if (mybatisEnabledDto != null) {
                // Only the exact text "1" enables; "0", "true", " 1" or a null value all disable,
                // while a missing entry leaves the current value untouched.
                boolean enabled = StringUtils.equals(mybatisEnabledDto.getValue(), "1");
                sapConfigProperties.getMybatis().setEnabled(enabled);
                log.info("从字典加载MyBatis开关: {}", enabled);
            }

            // 默认操作符
            if (defaultOperatorDto != null && StringUtils.isNotEmpty(defaultOperatorDto.getValue())) {
                // An empty or null value keeps the operator already configured instead of clearing
                // it.
                sapConfigProperties.getMybatis().setDefaultOperator(defaultOperatorDto.getValue());
                log.info("从字典加载默认操作符: {}", defaultOperatorDto.getValue());
            }

            // 默认条件值
            if (defaultConditionValueDto != null && StringUtils.isNotEmpty(defaultConditionValueDto.getValue())) {
                sapConfigProperties.getMybatis().setDefaultConditionValue(defaultConditionValueDto.getValue());
                log.info("从字典加载默认条件值: {}", defaultConditionValueDto.getValue());
            }
            
        } catch (Exception e) {
            log.warn("加载MyBatis配置失败，使用默认配置", e);
        }
    }
    
    /**
     * 加载路径映射配置
     */
    private void loadPathMappingConfig() {
        try {
            // 从字典加载路径映射配置
            List<DictDto> pathMappingDicts = pcpDictQueryApi.queryByGroupCode("SAP_PATH_MAPPING").getData();
            
            // A null or empty group keeps the existing mappings; any non-empty result replaces the
            // whole list, even if every entry is then filtered out.
            if (pathMappingDicts != null && !pathMappingDicts.isEmpty()) {
                // Unconvertible entries come back null and are dropped together with disabled
                // ones, so the stored list holds only enabled mappings.
                List<SapConfigProperties.PathMapping> pathMappings = pathMappingDicts.stream()
                        .map(this::convertToPathMapping)
                        .filter(mapping -> mapping != null && mapping.isEnabled())
                        .collect(Collectors.toList());
                
                sapConfigProperties.setPathMapping(pathMappings);
                log.info("从字典加载路径映射配置: {} 条", pathMappings.size());
            }
            
        } catch (Exception e) {
            log.warn("加载路径映射配置失败，使用默认配置", e);
        }
    }
    
    /**
     * 加载其他配置
     */
    private void loadOtherConfigs() {
        // The same pattern as the MyBatis loader applies: every query runs first, so one failing
        // lookup leaves the limit time and the header and Feign switches all unchanged.
        try {
            // 先查询全部配置项，再逐项应用
            DictDto limitTimeDto = pcpDictQueryApi.queryByGroupCodeAndCode("SAP_CONFIG", "limit-time").getData();
            DictDto headerEnabledDto = pcpDictQueryApi.queryByGroupCodeAndCode("SAP_CONFIG", "header.enabled").getData();
            DictDto feignEnabledDto = pcpDictQueryApi.queryByGroupCodeAndCode("SAP_CONFIG", "feign.enabled").getData();

            // 限制时间配置
            if (limitTimeDto != null && StringUtils.isNotEmpty(limitTimeDto.getValue())) {
                // The limit time is stored as raw dictionary text; it is not parsed or checked
                // here.
                sapConfigProperties.setLimitTime(limitTimeDto.getValue());
                log.info("从字典加载限制时间: {}", limitTimeDto.getValue());
            }
            
            // 请求头配置
            if (headerEnabledDto != null) {
                boolean enabled = StringUtils.equals(headerEnabledDto.getValue(), "1");
                sapConfigProperties.getHeader().setEnabled(enabled);
                log.info("从字典加载请求头开关: {}", enabled);
            }
            
            // Feign配置
            if (feignEnabledDto != null) {
                boolean enabled = StringUtils.equals(feignEnabledDto.getValue(), "1");
                sapConfigProperties.getFeign().setEnabled(enabled);
                log.info("从字典加载Feign开关: {}", enabled);
            }
            
        } catch (Exception e) {
            log.warn("加载其他配置失败，使用默认配置", e);
        }
    }
    
    /**
     * 将字典转换为路径映射配置
     */
    private SapConfigProperties.PathMapping convertToPathMapping(DictDto dictDto) {
        try {
            SapConfigProperties.PathMapping mapping = new SapConfigProperties.PathMapping();
            
            // 从字典代码解析路径、表名、字段
            String[] parts = dictDto.getCode().split("\\.");
            // The code is split on dots, so no part can contain a dot; "p.t.f.1.0.eq.X" gives path
            // p, table t, field f, enabled, not ignoring global, operator eq and condition value
            // X, while fewer than three parts yields null.
            if (parts.length >= 3) {
                mapping.setPath(parts[0]);
                mapping.setTable(parts[1]);
                mapping.setField(parts[2]);
                
                // 从字典代码其余部分解析开关、操作符和条件值
                if (parts.length > 3) {
                    // With exactly three parts, enabled is never set, so the default in
                    // PathMapping decides whether the filter keeps the mapping; parts after the
                    // seventh are ignored.
                    mapping.setEnabled(StringUtils.equals(parts[3], "1"));
                }
                if (parts.length > 4) {
                    mapping.setIgnoreGlobal(StringUtils.equals(parts[4], "1"));
                }
                if (parts.length > 5) {
                    mapping.setOperator(parts[5]);
                }
                if (parts.length > 6) {
                    mapping.setConditionValue(parts[6]);
                }
                
                return mapping;
            }
        } catch (Exception e) {
            // A null code makes split throw; the entry is logged here and mapped to null.
            log.warn("转换路径映射配置失败: {}", dictDto.getCode(), e);
        }
        
        return null;
    }

    /**
     * 获取字典配置
     *
     * @param groupCode 字典组代码
     * @param code      字典代码
     * @return 字典配置
     */
    public DictDto getDictConfig(String groupCode, String code) {
        // This builds the same groupCode + "." + code key that refreshGroup writes, so SAP_CONFIG
        // with mybatis.enabled reads "SAP_CONFIG.mybatis.enabled"; it returns null until that
        // group has been refreshed.
        String key = groupCode + "." + code;
        return dictCache.get(key);
    }

    /**
     * 获取字典组配置列表
     *
     * @param groupCode 字典组代码
     * @return 字典配置列表
     */
    public List<DictDto> getDictGroup(String groupCode) {
        return groupCache.get(groupCode);
    }

    /**
     * 手动刷新指定字典组
     *
     * @param groupCode 字典组代码
     */
    public void refreshGroup(String groupCode) {
        try {
            List<DictDto> dictList = pcpDictQueryApi.queryByGroupCode(groupCode).getData();
            // A null result leaves both caches as they were. Per-code entries are only added or
            // overwritten, so a code dropped from the group stays in dictCache until clearCache
            // runs, and a duplicate code keeps its last entry.
            if (dictList != null) {
                groupCache.put(groupCode, dictList);

                // 更新单个字典缓存
                for (DictDto dict : dictList) {
                    String key = groupCode + "." + dict.getCode();
                    dictCache.put(key, dict);
                }

                log.info("手动刷新字典分组 {} 完成，共 {} 条配置", groupCode, dictList.size());
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the caller cannot tell a failed refresh
            // from an empty result.
            log.error("手动刷新字典分组 {} 失败", groupCode, e);
        }
    }

    /**
     * 获取所有字典配置
     *
     * @return 字典配置映射
     */
    public Map<String, DictDto> getAllDictConfigs() {
        // Callers get a new map they can change without touching the cache, though it holds the
        // same DictDto objects.
        return new ConcurrentHashMap<>(dictCache);
    }

    /**
     * 清空缓存
     */
    public void clearCache() {
        // Values already applied to SapConfigProperties stay, and the scheduled load does not
        // refill these maps.
        dictCache.clear();
        groupCache.clear();
        log.info("字典配置缓存已清空");
    }

    /**
     * 获取缓存统计信息
     *
     * @return 缓存统计信息
     */
    public String getCacheStats() {
        // One refreshed group of n distinct codes adds n to the first count and 1 to the second.
        return String.format("字典配置缓存统计 - 单个配置: %d, 分组配置: %d",
                dictCache.size(),
                groupCache.size());
    }
}
