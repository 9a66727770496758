/*
 * Drives ApiRequestBuilder against a MockWebServer and checks both sides: what the server received
 * (method, path, query, body, headers) and what the callback got. Each test queues its scripted
 * replies first, builds a request, runs it through execute and blocks on a latch until a callback
 * fires. KtFileApi's static base URL and auth token are cleared before each test, because the
 * builder reads them.
 */
package com.elvalio.api.fileApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestBuilderTest {
    /**
     * There is one server per test, because JUnit makes a new instance for each test; setUp starts
     * it.
     */
    private final MockWebServer server = new MockWebServer();

    /**
     * The target type for parsing in the GET test; its field names match the JSON keys name and
     * count.
     */
    static class Item {
        String name;
        int count;
    }

    /**
     * Records whichever outcome arrives and releases the latch once; the fields are volatile so
     * the waiting test sees values written by the callback's thread.
     */
    static class Result<T> implements ApiCallback<T> {
        final CountDownLatch done = new CountDownLatch(1);
        volatile T value;
        volatile Exception error;

        @Override public void onSuccess(T result) { value = result; done.countDown(); }
        @Override public void onFailure(Exception e) { error = e; done.countDown(); }

        /**
         * Fails the test if no callback fires within 10 seconds, rather than hanging, and returns
         * this so the caller can read value or error.
         */
        Result<T> await() throws InterruptedException {
            assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        // The builder falls back to these statics, so a value left by another test would change
        // the URL or the auth header.
        KtFileApi.baseUrl = null;
        KtFileApi.authToken = null;
    }

    @After
    public void tearDown() throws Exception {
        KtFileApi.authToken = null;
        server.shutdown();
    }

    /**
     * Sets the collector as the callback, starts the request parsed as type and waits for the
     * outcome.
     */
    private static <T> Result<T> execute(ApiRequestBuilder<T> builder, Class<T> type) throws InterruptedException {
        Result<T> result = new Result<>();
        builder.setCallback(result).execute(type);
        return result.await();
    }

    @Test
    public void getSendsParamsInTheQueryAndParsesWithGson() throws Exception {
        // The token set here must come back in the X-Auth-Token header.
        KtFileApi.authToken = "token-1";
        server.enqueue(new MockResponse().setBody("{\"name\":\"pen\",\"count\":3}"));

        // With GET, addParam goes into the query, so page=2 gives /items?page=2; the JSON body is
        // parsed into an Item.
        Result<Item> result = execute(new ApiRequestBuilder<Item>().setUrl(server.url("/items").toString())
                .setHttpMethod(HttpMethod.GET).addParam("page", 2), Item.class);

        assertEquals("pen", result.value.name);
        assertEquals(3, result.value.count);
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/items?page=2", request.getPath());
        assertEquals("token-1", request.getHeader(API.X_AUTH_TOKEN));
    }

    @Test
    public void getEncodesTheParamsValues() throws Exception {
        server.enqueue(new MockResponse().setBody("found"));

        // One value holding &, =, a space and # must be escaped, so the server sees a single q
        // parameter that decodes back to the exact text.
        execute(new ApiRequestBuilder<String>().setUrl(server.url("/find").toString())
                .setHttpMethod(HttpMethod.GET).addParam("q", "a&b=c d#e"), String.class);

        RecordedRequest request = server.takeRequest();
        assertEquals(1, request.getRequestUrl().querySize());
        assertEquals("a&b=c d#e", request.getRequestUrl().queryParameter("q"));
    }

    @Test
    public void postSendsAFormAndParsesAJsonObject() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));

        // No method is set, so the default sends a form body: fields go in the order added, "a b"
        // becomes a%20b and the int 5 is sent as text; a JSONObject result type parses the reply.
        Result<JSONObject> result = execute(new ApiRequestBuilder<JSONObject>().setUrl(server.url("/save").toString())
                .addParam("name", "a b").addParam("count", 5).addHeader("X-Client", "test"), JSONObject.class);

        assertTrue(result.value.getBoolean("ok"));
        RecordedRequest request = server.takeRequest();
        assertEquals("name=a%20b&count=5", request.getBody().readUtf8());
        assertEquals("test", request.getHeader("X-Client"));
    }

    @Test
    public void postJsonBodyKeepsTypesAndGivesTheBodyAsString() throws Exception {
        server.enqueue(new MockResponse().setBody("saved"));

        // POST_JSON_BODY keeps 5 as a number and true as a boolean, in insertion order, and a
        // String result type hands back the raw body.
        Result<String> result = execute(new ApiRequestBuilder<String>().setUrl(server.url("/save").toString())
                .setHttpMethod(HttpMethod.POST_JSON_BODY).addParam("count", 5).addParam("done", true), String.class);

        assertEquals("saved", result.value);
        RecordedRequest request = server.takeRequest();
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("{\"count\":5,\"done\":true}", request.getBody().readUtf8());
    }

    @Test
    public void errorRepliesGiveTheCustomOrBuiltInMessage() throws Exception {
        // Replies are served in order: the first call gets 404 and the second gets 500.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(500));
        String url = server.url("/missing").toString();

        // 404 is in the custom map, so its text replaces the built-in one.
        assertEquals("Nothing here", execute(new ApiRequestBuilder<String>().setUrl(url)
                .setCustomErrorMessages(Map.of(404, "Nothing here")), String.class).error.getMessage());
        // 500 is not in the map, so the built-in message for 500 is used.
        assertEquals("Internal Server Error: Something went wrong on the server", execute(new ApiRequestBuilder<String>()
                .setUrl(url).setCustomErrorMessages(Map.of(404, "Nothing here")), String.class).error.getMessage());
    }

    @Test
    public void emptyBodyAndInvalidUrlAreFailures() throws Exception {
        // An empty 200 body counts as a failure, not as an empty string.
        server.enqueue(new MockResponse().setBody(""));

        assertEquals("Empty response found", execute(new ApiRequestBuilder<String>()
                .setUrl(server.url("/empty").toString()), String.class).error.getMessage());
        // A string that is not a URL fails through the callback instead of throwing.
        assertEquals("URL is not valid", execute(new ApiRequestBuilder<String>()
                .setUrl("no url here"), String.class).error.getMessage());
    }

    @Test
    public void baseUrlFallsBackAndJoinsTheEndpointOnce() throws Exception {
        // Three calls, so three replies.
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setBody("ok"));
        // The base URL ends with a slash and the endpoint has a slash on each side, yet the path
        // gets one slash between them and none at the end.
        FileApi.baseUrl = server.url("/base/").toString();

        execute(new ApiRequestBuilder<String>().setEndpoint("/items/"), String.class);
        assertEquals("/base/items", server.takeRequest().getPath());

        // A full URL that already ends with the endpoint is used as it is, not extended to
        // /base/items/items.
        execute(new ApiRequestBuilder<String>().setUrl(server.url("/base/items").toString()).setEndpoint("items"), String.class);
        assertEquals("/base/items", server.takeRequest().getPath());

        // Once KtFileApi.baseUrl is set, it is used in place of FileApi.baseUrl, and a slash is
        // added between /kt and items.
        KtFileApi.baseUrl = server.url("/kt").toString();
        execute(new ApiRequestBuilder<String>().setEndpoint("items"), String.class);
        assertEquals("/kt/items", server.takeRequest().getPath());
    }

    @Test
    public void cancelEndsTheCallWithAFailure() throws Exception {
        // The headers are held back 5 seconds, so the call is still open when cancel runs.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(5, TimeUnit.SECONDS));
        ApiRequestBuilder<String> builder = new ApiRequestBuilder<>();
        Result<String> result = new Result<>();
        builder.setUrl(server.url("/slow").toString()).setCallback(result).execute(String.class);
        // Waiting until the server holds the request makes cancel hit a call already in flight,
        // not one still to be sent.
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));

        builder.cancel();

        // A cancelled call must still reach the callback, as a failure with no value.
        result.await();
        assertNull(result.value);
        assertNotNull(result.error);
    }
}
