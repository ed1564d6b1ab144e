package com.gitee.obronor.bedrock.http.server.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * 控制器，以 Spring bean 注册，并挂载到 server 指定的 HTTP 服务上
 **/
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface Controller {

    /**
     * @return 控制器所属的服务器类
     */
    Class<?> server();
}
