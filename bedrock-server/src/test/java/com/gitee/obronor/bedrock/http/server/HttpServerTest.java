/*
 * Starts a Spring context with three IHttpServer beans on fixed ports 39080 to 39082 and calls
 * them over real sockets with the Vert.x clients. Each server records its lifecycle callbacks in
 * futures. Each request therefore first waits for both working servers to start, and the duplicate
 * server's start failure can be awaited. Controllers and socket endpoints are each bound to one
 * server class, so the tests check both the normal paths and that routes stay with their own
 * server. The close test runs last because it shuts the servers down.
 */
package com.gitee.obronor.bedrock.http.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitee.obronor.bedrock.http.json.JsonResult;
import com.gitee.obronor.bedrock.http.server.annotation.Controller;
import com.gitee.obronor.bedrock.http.server.annotation.RequestMapping;
import com.gitee.obronor.bedrock.http.server.context.HttpContext;
import com.gitee.obronor.bedrock.http.server.handler.ISockJSEndPoint;
import com.gitee.obronor.bedrock.http.server.handler.IWebSocketEndPoint;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.http.UpgradeRejectedException;
import io.vertx.core.json.EncodeException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.sockjs.SockJSSocket;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotBlank;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

@SpringBootTest
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HttpServerTest {

    @SpringBootApplication(scanBasePackages = "com.gitee.obronor.bedrock")
    @Import({TestHttpServer.class, AsyncHttpServer.class, DuplicateHttpServer.class, TestController.class,
            AsyncController.class, DuplicateController.class, EchoWebSocket.class, EchoSockJS.class})
    static class App {
    }

    /**
     * Turns each lifecycle callback into a future a test can await. onError also keeps the last
     * failure and answers with a fail result of code 500, which is the body the failure tests
     * compare against.
     */
    static abstract class RecordingHttpServer implements IHttpServer {
        final CompletableFuture<Void> started = new CompletableFuture<>();
        final CompletableFuture<Throwable> startError = new CompletableFuture<>();
        final CompletableFuture<Void> closed = new CompletableFuture<>();
        /**
         * Written on a server thread and read by the test thread after the reply arrives.
         */
        volatile Throwable lastError;

        public void onStart() {
            started.complete(null);
        }

        public void onStartError(Throwable cause) {
            startError.complete(cause);
        }

        public void onError(RoutingContext context, Throwable error) {
            lastError = error;
            context.response().end(JsonResult.fail(error.getMessage(), 500).encode());
        }

        public void onClose() {
            closed.complete(null);
        }
    }

    @Component("testHttpServer")
    static class TestHttpServer extends RecordingHttpServer {
        /**
         * A concurrent set, because paths are added on the server's thread while the tests read
         * them.
         */
        final Set<String> requested = ConcurrentHashMap.newKeySet();

        public int port() {
            return 39080;
        }

        public String staticRoot() {
            return "test-static";
        }

        /**
         * Runs first on every API route. Paths ending in "/context" are answered here and never
         * reach the controller, so "/api/t/context?s=text&n=7" yields success("text", 7). Any
         * other path continues with next().
         */
        public void onRequest(RoutingContext context) {
            requested.add(context.request().path());
            if (context.request().path().endsWith("/context")) {
                HttpContext httpContext = new HttpContext(context);
                httpContext.writeResponse(JsonResult.success(httpContext.getRequestParamAsString("s"), httpContext.getRequestParamAsInt("n")));
            } else {
                context.next();
            }
        }
    }

    /**
     * asyncMode true makes the verticle run controller methods through executeBlocking, which the
     * thread test sees as a worker thread.
     */
    @Component
    static class AsyncHttpServer extends RecordingHttpServer {
        public int port() {
            return 39081;
        }

        public boolean asyncMode() {
            return true;
        }
    }

    /**
     * Its only controller maps "/same" twice, so mounting its routes throws IllegalStateException
     * and this server's start fails.
     */
    @Component("duplicateHttpServer")
    static class DuplicateHttpServer extends RecordingHttpServer {
        public int port() {
            return 39082;
        }
    }

    /**
     * Has no setters, because the verticle sets the private fields directly by reflection. The
     * getters are what the JSON output reads.
     */
    public static class Person {
        private String name;
        private int age;

        public String getName() {
            return name;
        }

        public int getAge() {
            return age;
        }
    }

    /**
     * The class-level "/t" prefixes each method mapping, and apiPath "/api" comes on top, so
     * "/simple" is served at "/api/t/simple".
     */
    @Controller(server = TestHttpServer.class)
    @RequestMapping("/t")
    static class TestController {
        /**
         * The boxed Integer "missing" comes back null when absent. The primitive int i with no
         * value leaves a null argument that invoke rejects.
         */
        @RequestMapping("/simple")
        List<Object> simple(String s, int i, Long l, double d, Float f, short sh, boolean b, Integer missing) {
            return Arrays.asList(s, i, l, d, f, sh, b, missing);
        }

        @RequestMapping("/dates")
        List<String> dates(LocalDate day, LocalDateTime at, Date when) {
            return Arrays.asList(day.toString(), at.toString(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(when));
        }

        /**
         * The Map receives every parameter as a string, while Person gets age converted to int, so
         * the test sees "36" in one and 36 in the other.
         */
        @RequestMapping("/objects")
        List<Object> objects(Map<String, String> params, Person person) {
            return Arrays.asList(params, person);
        }

        @RequestMapping("/valid")
        String valid(@NotBlank String name) {
            return name;
        }

        /**
         * invoke returns null for a void method, and the test expects status 200 with an empty
         * body.
         */
        @RequestMapping("/void")
        void nothing() {
        }

        /**
         * Thrown inside invoke, so it arrives wrapped in InvocationTargetException and is
         * unwrapped before onError sees it.
         */
        @RequestMapping("/throw")
        String fail() {
            throw new IllegalStateException("thrown by the controller");
        }

        /**
         * Never invoked, because TestHttpServer.onRequest answers "/context" itself.
         */
        @RequestMapping("/context")
        void context() {
        }
    }

    /**
     * Has no class-level mapping, so its paths are "/api/thread" and the like, on port 39081 only.
     */
    @Controller(server = AsyncHttpServer.class)
    static class AsyncController {
        @RequestMapping("/thread")
        String thread() {
            return Thread.currentThread().getName();
        }

        @RequestMapping("/throw")
        String fail() {
            throw new IllegalStateException("thrown off the event loop");
        }

        /**
         * Encoding this LocalDate result fails with EncodeException, which in async mode reaches
         * onError through the failed future.
         */
        @RequestMapping("/date")
        LocalDate date() {
            return LocalDate.of(2026, 1, 2);
        }
    }

    @Controller(server = DuplicateHttpServer.class)
    static class DuplicateController {
        @RequestMapping("/same")
        void first() {
        }

        @RequestMapping("/same")
        void second() {
        }
    }

    /**
     * Registered under "/websocket/echo" on the 39080 server only. It echoes each text frame
     * prefixed with "echo ".
     */
    static class EchoWebSocket implements IWebSocketEndPoint {
        public Class<?> server() {
            return TestHttpServer.class;
        }

        public String path() {
            return "/echo";
        }

        public void onOpen(ServerWebSocket serverWebSocket) {
        }

        public void onMessage(ServerWebSocket serverWebSocket, String s) {
            serverWebSocket.writeTextMessage("echo " + s);
        }

        public void onClose(ServerWebSocket serverWebSocket) {
        }

        public void onException(ServerWebSocket serverWebSocket, Throwable e) {
        }
    }

    /**
     * Mounted under "/sockjs/chat" on 39080. It writes back each message prefixed with "echo ".
     */
    static class EchoSockJS implements ISockJSEndPoint {
        public Class<?> server() {
            return TestHttpServer.class;
        }

        public String path() {
            return "/chat";
        }

        public void onOpen(SockJSSocket sockJSSocket) {
        }

        public void onMessage(SockJSSocket sockJSSocket, String s) {
            sockJSSocket.write("echo " + s);
        }

        public void onDrain(SockJSSocket sockJSSocket) {
        }

        public void onException(SockJSSocket sockJSSocket, Throwable e) {
        }

        public void onClose(SockJSSocket sockJSSocket) {
        }

        public void onEnd(SockJSSocket sockJSSocket) {
        }
    }

    record Reply(int status, MultiMap headers, String body) {
    }

    @Autowired
    Vertx vertx;

    @Autowired
    TestHttpServer server;

    @Autowired
    AsyncHttpServer asyncServer;

    @Autowired
    DuplicateHttpServer duplicateServer;

    @Autowired
    HttpServerBootStrap bootStrap;

    /**
     * Caps every wait at 5 seconds, so a hung server fails the test instead of blocking it.
     */
    static <T> T await(CompletableFuture<T> future) throws Exception {
        return future.get(5, TimeUnit.SECONDS);
    }

    static <T> T await(Future<T> future) throws Exception {
        return await(future.toCompletionStage().toCompletableFuture());
    }

    Reply send(HttpMethod method, int port, String uri, String body, String... headers) throws Exception {
        await(server.started);
        await(asyncServer.started);
        HttpClient client = vertx.createHttpClient();
        return await(client.request(method, port, "127.0.0.1", uri).compose(request -> {
            for (int i = 0; i < headers.length; i += 2) {
                request.putHeader(headers[i], headers[i + 1]);
            }
            return request.send(body).compose(response -> response.body().map(b -> new Reply(response.statusCode(), response.headers(), b.toString())));
        }));
    }

    Reply get(String uri) throws Exception {
        return send(HttpMethod.GET, 39080, uri, "");
    }

    /**
     * The expected envelope of a controller answer: code 200, message "SUCCESS" and the returned
     * value as data.
     */
    static JsonObject success(Object data) {
        return new JsonObject().put("code", 200).put("message", "SUCCESS").put("data", data);
    }

    @Test
    void apiCallReachesTheControllerThroughOnRequest() throws Exception {
        // b=TRUE still binds true because Boolean parsing ignores case.
        Reply reply = get("/api/t/simple?s=text&i=1&l=2&d=1.5&f=2.5&sh=3&b=TRUE");
        assertEquals(success(new JsonArray("[\"text\",1,2,1.5,2.5,3,true,null]")), new JsonObject(reply.body()));
        assertTrue(server.requested.contains("/api/t/simple"));
    }

    @Test
    void datesMapsAndBeansAreBound() throws Exception {
        // %20 decodes to the space that the "yyyy-MM-dd HH:mm:ss" pattern needs. The LocalDateTime
        // comes back in its toString form with a "T".
        assertEquals(success(new JsonArray("[\"2026-01-02\",\"2026-01-02T03:04:05\",\"2026-01-02 03:04:05\"]")),
                new JsonObject(get("/api/t/dates?day=2026-01-02&at=2026-01-02%2003:04:05&when=2026-01-02%2003:04:05").body()));
        assertEquals(success(new JsonArray("[{\"name\":\"Ada\",\"age\":\"36\"},{\"name\":\"Ada\",\"age\":36}]")),
                new JsonObject(get("/api/t/objects?name=Ada&age=36").body()));
    }

    @Test
    void failuresReachOnErrorOrTheValidationAnswer() throws Exception {
        // i=x makes Integer.parseInt throw NumberFormatException while the parameters are built,
        // and onError answers with its message.
        assertEquals(JsonResult.fail("For input string: \"x\"", 500).encode(), get("/api/t/simple?i=x").body());
        assertEquals(JsonResult.fail("thrown by the controller", 500).encode(), get("/api/t/throw").body());
        assertEquals(JsonResult.fail("thrown off the event loop", 500).encode(), send(HttpMethod.GET, 39081, "/api/throw", "").body());
        get("/api/t/simple");
        assertEquals(IllegalArgumentException.class, server.lastError.getClass());
        send(HttpMethod.GET, 39081, "/api/date", "");
        assertInstanceOf(EncodeException.class, asyncServer.lastError);
        // %20 gives a single space, which @NotBlank rejects. The re-encode check confirms code 400
        // with null data.
        JsonObject invalid = new JsonObject(get("/api/t/valid?name=%20").body());
        assertEquals(400, invalid.getInteger("code"));
        assertEquals(JsonResult.fail(invalid.getString("message"), 400).encode(), invalid.encode());
    }

    @Test
    void voidMethodAnswersAnEmptyBody() throws Exception {
        Reply reply = get("/api/t/void");
        assertEquals(200, reply.status());
        assertEquals("", reply.body());
    }

    @Test
    void httpContextReadsParametersAndWritesAJsonResult() throws Exception {
        assertEquals(JsonResult.success("text", 7).encode(), get("/api/t/context?s=text&n=7").body());
    }

    @Test
    void asyncModeRunsOffTheEventLoopAndControllersStayWithTheirServer() throws Exception {
        // The reply's data is the name of the thread that ran the method.
        String thread = new JsonObject(send(HttpMethod.GET, 39081, "/api/thread", "").body()).getString("data");
        assertTrue(thread.contains("worker"), thread);
        // Each route exists only on its own server, so the other port answers 404.
        assertEquals(404, get("/api/thread").status());
        assertEquals(404, send(HttpMethod.GET, 39081, "/api/t/void", "").status());
    }

    @Test
    void duplicateMappingFailsTheStart() throws Exception {
        // Awaits the failure that the duplicate "/same" mapping passes to onStartError.
        assertInstanceOf(IllegalStateException.class, await(duplicateServer.startError));
    }

    @Test
    void staticFileIsServed() throws Exception {
        // Read from the "test-static" root. The trailing newline is part of the file.
        assertEquals("hello static\n", get("/static/hello.txt").body());
    }

    @Test
    void corsHeadersAndPreflight() throws Exception {
        // A preflight from a foreign origin: the expected answer is 204 with any origin allowed
        // and the requested header echoed back.
        Reply preflight = send(HttpMethod.OPTIONS, 39080, "/api/t/void", "", "Origin", "http://other.example",
                "Access-Control-Request-Method", "PUT", "Access-Control-Request-Headers", "X-Token");
        assertEquals(204, preflight.status());
        assertEquals("*", preflight.headers().get("Access-Control-Allow-Origin"));
        assertTrue(preflight.headers().get("Access-Control-Allow-Methods").contains("PUT"));
        assertEquals("X-Token", preflight.headers().get("Access-Control-Allow-Headers"));
        assertEquals("*", send(HttpMethod.GET, 39080, "/api/t/void", "", "Origin", "http://other.example").headers().get("Access-Control-Allow-Origin"));
    }

    @Test
    void webSocketEndPointEchoesAndOtherPathsOrServersAreRejected() throws Exception {
        await(server.started);
        await(asyncServer.started);
        Promise<String> answer = Promise.promise();
        // The text frame "hi" should come back as "echo hi". tryComplete ignores any later frames.
        await(vertx.createWebSocketClient().connect(39080, "127.0.0.1", "/websocket/echo")
                .compose(ws -> ws.textMessageHandler(answer::tryComplete).writeTextMessage("hi")));
        assertEquals("echo hi", await(answer.future()));
        // An unknown path and an endpoint of another server are both refused with 404 during the
        // upgrade.
        assertEquals(404, rejection(39080, "/websocket/none"));
        assertEquals(404, rejection(39081, "/websocket/echo"));
    }

    int rejection(int port, String uri) throws Exception {
        // 101 stands for an accepted upgrade. A refusal surfaces as UpgradeRejectedException
        // carrying the HTTP status.
        return await(vertx.createWebSocketClient().connect(port, "127.0.0.1", uri)
                .map(ws -> 101).otherwise(e -> ((UpgradeRejectedException) e).getStatus()));
    }

    @Test
    void sockJSEndPointEchoesOverXhr() throws Exception {
        // The SockJS session URL with server id "000" and session id "s1". The three XHR calls
        // below share it and must run in this order.
        String session = "/sockjs/chat/000/s1/";
        // The first poll opens the session and returns the open frame "o".
        assertEquals("o\n", send(HttpMethod.POST, 39080, session + "xhr", "").body());
        // xhr_send takes a JSON array of messages and answers 204.
        assertEquals(204, send(HttpMethod.POST, 39080, session + "xhr_send", "[\"hi\"]").status());
        // The next poll returns the echo as an "a" frame holding a JSON array.
        assertEquals("a[\"echo hi\"]\n", send(HttpMethod.POST, 39080, session + "xhr", "").body());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void closeRunsOnClose() throws Exception {
        await(server.started);
        bootStrap.close();
        await(server.closed);
    }
}
