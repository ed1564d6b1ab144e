/*
 * Runs one HTTP server for one IHttpServer bean, reading the config that HttpServerBootStrap
 * passes at deployment. start builds a router in layers: a CORS handler on every path, an optional
 * static-file route, a sub-router for @Controller methods under apiPath, SockJS mounts under
 * "/sockjs", and a failure handler. WebSocket endpoints are served by the server's own WebSocket
 * handler. The router serves all other requests. Each controller route runs four handlers in
 * order, and they share the argument array through the routing context. onRequest runs first, then
 * reflectMethodParams builds the arguments, then validateMethodParams checks them, then
 * executeMethod invokes the method and passes the result to onResponse.
 */
package com.gitee.obronor.bedrock.http.server;

import com.gitee.obronor.bedrock.core.util.DateUtils;
import com.gitee.obronor.bedrock.core.util.SpringContextUtils;
import com.gitee.obronor.bedrock.core.util.StringUtils;
import com.gitee.obronor.bedrock.http.server.annotation.Controller;
import com.gitee.obronor.bedrock.http.server.annotation.RequestMapping;
import com.gitee.obronor.bedrock.http.server.handler.CrossHandler;
import com.gitee.obronor.bedrock.http.server.handler.FailureHandler;
import com.gitee.obronor.bedrock.http.server.handler.ISockJSEndPoint;
import com.gitee.obronor.bedrock.http.server.handler.IWebSocketEndPoint;
import com.gitee.obronor.bedrock.http.server.handler.WebSocketHandler;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.MultiMap;
import io.vertx.core.Promise;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Route;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.StaticHandler;
import io.vertx.ext.web.handler.sockjs.SockJSHandler;
import io.vertx.ext.web.handler.sockjs.SockJSHandlerOptions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.executable.ExecutableValidator;

import org.springframework.core.DefaultParameterNameDiscoverer;

public class HttpServerVerticle extends AbstractVerticle {

    private static final String ROUTE_PATH_404 = "^((?!/((api)|(static))/).)*$";
    /**
     * Routing-context key under which reflectMethodParams stores the argument array.
     * validateMethodParams and executeMethod read it back.
     */
    private static final String METHOD_PARAMETERS_KEY = "method_parameters";
    private static final ExecutableValidator EXECUTABLE_VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator().forExecutables();
    /**
     * Supplies the parameter names that reflectMethodParams matches against request parameter
     * names.
     */
    private static final DefaultParameterNameDiscoverer DEFAULT_PARAMETER_NAME_DISCOVERER = new DefaultParameterNameDiscoverer();

    @Override
    public void start(Promise<Void> promise) throws Exception {
        try {
            // Keys match those put in the JsonObject by HttpServerBootStrap.start.
            JsonObject config = config();
            String beanName = config.getString("beanName");
            Integer port = config.getInteger("port");
            Boolean asyncMode = config.getBoolean("asyncMode");
            String staticRoot = config.getString("staticRoot");
            String staticPath = config.getString("staticPath");
            String apiPath = config.getString("apiPath");

            // Each verticle instance resolves the same Spring bean by name, so every instance
            // shares one IHttpServer object.
            IHttpServer endpoint = (IHttpServer) SpringContextUtils.getBean(beanName);

            Router router = Router.router(vertx);

            // 解决跨域问题
            router.route("/*").handler(new CrossHandler());

            // 静态资源路由
            if (StringUtils.isNotBlank(staticRoot) && StringUtils.isNotBlank(staticPath)) {
                // Static files are served only when both values are non-blank. IHttpServer
                // defaults staticRoot to null, so by default no static route exists.
                router.route(staticPath).handler(StaticHandler.create(staticRoot));
            }

            // 其他路由
            apiPath = StringUtils.isNotBlank(apiPath) ? apiPath : "/api";
            // Controller paths are relative to apiPath. For example, apiPath "/api" with a route
            // "/user/get" is served at "/api/user/get".
            router.mountSubRouter(apiPath, loadApiRouter(asyncMode, endpoint));

            // sockJS协议handler
            Map<String, ISockJSEndPoint> sockJSEndPointMap = loadSockJSEndPoints(endpoint);
            // Each SockJS endpoint is served under "/sockjs" plus its path. For example, path
            // "/chat" mounts at "/sockjs/chat".
            sockJSEndPointMap.forEach((k, v) -> {
                String path = "/sockjs" + k;
                SockJSHandlerOptions options = new SockJSHandlerOptions().setHeartbeatInterval(2000);
                SockJSHandler sockJSHandler = SockJSHandler.create(vertx, options);
                // Registered before the SockJS mount, so request bodies under that path are read
                // before the SockJS handler sees them.
                router.route(path + "/*").handler(BodyHandler.create());
                router.mountSubRouter(path, sockJSHandler.socketHandler(new com.gitee.obronor.bedrock.http.server.handler.SockJSHandler(v)));
            });

            // 异常处理
            router.route().failureHandler(new FailureHandler(endpoint));

            // 开启http服务器，处理http请求
            HttpServerOptions httpServerOptions = new HttpServerOptions()
                    .setIdleTimeout(5)
                    .setMaxFormAttributeSize(-1);
            // Keys already carry the "/websocket" prefix added in loadWebSocketEndPoints.
            Map<String, IWebSocketEndPoint> webSocketEndPointMap = loadWebSocketEndPoints(endpoint);
            vertx.createHttpServer(httpServerOptions)
                    .webSocketHandler(new WebSocketHandler(webSocketEndPointMap))
                    .requestHandler(router)
                    .listen(port, res -> {
                        // The deployment, and so the bootstrap's onStart or onStartError, waits on
                        // this listen result.
                        if (!res.succeeded()) {
                            promise.fail(res.cause());
                        } else {
                            promise.complete();
                        }
                    });
        } catch (Exception e) {
            // Setup errors such as conflicting controller paths fail the deployment instead of
            // escaping start.
            promise.fail(e);
        }
    }

    private Router loadApiRouter(Boolean asyncMode, IHttpServer endpoint) {
        // 创建子路由
        Router apiRouter = Router.router(vertx);

        // 设置body相关信息
        apiRouter.route().handler(BodyHandler.create().setDeleteUploadedFilesOnEnd(true)).handler(context -> {
            // Chunked mode lets a response be written without setting Content-Length first.
            context.response().setChunked(true);
            context.next();
        });

        // 扫描`@Controller`注解并创建路由
        mountApiRoutes(apiRouter, asyncMode, endpoint);

        return apiRouter;
    }

    /**
     * reactiveMode carries the server's asyncMode setting.
     */
    private void mountApiRoutes(Router restApiRouter, boolean reactiveMode, IHttpServer endpoint) {
        // 扫描`@Controller`注解的bean
        Map<String, Object> beanMap = SpringContextUtils.getBeansWithAnnotation(Controller.class);
        if (beanMap.size() == 0) {
            return;
        }

        // Maps each full route path to the method that claimed it. It spans all controllers of
        // this server, so a duplicate path in two classes is caught too.
        Map<String, String> pathMap = new HashMap<>();
        for (Object bean : beanMap.values()) {
            Class<?> beanClass = bean.getClass();

            // 根据server过滤
            Controller controller = beanClass.getDeclaredAnnotation(Controller.class);
            // Matches the exact runtime class of the endpoint, so a controller bound to a
            // superclass or interface is skipped.
            if (!controller.server().equals(endpoint.getClass())) {
                continue;
            }

            RequestMapping classRequestMapping = beanClass.getDeclaredAnnotation(RequestMapping.class);
            // A class-level @RequestMapping is a prefix. For example, "/user" plus the method's
            // "/get" gives "/user/get". With no class mapping, the prefix is "".
            String classRoutePath = classRequestMapping == null ? "" : classRequestMapping.value();
            // 获取bean中所有方法
            Method[] methods = beanClass.getDeclaredMethods();
            // getDeclaredMethods returns only methods declared on the class itself, so inherited
            // @RequestMapping methods get no route.
            for (Method method : methods) {
                // 允许访问私有方法
                method.setAccessible(true);
                // 获取RequestMapping注解
                RequestMapping methodRequestMapping = method.getDeclaredAnnotation(RequestMapping.class);
                if (methodRequestMapping != null) {
                    // 创建路由
                    String finalPath = classRoutePath + methodRequestMapping.value();
                    String methodLocation = beanClass.getTypeName() + "." + method.getName();
                    // 校验path
                    if (pathMap.containsKey(finalPath)) {
                        // Thrown during start, this is caught there and fails the deployment.
                        throw new IllegalStateException(String.format("conflicted http url mapping of [%s] and [%s]", pathMap.get(finalPath), methodLocation));
                    }
                    pathMap.put(finalPath, methodLocation);
                    // Handler order matters: each handler either calls next, ends the response, or
                    // fails the context. Skipping next stops the chain before the method runs.
                    Route route = restApiRouter.route(finalPath);
                    // 请求拦截
                    route.handler(endpoint::onRequest);
                    // 反射获取方法参数
                    route.handler(context -> reflectMethodParams(context, method));
                    // 校验方法参数
                    route.handler(context -> validateMethodParams(context, bean, method, endpoint));
                    // 反射执行方法并返回方法结果
                    route.handler(context -> executeMethod(context, reactiveMode, bean, method, endpoint));
                }
            }
        }
    }

    /**
     * Only endpoints bound to this server's exact class with a non-blank path are kept. A later
     * endpoint with the same path replaces an earlier one in the map.
     */
    private Map<String, ISockJSEndPoint> loadSockJSEndPoints(IHttpServer server) {
        Map<String, ISockJSEndPoint> res = new HashMap<>();
        List<ISockJSEndPoint> endPoints = SpringContextUtils.getBeansByType(ISockJSEndPoint.class);
        for (ISockJSEndPoint endPoint : endPoints) {
            String path = endPoint.path();
            Class<?> serverClass = endPoint.server();
            if (!serverClass.equals(server.getClass())) {
                continue;
            }
            if (StringUtils.isBlank(path)) {
                continue;
            }
            res.put(path, endPoint);
        }
        return res;
    }

    /**
     * Same filtering as for SockJS endpoints, with each key prefixed by "/websocket".
     */
    private Map<String, IWebSocketEndPoint> loadWebSocketEndPoints(IHttpServer server) {
        Map<String, IWebSocketEndPoint> res = new HashMap<>();
        List<IWebSocketEndPoint> endPoints = SpringContextUtils.getBeansByType(IWebSocketEndPoint.class);
        for (IWebSocketEndPoint endPoint : endPoints) {
            String path = endPoint.path();
            Class<?> serverClass = endPoint.server();
            if (!serverClass.equals(server.getClass())) {
                continue;
            }
            if (StringUtils.isBlank(path)) {
                continue;
            }
            res.put("/websocket" + path, endPoint);
        }
        return res;
    }

    /**
     * Relies on reflectMethodParams having stored the arguments under METHOD_PARAMETERS_KEY
     * earlier in the chain.
     */
    private void executeMethod(RoutingContext routingContext, boolean reactiveMode, Object bean, Method method, IHttpServer endpoint) {
        Object[] methodParameters = routingContext.get(METHOD_PARAMETERS_KEY);
        Class<?> returnType = method.getReturnType();
        // 执行业务方法，响应式模式下异步调用
        if (reactiveMode) {
            // In async mode, the controller method runs on a Vert.x worker thread instead of the
            // event loop.
            vertx.<Object>executeBlocking(promise -> {
                try {
                    Object result = method.invoke(bean, methodParameters);
                    promise.complete(result);
                } catch (Exception e) {
                    // Unwrapping gives the failure handler the controller's own exception rather
                    // than the reflection wrapper.
                    promise.fail(e instanceof InvocationTargetException ? e.getCause() : e);
                }
            }).map(result -> {
                endpoint.onResponse(routingContext, returnType, result);
                return result;
            }).onFailure(routingContext::fail);
        } else {
            try {
                // In sync mode, the method runs directly on the event-loop thread that is handling
                // the request.
                Object result = method.invoke(bean, methodParameters);
                endpoint.onResponse(routingContext, returnType, result);
            } catch (Exception e) {
                // invoke wraps the method's own exception in InvocationTargetException, and
                // getCause unwraps it. Any other exception is passed on as it is.
                routingContext.fail(e instanceof InvocationTargetException ? e.getCause() : e);
            }
        }
    }

    /**
     * Checks constraint annotations on the method's parameters against the built arguments.
     */
    private void validateMethodParams(RoutingContext routingContext, Object bean, Method method, IHttpServer endpoint) {
        // 校验方法参数
        try {
            Object[] methodParameters = routingContext.get(METHOD_PARAMETERS_KEY);
            Set<ConstraintViolation<Object>> violationSet = EXECUTABLE_VALIDATOR.validateParameters(bean, method, methodParameters);
            if (violationSet.size() > 0) {
                // next is not called here, so the controller method never runs. onParamValidFailed
                // is responsible for ending the response.
                endpoint.onParamValidFailed(routingContext, violationSet);
            } else {
                routingContext.next();
            }
        } catch (Exception e) {
            routingContext.fail(e);
        }
    }

    /**
     * Builds one argument per method parameter from the request's parameter map. A simple type
     * takes the parameter of the same name. A Map gets all parameters. Any other type gets a new
     * instance with matching fields filled.
     */
    private void reflectMethodParams(RoutingContext routingContext, Method method) {
        try {
            MultiMap requestParamMap = routingContext.request().params();
            // 组装方法参数
            Parameter[] parameters = method.getParameters();
            String[] parameterNames = DEFAULT_PARAMETER_NAME_DISCOVERER.getParameterNames(method);
            Object[] methodParameters = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                Parameter parameter = parameters[i];
                String parameterName = parameterNames[i];
                Class<?> parameterType = parameter.getType();
                if (isDirectTransformableType(parameterType)) {
                    if (requestParamMap.contains(parameterName)) {
                        // MultiMap.get returns the first value. For "?id=1&id=2", an int id
                        // receives 1.
                        methodParameters[i] = createParameterValue(requestParamMap.get(parameterName), parameterType);
                    } else {
                        methodParameters[i] = null;
                    }
                } else if (parameterType == Map.class) {
                    Map<String, String> map = new HashMap<>();
                    for (Map.Entry<String, String> entry : requestParamMap) {
                        map.put(entry.getKey(), entry.getValue());
                    }
                    methodParameters[i] = map;
                } else {
                    // The type needs a no-argument constructor. Only fields declared on the class
                    // itself are filled, and only those of a simple type. Other fields keep their
                    // default values.
                    Object paramInstance = parameterType.getDeclaredConstructor().newInstance();
                    Field[] fields = parameterType.getDeclaredFields();
                    for (Field field : fields) {
                        // 允许设置private属性
                        field.setAccessible(true);
                        String fieldName = field.getName();
                        Class<?> fieldType = field.getType();
                        if (isDirectTransformableType(fieldType)) {
                            if (requestParamMap.contains(fieldName)) {
                                field.set(paramInstance, createParameterValue(requestParamMap.get(fieldName), fieldType));
                            }
                        }
                    }
                    methodParameters[i] = paramInstance;
                }
            }
            // 向路由环境放入方法所需的参数
            routingContext.put(METHOD_PARAMETERS_KEY, methodParameters);
            routingContext.next();
        } catch (Exception e) {
            routingContext.fail(e);
        }
    }

    /**
     * The types createParameterValue can convert. Parameters and fields of other types are not
     * filled from a single request value.
     */
    public boolean isDirectTransformableType(Class<?> parameterType) {
        return parameterType == String.class ||
                parameterType == Short.class ||
                parameterType == short.class ||
                parameterType == Integer.class ||
                parameterType == int.class ||
                parameterType == Double.class ||
                parameterType == double.class ||
                parameterType == Long.class ||
                parameterType == long.class ||
                parameterType == Float.class ||
                parameterType == float.class ||
                parameterType == Boolean.class ||
                parameterType == boolean.class ||
                parameterType == Date.class ||
                parameterType == LocalDate.class ||
                parameterType == LocalDateTime.class;
    }

    /**
     * Parse errors, such as NumberFormatException for "abc" into an int, propagate to
     * reflectMethodParams, which fails the routing context.
     */
    private Object createParameterValue(String requestParamValue, Class<?> parameterType) throws Exception {
        if (parameterType == String.class) {
            return requestParamValue;
        } else if (parameterType == Short.class) {
            return Short.valueOf(requestParamValue);
        } else if (parameterType == short.class) {
            return Short.parseShort(requestParamValue);
        } else if (parameterType == Integer.class) {
            return Integer.valueOf(requestParamValue);
        } else if (parameterType == int.class) {
            return Integer.parseInt(requestParamValue);
        } else if (parameterType == Double.class) {
            return Double.valueOf(requestParamValue);
        } else if (parameterType == double.class) {
            return Double.parseDouble(requestParamValue);
        } else if (parameterType == Long.class) {
            return Long.valueOf(requestParamValue);
        } else if (parameterType == long.class) {
            return Long.parseLong(requestParamValue);
        } else if (parameterType == Float.class) {
            return Float.valueOf(requestParamValue);
        } else if (parameterType == float.class) {
            return Float.parseFloat(requestParamValue);
        } else if (parameterType == Boolean.class) {
            // Any value other than "true", in any letter case, becomes false.
            return Boolean.valueOf(requestParamValue);
        } else if (parameterType == boolean.class) {
            return Boolean.parseBoolean(requestParamValue);
        } else if (parameterType == LocalDate.class) {
            // Dates must match the fixed patterns: date-only for LocalDate, date and time to the
            // second for LocalDateTime and Date.
            return DateUtils.parseLocalDate(requestParamValue, "yyyy-MM-dd");
        } else if (parameterType == LocalDateTime.class) {
            return DateUtils.parseLocalDateTime(requestParamValue, "yyyy-MM-dd HH:mm:ss");
        } else if (parameterType == Date.class) {
            return DateUtils.parseDate(requestParamValue, "yyyy-MM-dd HH:mm:ss");
        } else {
            // Reached only for types outside isDirectTransformableType, which the callers filter
            // out beforehand.
            return null;
        }
    }
}
