/*
 * Sends blocking GET and POST requests and reports every outcome as an HttpResult instead of
 * throwing. The static block creates one shared OkHttpClient. When that client exists, execute and
 * post build an OkHttp Request and run it on a client derived by buildClient. Otherwise they fall
 * back to HttpURLConnection through openConnection, createConnection and applyConfig. Callers get
 * a RequestBuilder from newRequest, set url and params, then call execute for GET or post for
 * POST; a system proxy that Android reports is applied on both paths.
 */
package com.beldedor.dailygames.ext;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.beldedor.dailygames.network.NetworkUtils;
import com.beldedor.dailygames.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * HTTP请求工具
 */
public final class HttpUtils {

    private static final String TAG = HttpUtils.class.getSimpleName();

    /**
     * Starts as null, and in that case applyConfig sets no User-Agent on the HttpURLConnection
     * path.
     */
    private static String userAgent = null;
    /**
     * Shared by every builder. It stays null only when construction throws in the static block,
     * and that null is what selects the HttpURLConnection fallback in execute and post.
     */
    private static OkHttpClient okHttpClient;

    static {
        try {
            okHttpClient = new OkHttpClient();
        } catch (Throwable ignored) {
            // ignored
        }
        if (okHttpClient != null) {
            Log.i(TAG, "Found OK HTTP, using OK HTTP for HTTP get/post....");
        }
    }

    /**
     * A status code plus body text. On the HttpURLConnection path, a non-200 code carries a code
     * and message summary as its body, and -1 means the request failed before any status was read.
     * The OkHttp path uses -999 for every failure.
     */
    public static class HttpResult {
        public int code;
        public String body;

        public HttpResult(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * Mutable configuration for one request; its fields are read when execute or post runs, not
     * when they are set.
     */
    public static class RequestBuilder {
        /**
         * URL
         */
        private String url;
        /**
         * 是否Form编码
         */
        private boolean formEncoded;
        /**
         * 连接超时
         */
        private int connectTimeout = 0;
        /**
         * READ超时
         */
        private int readTimeout = 0;
        /**
         * 请求参数
         */
        private Map<String, String> params = Collections.emptyMap();
        /**
         * HEADERS
         */
        private Map<String, String> headers = Collections.emptyMap();
        /**
         * 可选context，来获取network
         */
        private Context context;

        /**
         * Package-private, so code outside this package gets builders through newRequest.
         */
        RequestBuilder() {

        }

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * 设置请求参数
         *
         * @param params
         * @return the request builder
         */
        public RequestBuilder setParams(Map<String, String> params) {
            return setParams(false, params);
        }


        /**
         * The map is kept by reference, not copied. With encoded true, each value is replaced in
         * place by StringUtils.urlEncode of itself, so the map must be mutable and the caller sees
         * the change.
         */
        public RequestBuilder setParams(boolean encoded, Map<String, String> params) {
            this.params = params;
            if (encoded) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    entry.setValue(StringUtils.urlEncode(entry.getValue()));
                }
            }
            return this;
        }

        /**
         * For anything but POST the params are appended to url as a query string for this
         * connection, leaving url as set; POST leaves them for the body.
         */
        public HttpURLConnection openConnection(String method) throws IOException {
            String requestUrl = url;
            if (!params.isEmpty()) {
                if ( !method.equals(POST)) {
                    requestUrl = HttpUtils.buildUrl(url, params);
                }
            }
            HttpURLConnection connection = createConnection(requestUrl);
            connection.setRequestMethod(method);
            // Output is enabled only for POST, which the getOutputStream call in post needs; other
            // methods keep the connection's default.
            switch (method) {
                case GET:
                    connection.setDoOutput(false);
                    break;
                case HEAD:
                    connection.setDoOutput(false);
                    break;
                case POST:
                    connection.setDoOutput(true);
                    break;
            }
            return connection;
        }

        public HttpResult execute() {
            if (okHttpClient != null) {
                // On this path the request is built by buildRequest and sent through a client from
                // buildClient, so applyConfig and its pseudo-headers are not used.
                return executeOkHttp(buildGetRequest());
            }

            HttpURLConnection connection = null;
            InputStream inputStream = null;
            int statusCode = -1;

            try {
                connection = openConnection(GET);
                // getResponseCode sends the request. If it throws, statusCode stays -1 and the
                // catch reports that value.
                statusCode = connection.getResponseCode();
                // Only 200 gets its body read; any other code, other 2xx codes included, returns
                // the summary built below.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Response code: ");
                    sb.append(statusCode);
                    sb.append(", message: ");
                    sb.append(connection.getResponseMessage());
                    return new HttpResult(statusCode, sb.toString());
                }

                // Because of the 200 check above, this always picks getInputStream here.
                inputStream = getResponseStream(connection, statusCode);
                // A hook that runs after a successful status and before the body is read; it does
                // nothing here, so a subclass can override it.
                onConnected();
                String body = IoUtils.readToString(inputStream);
                return new HttpResult(statusCode, body);

            } catch (Throwable e) {
                // Any Throwable, an I/O timeout included, becomes a result whose body is the
                // exception message, and that message may be null.
                return new HttpResult(statusCode, e.getMessage());

            } finally {
                // The stream is closed and the connection disconnected on every exit, including
                // the early non-200 return.
                IoUtils.closeQuietly(inputStream);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        public HttpResult post() {
            if (okHttpClient != null) {
                return executeOkHttp(buildRequest(POST));
            }

            HttpURLConnection connection = null;
            OutputStream outputStream = null;
            InputStream inputStream = null;
            int statusCode = -1;

            try {
                connection = openConnection(POST);

                // The body is the same key=value&key=value text that toQueryString builds for GET
                // urls, turned into bytes with the platform default charset.
                byte[] postBody = HttpUtils.toQueryString(params).getBytes();
                if (formEncoded) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Content-Length", String.valueOf(postBody.length));
                }
                outputStream = connection.getOutputStream();
                outputStream.write(postBody);
                outputStream.flush();

                // The body must be fully written before getResponseCode, which completes the
                // request.
                statusCode = connection.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Response code: ");
                    sb.append(statusCode);
                    sb.append(", message: ");
                    sb.append(connection.getResponseMessage());
                    return new HttpResult(statusCode, sb.toString());
                }

                inputStream = getResponseStream(connection, statusCode);
                onConnected();
                String body = IoUtils.readToString(inputStream);
                return new HttpResult(statusCode, body);

            } catch (Throwable e) {
                return new HttpResult(statusCode, e.getMessage());
            } finally {
                IoUtils.closeQuietly(inputStream);
                IoUtils.closeQuietly(outputStream);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        public void onConnected() {
        }

        public Request buildGetRequest() {
            return buildRequest(GET);
        }


        /**
         * POST carries params in a form body; other methods carry them in the request's url, and
         * url stays as set.
         */
        public Request buildRequest(String method) {
            Request.Builder rb = new Request.Builder();
            if (POST == method) {
                rb.url(url).post(HttpUtils.buildFormBody(params));
            } else {
                String requestUrl = url;
                if (!params.isEmpty()) {
                    requestUrl = HttpUtils.buildUrl(url, params);
                }

                rb.url(requestUrl);
                if (HEAD == method) {
                    rb.head();
                }
            }
            addHeaders(rb);
            return rb.build();
        }


        /**
         * okHttpClient is reused as is when this builder's timeouts are both unset (0) or equal its connect
         * and read timeouts; otherwise a copy is derived via newBuilder() with both timeouts in milliseconds.
         * A system proxy, when found, derives one more copy.
         */
        public OkHttpClient buildClient() {
            OkHttpClient oc;

            // Example: with connectTimeout 5000 and readTimeout 0, a new client is built whose
            // read timeout is 0, which OkHttp treats as no timeout.
            if ((connectTimeout == 0 && readTimeout == 0)
                    || (connectTimeout == okHttpClient.connectTimeoutMillis() && readTimeout == okHttpClient.readTimeoutMillis())) {
                oc = okHttpClient;
            } else {
                oc = okHttpClient.newBuilder()
                    .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .build();
            }

            Proxy proxy = getProxy();
            if (proxy != null) {
                oc = oc.newBuilder()
                    .proxy(proxy)
                    .build();
            }

            return oc;
        }

        /**
         * Uses addHeader, so a name already on the builder gains a second value instead of being
         * replaced.
         */
        private void addHeaders(Request.Builder rb) {
            if (!headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    rb.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }


        @NonNull
        private HttpResult executeOkHttp(Request request) {
            try {
                Response response = executeCall(request);
                // string() reads the whole body and closes it. Non-2xx codes come back with their
                // real body, unlike on the HttpURLConnection path.
                return new HttpResult(response.code(), response.body().string());

            } catch (Throwable t) {
                // Every OkHttp failure, whether from the network, the proxy or reading the body,
                // maps to the fixed code -999 and this fixed message.
                return new HttpResult(-999, "OkHttp failure");
            }
        }

        private Response executeCall(Request request) throws IOException {
            // A client is derived for each call, so the timeouts and proxy follow the builder's
            // state at that moment.
            OkHttpClient client = buildClient();
            return client.newCall(request).execute();
        }

        private InputStream getResponseStream(HttpURLConnection connection, int statusCode)
            throws IOException {
            // Codes of 400 and above keep their body on the error stream, and getInputStream would
            // throw for them.
            return statusCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream()
                : connection.getInputStream();
        }

        private HttpURLConnection createConnection(String url) throws IOException {
            HttpURLConnection connection = null;
            URL parsedUrl = new URL(url);
            // Without a context the connection opens directly. With one, a proxy is tried only
            // when NetworkUtils.isWifi is true, and a null proxy connection falls back to a direct
            // one.
            if (context != null) {
                if (NetworkUtils.isWifi(NetworkUtils.getActiveNetworkInfo(context))) {
                    connection = createProxyConnection(url);
                }
                if (connection == null) {
                    connection = (HttpURLConnection) parsedUrl.openConnection();
                }
            } else {
                connection = (HttpURLConnection) parsedUrl.openConnection();
            }
            applyConfig(connection);
            return connection;
        }

        private HttpURLConnection createProxyConnection(String url) {
            HttpURLConnection connection = null;
            URL parsedUrl;
            try {
                parsedUrl = new URL(url);
            } catch (MalformedURLException e) {
                return connection;
            }
            Proxy proxy = lookupProxy(parsedUrl);
            if (proxy != null) {
                try {
                    connection = (HttpURLConnection) parsedUrl.openConnection(proxy);
                } catch (Throwable e) {
                    connection = null;
                }
            }
            return connection;
        }

        private Proxy getProxy() {
            Proxy proxy = null;
            URL parsedUrl;
            try {
                parsedUrl = new URL(url);
            } catch (MalformedURLException e) {
                return proxy;
            }
            proxy = lookupProxy(parsedUrl);
            return proxy;
        }

        private Proxy lookupProxy(URL parsedUrl) {
            String proxyHost = android.net.Proxy.getDefaultHost();
            int proxyPort = android.net.Proxy.getDefaultPort();
            // Android reports no configured proxy as port -1 or an empty host.
            if (-1 == proxyPort || TextUtils.isEmpty(proxyHost)) {
                return null; // no proxy
            }
            Proxy proxy = null;
            try {
                // Proxy.Type has only DIRECT, HTTP and SOCKS. So http maps to HTTP, while https
                // makes valueOf throw and no proxy is used.
                Proxy.Type proxyType = Proxy.Type.valueOf(parsedUrl.getProtocol().toUpperCase());
                proxy = new Proxy(proxyType, new InetSocketAddress(proxyHost, proxyPort));
            } catch (Throwable e) {
                proxy = null;
            }
            return proxy;
        }

        private void applyConfig(HttpURLConnection connection) {
            // Negative timeouts are clamped to 0, which HttpURLConnection treats as no timeout,
            // because setConnectTimeout throws on a negative value.
            connection.setConnectTimeout(Math.max(connectTimeout, 0));
            connection.setReadTimeout(Math.max(readTimeout, 0));

            if (!headers.containsKey("User-Agent") && !TextUtils.isEmpty(userAgent)) {
                connection.setRequestProperty("User-Agent", userAgent);
            }

            if (!headers.isEmpty()) {
                // ChunkedStreamingMode, UseCaches and InstanceFollowRedirects are removed from
                // headers before the rest are sent. They configure the connection instead of going
                // out as headers, and removing them changes the builder's map.
                String chunkedMode = headers.remove("ChunkedStreamingMode");
                if (chunkedMode != null) {
                    connection.setChunkedStreamingMode(Integer.parseInt(chunkedMode));
                } else {
                    // Example: when any header is set but there is no ChunkedStreamingMode entry,
                    // the body streams in 1024-byte chunks. A value that cannot be parsed throws
                    // NumberFormatException.
                    connection.setChunkedStreamingMode(1024);
                }

                String useCache = headers.remove("UseCaches");
                if (useCache != null) {
                    connection.setUseCaches(Boolean.parseBoolean(useCache));
                } else {
                    connection.setUseCaches(connection.getDefaultUseCaches());
                }

                String followRedirects = headers.remove("InstanceFollowRedirects");
                if (followRedirects != null) {
                    connection.setInstanceFollowRedirects(Boolean.parseBoolean(followRedirects));
                } else {
                    connection.setInstanceFollowRedirects(true);
                }

                if (!headers.isEmpty()) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
            }
        }

    }

    public static RequestBuilder newRequest() {
        return new RequestBuilder();
    }


    /**
     * HTTP请求方法
     */
    private static final String GET = "GET";
    private static final String HEAD = "HEAD";
    private static final String POST = "POST";

    public static String buildUrl(String url, Map<String, String> params) {
        String queryString = toQueryString(params);
        if (!TextUtils.isEmpty(queryString)) {
            url = url + "?" + queryString;
        }
        return url;
    }

    @NonNull
    public static FormBody buildFormBody(Map<String, String> params) {
        FormBody.Builder b = new FormBody.Builder();
        // Null keys are skipped and null values are sent as empty strings, matching toQueryString;
        // FormBody.Builder.add url-encodes each pair.
        for (Map.Entry<String, String> e : params.entrySet()) {
            String key = e.getKey();
            if (key == null) continue;
            String value = e.getValue();
            if (value == null) value = "";
            b.add(key, value);
        }
        return b.build();
    }

    static String toQueryString(Map<String, String> queryParams) {
        if (queryParams == null || queryParams.size() == 0) {
            return "";
        }

        StringBuilder result = new StringBuilder();

        // Tracks the first non-null key so that & goes only between pairs; skipped null keys never
        // leave a stray separator.
        boolean isFirst = true;
        for (Map.Entry<String, String> param : queryParams.entrySet()) {
            String key = param.getKey();
            if (key == null) {
                continue;
            }

            if (!isFirst) {
                result.append('&');
            } else {
                isFirst = false;
            }

            String value = param.getValue();
            if (value == null) {
                value = "";
            }
            // Keys and values are appended verbatim, so any encoding must already be done, for
            // example with setParams(true, params).
            result.append(key).append('=').append(value);
        }
        return result.toString();
    }

}
