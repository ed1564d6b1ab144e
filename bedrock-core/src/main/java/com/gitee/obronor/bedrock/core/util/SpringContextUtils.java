package com.gitee.obronor.bedrock.core.util;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;

/**
 * Spring 上下文工具类，bootstraps 在启动时初始化，verticle 通过它查找 bean
 */
public class SpringContextUtils {

    private static volatile ApplicationContext applicationContext;

    public static void init(ApplicationContext context) {
        applicationContext = context;
    }

    public static <T> List<T> getBeansByType(Class<T> type) {
        return new ArrayList<>(applicationContext.getBeansOfType(type).values());
    }

    /**
     * @return the name under which the context holds this very bean, or null when it holds none
     */
    public static <T> String getBeanName(Class<T> type, T bean) {
        return applicationContext.getBeansOfType(type).entrySet().stream()
                .filter(entry -> entry.getValue() == bean).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /**
     * @return the bean, or null when no bean has that name
     */
    public static Object getBean(String name) {
        return applicationContext.containsBean(name) ? applicationContext.getBean(name) : null;
    }

    public static Map<String, Object> getBeansWithAnnotation(Class<? extends Annotation> annotationType) {
        return applicationContext.getBeansWithAnnotation(annotationType);
    }
}
