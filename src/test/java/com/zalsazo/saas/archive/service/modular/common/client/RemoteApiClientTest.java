/*
 * Drives the client against a MockWebServer that answers queued responses in order, one per
 * request. Each test queues token and Result replies, calls the client, and then reads the
 * recorded requests with take() in the order they were sent, to check paths, query parameters,
 * bodies and signatures. In these tests a token request comes before the first API call, so the
 * first take() is often discarded. The server is started before each test and shut down after it.
 */
package com.zalsazo.saas.archive.service.modular.common.client;

import com.zalsazo.saas.archive.service.modular.common.client.exception.ServiceException;
import com.zalsazo.saas.archive.service.modular.common.client.result.Result;
import com.zalsazo.saas.archive.service.modular.common.client.token.AccessTokenCache;
import com.zalsazo.saas.archive.service.modular.common.client.util.SignUtil;
import com.fasterxml.jackson.databind.JavaType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RemoteApiClientTest {

    /**
     * Token path the client is expected to use when no accessTokenUri is set.
     */
    private static final String TOKEN_PATH = "/archive-sys-management/oauth/token";

    private final MockWebServer server = new MockWebServer();

    @BeforeEach
    void start() throws IOException {
        server.start();
    }

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    private RemoteApiClient.Builder builder() {
        // server.url("/") already ends in '/', so this base ends in '//'; the path assertions
        // expect no doubled slash in the requests.
        return RemoteApiClient.builder().clientId("app1").clientSecret("s3cret").baseUrl(server.url("/").toString() + "/");
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json;charset=UTF-8").setBody(body);
    }

    private void enqueueToken(String token, int expiresIn) {
        // token_type and scope are extra fields that AccessToken skips. expires_in is in seconds,
        // so 0 gives a token that is already expired.
        server.enqueue(json("{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":" + expiresIn + ",\"scope\":\"all\"}"));
    }

    private void enqueueData(String data) {
        // data is pasted in as raw JSON, so a string payload must be passed already quoted, as in
        // "\"ok\"".
        server.enqueue(json("{\"code\":0,\"msg\":\"成功\",\"data\":" + data + "}"));
    }

    private RecordedRequest take() throws InterruptedException {
        // Returns null after 5 seconds if no request arrived, so a missing request fails the test
        // instead of hanging it.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Test
    void buildRequiresIdSecretAndBaseUrl() {
        // A clientId of one space is rejected too, so blank values fail as well as empty ones.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> builder().clientId(" ").build());
        assertEquals("应用ID【clientId】不能为空！", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> builder().clientSecret(null).build());
        assertEquals("应用密码【clientSecret】不能为空！", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> builder().baseUrl("").build());
        assertEquals("应用系统基础地址不能为空！", e.getMessage());
    }

    @Test
    void tokenUrlDefaultsToBaseUrlAndJoinsRelativeUri() throws Exception {
        enqueueToken("t1", 7200);
        enqueueToken("t2", 7200);
        enqueueToken("t3", 7200);
        builder().build().getAccessToken();
        assertEquals(TOKEN_PATH, take().getRequestUrl().encodedPath());
        builder().accessTokenUri("custom/token").build().getAccessToken();
        // custom/token has no leading slash, yet it lands at /custom/token under the base.
        assertEquals("/custom/token", take().getRequestUrl().encodedPath());
        // The base is not the mock server's address, so a request arriving here shows that the
        // absolute token URI is used unchanged.
        builder().baseUrl("http://127.0.0.1:1/none").accessTokenUri(server.url("/abs/token").toString()).build().getAccessToken();
        assertEquals("/abs/token", take().getRequestUrl().encodedPath());
    }

    @Test
    void accessTokenIsSignedCachedAndRefetchedWhenExpiredOrCleared() throws Exception {
        // Trace: the first call returns "expired". The second call finds it expired and fetches
        // t1, and the third reuses t1. Clearing the cache then forces t2, for three token requests
        // in all.
        enqueueToken("expired", 0);
        enqueueToken("t1", 7200);
        enqueueToken("t2", 7200);
        RemoteApiClient client = builder().build();
        assertEquals("expired", client.getAccessToken());
        assertEquals("t1", client.getAccessToken());
        assertEquals("t1", client.getAccessToken());
        client.getManager().clearAccessToken();
        assertEquals("t2", client.getAccessToken());
        assertEquals(3, server.getRequestCount());

        RecordedRequest request = take();
        assertEquals("POST", request.getMethod());
        HttpUrl url = request.getRequestUrl();
        assertEquals("app1", url.queryParameter("client_id"));
        assertEquals("s3cret", url.queryParameter("client_secret"));
        assertEquals("client_credentials", url.queryParameter("grant_type"));
        Map<String, String> params = new HashMap<>();
        for (String name : url.queryParameterNames()) {
            params.put(name, url.queryParameter(name));
        }
        // sign is removed before recomputing, so the expected signature covers every other query
        // parameter, client_secret included.
        params.remove("sign");
        assertEquals(SignUtil.createSign(params), url.queryParameter("sign"));

        // An empty 200 reply carries no token, so the fetch after clearing is expected to fail
        // with code -1.
        server.enqueue(new MockResponse());
        client.getManager().clearAccessToken();
        assertEquals(-1, assertThrows(ServiceException.class, client::getAccessToken).getCode());
    }

    @Test
    void builderCacheIsTheOneUsed() throws Exception {
        enqueueToken("t1", 7200);
        AccessTokenCache cache = new AccessTokenCache.MemoryAccessTokenCache();
        RemoteApiClient client = builder().accessTokenCache(cache).build();
        client.getAccessToken();
        assertEquals("t1", cache.get().getAccessToken());
        cache.clear();
        enqueueToken("t2", 7200);
        assertEquals("t2", client.getAccessToken());
    }

    @Test
    void postSendsJsonBodyAndSignedUrl() throws Exception {
        // One token serves all three posts, so the server records four requests: the token, then
        // the three calls in order.
        enqueueToken("t1", 7200);
        enqueueData("{\"id\":7}");
        enqueueData("\"ok\"");
        enqueueData("[{\"id\":1},{\"id\":2}]");
        RemoteApiClient client = builder().build();
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("title", "档案");
        record.put("year", 2026);

        Map<?, ?> data = client.postForData("/records", Map.class, record);
        // Jackson reads small JSON numbers into a raw Map as Integer, so the value compares equal
        // to 7.
        assertEquals(7, data.get("id"));
        // This path has no leading slash and carries its own query; the last take() checks that
        // x=1 survives.
        Result<String> result = client.postForResult("records?x=1", String.class, record);
        assertEquals("ok", result.getData());
        assertEquals("成功", result.getMsg());
        List<Map> list = client.postForDataList("/records", Map.class, record);
        assertEquals(2, list.get(1).get("id"));

        take();
        RecordedRequest request = take();
        assertEquals("POST", request.getMethod());
        String body = request.getBody().readUtf8();
        // LinkedHashMap keeps insertion order, so the body lists title before year, and the
        // Chinese text arrives as UTF-8.
        assertEquals("{\"title\":\"档案\",\"year\":2026}", body);
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        HttpUrl url = request.getRequestUrl();
        assertEquals("/records", url.encodedPath());
        // For a JSON request the secret stays out of the URL. It enters only the signature,
        // together with the body, token, client id and timestamp.
        assertNull(url.queryParameter("client_secret"));
        assertEquals("t1", url.queryParameter("access_token"));
        assertEquals(SignUtil.createJsonSign(body, "t1", "app1", "s3cret", url.queryParameter("timestamp")), url.queryParameter("sign"));
        assertEquals("1", take().getRequestUrl().queryParameter("x"));
    }

    @Test
    void getSignsWithoutBody() throws Exception {
        enqueueToken("t1", 7200);
        enqueueData("{\"id\":7}");
        enqueueData("[\"a\",\"b\"]");
        RemoteApiClient client = builder().build();
        assertEquals(7, client.getForData("/records/7", Map.class).get("id"));
        assertEquals(Arrays.asList("a", "b"), client.getForDataList("/records", String.class));

        take();
        RecordedRequest request = take();
        assertEquals("GET", request.getMethod());
        HttpUrl url = request.getRequestUrl();
        // The signature of a GET is expected to cover exactly these four values and no body.
        Map<String, String> params = new HashMap<>();
        params.put("client_id", "app1");
        params.put("client_secret", "s3cret");
        params.put("timestamp", url.queryParameter("timestamp"));
        params.put("access_token", "t1");
        assertEquals(SignUtil.createSign(params), url.queryParameter("sign"));
    }

    @Test
    void invalidTokenIsRetriedOnce() throws Exception {
        // Order of requests: t1 token, a 401 on t1, t2 token, success on t2. A single 401
        // therefore costs one token refetch and one repeat.
        enqueueToken("t1", 7200);
        server.enqueue(new MockResponse().setResponseCode(401));
        enqueueToken("t2", 7200);
        enqueueData("\"ok\"");
        RemoteApiClient client = builder().build();
        assertEquals("ok", client.getForData("/a", String.class));
        take();
        assertEquals("t1", take().getRequestUrl().queryParameter("access_token"));
        take();
        assertEquals("t2", take().getRequestUrl().queryParameter("access_token"));

        // A body code of 1001 is treated like a 401. Requests 5 to 7 are the call, the t3 token
        // and the repeat, and the second 1001 is thrown instead of retried.
        server.enqueue(json("{\"code\":1001,\"msg\":\"无效的访问令牌\",\"data\":null}"));
        enqueueToken("t3", 7200);
        server.enqueue(json("{\"code\":1001,\"msg\":\"无效的访问令牌\",\"data\":null}"));
        ServiceException e = assertThrows(ServiceException.class, () -> client.getForData("/a", String.class));
        assertEquals(1001, e.getCode());
        assertEquals(7, server.getRequestCount());

        // A 401 on the repeat is also thrown, with code 1001, which brings the count to 10.
        server.enqueue(new MockResponse().setResponseCode(401));
        enqueueToken("t4", 7200);
        server.enqueue(new MockResponse().setResponseCode(401));
        assertEquals(1001, assertThrows(ServiceException.class, () -> client.getForData("/a", String.class)).getCode());
        assertEquals(10, server.getRequestCount());

        // a retry that fails otherwise leaves the next call its own retry
        server.enqueue(new MockResponse().setResponseCode(401));
        enqueueToken("t5", 7200);
        // A reply with no code field is expected to fail with code 2003.
        server.enqueue(json("{\"msg\":\"x\"}"));
        assertEquals(2003, assertThrows(ServiceException.class, () -> client.getForData("/a", String.class)).getCode());
        server.enqueue(new MockResponse().setResponseCode(401));
        enqueueToken("t6", 7200);
        enqueueData("\"ok\"");
        assertEquals("ok", client.getForData("/a", String.class));
    }

    @Test
    void errorsBecomeServiceExceptions() throws Exception {
        enqueueToken("t1", 7200);
        // A non-zero code becomes a ServiceException that carries the server's code and msg.
        server.enqueue(json("{\"code\":1004,\"msg\":\"没有访问接口的权限\",\"data\":null}"));
        server.enqueue(json("{\"msg\":\"x\",\"data\":1}"));
        RemoteApiClient client = builder().build();
        ServiceException e = assertThrows(ServiceException.class, () -> client.getForData("/a", String.class));
        assertEquals(1004, e.getCode());
        assertEquals("没有访问接口的权限", e.getMessage());
        assertEquals(2003, assertThrows(ServiceException.class, () -> client.getForData("/a", String.class)).getCode());

        // With the server stopped, the call cannot connect, and this is expected to surface as
        // code 2004.
        server.shutdown();
        assertEquals(2004, assertThrows(ServiceException.class, () -> client.getForData("/a", String.class)).getCode());
    }

    /**
     * Read only through reflection, to obtain the generic type List<Map<String, Long>>.
     */
    List<Map<String, Long>> shaped;

    @Test
    void genericFieldTypeShapesTheData() throws Exception {
        JavaType type = RemoteApiClient.getJavaType(getClass().getDeclaredField("shaped").getGenericType());
        assertEquals(List.class, type.getRawClass());
        assertEquals(Long.class, type.getContentType().getContentType().getRawClass());
        enqueueToken("t1", 7200);
        enqueueData("[{\"n\":1}]");
        Result<List<Map<String, Long>>> result = builder().build().invoke("/a", HttpMethod.POST, type, Collections.emptyMap());
        // The JavaType forces map values to Long. A raw Map would hold 1 as an Integer, and this
        // comparison would fail.
        assertEquals(Long.valueOf(1), result.getData().get(0).get("n"));
    }

    @Test
    void defaultTemplateReachesSelfSignedHttps() throws Exception {
        // This self-signed localhost certificate is in no trust store, so the call succeeds only
        // if the client's default setup accepts such a server.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        server.shutdown();
        MockWebServer https = new MockWebServer();
        https.useHttps(serverCertificates.sslSocketFactory(), false);
        https.start();
        try {
            https.enqueue(json("{\"access_token\":\"t1\",\"expires_in\":7200}"));
            https.enqueue(json("{\"code\":0,\"msg\":\"成功\",\"data\":\"ok\"}"));
            RemoteApiClient client = builder().baseUrl(https.url("/").toString()).build();
            assertEquals("ok", client.getForData("/a", String.class));
        } finally {
            https.shutdown();
        }
    }
}
