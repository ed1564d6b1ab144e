package com.gitee.obronor.bedrock.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts Spring Boot; the library's bootstraps then deploy the example's servers and client.
 */
@SpringBootApplication(scanBasePackages = "com.gitee.obronor.bedrock")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
