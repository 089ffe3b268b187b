/*
 * Reads a table.field SAP flag from a configurable request header and, when the header switch is
 * on and the value is well formed, stores it as the "sap-flag" attachment of the service context.
 * preHandle always returns true, so a missing or malformed header only produces a log line.
 * afterCompletion removes the attachment while the header switch is on. The path interceptor skips
 * its own lookup when "sap-flag" is already set, so a header value takes precedence whenever this
 * preHandle runs first.
 */
package com.brasanor.sap.interceptor.web;

import com.brasanor.sap.interceptor.config.SapConfigProperties;
import com.brasanor.sap.interceptor.config.SapGlobalConfigProvider;
import com.brasanor.sap.interceptor.context.SapServiceContextProvider;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * SAP请求头拦截器
 * 作为路径配置方案的补充，优先从请求头获取SAP标识
 * 优先级：请求头 > 路径配置
 *
 */
@Slf4j
@RefreshScope
public class SapHeaderInterceptor implements HandlerInterceptor {

    private static final String DEFAULT_SAP_HEADER_NAME = "X-SAP-Flag";

    /**
     * SAP标识请求头名称，默认为X-SAP-Flag
     */
    @Value("${ocs.sap.header.name:X-SAP-Flag}")
    private String sapHeaderName;

    private final SapConfigProperties sapConfigProperties;
    private final SapServiceContextProvider serviceContextProvider;
    private final SapGlobalConfigProvider sapGlobalConfigProvider;

    public SapHeaderInterceptor(SapConfigProperties sapConfigProperties,
                               SapServiceContextProvider serviceContextProvider,
                               SapGlobalConfigProvider sapGlobalConfigProvider) {
        this.sapConfigProperties = sapConfigProperties;
        this.serviceContextProvider = serviceContextProvider;
        this.sapGlobalConfigProvider = sapGlobalConfigProvider;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // 检查是否启用请求头拦截
        if (!sapConfigProperties.getHeader().isEnabled()) {
            log.info("SAP请求头拦截器未启用");
            // Returning true lets the request continue with nothing written to the context.
            return true;
        }
        String requestPath = request.getRequestURI();
        // contains is a substring test, so any URI that includes this segment anywhere bypasses
        // the lookup and proceeds.
        if(requestPath.contains("/v1/pcp-dict/queryByGroupCodeAndCode")){
            return true;
        }
        log.info("SapHeaderInterceptor拦截到请求路径: {}", requestPath);


        // 从请求头获取SAP标识
        String sapHeaderValue = request.getHeader(sapHeaderName);
        // Spring's StringUtils.isEmpty treats both a missing header (null) and an empty value as
        // absent.
        if (!StringUtils.isEmpty(sapHeaderValue)) {
            log.info("从请求头 {} 获取到SAP标识: {}", sapHeaderName, sapHeaderValue);

            // 校验SAP标识是否合法（可选：检查是否在配置的映射中）
            if (isValidSapFlag(sapHeaderValue)) {
                // The raw value is stored unchanged under the key that the path interceptor checks
                // and both afterCompletion methods remove.
                serviceContextProvider.setAttachment("sap-flag", sapHeaderValue);
                log.info("设置sap-flag到ServiceContext: {}", sapHeaderValue);
            } else {
                // An invalid value is only logged and no flag is set, so the path interceptor can
                // still assign one from its mappings.
                log.warn("请求头中的SAP标识格式不正确，应为table.field格式: {}", sapHeaderValue);
            }
        } else {
            log.info("请求头 {} 中未找到SAP标识", sapHeaderName);
        }

        return true;
    }

    /**
     * 检查全局开关是否开启
     */
    private boolean isGloballyEnabled() {
        SapConfigProperties.GlobalConfig globalConfig = sapConfigProperties.getGlobal();
        if (globalConfig == null) {
            log.info("全局配置为空，默认启用");
            return true;
        }
        boolean enabled = globalConfig.isEnabled();
        log.info("SAP全局开关状态: {}", enabled);
        return enabled;
    }

    /**
     * 校验SAP标识是否合法
     * 默认只进行基础格式校验，如需严格校验可自行扩展
     */
    private boolean isValidSapFlag(String sapFlag) {
        if (StringUtils.isEmpty(sapFlag)) {
            return false;
        }

        // 检查格式是否为 table.field
        if (!sapFlag.contains(".")) {
            return false;
        }

        // split takes a regex, hence the escaped dot, and drops trailing empty strings:
        // "orders.status" gives two parts and passes; "a.b.c" gives three and "a." gives one, both
        // rejected; ".b" gives ["", "b"] and fails the emptiness check below.
        String[] parts = sapFlag.split("\\.");
        if (parts.length != 2) {
            return false;
        }

        String tableName = parts[0];
        String fieldName = parts[1];

        // 检查表名和字段名是否为空
        if (StringUtils.isEmpty(tableName) || StringUtils.isEmpty(fieldName)) {
            return false;
        }
        if(isStrictValidationEnabled()){
            return isValidMappedSapFlag(tableName, fieldName);
        }
        // With strict mode off, any well-formed table.field value is accepted whether or not a
        // mapping defines it.
        return true;
    }

    /**
     * 是否启用严格校验模式
     * 默认：关闭（只校验格式，不校验是否在配置的映射中）
     * 如需启用，可将此方法改为读取配置或其他方式
     */
    private boolean isStrictValidationEnabled() {
        // 默认关闭严格校验，只做格式校验
        // 如需启用，可改为从配置读取或直接返回true
        return false;
    }

    /**
     * 检查SAP标识是否在配置的映射中
     * 这是一个可选的严格校验，配置中未定义该标识时返回false
     */
    private boolean isValidMappedSapFlag(String tableName, String fieldName) {
        List<SapConfigProperties.PathMapping> pathMappings = sapConfigProperties.getPathMapping();
        SapConfigProperties.GlobalConfig globalConfig = sapConfigProperties.getGlobal();

        if (CollectionUtils.isEmpty(pathMappings)) {
            return false;
        }

        for (SapConfigProperties.PathMapping mapping : pathMappings) {
            if (tableName.equals(mapping.getTable()) && fieldName.equals(mapping.getField())) {
                return mapping.isEffective(globalConfig, sapGlobalConfigProvider);
            }
        }

        return false;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        // Cleanup here follows the header switch, while the path interceptor's afterCompletion
        // removes the same key regardless of it.
        if(sapConfigProperties.getHeader().isEnabled()){
            // 清理ServiceContext中的属性
            String sapFlag = serviceContextProvider.getAttachment("sap-flag");
            if (!StringUtils.isEmpty(sapFlag)) {
                log.debug("清理ServiceContext中的sap-flag: {}", sapFlag);
                serviceContextProvider.removeAttachment("sap-flag");
            }
        }
    }
}
