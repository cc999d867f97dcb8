/*
 * Wraps one OkHttpClient and a base URL to send blocking HTTP calls, plus RxJava Observable
 * wrappers that run those calls on subscription. Text requests all funnel into execute, which
 * joins base URL, path and query parameters, copies headers, works out a User-Agent and returns
 * the body as a string or throws NetworkException. The request overloads then parse that string
 * with ResponseParser into a ResponseType or a Class. Ad requests take a separate path:
 * postWithProtoBuf posts a protobuf AdRequest2, parses an AdResponse, and turns server error
 * codes, messages or empty ad lists into exceptions. Instances are immutable and come only from
 * Builder.
 */
package com.tapsdk.tapad.internal.network;

import android.text.TextUtils;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.exceptions.AdException;
import com.tapsdk.tapad.internal.config.RemoteConfig;
import com.tapsdk.tapad.internal.network.exception.NetworkException;
import com.tapsdk.tapad.internal.network.util.ResponseParser;
import com.tapsdk.tapad.internal.network.util.ResponseType;
import com.tapsdk.tapad.internal.network.util.UrlBuilder;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.internal.utils.UserAgentProvider;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.TrackBackData;

import java.io.IOException;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 网络访问
 * </pre>
 */
public class ApiClient {
    /**
     * Joined by plain string concatenation with each path in execute, postBytes and
     * postWithProtoBuf, so any separating slash must come from one side or the other.
     */
    private final String baseUrl;
    /**
     * Appended after a single space to the User-Agent in execute; the protobuf path does not use
     * it.
     */
    private final String userAgentSuffix;

    /**
     * Every call goes through execute() on this client, so timeouts, interceptors and connection
     * pooling come from however it was configured.
     */
    private final OkHttpClient httpClient;

    /**
     * Private so that Builder.build, with its baseUrl check, is the only way to create an
     * instance.
     */
    private ApiClient(final Builder builder) {
        this.baseUrl = builder.baseUrl;
        this.userAgentSuffix = builder.userAgentSuffix;
        this.httpClient = builder.httpClient;
    }

    /**
     * Returns only the HTTP status code. The response body is not read, and the response is
     * closed.
     */
    public int postBytes(final String path, final Map<String, String> queryParams, final Map<String, String> headers, final byte[] bytes) throws IOException {
        // Same URL building as execute: UrlBuilder adds queryParams to base URL plus path.
        String urlStr = UrlBuilder.build(baseUrl + path, queryParams);

        Request.Builder reqBuilder = new Request.Builder().url(urlStr);
        // A null headers map means no extra headers are sent.
        if (null != headers) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                reqBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        // A null array sends a POST with no body; otherwise the bytes go out as
        // application/x-protobuf.
        RequestBody body = bytes == null ? null : RequestBody.create(MediaType.parse("application/x-protobuf"), bytes);
        reqBuilder.method("POST", body);

        Request request = reqBuilder.build();
        // try-with-resources closes the response and releases the connection even though the body
        // is never read.
        try (Response response = httpClient.newCall(request).execute()) {
            return response.code();
        }
    }

    /**
     * Blocking call that returns the parsed AdResponse, or null if the HTTP response has no body.
     * The HTTP status is not checked; only the protobuf fields decide success. Example: code 0,
     * empty msg and 2 ads returns the response; code 0, empty msg and 0 ads throws AdException;
     * code 5 throws NetworkException with code 5.
     */
    public TapAdResp.AdResponse postWithProtoBuf(
            final String path,
            final Map<String, String> queryParams,
            final Map<String, String> headers,
            final TapAdReq.AdRequest2 request) {
        TapADLogger.d("FeedAd start call postWithProtoBuff requestId:"+request.getRequestId());
        // The request is serialized before the URL and headers are built, so its bytes are fixed
        // for this call.
        byte[] bytes = request.toByteArray();
        /* 默认值填充 */
        long adId = getFirstAdId(request);


        String urlStr = UrlBuilder.build(baseUrl + path, queryParams);
        // Unlike execute, this uses the base-URL-specific agent from UserAgentProvider and adds no
        // suffix.
        String ua = UserAgentProvider.getInstance().getUserAgent(baseUrl);

        Request.Builder reqBuilder = new Request.Builder().url(urlStr);
        if (null != headers) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                reqBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        // The header is only added when the provider returns a non-empty string, so otherwise the
        // client's default agent applies.
        if (!TextUtils.isEmpty(ua)) {
            reqBuilder.addHeader("User-Agent", ua);
        }

        if (bytes == null) {
            reqBuilder.method("POST", null);
        } else {
            RequestBody body = RequestBody.create(MediaType.parse("application/x-protobuf"), bytes);
            reqBuilder.method("POST", body);
        }
        // Stays null when the body is absent, which skips every check below and makes the method
        // return null.
        TapAdResp.AdResponse adResp = null;
        try{
            TapADLogger.d("ApiClient start call postWithProtoBuff requestId:"+request.getRequestId());
            // Synchronous, so this blocks the calling thread; postWithProtoBufObservable moves it
            // onto whatever thread subscribes.
            Response response = httpClient.newCall(reqBuilder.build()).execute();
            if (response.body() != null) {
                // parseFrom reads the whole body. A malformed body throws
                // InvalidProtocolBufferException, an IOException subclass, so it is reported below
                // as a network error too.
                adResp = TapAdResp.AdResponse.parseFrom(response.body().bytes());
                TapADLogger.d("ApiClient start hasResponse requestId:"+request.getRequestId());
            }
        }catch (IOException e) {
            TapADLogger.d("ApiClient postWithProtoBuff exception requestId:"+request.getRequestId()+",cause:"+e.getCause()+",message:"+e.getMessage());
            // No response was parsed, so request id and uuid are empty; adId is the first item's
            // ad id, or -1.
            throw new NetworkException(ErrorCodeEnum.COMMON_NET_ERROR.getCode(),
                    e.getMessage(), ErrorCodeEnum.COMMON_NET_ERROR.getDesc(),
                    new TrackBackData("", "", adId));
        }
        /* 调用成功，解析返回值具体错误码 */
        TapADLogger.d("ApiClient postWithProtoBuff preGet adResp requestId:"+request.getRequestId());
        // Checked in a fixed order: a non-zero code first, then a message with code 0, then an
        // empty ad list.
        if (adResp != null) {
            TapADLogger.d("ApiClient postWithProtoBuff get adResp not null requestId:" + request.getRequestId() );
            // The server's own code becomes the exception code, and the message serves as both
            // message and description.
            if (adResp.getCode() != 0) {
                String errorMsg = TextUtils.isEmpty(adResp.getMsg()) ? "未获取到广告素材:未知错误" : adResp.getMsg();
                TapADLogger.d("ApiClient postWithProtoBuff get code <> 0 requestId:"+request.getRequestId()+",code:"+adResp.getCode()+",uuid:"+adResp.getUuid()+",request_id:"+adResp.getRequestId());
                throw new NetworkException(adResp.getCode(),
                        errorMsg, errorMsg,
                        new TrackBackData(adResp.getRequestId(), adResp.getUuid(), adId));
            } else {
                TapADLogger.d("ApiClient postWithProtoBuff get response code is 0 requestId:"+request.getRequestId());
                // A message with code 0 is still treated as a failure and is reported under
                // COMMON_PARAM_INTERERROR.
                if (!TextUtils.isEmpty(adResp.getMsg())) {
                    TapADLogger.d("ApiClient postWithProtoBuff get response adResp msg is not null:"+request.getRequestId()+",msg:"+adResp.getMsg() );
                    throw new NetworkException(ErrorCodeEnum.COMMON_PARAM_INTERERROR.getCode(),
                            adResp.getMsg(), adResp.getMsg(),
                            new TrackBackData(adResp.getRequestId(), adResp.getUuid(), adId));
                } else if (adResp.getAdCount() < 1) {
                    TapADLogger.d("ApiClient postWithProtoBuff get response ad count is 0 requestId:"+request.getRequestId());
                    // This case raises AdException, not NetworkException, and carries the response
                    // uuid and request id directly.
                    throw new AdException(ErrorCodeEnum.COMMON_UNKOWN_ERROR.getCode(),
                            ErrorCodeEnum.COMMON_UNKOWN_ERROR.getDesc(),
                            adResp.getUuid(), adResp.getRequestId());
                }
            }
        }
        return adResp;
    }

    /**
     * Only the first item is examined. Example: items with ad ids 42 and 7 give 42, no items give
     * -1, and a first ad id of -5 also gives -1.
     */
    private long getFirstAdId(TapAdReq.AdRequest2 adRequest){
        long adId = -1;
        int count = adRequest.getItemCount();
        if(count > 0){
            TapAdReq.AdRequestItem item = adRequest.getItem(0);
            if(item.getAdId() >= 0){
                adId = item.getAdId();
            }
        }
        return adId;
    }


    /**
     * The ResponseType overloads without a JSON body add null params and headers until they reach
     * the four-argument form, which issues a GET.
     */
    public <T> Observable requestObservable(final ResponseType<T> respType, final String path) {
        return requestObservable(respType, path, (Map<String, String>) null);
    }

    public <T> T request(final ResponseType<T> respType, final String path) throws JSONException {
        return request(respType, path, (Map<String, String>) null);
    }

    public <T> Observable requestObservable(final ResponseType<T> respType, final String path, final Map<String, String> params) {
        return requestObservable(respType, path, params, null);
    }

    public <T> T request(final ResponseType<T> respType, final String path, final Map<String, String> params) throws JSONException {
        return request(respType, path, params, null);
    }

    /**
     * Nothing is sent until subscription; then the GET runs synchronously and its single parsed
     * bean is emitted. Errors, including Error subclasses, are passed to onError instead of being
     * thrown from subscribe.
     */
    public <T> Observable requestObservable(final ResponseType<T> respType, final String path, final Map<String, String> params, final Map<String, String> headers) {
        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {
                try {
                    T responseBean = request(respType, path, params, headers);
                    emitter.onNext(responseBean);
                } catch (Exception | Error e) {
                    emitter.onError(e);
                } finally {
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * JSONException from ResponseParser propagates to the caller; HTTP failures arrive as
     * NetworkException from execute.
     */
    public <T> T request(final ResponseType<T> respType, final String path, final Map<String, String> params, final Map<String, String> headers) throws JSONException {
        String json = get(path, params, headers);
        return ResponseParser.parse(json, respType);
    }

    /**
     * The POST counterpart. It checks isDisposed before each terminal signal, so a subscriber that
     * has already disposed gets no error or completion.
     */
    public <T> Observable requestObservable(final ResponseType<T> respType, final String path, final Map<String, String> params, final Map<String, String> headers, final JSONObject jsonObject) {
        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {
                try {
                    T responseBean = request(respType, path, params, headers, jsonObject);
                    emitter.onNext(responseBean);
                } catch (Exception | Error e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                } finally {
                    if (!emitter.isDisposed()) {
                        emitter.onComplete();
                    }
                }
            }
        });
    }

    /**
     * The JSONObject becomes the body via toString and is sent with the caller's Content-Type, or
     * application/json if none is given.
     */
    public <T> T request(final ResponseType<T> respType, final String path, final Map<String, String> params, final Map<String, String> headers, final JSONObject jsonObject) throws JSONException {
        String json = post(path, params, headers, jsonObject);
        return ResponseParser.parse(json, respType);
    }

    /**
     * Sends a POST with no query parameters or extra headers.
     */
    public <T> Observable requestObservable(final ResponseType<T> respType, final String path, final JSONObject jsonObject) {
        return requestObservable(respType, path, null, null, jsonObject);
    }

    public <T> T request(final ResponseType<T> respType, final String path, final JSONObject jsonObject) throws JSONException {
        return request(respType, path, null, null, jsonObject);
    }

    /**
     * The Class-based overloads mirror the ResponseType ones: forms without a JSONObject GET, and
     * forms with one POST.
     */
    public <T> Observable requestObservable(final Class<T> cls, final String path) {
        return requestObservable(cls, path, null);
    }

    public <T> Observable requestObservable(final Class<T> cls, final String path, final Map<String, String> params) {
        return requestObservable(cls, path, params, null);
    }

    public <T> T request(final Class<T> cls, final String path, final Map<String, String> params) throws JSONException {
        return request(cls, path, params, null);
    }

    /**
     * Same emit-once wrapper as the ResponseType version, around the Class-based GET.
     */
    public <T> Observable requestObservable(final Class<T> cls, final String path, final Map<String, String> params, final Map<String, String> headers) {
        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {
                try {
                    T responseBean = request(cls, path, params, headers);
                    emitter.onNext(responseBean);
                } catch (Exception | Error e) {
                    emitter.onError(e);
                } finally {
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * GET, then ResponseParser maps the JSON string onto cls.
     */
    public <T> T request(final Class<T> cls, final String path, final Map<String, String> params, final Map<String, String> headers) throws JSONException {
        String json = get(path, params, headers);
        return ResponseParser.parse(json, cls);
    }

    /**
     * Wraps the Class-based POST; unlike the ResponseType POST wrapper, it does not check
     * isDisposed.
     */
    public <T> Observable requestObservable(final Class<T> cls, final String path, final Map<String, String> params, final Map<String, String> headers, final JSONObject jsonObject) {
        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {
                try {
                    T responseBean = request(cls, path, params, headers, jsonObject);
                    emitter.onNext(responseBean);
                } catch (Exception | Error e) {
                    emitter.onError(e);
                } finally {
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * POST of the JSONObject, then parsing into cls.
     */
    public <T> T request(final Class<T> cls, final String path, final Map<String, String> params, final Map<String, String> headers, final JSONObject jsonObject) throws JSONException {
        String json = post(path, params, headers, jsonObject);
        return ResponseParser.parse(json, cls);
    }

    public <T> T request(final Class<T> cls, final String path, final JSONObject jsonObject) throws JSONException {
        return request(cls, path, null, null, jsonObject);
    }

    /**
     * The getObservable overloads emit the raw body string unparsed, and an empty string for
     * octet-stream responses.
     */
    public Observable getObservable(final String path) {
        return getObservable(path, null);
    }

    public String get(final String path) {
        return get(path, null);
    }

    public Observable getObservable(final String path, final Map<String, String> params) {
        return getObservable(path, params, null);
    }

    /**
     * The GET runs only on subscription and emits exactly one string on success.
     */
    public Observable getObservable(final String path, final Map<String, String> params, final Map<String, String> headers) {
        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {
                try {
                    String response = get(path, params, headers);
                    emitter.onNext(response);
                } catch (Exception | Error e) {
                    emitter.onError(e);
                } finally {
                    emitter.onComplete();
                }
            }
        });
    }

    public String get(final String path, final Map<String, String> params) {
        return get(path, params, null);
    }

    /**
     * Passing null content makes execute build a bodyless request, which OkHttp requires for GET.
     */
    public String get(final String path, final Map<String, String> params, final Map<String, String> headers) {
        return execute(path, params, headers, "GET", null);
    }

    /**
     * The string goes out as-is, and the media type is taken from the caller's Content-Type header
     * if present.
     */
    public String post(final String path, final Map<String, String> params, final Map<String, String> headers, String body) {
        return execute(path, params, headers, "POST", body);
    }

    /**
     * Sends the request and returns the response body as text.
     */
    private String execute(final String path, final Map<String, String> params, final Map<String, String> headers, final String method, final String content) {
        // Query parameters are encoded by UrlBuilder onto base URL plus path.
        String urlStr = UrlBuilder.build(baseUrl + path, params);

        Request.Builder reqBuilder = new Request.Builder().url(urlStr);
        // A caller's User-Agent is held back here instead of being added directly, so it can be
        // merged with the provider value and suffix below.
        String ua = "";
        if (null != headers) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Exact, case-sensitive key match; a key spelled "user-agent" is sent as an
                // ordinary header.
                if (entry.getKey().equals("User-Agent")) {
                    ua = entry.getValue();
                } else {
                    reqBuilder.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }
        // When non-empty, the provider's agent takes priority over the caller's in both branches
        // below.
        String appendedUa = UserAgentProvider.getInstance().getUserAgent();
        /* 浏览器UA模式下，仅在域名校验通过时追加后缀 */
        if (RemoteConfig.getInstance().get("browser_ua_enable", Integer.class, -1) == 1){
            if (null != appendedUa && appendedUa.length() > 0) {
                if (UserAgentProvider.getInstance().isOwnHost(urlStr)) {
                    ua = appendedUa + " " + userAgentSuffix;
                } else {
                    ua = appendedUa;
                }
            } else {
                // With no provider agent, the caller's agent is used, and it gets the suffix only
                // for an own host.
                if (null != ua && ua.length() > 0) {
                    if (UserAgentProvider.getInstance().isOwnHost(urlStr)) {
                        ua += " " + userAgentSuffix;
                    }
                } else {
                    // Also turns a null caller value into an empty string, so the length check
                    // below cannot fail.
                    ua = "";
                }
            }
        } else {
            // With the flag off, the suffix is appended whatever the host. Example: provider "A",
            // suffix "S" gives "A S"; no provider but caller "C" gives "C S".
            if (null != appendedUa && appendedUa.length() > 0) {
                ua = appendedUa + " " + userAgentSuffix;
            } else {
                if (null != ua && ua.length() > 0) {
                    ua += " " + userAgentSuffix;
                } else {
                    ua = "";
                }
            }
        }
        // An empty result adds no header, leaving OkHttp's default agent; removeHeader ensures at
        // most one User-Agent value.
        if (ua.length() > 0) {
            reqBuilder.removeHeader("User-Agent");
            reqBuilder.addHeader("User-Agent", ua);
        }
        if (content == null) {
            reqBuilder.method(method, null);
        } else {
            // A Content-Type from the caller sets the body's media type, and empty or absent falls
            // back to application/json. That header was also added as an ordinary header in the
            // loop above.
            String type = headers != null && headers.containsKey("Content-Type") && headers.get("Content-Type") != null ? headers.get("Content-Type") : null;
            RequestBody body = RequestBody.create(MediaType.parse(type != null && type.length() != 0 ? type : "application/json"), content);
            reqBuilder.method(method, body);
        }

        Response response = null;
        try {
            response = httpClient.newCall(reqBuilder.build()).execute();
            // A non-2xx status becomes a NetworkException carrying the status code, the reason
            // phrase and the body text, which may be empty.
            if (!response.isSuccessful()) {
                String errMsg = response.body() != null ? response.body().string() : "";
                throw new NetworkException(response.code(), response.message(), errMsg);
            }
            // The match is exact, so a value with parameters such as a charset would not count as
            // binary.
            String contentType = response.headers().get("Content-Type");
            /* 二进制内容不作为文本返回 */
            if ("application/octet-stream".equals(contentType)) {
                return "";
            }
            if (response.body() != null) {
                return response.body().string();
            }
            return "";
        } catch (Throwable e) {
            if (!(e instanceof NetworkException)) {
                throw new NetworkException(9999, e.getMessage(), "");
            } else {
                throw (NetworkException) e;
            }
        } finally {
            // Closing in finally releases the connection on every path, and an exception from
            // close is swallowed so it cannot replace the result or the original error.
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * jsonObject must be non-null, since it is serialized with toString before anything is sent.
     */
    public String post(final String path, final Map<String, String> params, final Map<String, String> headers, JSONObject jsonObject) {
        return execute(path, params, headers, "POST", jsonObject.toString());
    }

    /**
     * Shorthand with no query parameters and no extra headers.
     */
    public String post(final String path, JSONObject jsonObject) {
        return execute(path, null, null, "POST", jsonObject.toString());
    }

    /**
     * onComplete follows only a successful onNext. Failures go to onError only while the
     * subscriber is still attached, and anything onError itself throws is swallowed.
     */
    public Observable postWithProtoBufObservable(final String path, final Map<String, String> queryParams, final Map<String, String> headers, final TapAdReq.AdRequest2 request) {
        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {
                try {
                    emitter.onNext(postWithProtoBuf(path, queryParams, headers, request));
                    emitter.onComplete();
                } catch (Exception | Error e) {
                    try {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
    }

    /**
     * Fields left unset stay null; only baseUrl is checked in build.
     */
    public static class Builder {
        private String baseUrl;
        private String userAgentSuffix;
        private OkHttpClient httpClient;

        public Builder setBaseUrl(final String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setUserAgentSuffix(final String userAgentSuffix) {
            this.userAgentSuffix = userAgentSuffix;
            return this;
        }

        public Builder setHttpClient(final OkHttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public ApiClient build() {
            // Without a base URL, every path would be concatenated onto null, so construction
            // fails early instead.
            if (baseUrl == null) {
                throw new IllegalStateException("baseUrl required");
            }
            return new ApiClient(this);
        }
    }
}
