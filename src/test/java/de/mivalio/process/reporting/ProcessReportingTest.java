/*
 * Boots a Spring context with the reporting and element-template configurations plus a set of
 * annotated steps, and points reporting.server at an in-process HttpServer. It then checks what
 * the library posts there. The peer stores each request's path and JSON body in REQUESTS. Tests
 * poll that list through await, narrow reports by transactionId with reports, and pick single
 * entries with find. Two volatile fields change the peer's heart-beat answer and definition
 * status, and every test that changes them restores the default in finally. The heart-beat cron
 * fires every second, so heart-beats and re-registrations keep arriving throughout the run.
 */
package de.mivalio.process.reporting;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import de.mivalio.process.reporting.annotations.BpmnElement;
import de.mivalio.process.reporting.config.ReportingConfig;
import de.mivalio.process.reporting.service.ProcessDefinitionRegisterService;
import de.mivalio.process.reporting.template.config.ElementTemplateConfig;
import de.mivalio.process.reporting.util.BpmnElementAssertUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.instance.Process;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Runs the library as an application joins it, against a JDK HttpServer on a loopback port that
 * plays the reporting server and records every request.
 */
@SpringBootTest(properties = {
        "spring.application.name=reporting-test",
        "reporting.process-id=order-process",
        "reporting.process-name=Order Process",
        "reporting.process-description=Handles orders",
        "reporting.process-version=1.2",
        "reporting.retention-time=30",
        "reporting.heart-beat-cron=* * * * * *"
})
@AutoConfigureMockMvc
class ProcessReportingTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    // Every request in arrival order, never cleared, so tests stay apart only by filtering on path
    // and transactionId. It is copy-on-write because the server thread appends while test threads
    // stream over it.
    private static final List<Map.Entry<String, JsonNode>> REQUESTS = new CopyOnWriteArrayList<>();
    // Body of the heart-beat answer. An empty string makes the peer send no body at all.
    private static volatile String heartBeatAnswer = "{\"processId\":\"order-process\"}";
    // Status for /api/definition posts only; every other path gets 200.
    private static volatile int definitionStatus = 200;
    // Started during class initialisation, before the context is built, so the
    // DynamicPropertySource below can already read its port.
    private static final HttpServer PEER = startPeer();

    @Autowired
    private Steps steps;

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private ProcessDefinitionRegisterService registerService;

    // Cast to ScheduledThreadPoolExecutor further down to inspect its queue of pending tasks.
    @Autowired
    private ScheduledExecutorService scheduledExecutorService;

    @DynamicPropertySource
    static void reportingServer(DynamicPropertyRegistry registry) {
        // Binding to port 0 gave a free port; the real one is read back here and handed to the
        // library as its server URL.
        registry.add("reporting.server", () -> "http://127.0.0.1:" + PEER.getAddress().getPort());
    }

    @AfterEach
    void unbindRequest() {
        // A mock request left bound to the thread would carry its X-RETRY-COUNT header into the
        // next test.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void reportsEachStepWithItsStatusIndexAndReference() throws Exception {
        // The library is expected to read X-RETRY-COUNT from the request bound to this thread, and
        // the reports below must carry 2.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-RETRY-COUNT", "2");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));

        // Later steps run on the same thread without passing the event id. They are still expected
        // to report under this transactionId.
        String eventId = start();
        steps.pick("apple", 1);
        steps.ship("A-1");
        steps.cancel("A-1");

        // await returns once at least eight reports of this transaction are stored, and may return
        // more.
        List<JsonNode> reports = reports(eventId, 8);
        JsonNode started = find(reports, "receive", "STARTED", "0.0");
        assertEquals("order-process", started.get("processId").asText());
        assertEquals("1.2", started.get("processVersion").asText());
        assertEquals("A-1", started.get("referenceId").asText());
        // payload is itself a JSON string, so it is parsed a second time to read orderId.
        assertEquals("A-1", MAPPER.readTree(started.get("payload").asText()).get("orderId").asText());
        assertEquals(2, started.get("retryCount").asInt());
        // referenceType and startedBy come from the eventCategory "order" and eventTriggeredBy
        // "shop" that start sends.
        assertEquals("order", started.get("referenceType").asText());
        assertEquals("shop", started.get("startedBy").asText());
        assertEquals("A-1", find(reports, "receive", "COMPLETED", "0.0").get("referenceId").asText());
        // A STARTED payload maps parameter names to arguments, while a COMPLETED payload holds the
        // return value.
        assertEquals("{\"item\":\"apple\",\"index\":1}", find(reports, "pick", "STARTED", "1.0").get("payload").asText());
        assertEquals("apple", find(reports, "pick", "COMPLETED", "1.0").get("payload").asText());
        // An endEvent step reports PROCESS_COMPLETED and a dropEvent step reports TERMINATED.
        find(reports, "ship", "PROCESS_COMPLETED", "0.0");
        find(reports, "cancel", "TERMINATED", "0.0");

        // The call is rejected before the body runs, as LOST_CALLS staying at 0 shows.
        IllegalArgumentException missingIndex = assertThrows(IllegalArgumentException.class, () -> steps.lost("apple"));
        assertEquals("Unable to find multipleInstanceIndex value!", missingIndex.getMessage());
        assertEquals(0, Steps.LOST_CALLS.get());

        RequestContextHolder.resetRequestAttributes();
        // With no request bound, the retry count falls back to 0. A fresh transaction needs only
        // its two receive reports.
        String unbound = start();
        assertEquals(0, find(reports(unbound, 2), "receive", "STARTED", "0.0").get("retryCount").asInt());
    }

    @Test
    void retriesAFailingStepThenReportsErrorOrWarning() throws Exception {
        String eventId = start();

        // With retries = 1 the body runs twice before the exception reaches the caller.
        assertThrows(IllegalStateException.class, () -> steps.fail("apple"));
        assertEquals(2, Steps.FAIL_CALLS.get());
        // suppressException returns a default instead of throwing: null for an object return type,
        // 0 for int.
        assertNull(steps.tolerate("pear"));
        assertEquals(0, steps.count("plum"));

        List<JsonNode> reports = reports(eventId, 8);
        // The failed first attempt is reported as RESTARTED with its message. The retry is then
        // STARTED and ends in ERROR.
        assertTrue(find(reports, "fail", "RESTARTED", "0.0").get("errorMessage").asText().contains("broken apple"));
        // The index text pairs position and attempt, so pick(…, 1) reports 1.0 and fail's second
        // attempt reports 0.1.
        find(reports, "fail", "STARTED", "0.1");
        String error = find(reports, "fail", "ERROR", "0.1").get("errorMessage").asText();
        // The error text holds the exception's toString followed by its stack trace, whose frame
        // lines contain a tab then "at ".
        assertTrue(error.startsWith("java.lang.IllegalStateException: broken apple") && error.contains("\tat "), error);
        // A suppressed exception is reported as WARNING rather than ERROR.
        assertTrue(find(reports, "tolerate", "WARNING", "0.0").get("errorMessage").asText().contains("tolerated"));
    }

    @Test
    void registersTheBpmnFilesWhenReadyAndAgainLaterAfterAFailedPost() throws Exception {
        JsonNode definition = await("/api/definition", 1, it -> true).get(0);
        assertEquals("test.bpmn", definition.get("fileName").asText());
        assertEquals("order-process", definition.get("processId").asText());
        assertEquals("1.2", definition.get("processVersion").asText());
        assertEquals("30", definition.get("retentionTime").asText());
        assertEquals("reporting-test", definition.get("boundedContext").asText());
        // The diagram travels as BPMN XML text. Parsing it shows the configured id, name,
        // description and retention time written into the process element.
        Process process = Bpmn.readModelFromStream(new ByteArrayInputStream(definition.get("processDiagram").asText().getBytes(StandardCharsets.UTF_8)))
                .getModelElementsByType(Process.class).iterator().next();
        assertEquals("order-process", process.getId());
        assertEquals("Order Process", process.getName());
        assertEquals("Handles orders", process.getDocumentations().iterator().next().getTextContent());
        assertEquals("30", process.getCamundaHistoryTimeToLiveString());

        // Both posts get a 500. The finally block restores 200 even if the calls throw, so later
        // definition posts succeed.
        definitionStatus = 500;
        try {
            registerService.registerProcessDefinition();
            registerService.registerProcessDefinition();
        } finally {
            definitionStatus = 200;
        }
        ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) scheduledExecutorService;
        // Only the retry registration lies more than 100 seconds ahead; the every-second
        // heart-beat does not. Two failures must leave exactly one such task, which is then
        // removed so it can't fire during later tests.
        Predicate<Runnable> inTwoMinutes = task -> ((Delayed) task).getDelay(TimeUnit.SECONDS) > 100;
        assertEquals(1, executor.getQueue().stream().filter(inTwoMinutes).count());
        executor.getQueue().removeIf(inTwoMinutes);
    }

    @Test
    void sendsHeartBeatsOnTheConfiguredScheduleAndRegistersAgainOnAnEmptyAnswer() throws Exception {
        // With the cron firing every second, a heart-beat normally arrives well within await's
        // roughly ten-second window.
        JsonNode beat = await("/api/definition/heart-beat", 1, it -> true).get(0);
        assertEquals("order-process", beat.get("processId").asText());
        assertEquals("1.2", beat.get("processVersion").asText());
        assertNotNull(beat.get("eventTime"));

        // The wait below needs one more definition post than have arrived so far.
        int registered = (int) REQUESTS.stream().filter(it -> it.getKey().equals("/api/definition")).count();
        // An empty heart-beat answer is expected to make the library post the definition again.
        heartBeatAnswer = "";
        try {
            await("/api/definition", registered + 1, it -> true);
        } finally {
            heartBeatAnswer = "{\"processId\":\"order-process\"}";
        }
    }

    @Test
    void servesTheElementTemplateWithPropertiesFilledIn() throws Exception {
        // id and name of the served template must match reporting.process-id and
        // reporting.process-name.
        mockMvc.perform(get("/rest/api/element-template"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value("order-process"))
                .andExpect(jsonPath("$.name").value("Order Process"));
    }

    @Test
    void findsTheBpmnElementOfTheExecuteMethodOrFails() {
        // The annotation is read from the class's execute method. PlainTask's execute has none,
        // which gives IllegalArgumentException.
        assertEquals("run", BpmnElementAssertUtil.getBpmnElementAnnotation(Task.class).id());
        assertThrows(IllegalArgumentException.class, () -> BpmnElementAssertUtil.getBpmnElementAnnotation(PlainTask.class));
    }

    private String start() {
        // A random id per call keeps this transaction's reports apart from every other test's in
        // the shared REQUESTS list.
        String eventId = UUID.randomUUID().toString();
        // The map has the shape of the example OrderEvent. The tests expect the orderId inside
        // eventPayload, A-1, as referenceId.
        steps.receive(Map.of("eventId", eventId, "eventTriggeredBy", "shop", "eventCategory", "order",
                "eventPayload", Map.of("orderId", "A-1", "items", List.of("apple"))));
        return eventId;
    }

    private static List<JsonNode> reports(String eventId, int count) throws InterruptedException {
        return await("/api/report", count, it -> eventId.equals(it.get("transactionId").asText()));
    }

    private static JsonNode find(List<JsonNode> reports, String elementId, String status, String index) {
        // All three fields must match, and the first hit is returned. A miss fails with the full
        // report list to show what did arrive.
        return reports.stream()
                .filter(it -> it.get("elementId").asText().equals(elementId) && it.get("status").asText().equals(status)
                        && it.get("multipleInstanceIndex").asText().equals(index))
                .findFirst().orElseThrow(() -> new AssertionError(elementId + " " + status + " " + index + " not in " + reports));
    }

    private static List<JsonNode> await(String path, int count, Predicate<JsonNode> filter) throws InterruptedException {
        // Up to 100 polls 100 ms apart, roughly ten seconds in all, before failing.
        for (int attempt = 0; attempt < 100; attempt++) {
            List<JsonNode> found = REQUESTS.stream().filter(it -> it.getKey().equals(path)).map(Map.Entry::getValue).filter(filter).toList();
            if (found.size() >= count) {
                return found;
            }
            Thread.sleep(100);
        }
        // fail always throws; its generic return type lets it stand in a return statement.
        return fail("fewer than " + count + " requests to " + path);
    }

    private static HttpServer startPeer() {
        try {
            // Binding port 0 on loopback lets the system choose a free port; a backlog of 0
            // selects the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                REQUESTS.add(Map.entry(path, MAPPER.readTree(exchange.getRequestBody())));
                String answer = path.equals("/api/definition/heart-beat") ? heartBeatAnswer : "{}";
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // A length of -1 tells HttpServer there is no body, which is how an empty
                // heart-beat answer goes out.
                exchange.sendResponseHeaders(path.equals("/api/definition") ? definitionStatus : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            // Wrapped in an unchecked exception because a static field initialiser can't throw a
            // checked one.
            throw new IllegalStateException(e);
        }
    }

    // @SpringBootTest picks up this nested configuration. Steps is imported so that the autowired
    // instance is a container bean on which the annotations take effect.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({ReportingConfig.class, ElementTemplateConfig.class, Steps.class})
    static class TestApplication {
    }

    // The static counters record how often a body really ran, since retries and rejection happen
    // outside it.
    static class Steps {

        static final AtomicInteger FAIL_CALLS = new AtomicInteger();
        static final AtomicInteger LOST_CALLS = new AtomicInteger();

        @BpmnElement(id = "receive", startEvent = true, keyExpression = "{{orderId}}")
        public Object receive(Map<String, Object> event) {
            return event.get("eventPayload");
        }

        @BpmnElement(id = "pick", multipleInstance = "index")
        public String pick(String item, int index) {
            return item;
        }

        @BpmnElement(id = "ship", endEvent = true)
        public void ship(String orderId) {
        }

        @BpmnElement(id = "cancel", dropEvent = true)
        public void cancel(String orderId) {
        }

        /**
         * Always throws, so FAIL_CALLS ends at 2; the 10 ms delay keeps the retry quick.
         */
        @BpmnElement(id = "fail", retries = 1, delay = 10)
        public String fail(String item) {
            FAIL_CALLS.incrementAndGet();
            throw new IllegalStateException("broken " + item);
        }

        @BpmnElement(id = "tolerate", suppressException = true)
        public String tolerate(String item) {
            throw new IllegalStateException("tolerated");
        }

        /**
         * With a primitive int return, the suppressed result has to be 0 rather than null.
         */
        @BpmnElement(id = "count", suppressException = true)
        public int count(String item) {
            throw new IllegalStateException("uncounted " + item);
        }

        /**
         * "position" names no parameter of this method.
         */
        @BpmnElement(id = "lost", multipleInstance = "position")
        public String lost(String item) {
            LOST_CALLS.incrementAndGet();
            return item;
        }
    }

    // Task and PlainTask differ only in the annotation on execute.
    static class Task {

        @BpmnElement(id = "run")
        public void execute() {
        }
    }

    static class PlainTask {

        public void execute() {
        }
    }
}
