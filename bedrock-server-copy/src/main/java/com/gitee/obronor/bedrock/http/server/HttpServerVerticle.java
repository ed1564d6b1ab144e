/*
 * Starts a Vert.x HTTP server for the IHttpServer bean named in the verticle config and routes
 * requests to methods of @Controller beans by reflection. start builds a root router with a cross
 * handler, an optional static directory, an API sub-router, SockJS sub-routers and a failure
 * handler, and attaches a WebSocket handler to the server. Each API route chains
 * endpoint.onRequest, reflectMethodParams, validateMethodParams and executeMethod in that order.
 * The bound argument array is the state shared between the last three handlers, stored in the
 * routing context under METHOD_PARAMETERS_KEY. The verticle's promise completes only after the
 * server is listening.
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

public class HttpServerVerticle extends AbstractVerticle
{
    private static final String ROUTE_PATH_404 = "^((?!/((api)|(static))/).)*$";
    /**
     * reflectMethodParams stores the bound argument array under this routing-context key, and
     * validateMethodParams and executeMethod read it from there.
     */
    private static final String METHOD_PARAMETERS_KEY = "method_parameters";
    /**
     * Built once for the class and shared by every route; validateParameters checks the constraint
     * annotations on a method's parameters against the bound argument array.
     */
    private static final ExecutableValidator EXECUTABLE_VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator().forExecutables();

    @Override
    public void start(Promise<Void> promise) throws Exception
    {
        // Any exception while building routes, such as a missing bean, a failed cast or a
        // conflicting mapping thrown by mountApiRoutes, fails the promise so that deployment fails
        // instead of throwing out of start.
        try
        {
            JsonObject config = config();
            String beanName = config.getString("beanName");
            Integer port = config.getInteger("port");
            Boolean asyncMode = config.getBoolean("asyncMode");
            String staticRoot = config.getString("staticRoot");
            String staticPath = config.getString("staticPath");
            String apiPath = config.getString("apiPath");

            // The bean must implement IHttpServer or the cast throws into the catch below; its
            // exact class also decides which controllers and SockJS and WebSocket endpoints get
            // mounted.
            IHttpServer endpoint = (IHttpServer) SpringContextUtils.getBean(beanName);
            Router router = Router.router(vertx);
            // Registered first, so the cross handler runs ahead of every other route on every
            // path.
            router.route("/*").handler(new CrossHandler());
            if (StringUtils.isNotBlank(staticRoot) && StringUtils.isNotBlank(staticPath))
            {
                // 挂载静态目录
                router.route(staticPath).handler(StaticHandler.create(staticRoot));
            }
            // Defaults to "/api" when blank; for example, a method mapped "/get" on a class mapped
            // "/user" answers at /api/user/get.
            apiPath = StringUtils.isNotBlank(apiPath) ? apiPath : "/api";
            router.mountSubRouter(apiPath, loadApiRouter(asyncMode, endpoint));
            Map<String, ISockJSEndPoint> sockJSEndPointMap = loadSockJSEndPoints(endpoint);
            sockJSEndPointMap.forEach((k, v) -> {
                // 挂载sockjs目录
                String path = "/sockjs" + k;
                // An endpoint whose path is "/chat" is mounted at "/sockjs/chat", with the SockJS
                // heartbeat sent every 2000 ms.
                SockJSHandlerOptions options = new SockJSHandlerOptions().setHeartbeatInterval(2000);
                SockJSHandler sockJSHandler = SockJSHandler.create(vertx, options);
                // The fully qualified name separates the project's SockJSHandler, which wraps the
                // endpoint, from the imported Vert.x SockJSHandler.
                router.mountSubRouter(path, sockJSHandler.socketHandler(new com.gitee.obronor.bedrock.http.server.handler.SockJSHandler(v)));
            });
            // Registered after all other routes; it receives failures raised through
            // routingContext.fail, including those from the API handlers.
            router.route().failureHandler(new FailureHandler(endpoint));
            // An idle timeout of 5 closes connections that stay idle (Vert.x counts this in
            // seconds by default), and -1 lifts the size limit on form attributes.
            HttpServerOptions httpServerOptions = new HttpServerOptions().setIdleTimeout(5).setMaxFormAttributeSize(-1);
            Map<String, IWebSocketEndPoint> webSocketEndPointMap = loadWebSocketEndPoints(endpoint);
            // WebSocket upgrades go to WebSocketHandler, which has the map keyed by "/websocket"
            // plus each path; all other requests go to the router.
            vertx.createHttpServer(httpServerOptions).webSocketHandler(new WebSocketHandler(webSocketEndPointMap))
                    .requestHandler(router)
                    .listen(port, res -> {
                        // The promise is settled inside the listen callback, so deployment waits
                        // until the port is bound or binding fails.
                        if (!res.succeeded())
                        {
                            promise.fail(res.cause());
                        }
                        else
                        {
                            promise.complete();
                        }
                    });
        }
        catch (Exception e)
        {
            promise.fail(e);
        }
    }

    /**
     * The catch-all route runs before every mapped route. BodyHandler parses the body, so form
     * fields join the request params that reflectMethodParams reads, and uploaded files are
     * deleted when the response ends. The response is set to chunked so that handlers can write it
     * without a Content-Length.
     */
    private Router loadApiRouter(Boolean asyncMode, IHttpServer endpoint)
    {
        Router apiRouter = Router.router(vertx);

        apiRouter.route().handler(BodyHandler.create().setDeleteUploadedFilesOnEnd(true)).handler(context -> {
            context.response().setChunked(true);
            context.next();
        });

        mountApiRoutes(apiRouter, asyncMode, endpoint);

        return apiRouter;
    }

    private void mountApiRoutes(Router restApiRouter, boolean reactiveMode, IHttpServer endpoint)
    {
        Map<String, Object> beanMap = SpringContextUtils.getBeansWithAnnotation(Controller.class);
        if (beanMap.size() == 0) return;

        Map<String, String> pathMap = new HashMap<>();

        for (Object bean : beanMap.values())
        {
            Class<?> beanClass = bean.getClass();
            Controller controller = beanClass.getDeclaredAnnotation(Controller.class);
            // Exact class equality: a controller bound to a superclass or interface of the
            // endpoint is skipped.
            if (!controller.server().equals(endpoint.getClass())) continue;
            RequestMapping classRequestMapping = beanClass.getDeclaredAnnotation(RequestMapping.class);
            // The class-level mapping is optional; without it the method mapping alone is the
            // path.
            String classRoutePath = classRequestMapping == null ? "" : classRequestMapping.value();
            // getDeclaredMethods leaves out inherited methods, so only methods declared on the
            // bean's own class get mapped.
            Method[] methods = beanClass.getDeclaredMethods();
            for (final Method method : methods)
            {
                // Lets the later invoke call reach methods that are not public.
                method.setAccessible(true);
                RequestMapping methodRequestMapping = method.getDeclaredAnnotation(RequestMapping.class);
                if (methodRequestMapping != null)
                {
                    String finalPath = classRoutePath + methodRequestMapping.value();
                    String methodLocation = beanClass.getTypeName() + "." + method.getName();
                    // The duplicate check spans all controllers of this endpoint: two methods that
                    // both resolve to "/user/get" make start throw, and deployment fails.
                    if (pathMap.containsKey(finalPath))
                    {
                        throw new IllegalStateException(String.format("conflicted http url mapping of [%s] and [%s]", pathMap.get(finalPath), methodLocation));
                    }

                    pathMap.put(finalPath, methodLocation);
                    // route(path) matches every HTTP method, and the four handlers run in order,
                    // each passing on only by calling next.
                    Route route = restApiRouter.route(finalPath);
                    route.handler(endpoint::onRequest);
                    route.handler(routingContext -> reflectMethodParams(routingContext, method));
                    route.handler(routingContext -> validateMethodParams(routingContext, bean, method, endpoint));
                    route.handler(routingContext -> executeMethod(routingContext, reactiveMode, bean, method, endpoint));
                }
            }
        }
    }

    /**
     * Keeps SockJS endpoints bound to exactly this server's class and having a non-blank path,
     * keyed by that path. If two endpoints share a path, the one put later replaces the earlier
     * one.
     */
    private Map<String, ISockJSEndPoint> loadSockJSEndPoints(IHttpServer server)
    {
        Map<String, ISockJSEndPoint> res = new HashMap<>();
        List<ISockJSEndPoint> endPoints = SpringContextUtils.getBeansByType(ISockJSEndPoint.class);
        for (ISockJSEndPoint endPoint : endPoints)
        {
            String path = endPoint.path();
            Class<?> serverClass = endPoint.server();
            if (!serverClass.equals(server.getClass()) || StringUtils.isBlank(path)) continue;
            res.put(path, endPoint);
        }
        return res;
    }

    /**
     * Uses the same filter as the SockJS loader, but keys get a prefix: "/echo" becomes
     * "/websocket/echo".
     */
    private Map<String, IWebSocketEndPoint> loadWebSocketEndPoints(IHttpServer server)
    {
        Map<String, IWebSocketEndPoint> res = new HashMap<>();
        List<IWebSocketEndPoint> endPoints = SpringContextUtils.getBeansByType(IWebSocketEndPoint.class);
        for (IWebSocketEndPoint endPoint : endPoints)
        {
            String path = endPoint.path();
            Class<?> serverClass = endPoint.server();
            if (!serverClass.equals(server.getClass()) || StringUtils.isBlank(path)) continue;
            res.put("/websocket" + path, endPoint);
        }
        return res;
    }

    /**
     * In reactive mode the controller runs on a worker thread through executeBlocking. onResponse
     * runs once that call completes, and if onResponse throws, the mapped future fails and
     * onFailure hands the error to routingContext.fail. Otherwise the controller and onResponse
     * run on the event-loop thread.
     */
    private void executeMethod(RoutingContext routingContext, boolean reactiveMode, Object bean, Method method, IHttpServer endpoint)
    {
        Object[] methodParameters = routingContext.get(METHOD_PARAMETERS_KEY);

        Class<?> returnType = method.getReturnType();
        if (reactiveMode)
        {
            vertx.executeBlocking(promise -> {
                try
                {
                    Object result = method.invoke(bean, methodParameters);
                    promise.complete(result);
                }
                catch (Exception e)
                {
                    // Unwrapping the InvocationTargetException lets the failure handler see the
                    // controller's own exception, as in the synchronous branch.
                    promise.fail(e instanceof InvocationTargetException ? e.getCause() : e);
                }
            }).map(result -> {
                endpoint.onResponse(routingContext, returnType, result);
                return result;
            }).onFailure(routingContext::fail);
        }
        else
        {
            try
            {
                Object result = method.invoke(bean, methodParameters);
                endpoint.onResponse(routingContext, returnType, result);
            }
            catch (Exception e)
            {
                // The reflective call wraps the controller's exception, so the cause is passed on
                // here. Any other exception is passed on as it is.
                routingContext.fail(e instanceof InvocationTargetException ? e.getCause() : e);
            }
        }
    }

    /**
     * A non-empty violation set goes to endpoint.onParamValidFailed, and next is not called, so
     * the controller never runs; exceptions thrown by the validator fail the context.
     */
    private void validateMethodParams(RoutingContext routingContext, Object bean, Method method, IHttpServer endpoint)
    {
        try
        {
            Object[] methodParameters = routingContext.get(METHOD_PARAMETERS_KEY);
            Set<ConstraintViolation<Object>> violationSet = EXECUTABLE_VALIDATOR.validateParameters(bean, method, methodParameters);
            if (violationSet.size() > 0)
            {
                endpoint.onParamValidFailed(routingContext, violationSet);
            }
            else
            {
                routingContext.next();
            }
        }
        catch (Exception e)
        {
            routingContext.fail(e);
        }
    }

    /**
     * Builds one argument per parameter, in declaration order as invoke requires.
     * Parameter.getName returns the declared name only when the class file keeps parameter names;
     * otherwise it gives names such as arg0, which then match no request key.
     */
    @SuppressWarnings("unchecked")
    private void reflectMethodParams(RoutingContext routingContext, Method method)
    {
        try
        {
            MultiMap requestParamMap = routingContext.request().params();
            Parameter[] parameters = method.getParameters();

            Object[] methodParameters = new Object[parameters.length];

            for (int i = 0; i < parameters.length; i++)
            {
                Parameter parameter = parameters[i];
                String parameterName = parameter.getName();
                Class<?> parameterType = parameter.getType();
                if (isDirectTransformableType(parameterType))
                {
                    if (requestParamMap.contains(parameterName))
                    {
                        // MultiMap.get returns the first value, so ?age=30&age=40 binds 30. A
                        // missing key leaves null, which method.invoke rejects for a primitive
                        // parameter, and the request then fails.
                        methodParameters[i] = createParameterValue(requestParamMap.get(parameterName), parameterType);
                    }
                    else
                    {
                        methodParameters[i] = null;
                    }
                }
                else if (parameterType == Map.class)
                {
                    Map<String, String> map = new HashMap<>();
                    for (Map.Entry<String, String> entry : requestParamMap)
                    {
                        map.put(entry.getKey(), entry.getValue());
                    }
                    methodParameters[i] = map;
                }
                else
                {
                    // The parameter type needs a no-argument constructor. Only its own declared
                    // fields with a convertible type and a matching param name are set; the rest
                    // keep their default values.
                    Object paramInstance = parameterType.getDeclaredConstructor().newInstance();
                    Field[] fields = parameterType.getDeclaredFields();
                    for (Field field : fields)
                    {
                        field.setAccessible(true);
                        String fieldName = field.getName();
                        Class<?> fieldType = field.getType();
                        if (isDirectTransformableType(fieldType) && requestParamMap.contains(fieldName))
                        {
                            field.set(paramInstance, createParameterValue(requestParamMap.get(fieldName), fieldType));
                        }
                    }
                    methodParameters[i] = paramInstance;
                }
            }

            // Stored for the validation and execution handlers, which are later in this route's
            // chain.
            routingContext.put(METHOD_PARAMETERS_KEY, methodParameters);
            routingContext.next();
        }
        catch (Exception e)
        {
            routingContext.fail(e);
        }
    }

    /**
     * Lists the types createParameterValue can convert. The two must be kept in step, or an added
     * type reaches the final branch of createParameterValue and binds null.
     */
    public boolean isDirectTransformableType(Class<?> parameterType)
    {
        return parameterType == String.class ||
                parameterType == Short.class || parameterType == short.class ||
                parameterType == Integer.class || parameterType == int.class ||
                parameterType == Double.class || parameterType == double.class ||
                parameterType == Long.class || parameterType == long.class ||
                parameterType == Float.class || parameterType == float.class ||
                parameterType == Boolean.class || parameterType == boolean.class ||
                parameterType == Date.class || parameterType == LocalDate.class || parameterType == LocalDateTime.class;
    }

    /**
     * Parsing errors propagate: "abc" for an int throws NumberFormatException, which
     * reflectMethodParams turns into routingContext.fail. Boolean parsing never throws: any value
     * other than "true", ignoring case, gives false.
     */
    private Object createParameterValue(String requestParamValue, Class<?> parameterType) throws Exception
    {
        if (parameterType == String.class)
        {
            return requestParamValue;
        }
        else if (parameterType == Short.class)
        {
            return Short.valueOf(requestParamValue);
        }
        else if (parameterType == short.class)
        {
            return Short.parseShort(requestParamValue);
        }
        else if (parameterType == Integer.class)
        {
            return Integer.valueOf(requestParamValue);
        }
        else if (parameterType == int.class)
        {
            return Integer.parseInt(requestParamValue);
        }
        else if (parameterType == Double.class)
        {
            return Double.valueOf(requestParamValue);
        }
        else if (parameterType == double.class)
        {
            return Double.parseDouble(requestParamValue);
        }
        else if (parameterType == Long.class)
        {
            return Long.valueOf(requestParamValue);
        }
        else if (parameterType == long.class)
        {
            return Long.parseLong(requestParamValue);
        }
        else if (parameterType == Float.class)
        {
            return Float.valueOf(requestParamValue);
        }
        else if (parameterType == float.class)
        {
            return Float.parseFloat(requestParamValue);
        }
        else if (parameterType == Boolean.class)
        {
            return Boolean.valueOf(requestParamValue);
        }
        else if (parameterType == boolean.class)
        {
            return Boolean.parseBoolean(requestParamValue);
        }
        else if (parameterType == LocalDate.class)
        {
            // The date types must match these fixed patterns, with date-times needing both the
            // date and the seconds-resolution time part.
            return DateUtils.parseLocalDate(requestParamValue, "yyyy-MM-dd");
        }
        else if (parameterType == LocalDateTime.class)
        {
            return DateUtils.parseLocalDateTime(requestParamValue, "yyyy-MM-dd HH:mm:ss");
        }
        else if (parameterType == Date.class)
        {
            return DateUtils.parseDate(requestParamValue, "yyyy-MM-dd HH:mm:ss");
        }
        else
        {
            // The callers check isDirectTransformableType first, so only a type added there
            // without a branch here reaches this line.
            return null;
        }
    }
}
