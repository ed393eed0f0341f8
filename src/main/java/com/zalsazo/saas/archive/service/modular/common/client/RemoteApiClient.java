/*
 * Sends JSON requests to a remote service and unwraps its code/msg/data reply into a Result. The
 * post and get helpers build a Jackson JavaType and pass it to invoke. invoke takes a token from
 * the AccessTokenManager, builds a signed URL through toUrl, calls the RestTemplate, and turns
 * failures into ServiceExceptions through ErrorMsg. On an HTTP 401 reply, or a reply whose code
 * equals INVALID_TOKEN, it clears the token and retries once on the same thread, tracked by a
 * ThreadLocal. Builder checks the credentials and base URL, works out the token endpoint and fills
 * in defaults.
 */
package com.zalsazo.saas.archive.service.modular.common.client;

import com.zalsazo.saas.archive.service.modular.common.client.exception.ErrorMsg;
import com.zalsazo.saas.archive.service.modular.common.client.exception.ServiceException;
import com.zalsazo.saas.archive.service.modular.common.client.result.Result;
import com.zalsazo.saas.archive.service.modular.common.client.token.AccessTokenCache;
import com.zalsazo.saas.archive.service.modular.common.client.token.AccessTokenManager;
import com.zalsazo.saas.archive.service.modular.common.client.util.SignUtil;
import com.zalsazo.saas.archive.service.modular.common.client.util.SslHttpRequestFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * 远程接口调用客户端
 *
 */
public class RemoteApiClient {

    private static final Logger log = LoggerFactory.getLogger(RemoteApiClient.class);
    /**
     * Token path added to the base URL when the builder gets no accessTokenUri.
     */
    private static final String DEFAULT_TOKEN_URI = "/archive-sys-management/oauth/token";

    private String clientId;
    private String clientSecret;
    private RestTemplate template;
    private AccessTokenManager manager;
    private ObjectMapper mapper;
    /**
     * Only whether a value is present is checked: present means this thread is already inside its
     * one token-refresh retry. So a second token failure raises INVALID_TOKEN instead of recursing
     * again.
     */
    private ThreadLocal<AtomicInteger> retryFlag = new ThreadLocal<>();
    /**
     * Base URL with no trailing slashes, put in front of relative URIs by toUrl; only the
     * six-argument constructor sets it.
     */
    private String baseUrl;

    RemoteApiClient(String clientId, String clientSecret, RestTemplate template, AccessTokenManager manager, ObjectMapper mapper) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.template = template;
        this.manager = manager;
        this.mapper = mapper;
    }

    RemoteApiClient(String clientId, String clientSecret, RestTemplate template, AccessTokenManager manager, ObjectMapper mapper, String baseUrl) {
        this(clientId, clientSecret, template, manager, mapper);
        this.baseUrl = Optional.ofNullable(baseUrl)
                .map(url -> {
                    while (url.length() > 0 && url.endsWith("/")) {
                        url = url.substring(0, url.length() - 1);
                    }
                    return url;
                })
                .orElse("");
    }

    public AccessTokenManager getManager() {
        return manager;
    }

    public String getAccessToken() {
        return manager.getAccessToken();
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    /**
     * The JavaType made from resultClass tells Jackson what to build from the reply's data node;
     * entity goes out as the JSON body and is also signed in toUrl.
     */
    public <T, E> Result<T> postForResult(String uri, Class<T> resultClass, E entity) throws ServiceException {
        return invoke(uri, HttpMethod.POST, mapper.getTypeFactory().constructType(resultClass), entity);
    }

    /**
     * Returns only data; the reply's msg is dropped.
     */
    public <T, E> T postForData(String uri, Class<T> resultClass, E entity) throws ServiceException {
        return postForResult(uri, resultClass, entity).getData();
    }

    /**
     * Wrapping the element class in List makes Jackson build a List of T rather than a list of
     * maps.
     */
    public <T, E> Result<List<T>> postForResultList(String uri, Class<T> resultClass, E entity) throws ServiceException {
        return invoke(uri, HttpMethod.POST, mapper.getTypeFactory().constructParametricType(List.class, resultClass), entity);
    }

    public <T, E> List<T> postForDataList(String uri, Class<T> resultClass, E entity) throws ServiceException {
        return postForResultList(uri, resultClass, entity).getData();
    }

    /**
     * GET sends a null entity, so toUrl signs no body.
     */
    public <T, E> Result<T> getForResult(String uri, Class<T> resultClass) throws ServiceException {
        return invoke(uri, HttpMethod.GET, mapper.getTypeFactory().constructType(resultClass), null);
    }

    public <T, E> T getForData(String uri, Class<T> resultClass) throws ServiceException {
        return getForResult(uri, resultClass).getData();
    }

    public <T, E> Result<List<T>> getForResultList(String uri, Class<T> resultClass) throws ServiceException {
        return invoke(uri, HttpMethod.GET, mapper.getTypeFactory().constructParametricType(List.class, resultClass), null);
    }

    public <T, E> List<T> getForDataList(String uri, Class<T> resultClass) throws ServiceException {
        return getForResultList(uri, resultClass).getData();
    }

    /**
     * Failures come out as ServiceExceptions, except a body that cannot be turned into JSON: toUrl
     * runs before the try block, so its RuntimeException reaches the caller as is.
     */
    public <T, E> Result<T> invoke(String uri, HttpMethod method, JavaType javaType, E entity) throws ServiceException {
        // Asked for on every attempt, so the retry after clearAccessToken goes back to the manager
        // for a token.
        String accessToken = manager.getAccessToken();
        // Rebuilt on each attempt, so the timestamp, token and sign all match the current call.
        String url = toUrl(uri, accessToken, entity, null);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        HttpEntity<E> requestEntity = new HttpEntity<>(entity, headers);
        String body = null;
        long timeMillis = 0;
        try {
            long startMillis = System.currentTimeMillis();
            log.trace("调用接口【{}】开始！", url);
            ResponseEntity<String> responseEntity = template.exchange(url, method, requestEntity, String.class);
            timeMillis = System.currentTimeMillis() - startMillis;
            log.debug("调用接口【{}】完成，耗时：{}毫秒，HTTP状态码：{}，结果：{}", url, timeMillis, responseEntity.getStatusCodeValue(), responseEntity.getBody());
            // A non-200 status that does carry a body goes on to have its reply parsed; only a
            // non-200 status with no body becomes UNKNOWN.
            if (responseEntity.getStatusCode() != HttpStatus.OK && !responseEntity.hasBody()) {
                log.error("调用接口【{}】失败，耗时：{}毫秒，HTTP状态码：{}", url, timeMillis, responseEntity.getStatusCodeValue());
                ErrorMsg.UNKNOWN.throwException();
            }
            body = responseEntity.getBody();
            if (body == null) {
                ErrorMsg.CLIENT_INVOKE_ERROR.throwException();
            }
            log.info("返回结果：{}", body);
        } catch (HttpClientErrorException.Unauthorized e) {
            // The first 401 finds no marker: it sets one, clears the token and calls invoke again.
            // The finally removes the marker whether the retry succeeds or throws. A 401 inside
            // that retry finds the marker and ends in INVALID_TOKEN.
            AtomicInteger flag = retryFlag.get();
            if (flag == null) {
                retryFlag.set(new AtomicInteger(1));
                log.warn("调用接口【{}】时Token失效，进行重试！", url);
                manager.clearAccessToken();
                try {
                    return invoke(uri, method, javaType, entity);
                } finally {
                    retryFlag.remove();
                }
            } else {
                retryFlag.remove();
                ErrorMsg.INVALID_TOKEN.throwException(e);
            }
        } catch (ServiceException e) {
            // Rethrown unchanged so errors raised above keep their own code instead of being
            // rewrapped as CLIENT_INVOKE_ERROR by the next catch.
            throw e;
        } catch (Exception e) {
            ErrorMsg.CLIENT_INVOKE_ERROR.throwException(e);
        }

        Result<T> result = null;
        try {
            // A reply with no code or no msg field makes node.get return null. The
            // NullPointerException that follows is caught below and reported as
            // RESPONSE_PARSE_ERROR.
            JsonNode node = mapper.readTree(body);
            int code = node.get("code").asInt();
            String msg = node.get("msg").asText();
            if (code != Result.CODE_SUCCESS) {
                // Same one-time retry as the 401 path, for a token error reported inside a 200
                // reply. Inside the retry the marker is present, so the code drops through to the
                // error below.
                if (code == ErrorMsg.INVALID_TOKEN.getCode()) {
                    AtomicInteger flag = retryFlag.get();
                    if (flag == null) {
                        retryFlag.set(new AtomicInteger(1));
                        log.warn("调用接口【{}】时Token失效，进行重试！", url);
                        manager.clearAccessToken();
                        try {
                            return invoke(uri, method, javaType, entity);
                        } finally {
                            retryFlag.remove();
                        }
                    }
                }
                // Cleared before throwing, so this thread's next call can retry a token failure
                // again.
                retryFlag.remove();
                log.error("调用接口【{}】失败，耗时：{}毫秒，错误代码：{}，错误信息：{}", url, timeMillis, code, msg);
                ErrorMsg.throwException(code, msg);
            }
            JsonNode dataNode = node.get("data");
            // The data node is written back to a string and read again with javaType. A missing
            // data node gives null here and ends as RESPONSE_PARSE_ERROR.
            T data = mapper.readValue(dataNode.toString(), javaType);
            result = Result.success(data, msg);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            ErrorMsg.RESPONSE_PARSE_ERROR.throwException(e);
        }
        // Success path; inside a retry, the outer call's finally removes the marker as well.
        retryFlag.remove();
        return result;
    }

    protected <E> String toUrl(String uri, String accessToken, E body, Map<String, String> others) {
        StringBuilder urlBuilder = new StringBuilder(uri);
        // Any uri starting with "http", https included, counts as absolute and gets no base URL.
        if (!uri.startsWith("http")) {
            if (!uri.startsWith("/")) {
                urlBuilder.insert(0, "/");
            }
            urlBuilder.insert(0, baseUrl);
        }
        // Whole seconds: 12345678 ms gives "12345".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // A uri that already has a query string gets "&" before the added parameters.
        if (uri.indexOf("?") > 0) {
            urlBuilder.append("&");
        } else {
            urlBuilder.append("?");
        }
        // The LinkedHashMap hands SignUtil.createSign its entries in the order they are put here:
        // client id, secret, timestamp, token, body, others.
        Map<String, String> signParam = new LinkedHashMap<>();
        signParam.put(SignUtil.CLIENT_ID, clientId);
        urlBuilder.append(SignUtil.CLIENT_ID).append("=").append(clientId);
        signParam.put(SignUtil.CLIENT_SECRET, clientSecret);
        signParam.put(SignUtil.TIMESTAMP, timestamp);
        urlBuilder.append("&").append(SignUtil.TIMESTAMP).append("=").append(timestamp);

        if (StringUtils.hasText(accessToken)) {
            signParam.put(SignUtil.ACCESS_TOKEN, accessToken);
            urlBuilder.append("&").append(SignUtil.ACCESS_TOKEN).append("=").append(accessToken);
        }
        // The serialized body only enters the signature.
        if (body != null) {
            try {
                signParam.put(SignUtil.BODY, mapper.writeValueAsString(body));
            } catch (JsonProcessingException e) {
                throw new RuntimeException("请求体对象无法转换为Json字符串：" + body);
            }
        }

        // invoke always passes null here; when others are given, each entry is both signed and
        // added to the URL.
        if (others != null && !others.isEmpty()) {
            signParam.putAll(others);
            others.entrySet().stream().forEach(entry -> {
                urlBuilder.append("&").append(entry.getKey()).append("=").append(entry.getValue());
            });
        }

        String sign = SignUtil.createSign(signParam);
        urlBuilder.append("&").append(SignUtil.SIGN).append("=").append(sign);

        return urlBuilder.toString();
    }

    /**
     * Recurses through type arguments, e.g. List<Foo> becomes a List type with Foo elements. Any
     * other Type must be a Class, or the cast throws ClassCastException.
     */
    public static JavaType getJavaType(Type type) {
        if (type instanceof ParameterizedType) {
            Type[] actualTypeArguments = ((ParameterizedType) type).getActualTypeArguments();
            Class<?> rawClass = (Class<?>) ((ParameterizedType) type).getRawType();
            JavaType[] javaTypes = new JavaType[actualTypeArguments.length];
            for (int i = 0; i < actualTypeArguments.length; i++) {
                javaTypes[i] = getJavaType(actualTypeArguments[i]);
            }
            return TypeFactory.defaultInstance().constructParametricType(rawClass, javaTypes);
        } else {
            Class<?> clazz = (Class<?>) type;
            return TypeFactory.defaultInstance().constructParametricType(clazz, new JavaType[0]);
        }

    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Gathers the settings; build checks them and wires the client.
     */
    public static class Builder {

        private String clientId;
        private String clientSecret;
        private String accessTokenUri;
        private RestTemplate template;
        private ObjectMapper mapper;
        private AccessTokenCache cache;
        private String baseUrl;

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder clientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public Builder accessTokenUri(String accessTokenUri) {
            this.accessTokenUri = accessTokenUri;
            return this;
        }

        public Builder restTemplate(RestTemplate template) {
            this.template = template;
            return this;
        }

        public Builder objectMapper(ObjectMapper mapper) {
            this.mapper = mapper;
            return this;
        }

        public Builder accessTokenCache(AccessTokenCache cache) {
            this.cache = cache;
            return this;
        }

        /**
         * Replaces any template set before; whichever restTemplate call comes last wins.
         */
        public Builder restTemplate(ClientHttpRequestFactory requestFactory) {
            this.template = new RestTemplate(requestFactory);
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /**
         * Spring's Assert throws IllegalArgumentException when clientId, clientSecret or baseUrl
         * is null or blank.
         */
        public RemoteApiClient build() {
            Assert.hasText(clientId, "应用ID【clientId】不能为空！");
            Assert.hasText(clientSecret, "应用密码【clientSecret】不能为空！");
            Assert.hasText(baseUrl, "应用系统基础地址不能为空！");

            // Trailing slashes are removed, so the URLs built below are joined with exactly one
            // slash.
            while (baseUrl.length() > 0 && baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }

            String accessTokenUrl = accessTokenUri;

            if (accessTokenUrl == null) {
                accessTokenUrl = baseUrl + DEFAULT_TOKEN_URI;
            } else {
                if (!accessTokenUrl.startsWith("http")) {
                    if (!accessTokenUrl.startsWith("/")) {
                        accessTokenUrl = "/" + accessTokenUrl;
                    }
                    accessTokenUrl = baseUrl + accessTokenUrl;
                }
            }

            // Built every time but used only when no template was supplied.
            SslHttpRequestFactory factory = new SslHttpRequestFactory();
            RestTemplate restTemplate = (template == null) ? new RestTemplate(factory) : template;
            ObjectMapper objectMapper = (mapper == null) ? new ObjectMapper() : mapper;
            // The token manager uses the same RestTemplate as the API calls; the cache replaces
            // its default only when one was given.
            AccessTokenManager manager = new AccessTokenManager(restTemplate, accessTokenUrl, clientId, clientSecret);
            if (cache != null) {
                manager.setAccessTokenCache(cache);
            }

            // The six-argument constructor trims the base URL again, which changes nothing because
            // it was already trimmed above.
            return new RemoteApiClient(clientId, clientSecret, restTemplate, manager, objectMapper, baseUrl);
        }
    }
}
