package com.elbeto.sdk.union.plugin;

/**
 * 渠道自定义配置类
 */
public class PartnerConfig {

    //cp下单签名用的密钥
    public static final String CP_PRIVATE_KEY_PKCS8 =
            "这是用于下单签名订单字符串的秘钥，目前由服务端下发sign";
}
