/*
 * Exposes dictionary configuration under /api/sap/dict. Every endpoint except health logs the call
 * at info level. It then either delegates to the injected SapDictManager and returns its result
 * unchanged, or returns the injected SapConfigProperties bean or one of its nested sections. The
 * controller keeps no state beyond these two beans, so refresh, clear and stats act only on what
 * SapDictManager holds. The POST actions build their confirmation string only after the manager
 * call returns, so a failure there surfaces as an error rather than a success message.
 */
package com.brasanor.sap.interceptor.controller;

import com.brasanor.sap.interceptor.config.SapConfigProperties;
import com.brasanor.sap.interceptor.config.SapDictManager;
import com.brasanor.sap.interceptor.feign.DictDto;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * SAP字典配置管理控制器
 * 提供运维管理接口：配置查询、刷新、缓存管理等
 *
 */
@RestController
@RequestMapping("/api/sap/dict")
@Api(tags = "SAP字典配置管理")
public class SapDictController {

    private static final Logger log = LoggerFactory.getLogger(SapDictController.class);

    /**
     * Handles every lookup, refresh, cache clear and stats request; this controller adds only
     * logging around those calls.
     */
    @Resource
    private SapDictManager sapDictManager;
    
    /**
     * Bound configuration bean, returned whole or by section from the properties endpoints.
     */
    @Resource
    private SapConfigProperties sapConfigProperties;

    /**
     * 获取所有字典配置
     * 
     * @return 所有字典配置
     */
    @GetMapping("/all")
    @ApiOperation("获取所有缓存的字典配置")
    public Map<String, DictDto> getAllDictConfigs() {
        log.info("获取所有字典配置");
        // The manager's map is returned directly, with no copying or filtering here.
        return sapDictManager.getAllDictConfigs();
    }

    /**
     * 根据分组和代码获取字典配置
     * 
     * @param groupCode 分组代码
     * @param code 配置代码
     * @return 字典配置
     */
    @GetMapping("/config")
    @ApiOperation("根据分组和代码获取字典配置")
    public DictDto getDictConfig(
            @ApiParam("分组代码") @RequestParam String groupCode,
            @ApiParam("配置代码") @RequestParam String code) {
        log.info("获取字典配置: groupCode={}, code={}", groupCode, code);
        // Both parameters are required by @RequestParam, so Spring rejects a request missing
        // either one before this method runs.
        return sapDictManager.getDictConfig(groupCode, code);
    }

    /**
     * 获取指定分组的字典配置列表
     * 
     * @param groupCode 分组代码
     * @return 字典配置列表
     */
    @GetMapping("/group/{groupCode}")
    @ApiOperation("获取指定分组的字典配置")
    public List<DictDto> getDictGroup(
            @ApiParam("分组代码") @PathVariable String groupCode) {
        log.info("获取字典分组: groupCode={}", groupCode);
        // The group code comes from a single path segment, so a code containing a slash cannot
        // reach this mapping.
        return sapDictManager.getDictGroup(groupCode);
    }

    /**
     * 刷新指定分组的字典配置
     * 
     * @param groupCode 分组代码
     * @return 操作结果
     */
    @PostMapping("/refresh/{groupCode}")
    @ApiOperation("手动刷新指定分组的字典配置")
    public String refreshGroup(
            @ApiParam("分组代码") @PathVariable String groupCode) {
        log.info("手动刷新字典分组: groupCode={}", groupCode);
        sapDictManager.refreshGroup(groupCode);
        // The message echoes the requested group code whether or not the manager found anything
        // for it.
        return "刷新完成: " + groupCode;
    }

    /**
     * 刷新所有字典配置
     * 
     * @return 操作结果
     */
    @PostMapping("/refresh/all")
    @ApiOperation("手动刷新所有字典配置")
    public String refreshAll() {
        log.info("手动刷新所有字典配置");
        // Spring prefers this literal path over /refresh/{groupCode}, so a group literally named
        // all cannot be refreshed alone; this call reloads everything instead.
        sapDictManager.loadAllSapConfigs();
        return "所有配置刷新完成";
    }

    /**
     * 清空缓存
     * 
     * @return 操作结果
     */
    @PostMapping("/cache/clear")
    @ApiOperation("清空字典配置缓存")
    public String clearCache() {
        log.info("清空字典配置缓存");
        // Nothing is reloaded here after the clear.
        sapDictManager.clearCache();
        return "缓存已清空";
    }

    /**
     * 获取缓存统计信息
     * 
     * @return 缓存统计
     */
    @GetMapping("/cache/stats")
    @ApiOperation("获取缓存统计信息")
    public String getCacheStats() {
        log.info("获取缓存统计信息");
        // Statistics arrive preformatted as a string from the manager and are passed through.
        return sapDictManager.getCacheStats();
    }

    /**
     * 获取SAP配置属性
     * 
     * @return SAP配置
     */
    @GetMapping("/properties")
    @ApiOperation("获取当前SAP配置属性")
    public SapConfigProperties getSapProperties() {
        log.info("获取SAP配置属性");
        // Returns the whole bound bean, so the response includes every nested section that the
        // endpoints below expose one at a time.
        return sapConfigProperties;
    }
    
    /**
     * 获取全局配置
     * 
     * @return 全局配置
     */
    @GetMapping("/properties/global")
    @ApiOperation("获取全局配置")
    public SapConfigProperties.GlobalConfig getGlobalConfig() {
        log.info("获取全局配置");
        return sapConfigProperties.getGlobal();
    }
    
    /**
     * 获取MyBatis配置
     * 
     * @return MyBatis配置
     */
    @GetMapping("/properties/mybatis")
    @ApiOperation("获取MyBatis配置")
    public SapConfigProperties.MybatisConfig getMybatisConfig() {
        log.info("获取MyBatis配置");
        return sapConfigProperties.getMybatis();
    }
    
    /**
     * 获取路径映射配置
     * 
     * @return 路径映射配置
     */
    @GetMapping("/properties/path-mapping")
    @ApiOperation("获取路径映射配置")
    public List<SapConfigProperties.PathMapping> getPathMappingConfig() {
        log.info("获取路径映射配置");
        return sapConfigProperties.getPathMapping();
    }
    
    /**
     * 获取请求头配置
     * 
     * @return 请求头配置
     */
    @GetMapping("/properties/header")
    @ApiOperation("获取请求头配置")
    public SapConfigProperties.HeaderConfig getHeaderConfig() {
        log.info("获取请求头配置");
        return sapConfigProperties.getHeader();
    }
    
    /**
     * 获取Feign配置
     * 
     * @return Feign配置
     */
    @GetMapping("/properties/feign")
    @ApiOperation("获取Feign配置")
    public SapConfigProperties.FeignConfig getFeignConfig() {
        log.info("获取Feign配置");
        return sapConfigProperties.getFeign();
    }
    
    /**
     * 获取上下文配置
     * 
     * @return 上下文配置
     */
    @GetMapping("/properties/context")
    @ApiOperation("获取上下文配置")
    public SapConfigProperties.ContextConfig getContextConfig() {
        log.info("获取上下文配置");
        return sapConfigProperties.getContext();
    }
    
    /**
     * 获取限制时间配置
     * 
     * @return 限制时间配置
     */
    @GetMapping("/properties/limit-time")
    @ApiOperation("获取限制时间配置")
    public String getLimitTime() {
        log.info("获取限制时间配置");
        // The limit time is returned as the raw configured string, without parsing.
        return sapConfigProperties.getLimitTime();
    }

    /**
     * 健康检查
     * 
     * @return 健康状态
     */
    @GetMapping("/health")
    @ApiOperation("健康检查")
    public String health() {
        // Constant reply that checks neither injected bean, so it shows only that the controller
        // is reachable.
        return "SAP字典配置管理器运行正常";
    }
}
