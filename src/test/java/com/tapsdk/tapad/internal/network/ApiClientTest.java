package com.tapsdk.tapad.internal.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.exceptions.AdException;
import com.tapsdk.tapad.internal.config.RemoteConfig;
import com.tapsdk.tapad.internal.network.exception.NetworkException;
import com.tapsdk.tapad.internal.network.util.ResponseType;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.Observable;
import io.reactivex.plugins.RxJavaPlugins;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final MockWebServer server = new MockWebServer();
    private ApiClient client;

    @Before
    public void start() throws Exception {
        server.start(InetAddress.getLoopbackAddress(), 0);
        client = client(server.url("/").toString(), new OkHttpClient());
        System.setProperty("http.agent", "Mozilla/5.0 X");
        RemoteConfig.getInstance().update(null);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
        System.clearProperty("http.agent");
    }

    @Test(expected = IllegalStateException.class)
    public void builderRequiresBaseUrl() {
        new ApiClient.Builder().setHttpClient(new OkHttpClient()).build();
    }

    @Test
    public void getSendsQueryAndHeadersAndReturnsBody() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        Map<String, String> params = new LinkedHashMap<>();
        params.put("q", "a b");
        params.put("n", "1");
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Key", "v");
        headers.put("User-Agent", "caller");
        assertEquals("hello", client.get("items", params, headers));
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/items?q=a+b&n=1", request.getPath());
        assertEquals("v", request.getHeader("X-Key"));
        assertEquals("Mozilla/5.0 X S", request.getHeader("User-Agent"));
    }

    @Test
    public void userAgentSuffixFollowsBrowserUaSetting() throws Exception {
        RemoteConfig.getInstance().update(new JSONObject("{\"browser_ua_enable\":1}"));
        server.enqueue(new MockResponse());
        client.get("a");
        assertEquals("Mozilla/5.0 X", server.takeRequest().getHeader("User-Agent"));

        // An own host, reached on loopback through the client's Dns.
        OkHttpClient ownDns = new OkHttpClient.Builder()
                .dns(host -> Collections.singletonList(InetAddress.getLoopbackAddress())).build();
        ApiClient own = client("http://ads.tapsdk.com:" + server.getPort() + "/", ownDns);
        server.enqueue(new MockResponse());
        own.get("a");
        assertEquals("Mozilla/5.0 X S", server.takeRequest().getHeader("User-Agent"));

        // Without a device agent, the caller's agent is kept and gets the suffix only on an own host.
        System.clearProperty("http.agent");
        Map<String, String> headers = Collections.singletonMap("User-Agent", "caller");
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        own.get("a", null, headers);
        client.get("a", null, headers);
        assertEquals("caller S", server.takeRequest().getHeader("User-Agent"));
        assertEquals("caller", server.takeRequest().getHeader("User-Agent"));
    }

    @Test
    public void getFailuresBecomeNetworkExceptions() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        try {
            client.get("x");
            fail();
        } catch (NetworkException e) {
            assertEquals(404, e.code);
            assertEquals("Client Error", e.getMessage());
            assertEquals("missing", e.description);
        }
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody("bin"));
        assertEquals("", client.get("bin"));

        int port = server.getPort();
        server.shutdown();
        try {
            client("http://127.0.0.1:" + port + "/", new OkHttpClient()).get("x");
            fail();
        } catch (NetworkException e) {
            assertEquals(9999, e.code);
            assertEquals("", e.description);
        }
    }

    @Test
    public void postSendsCompactJsonOrTheCallersType() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        server.enqueue(new MockResponse().setBody("ok"));
        assertEquals("ok", client.post("p", new JSONObject().put("a", 1).put("b", "c")));
        client.post("p", null, Collections.singletonMap("Content-Type", "text/plain"), "raw");
        RecordedRequest json = server.takeRequest();
        assertEquals("POST", json.getMethod());
        assertEquals("{\"a\":1,\"b\":\"c\"}", json.getBody().readUtf8());
        assertTrue(json.getHeader("Content-Type").startsWith("application/json"));
        RecordedRequest raw = server.takeRequest();
        assertEquals("raw", raw.getBody().readUtf8());
        assertTrue(raw.getHeader("Content-Type").startsWith("text/plain"));
    }

    @Test
    public void typedRequestsParseResponseBeans() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"data\":{\"name\":\"n1\"}}"));
        ResponseBean<Item> bean = client.request(new ResponseType<ResponseBean<Item>>() {}, "bean");
        assertTrue(bean.success);
        assertEquals("n1", bean.data.name);
        assertEquals("GET", server.takeRequest().getMethod());

        server.enqueue(new MockResponse().setBody("{\"name\":\"n2\"}"));
        assertEquals("n2", client.request(Item.class, "item", new JSONObject()).name);
        assertEquals("POST", server.takeRequest().getMethod());

        server.enqueue(new MockResponse().setBody("{}"));
        ResponseBean<JSONObject> empty = client.request(new ResponseType<ResponseBean<JSONObject>>() {}, "bean");
        assertFalse(empty.success);
        assertNull(empty.data);

        server.enqueue(new MockResponse().setBody("{\"data\":{}}"));
        try {
            client.request(new ResponseType<ResponseBean<Item>>() {}, "bean");
            fail();
        } catch (JSONException expected) {
            // Item's constructor needs "name".
        }
    }

    @Test
    public void streamsSendOnSubscribeAndReportResults() throws Exception {
        Observable stream = client.requestObservable(Item.class, "item");
        assertEquals(0, server.getRequestCount());
        server.enqueue(new MockResponse().setBody("{\"name\":\"n\"}"));
        stream.test().assertValueCount(1).assertComplete();

        server.enqueue(new MockResponse().setResponseCode(500));
        client.getObservable("x").test().assertError(NetworkException.class).assertNotComplete();

        // Disposed before the request ends: the JSON POST variant hands its error to no one.
        List<Throwable> undelivered = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(undelivered::add);
        try {
            server.enqueue(new MockResponse().setResponseCode(500));
            client.requestObservable(new ResponseType<JSONObject>() {}, "x", null, null, new JSONObject())
                    .test(true).assertNoValues().assertNoErrors();
            assertTrue(undelivered.isEmpty());
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void protoBufAdRequestReturnsAds() throws Exception {
        server.enqueue(proto(TapAdResp.AdResponse.newBuilder().setRequestId("r1")
                .addAd(TapAdResp.AdInfo.newBuilder().setAdId(7))));
        TapAdResp.AdResponse response = client.postWithProtoBuf("ad", null, null, adRequest());
        assertEquals(7, response.getAd(0).getAdId());
        RecordedRequest request = server.takeRequest();
        assertEquals("application/x-protobuf", request.getHeader("Content-Type"));
        assertEquals(adRequest(), TapAdReq.AdRequest2.parseFrom(request.getBody().readByteArray()));
    }

    @Test
    public void protoBufAdRequestMapsFailures() throws Exception {
        server.enqueue(proto(TapAdResp.AdResponse.newBuilder().setCode(40).setUuid("u").setRequestId("r")));
        NetworkException serverCode = protoFailure(NetworkException.class);
        assertEquals(40, serverCode.code);
        assertEquals("未获取到广告素材:未知错误", serverCode.getMessage());
        assertEquals("u", serverCode.trackBackData.uuid);
        assertEquals(42, serverCode.trackBackData.adId);

        server.enqueue(proto(TapAdResp.AdResponse.newBuilder().setMsg("bad slot")));
        NetworkException message = protoFailure(NetworkException.class);
        assertEquals(ErrorCodeEnum.COMMON_PARAM_INTERERROR.getCode(), message.code);
        assertEquals("bad slot", message.getMessage());

        server.enqueue(proto(TapAdResp.AdResponse.newBuilder().setUuid("u2").setRequestId("r2")));
        AdException noAds = protoFailure(AdException.class);
        assertEquals(ErrorCodeEnum.COMMON_UNKOWN_ERROR.getCode(), noAds.code);
        assertEquals("r2", noAds.requestId);

        server.enqueue(new MockResponse().setBody("\u0008\u0080"));
        NetworkException unparsable = protoFailure(NetworkException.class);
        assertEquals(ErrorCodeEnum.COMMON_NET_ERROR.getCode(), unparsable.code);
        assertEquals(42, unparsable.trackBackData.adId);

        server.enqueue(proto(TapAdResp.AdResponse.newBuilder().setCode(40)));
        client.postWithProtoBufObservable("ad", null, null, adRequest()).test()
                .assertError(NetworkException.class).assertNotComplete();
    }

    @Test
    public void postBytesReturnsStatus() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(204));
        Map<String, String> query = Collections.singletonMap("k", "v");
        assertEquals(204, client.postBytes("track", query, Collections.singletonMap("X-Key", "v"), new byte[]{1, 2}));
        RecordedRequest request = server.takeRequest();
        assertEquals("/track?k=v", request.getPath());
        assertEquals("application/x-protobuf", request.getHeader("Content-Type"));
        assertEquals(2, request.getBodySize());
    }

    @Test
    public void postBytesReleasesTheConnection() throws Exception {
        OkHttpClient http = new OkHttpClient();
        server.enqueue(new MockResponse().setBody("ignored"));
        assertEquals(200, client(server.url("/").toString(), http).postBytes("track", null, null, new byte[]{1}));
        assertEquals(1, http.connectionPool().idleConnectionCount());
    }

    private <E extends RuntimeException> E protoFailure(Class<E> type) {
        try {
            client.postWithProtoBuf("ad", null, null, adRequest());
        } catch (RuntimeException e) {
            assertEquals(type, e.getClass());
            return type.cast(e);
        }
        throw new AssertionError("no failure");
    }

    private static TapAdReq.AdRequest2 adRequest() {
        return TapAdReq.AdRequest2.newBuilder().setRequestId("req")
                .addItem(TapAdReq.AdRequestItem.newBuilder().setAdId(42)).build();
    }

    private static MockResponse proto(TapAdResp.AdResponse.Builder response) {
        return new MockResponse().setBody(new Buffer().write(response.build().toByteArray()));
    }

    private static ApiClient client(String baseUrl, OkHttpClient http) {
        return new ApiClient.Builder().setBaseUrl(baseUrl).setUserAgentSuffix("S").setHttpClient(http).build();
    }

    static class Item {
        final String name;

        Item(JSONObject o) throws JSONException {
            name = o.getString("name");
        }
    }
}
