package com.torneno.multirecordschat;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;
import com.torneno.host.ExpressionEngine;
import com.torneno.host.PlatformStart;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordType;
import com.torneno.multirecordschat.execution.schema.MultiRecordChatRecordTypeConverter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Test support: the platform start over small record and document data made here, with language
 * model answers served from 127.0.0.1. Settings are system properties, so one host runs at a time.
 */
public final class TestHost implements AutoCloseable {
    /**
     * Fixed uuids for the two record types, their fields and the order-to-customer relationship.
     * Tests build query references and expected error text from them.
     */
    public static final String CUSTOMER = "11111111-1111-4111-8111-111111111111";
    public static final String CUSTOMER_ID = "11111111-1111-4111-8111-000000000001";
    public static final String CUSTOMER_NAME = "11111111-1111-4111-8111-000000000002";
    public static final String CUSTOMER_LIMIT = "11111111-1111-4111-8111-000000000003";
    public static final String CUSTOMER_SINCE = "11111111-1111-4111-8111-000000000004";
    public static final String ORDER = "22222222-2222-4222-8222-222222222222";
    public static final String ORDER_ID = "22222222-2222-4222-8222-000000000001";
    public static final String ORDER_TOTAL = "22222222-2222-4222-8222-000000000002";
    public static final String ORDER_PLACED = "22222222-2222-4222-8222-000000000003";
    public static final String ORDER_CUSTOMER_ID = "22222222-2222-4222-8222-000000000004";
    public static final String ORDER_CUSTOMER = "22222222-2222-4222-8222-0000000000aa";
    /** A formatted query: orders over 100, first page of one. */
    public static final String ORDERS_OVER_100 = "a!multirecordschat_queryRecordType(recordType: 'recordType!{" + ORDER
            + "}Order', filters: a!queryFilter(field: 'recordType!{" + ORDER + "}Order.fields.{" + ORDER_TOTAL
            + "}total', operator: \">\", value: 100), pagingInfo: a!pagingInfo(startIndex: 1, batchSize: 1))";

    /**
     * Namespace put before each field type name to form its qualified type.
     */
    private static final String TYPES = "{http://www.appian.com/ae/types/2009}";
    /**
     * Customer has a field with visible false and two rows. Order links to Customer many-to-one
     * from customerId to Customer id, and has three rows. Orders 10 (total 50) and 11 (total 150)
     * belong to customer 1, and order 12 (total 250) to customer 2.
     */
    private static final String RECORDS = "[{\"uuid\": \"" + CUSTOMER + "\", \"name\": \"Customer\", \"pluralName\": \"Customers\","
            + " \"description\": \"Buyers\", \"fields\": ["
            + field(CUSTOMER_ID, "id", "Integer", true) + ", " + field(CUSTOMER_NAME, "name", "Text", false) + ", "
            + field(CUSTOMER_LIMIT, "creditLimit", "Decimal", false) + ", " + field(CUSTOMER_SINCE, "since", "Date", false)
            + ", {\"uuid\": \"11111111-1111-4111-8111-000000000005\", \"name\": \"secret\", \"type\": \"" + TYPES
            + "Text\", \"visible\": false}], \"relationships\": [], \"rows\": ["
            + "{\"id\": 1, \"name\": \"Acme\", \"creditLimit\": 500.5, \"since\": \"2020-01-15\", \"secret\": \"x\"},"
            + "{\"id\": 2, \"name\": \"Birch\", \"creditLimit\": 20, \"since\": \"2023-06-01\", \"secret\": \"y\"}]},"
            + " {\"uuid\": \"" + ORDER + "\", \"name\": \"Order\", \"pluralName\": \"Orders\", \"description\": \"Sales\", \"fields\": ["
            + field(ORDER_ID, "id", "Integer", true) + ", " + field(ORDER_TOTAL, "total", "Decimal", false) + ", "
            + field(ORDER_PLACED, "placedOn", "Datetime", false) + ", " + field(ORDER_CUSTOMER_ID, "customerId", "Integer", false)
            + "], \"relationships\": [{\"uuid\": \"" + ORDER_CUSTOMER + "\", \"name\": \"customer\", \"type\": \"many-to-one\","
            + " \"sourceRecordTypeFieldUuid\": \"" + ORDER_CUSTOMER_ID + "\", \"targetRecordTypeUuid\": \"" + CUSTOMER
            + "\", \"targetRecordTypeFieldUuid\": \"" + CUSTOMER_ID + "\"}], \"rows\": ["
            + "{\"id\": 10, \"total\": 50, \"placedOn\": \"2024-03-01T10:00:00Z\", \"customerId\": 1},"
            + "{\"id\": 11, \"total\": 150, \"placedOn\": \"2024-03-02T10:00:00Z\", \"customerId\": 1},"
            + "{\"id\": 12, \"total\": 250, \"placedOn\": \"2024-03-03T10:00:00Z\", \"customerId\": 2}]}]";

    public final Path dir;
    public final Path documents;
    /** The request bodies the model received, in order. */
    public final List<Map<?, ?>> requests = new ArrayList<>();
    /**
     * Each entry is {status, body}. The deque is concurrent because the server thread polls while
     * test code adds.
     */
    private final Deque<Object[]> answers = new ConcurrentLinkedDeque<>();
    private final HttpServer server;
    private final AnnotationConfigApplicationContext context;

    public TestHost() throws IOException {
        dir = Files.createTempDirectory("mrc-test");
        documents = Files.createDirectories(dir.resolve("documents"));
        Files.writeString(dir.resolve("records.json"), RECORDS);
        // Port 0 takes any free port; the actual one is read back for llm.url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Guards the plain ArrayList against the server thread; each body is parsed into a
            // generic Map with Gson.
            synchronized (requests) {
                requests.add(new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class));
            }
            // Answers are served oldest first.
            Object[] answer = answers.poll();
            // With nothing queued, the reply is a 500 with a fixed message, so an extra model call
            // shows up as a server error.
            byte[] body = (answer == null ? "no answer queued" : (String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(answer == null ? 500 : (Integer) answer[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // These must be set before load, since the platform reads them while starting.
        System.setProperty("records.file", dir.resolve("records.json").toString());
        System.setProperty("content.dir", documents.toString());
        System.setProperty("llm.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/model");
        context = PlatformStart.load();
    }

    /**
     * Builds one field entry as JSON; recordId marks the field as its type's record id.
     */
    private static String field(String uuid, String name, String type, boolean recordId) {
        return "{\"uuid\": \"" + uuid + "\", \"name\": \"" + name + "\", \"type\": \"" + TYPES + type
                + "\", \"isRecordId\": " + recordId + "}";
    }

    /** Queues a Messages API answer with the given text and stop reason. */
    public TestHost answer(String text, String stopReason, String stopSequence) {
        // A mutable copy, so stop_sequence can be added. Token usage is always 12 in and 3 out.
        Map<String, Object> body = new HashMap<>(Map.of(
                "content", List.of(Map.of("type", "text", "text", text)),
                "stop_reason", stopReason,
                "usage", Map.of("input_tokens", 12, "output_tokens", 3)));
        if (stopSequence != null) {
            body.put("stop_sequence", stopSequence);
        }
        // Every queued answer is served with status 200.
        return status(200, new Gson().toJson(body));
    }

    /** Queues a ReAct reply that the model ended at the observation stop sequence. */
    public TestHost react(String text) {
        // Stopping at the observation tag is how a ReAct reply ends when it asks for a query.
        return answer(text, "stop_sequence", "<system-observation>");
    }

    /** Queues a raw answer with the given HTTP status. */
    public TestHost status(int status, String body) {
        // Added at the tail, so answers are served in call order; returning this lets calls chain.
        answers.add(new Object[] {status, body});
        return this;
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /** Evaluates an expression as the platform does. */
    public Value eval(String expression) throws Exception {
        // Each evaluation gets a fresh script context.
        return ExpressionEngine.evaluate(expression, new AppianScriptContext());
    }

    /** The record types the user can see, as the chat functions receive them. */
    public List<MultiRecordChatRecordType> recordTypes() throws Exception {
        // Evaluates the platform function for chat record types and converts the returned
        // dictionaries into record types.
        return MultiRecordChatRecordTypeConverter.convert(
                (ImmutableDictionary[]) eval("sys!queryRecordsForMultiRecordsChat()").getValue());
    }

    /** The text of the last user-role message of a model request. */
    @SuppressWarnings("unchecked")
    public static String lastUserText(Map<?, ?> request) {
        // Scans every message and keeps the first content block's text from the last user-role
        // one; returns null if there is none.
        List<Map<String, Object>> messages = (List<Map<String, Object>>) request.get("messages");
        String text = null;
        for (Map<String, Object> message : messages) {
            if ("user".equals(message.get("role"))) {
                text = (String) ((List<Map<String, Object>>) message.get("content")).get(0).get("text");
            }
        }
        return text;
    }

    @Override
    public void close() {
        // Closes the context before stopping the server, then clears the properties the
        // constructor set.
        context.close();
        server.stop(0);
        System.clearProperty("llm.url");
        System.clearProperty("records.file");
        System.clearProperty("content.dir");
    }

}
