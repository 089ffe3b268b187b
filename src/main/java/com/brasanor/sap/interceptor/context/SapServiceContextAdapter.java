/*
 * Gives code outside Spring static access to the SAP context. When Spring supplies the
 * ApplicationContext, the adapter keeps it and looks up the single SapServiceContextProvider, both
 * in static fields. getContext returns the adapter bean, whose methods pass String values on to
 * that provider.
 */
package com.brasanor.sap.interceptor.context;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 服务上下文适配器
 * 静态方法：getContext()  返回当前的上下文适配器实例
 * 方法：setAttachment(String key, String value)
 * 方法：getAttachment(String key)
 * 方法：removeAttachment(String key)
 * 方法：hasAttachment(String key)
 */
@Component
public class SapServiceContextAdapter implements ApplicationContextAware {

    private static ApplicationContext applicationContext;
    private static SapServiceContextProvider serviceContextProvider;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
        // getBean by type fails when there are zero or several SapServiceContextProvider beans, so
        // exactly one must be defined.
        serviceContextProvider = context.getBean(SapServiceContextProvider.class);
    }

    public static SapServiceContextAdapter getContext() {
        // Works only after Spring has called setApplicationContext; until then applicationContext
        // is null.
        return applicationContext.getBean(SapServiceContextAdapter.class);
    }

    public void setAttachment(String key, String value) {
        // While no provider has been found, this guard turns setters into no-ops and makes the
        // getters return null or false.
        if (serviceContextProvider != null) {
            serviceContextProvider.setAttachment(key, value);
        }
    }

    public String getAttachment(String key) {
        if (serviceContextProvider != null) {
            // Read as String; a non-String attachment set through the provider throws
            // ClassCastException here.
            return serviceContextProvider.getAttachment(key);
        }
        return null;
    }

    public void removeAttachment(String key) {
        if (serviceContextProvider != null) {
            serviceContextProvider.removeAttachment(key);
        }
    }

    public boolean hasAttachment(String key) {
        if (serviceContextProvider != null) {
            return serviceContextProvider.hasAttachment(key);
        }
        return false;
    }

}
