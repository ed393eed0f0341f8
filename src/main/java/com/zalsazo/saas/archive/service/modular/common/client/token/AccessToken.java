/*
 * Token reply from the OAuth2 client-credentials endpoint. Jackson fills access_token and
 * expires_in and skips any other field, and the object stamps its own creation time so it can
 * judge expiry.
 */
package com.zalsazo.saas.archive.service.modular.common.client.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 访问令牌：OAuth2 客户端模式令牌接口的返回结果
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessToken {

    @JsonProperty("access_token")
    private String accessToken;

    /**
     * 有效期，单位：秒
     */
    @JsonProperty("expires_in")
    private long expiresIn;

    /**
     * 获取令牌的时间，毫秒
     */
    private final long receivedMillis = System.currentTimeMillis();

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * 自获取起已过 expires_in 秒即失效
     */
    public boolean isExpire() {
        // With expires_in 7200, the token expires 7,200,000 ms after creation; with expires_in 0
        // it counts as expired at once.
        return System.currentTimeMillis() - receivedMillis >= expiresIn * 1000;
    }
}
