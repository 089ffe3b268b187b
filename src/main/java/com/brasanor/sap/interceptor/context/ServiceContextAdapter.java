/*
 * Spring-managed bridge that, when the adapter is initialised, stores the ApplicationContext and a
 * SapServiceContextProvider bean in static fields. It then exposes String-typed attachment calls
 * that delegate to that provider. getContext lets code outside injection fetch the adapter bean.
 */
package com.brasanor.sap.interceptor.context;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ServiceContextAdapter implements ApplicationContextAware {

    /**
     * Static, so getContext and every adapter instance share what the latest setApplicationContext
     * call stored.
     */
    private static ApplicationContext applicationContext;
    
    private static SapServiceContextProvider serviceContextProvider;
    
    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        // Runs when Spring initialises this bean. getBean throws unless exactly one
        // SapServiceContextProvider can be chosen.
        applicationContext = context;
        // 获取配置好的ServiceContextProvider实例
        serviceContextProvider = context.getBean(SapServiceContextProvider.class);
    }
    
    /**
     * Must be called after Spring has initialised this bean; before that applicationContext is
     * null and the call throws NullPointerException.
     */
    public static ServiceContextAdapter getContext() {
        return applicationContext.getBean(ServiceContextAdapter.class);
    }
    
    /**
     * 设置attachment到配置的ServiceContextProvider
     */
    public void setAttachment(String key, String value) {
        // Null only before setApplicationContext has run; the write is then skipped, just as get
        // returns null and has returns false.
        if (serviceContextProvider != null) {
            serviceContextProvider.setAttachment(key, value);
        }
    }
    
    /**
     * 从配置的ServiceContextProvider获取attachment
     */
    public String getAttachment(String key) {
        if (serviceContextProvider != null) {
            // Reading it as String throws ClassCastException if another caller stored a non-String
            // value under this key.
            return serviceContextProvider.getAttachment(key);
        }
        return null;
    }
    
    /**
     * 从配置的ServiceContextProvider移除attachment
     */
    public void removeAttachment(String key) {
        if (serviceContextProvider != null) {
            serviceContextProvider.removeAttachment(key);
        }
    }
    
    /**
     * 检查配置的ServiceContextProvider是否包含指定key的attachment
     */
    public boolean hasAttachment(String key) {
        if (serviceContextProvider != null) {
            return serviceContextProvider.hasAttachment(key);
        }
        return false;
    }
}
