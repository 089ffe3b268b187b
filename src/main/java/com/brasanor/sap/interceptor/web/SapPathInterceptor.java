/*
 * Sets the "sap-flag" attachment from configured path mappings when nothing earlier has set it.
 * preHandle walks the mappings in list order, skips those that are not effective, and stores the
 * table.field of the first one whose path matches the request URI. Paths match exactly unless they
 * contain *, which matches any run of characters. afterCompletion removes the flag and clears the
 * global-config provider's per-thread cache.
 */
package com.brasanor.sap.interceptor.web;

import com.brasanor.sap.interceptor.config.SapConfigProperties;
import com.brasanor.sap.interceptor.config.SapGlobalConfigProvider;
import com.brasanor.sap.interceptor.context.SapServiceContextProvider;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * SAP路径拦截器
 * 根据请求路径和配置设置sap-flag属性
 *
 */
@Slf4j
@RefreshScope
public class SapPathInterceptor implements HandlerInterceptor {

    private final SapConfigProperties sapConfigProperties;
    private final SapServiceContextProvider serviceContextProvider;
    private final SapGlobalConfigProvider sapGlobalConfigProvider;

    public SapPathInterceptor(SapConfigProperties sapConfigProperties,
                             SapServiceContextProvider serviceContextProvider,
                             SapGlobalConfigProvider sapGlobalConfigProvider) {
        this.sapConfigProperties = sapConfigProperties;
        this.serviceContextProvider = serviceContextProvider;
        this.sapGlobalConfigProvider = sapGlobalConfigProvider;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String requestPath = request.getRequestURI();
        log.debug("SapPathInterceptor拦截到请求路径: {}", requestPath);

        // 检查是否已通过其他方式设置了sap-flag（如请求头拦截器）
        String existingSapFlag = serviceContextProvider.getAttachment("sap-flag");
        // A value already present, for example one set by the header interceptor, wins and the
        // mappings are not consulted.
        if (!StringUtils.isEmpty(existingSapFlag)) {
            log.debug("sap-flag已通过请求头设置: {}，跳过路径匹配处理", existingSapFlag);
            return true;
        }

        // 获取全局配置
        SapConfigProperties.GlobalConfig globalConfig = sapConfigProperties.getGlobal();
        if (globalConfig == null) {
            log.debug("全局配置为空，使用默认配置");
            // A new GlobalConfig with default settings is used instead, so isEffective and
            // isForceMode below are never called on null.
            globalConfig = new SapConfigProperties.GlobalConfig();
        }
        if(requestPath.contains("/v1/pcp-dict/queryByGroupCodeAndCode")){
            return true;
        }
        // 获取路径映射配置
        List<SapConfigProperties.PathMapping> pathMappings = sapConfigProperties.getPathMapping();
        if (CollectionUtils.isEmpty(pathMappings)) {
            log.debug("未配置路径映射，跳过处理");
            return true;
        }

        // 遍历路径映射配置，查找匹配的路径
        for (SapConfigProperties.PathMapping pathMapping : pathMappings) {
            String configPath = pathMapping.getPath();
            String tableField = pathMapping.getTableField();

            // 检查配置是否生效（强制模式下还需请求头x-eas-enabled为1）
            if (!pathMapping.isEffective(globalConfig, sapGlobalConfigProvider)
                    || (globalConfig.isForceMode()
                    && !Objects.equals("1", request.getHeader("x-eas-enabled")))) {
                // Reached when the mapping is not effective, or when force mode is on and
                // x-eas-enabled is not exactly "1"; Objects.equals counts a missing header as not
                // "1", so in force mode without it every mapping is skipped.
                log.debug("路径映射 {} 未生效，跳过: enabled={}, ignoreGlobal={}, globalEnabled={}",
                        configPath, pathMapping.isEnabled(), pathMapping.isIgnoreGlobal(), globalConfig.isEnabled());
                continue;
            }

            // 检查请求路径是否匹配
            if (pathMatches(requestPath, configPath)) {
                log.debug("请求路径 {} 匹配配置路径 {}, 设置sap-flag: {}", requestPath, configPath, tableField);
                serviceContextProvider.setAttachment("sap-flag", tableField);
                // Only the first match in list order is used, so a broad wildcard listed before an
                // exact path takes priority over it.
                break;
            }
        }

        return true;
    }

    /**
     * 检查请求路径是否匹配配置路径
     * 支持精确匹配和通配符匹配（*）
     */
    private boolean pathMatches(String requestPath, String configPath) {
        if (configPath == null || requestPath == null) {
            return false;
        }

        // 如果配置路径包含通配符，使用通配符匹配
        if (configPath.contains("*")) {
            // 除*外的字符按字面匹配
            String regex = Pattern.quote(configPath).replace("*", "\\E.*\\Q");
            return requestPath.matches(regex);
        }

        // 精确匹配
        return requestPath.equals(configPath);
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        // 清理ServiceContext中的属性
        String sapFlag = serviceContextProvider.getAttachment("sap-flag");
        // No switch guards this, so a flag stored by the header interceptor is removed here as
        // well.
        if (!StringUtils.isEmpty(sapFlag)) {
            log.debug("清理ServiceContext中的sap-flag: {}", sapFlag);
            serviceContextProvider.removeAttachment("sap-flag");
        }
        // 清除本次请求的全局开关线程缓存，下次请求重新读取
        sapGlobalConfigProvider.clearThreadCache();
    }
}
