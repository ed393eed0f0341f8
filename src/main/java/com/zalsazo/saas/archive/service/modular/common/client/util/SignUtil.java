package com.zalsazo.saas.archive.service.modular.common.client.util;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.DigestUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 签名工具类<br/>
 * 签名的正确性由 {@link #createSign(Map)} 方法保证
 *
 *
 */
public class SignUtil {
    private static final Logger log = LoggerFactory.getLogger(SignUtil.class);

    /**
     * 签名参数名称：参数
     */
    public static final String BODY = "_body";
    /**
     * 签名参数名称：客户端ID
     */
    public static final String CLIENT_ID = "client_id";
    /**
     * 签名参数名称：客户端秘钥
     */
    public static final String CLIENT_SECRET = "client_secret";
    /**
     * 签名参数名称：时间戳
     */
    public static final String TIMESTAMP = "timestamp";
    /**
     * 签名参数名称：访问令牌
     */
    public static final String ACCESS_TOKEN = "access_token";
    /**
     * 签名参数名称：授权模式
     */
    public static final String GRANT_TYPE = "grant_type";
    /**
     * 签名参数值
     */
    public static final String CLIENT_CREDENTIALS = "client_credentials";
    /**
     * 签名参数值
     */
    public static final String SIGN = "sign";


    /**
     * 根据提供的参数名展开，
     * 利用签名规范<br/>
     * <strong>签名规范：</strong><br/>
     * <ol>
     * <li>空值参数不参与签名生成</li>
     * <li>{@code sign} 参数不参与签名生成</li>
     * <li>不忽略大小写</li>
     * <li>待签名字符串拼接使用 {@code name=value} 格式，各个参数用 {@code &} 方式连接</li>
     * <li>SHA1摘要算法（建议客户端使用 {@link DigestUtil#sha1Hex(String)} 签名，可以避免大写错误）</li>
     * </ol>
     *
     * @param paramMap    参数映射
     * @param ignoreNames 签名时忽略的参数名，区分大小写
     * @return 返回当前签名
     */
    public static String createSign(final Map<String, String> paramMap, String[] ignoreNames) {
        SortedMap<String, String> sortedMap = new TreeMap<>(paramMap);

        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : sortedMap.entrySet()) {
            // 判断是否参与签名
            boolean notIgnore = false;
            // 必须是非空字符串参与签名
            if (StrUtil.isNotBlank(entry.getValue())) {
                notIgnore = true;
                // 判断该参数是否需要过滤
                if (ArrayUtil.contains(ignoreNames, entry.getKey())) {
                    notIgnore = false;
                }
                // 默认所有的SIGN参数不参与签名
                if (SIGN.equals(entry.getKey().toLowerCase())) {
                    notIgnore = false;
                }
            }
            if (notIgnore) {
                result.append(entry.getKey().trim()).append("=").append(entry.getValue()).append("&");
            }
        }
        result.deleteCharAt(result.length() - 1);

        log.debug("签名参数：{}", sortedMap.keySet());
        return DigestUtil.sha1Hex(result.toString());
    }

    public static String createSign(final Map<String, String> paramMap) {
        return createSign(paramMap,null);
    }

    /**
     * 生成Json请求体签名
     * @param jsonString json参数字符串
     * @param accessToken 访问令牌
     * @param clientId 客户端id
     * @param clientSecret 客户端秘钥
     * @param timestamp 时间戳
     * @return 获取签名
     */
    public static String createJsonSign(String jsonString,String accessToken,String clientId,String clientSecret,String timestamp){
        Map<String, String> params = new HashMap<>(16);
        params.put(BODY, jsonString);
        params.put(ACCESS_TOKEN, accessToken);
        params.put(CLIENT_ID, clientId);
        params.put(CLIENT_SECRET, clientSecret);
        params.put(TIMESTAMP, timestamp);
        return createSign(params);
    }

    /**
     * 生成Json请求体签名
     * @param jsonString json参数字符串
     * @param clientId 客户端id
     * @param clientSecret 客户端秘钥
     * @param timestamp 时间戳
     * @return 获取签名
     */
    public static String createJsonSign(String jsonString,String clientId,String clientSecret,String timestamp){
        Map<String, String> params = new HashMap<>(16);
        params.put(BODY, jsonString);
        params.put(CLIENT_ID, clientId);
        params.put(CLIENT_SECRET, clientSecret);
        params.put(TIMESTAMP, timestamp);
        return createSign(params);
    }
}
