/*
 * At bean start-up, reads the dictionary entry with group SAP_CONFIG and code global and sets the
 * shared SapConfigProperties global switch from it. The switch is turned on only for the exact
 * value "1" and is left unchanged when no entry comes back.
 */
package com.brasanor.sap.interceptor.config;

import com.alibaba.fastjson.JSONObject;
import com.brasanor.sap.interceptor.feign.DictDto;
import com.brasanor.sap.interceptor.feign.IPcpDictExtQueryApi;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

/**
 * SAP字典配置加载器
 * 
 * <p>从字典配置中加载SAP全局服务开关，系统启动时自动执行
 * 
 * <p>字典格式：
 * <pre>
 * group_code: SAP_CONFIG
 * code: global
 * value: 1（启用），其他值为关闭
 * </pre>
 * 
 * @see SapConfigProperties
 */
@Configuration
public class SapDictConfig {
    
    private static final Logger log = LoggerFactory.getLogger(SapDictConfig.class);
    
    @Resource
    private IPcpDictExtQueryApi pcpDictQueryApi;
    
    @Resource
    private SapConfigProperties sapConfigProperties;
    
    /**
     * 从字典加载SAP全局开关
     */
    @PostConstruct
    public void loadSapConfigFromDict(){
        // There is no try/catch here, so any exception from the dictionary call leaves this
        // @PostConstruct method and Spring fails to create the bean.
        DictDto data = pcpDictQueryApi.queryByGroupCodeAndCode("SAP_CONFIG", "global").getData();
        log.info("Sap config loaded from dict: {}", JSONObject.toJSONString(data));
        if(data!=null){
            sapConfigProperties.getGlobal().setEnabled(StringUtils.equals(data.getValue(),"1"));
        }
    }
}
