/*
 * Obtains a client-credentials access token from a remote token endpoint and keeps it in a
 * replaceable cache. getAccessToken reads the cache, and when it holds nothing or the token
 * reports itself expired, it calls remoteAccessToken. That method builds a signed POST URL, stores
 * the returned token in the cache and hands it back. The cache is the only state shared between
 * calls, and clearAccessToken empties it so the next getAccessToken fetches again.
 */
package com.zalsazo.saas.archive.service.modular.common.client.token;

import com.zalsazo.saas.archive.service.modular.common.client.exception.ErrorMsg;
import com.zalsazo.saas.archive.service.modular.common.client.exception.ServiceException;
import com.zalsazo.saas.archive.service.modular.common.client.util.SignUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * 访问令牌管理器，用于获取资源接口授权令牌
 *
 *
 */
public class AccessTokenManager {

    private static final Logger log = LoggerFactory.getLogger(AccessTokenManager.class);

    /**
     * Starts as an in-memory cache. If setAccessTokenCache swaps it, any token held in the old
     * cache is no longer seen, so the next call fetches again unless the new cache already holds
     * one.
     */
    private AccessTokenCache accessTokenCache = new AccessTokenCache.MemoryAccessTokenCache();

    /**
     * RestTemplate.
     */
    private final RestTemplate template;

    /**
     * Token获取地址.
     */
    private final String tokenUrl;

    /**
     * 客户端ID
     */
    private final String clientId;

    /**
     * 客户端秘钥
     */
    private final String clientSecret;

    public AccessTokenManager(String tokenUrl, String clientId, String clientSecret) {
        this.tokenUrl = tokenUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;

        // This constructor makes its own default RestTemplate, while the other takes one the
        // caller has already configured.
        this.template = new RestTemplate();
    }

    public AccessTokenManager(RestTemplate template, String tokenUrl, String clientId, String clientSecret) {
        this.template = template;
        this.tokenUrl = tokenUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public void setAccessTokenCache(AccessTokenCache accessTokenCache) {
        this.accessTokenCache = accessTokenCache;
    }

    /**
     * 获取 Access Token
     *
     * @return AccessToken 访问令牌
     */
    public String getAccessToken() throws ServiceException {
        AccessToken accessToken = accessTokenCache.get();
        // 判断是否失效，失效就重新请求获取
        if (null == accessToken || accessToken.isExpire()) {
            // remoteAccessToken already writes the new token into the cache, so this method needs
            // no separate cache call.
            accessToken = remoteAccessToken();
        }
        return accessToken.getAccessToken();
    }


    /**
     * 远程请求获取 Access Token
     */
    protected AccessToken remoteAccessToken() throws ServiceException {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        // The timestamp is in whole seconds, so 1700000000123 ms becomes "1700000000". The same
        // string goes into both the URL and the signed parameters, and the two must match.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        StringBuffer url = new StringBuffer(tokenUrl);
        url.append("?")
                .append(SignUtil.CLIENT_ID).append("=").append(clientId).append("&")
                .append(SignUtil.CLIENT_SECRET).append("=").append(clientSecret).append("&")
                .append(SignUtil.GRANT_TYPE).append("=").append(SignUtil.CLIENT_CREDENTIALS).append("&")
                .append(SignUtil.TIMESTAMP).append("=").append(timestamp);

        // These entries mirror the query parameters, and their insertion order does not matter
        // because createSign sorts the keys. The string that gets signed is
        // client_id=…&client_secret=…&grant_type=client_credentials&timestamp=…, and the result is
        // its SHA-1 hex digest.
        Map<String, String> signParams = new LinkedHashMap<>();
        signParams.put(SignUtil.CLIENT_ID, clientId);
        signParams.put(SignUtil.CLIENT_SECRET, clientSecret);
        signParams.put(SignUtil.TIMESTAMP, timestamp);
        signParams.put(SignUtil.GRANT_TYPE, SignUtil.CLIENT_CREDENTIALS);

        String sign = SignUtil.createSign(signParams);

        // The sign goes last, and createSign never includes it in its own computation because it
        // skips any key named sign.
        url.append("&").append(SignUtil.SIGN).append("=").append(sign);

        // The body is null, so every parameter travels in the query string and only the JSON
        // content-type header is sent.
        HttpEntity<Map<String, String>> requestEntity = new HttpEntity<>(null, headers);
        ParameterizedTypeReference<AccessToken> typeRef = new ParameterizedTypeReference<AccessToken>() {
        };
        ResponseEntity<AccessToken> response = template.exchange(url.toString(), HttpMethod.POST, requestEntity, typeRef);
        // A non-200 status or an empty body becomes a ServiceException with UNKNOWN's code -1.
        // With RestTemplate's default error handler, 4xx and 5xx responses already throw inside
        // exchange.
        if (response.getStatusCode() != HttpStatus.OK || !response.hasBody()) {
            ErrorMsg.UNKNOWN.throwException();
        }
        AccessToken accessToken = response.getBody();
        this.accessTokenCache.cache(accessToken);
        log.info("获取Access Token成功");
        return accessToken;
    }


    /**
     * 清除accessToken
     */
    public void clearAccessToken() {
        // Only empties the cache, so the next getAccessToken requests a fresh token.
        this.accessTokenCache.clear();
    }
}
