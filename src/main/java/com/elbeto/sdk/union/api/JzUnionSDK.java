/*
 * Keeps a static flag that agreePrivacy sets and nothing clears, recording privacy consent.
 */
package com.elbeto.sdk.union.api;

/**
 * 聚合SDK对游戏的入口，记录玩家是否已同意隐私协议
 */
public class JzUnionSDK {

    private static volatile boolean sPrivacyAgreed;

    public static void agreePrivacy() {
        sPrivacyAgreed = true;
    }

    public static boolean isPrivacyAgreed() {
        return sPrivacyAgreed;
    }
}
