/*
 * Slot for the current access token. The memory version keeps one token in a volatile field, so a
 * cache or clear done on one thread is seen by a later get on another, and get gives null when the
 * slot is empty or cleared.
 */
package com.zalsazo.saas.archive.service.modular.common.client.token;

/**
 * 访问令牌缓存
 *
 */
public interface AccessTokenCache {

    AccessToken get();

    void cache(AccessToken accessToken);

    void clear();

    /**
     * 内存缓存，保存一个令牌
     */
    class MemoryAccessTokenCache implements AccessTokenCache {

        private volatile AccessToken accessToken;

        @Override
        public AccessToken get() {
            return accessToken;
        }

        @Override
        public void cache(AccessToken accessToken) {
            this.accessToken = accessToken;
        }

        @Override
        public void clear() {
            this.accessToken = null;
        }
    }
}
