/*
 * Request handlers for ExampleHttpServer under /demo. Each takes a different kind of argument: a
 * string with an optional number, a date, the whole parameter map, a bean, no arguments, and one
 * method that always throws.
 */
package com.gitee.obronor.bedrock.example;

import com.gitee.obronor.bedrock.http.server.annotation.Controller;
import com.gitee.obronor.bedrock.http.server.annotation.RequestMapping;

import java.time.LocalDate;
import java.util.Map;

import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Served under /api/demo.
 */
@Controller(server = ExampleHttpServer.class)
@RequestMapping("/demo")
public class ExampleController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleController.class);

    /**
     * A bean with public fields and no accessors; /user takes one and returns it unchanged.
     */
    public static class User {
        public String name;
        public int age;
    }

    @RequestMapping("/hello")
    public String hello(@NotBlank String name, Integer times) {
        // A null times counts as 1. For name=Bo and times=2 this builds "Hello Bo! Hello Bo! ",
        // and trim drops the last space. A times of 0 gives an empty string; a negative one makes
        // repeat throw IllegalArgumentException.
        return ("Hello " + name + "! ").repeat(times == null ? 1 : times).trim();
    }

    @RequestMapping("/tomorrow")
    public String tomorrow(LocalDate day) {
        // A null day throws NullPointerException. plusDays rolls over month and year ends, and
        // toString gives ISO yyyy-MM-dd.
        return day.plusDays(1).toString();
    }

    @RequestMapping("/params")
    public Map<String, String> params(Map<String, String> params) {
        return params;
    }

    @RequestMapping("/user")
    public User user(User user) {
        return user;
    }

    @RequestMapping("/ping")
    public void ping() {
        LOGGER.info("ping");
    }

    @RequestMapping("/fail")
    public String fail() {
        throw new IllegalStateException("this method always fails");
    }
}
