/*
 * Feign request interceptor that copies the sap-flag attachment from SapServiceContextProvider
 * into an X-SAP-Flag header on each outgoing call. It leaves the request untouched when the flag
 * is null or empty and logs either outcome at debug level.
 */
package com.brasanor.sap.interceptor.feign;

import com.brasanor.sap.interceptor.context.SapServiceContextProvider;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Feign调用SAP标识透传拦截器
 * 确保SAP标识在远程调用中正确传递
 * 
 */
public class SapFeignInterceptor implements RequestInterceptor {
    
    private static final Logger logger = LoggerFactory.getLogger(SapFeignInterceptor.class);
    
    /**
     * SAP标识透传时使用的Header名称
     */
    private static final String SAP_HEADER_NAME = "X-SAP-Flag";
    
    private final SapServiceContextProvider serviceContextProvider;
    
    /**
     * 构造函数
     * 
     * @param serviceContextProvider 服务上下文提供者
     */
    public SapFeignInterceptor(SapServiceContextProvider serviceContextProvider) {
        this.serviceContextProvider = serviceContextProvider;
    }
    
    /**
     * 在每次Feign调用前执行，透传SAP标识
     * 
     * @param requestTemplate 请求模板
     */
    @Override
    public void apply(RequestTemplate requestTemplate) {
        // 从上下文中获取SAP标识
        String sapFlag = serviceContextProvider.getAttachment("sap-flag");
        
        // An empty value is treated like a missing one, so this interceptor never adds the header
        // with an empty value; a present flag is forwarded unchanged.
        if (!StringUtils.isEmpty(sapFlag)) {
            // 透传SAP标识到Feign请求的Header中
            requestTemplate.header(SAP_HEADER_NAME, sapFlag);
            
            logger.debug("Feign调用透传SAP标识: {} -> {}", 
                    sapFlag, requestTemplate.url());
        } else {
            logger.debug("Feign调用未发现SAP标识，跳过透传: {}", 
                    requestTemplate.url());
        }
    }
}
