/*
 * Callback passed to exit; AbsSDKPlugin's default exit calls it at once.
 */
package com.elbeto.sdk.union.api;

/**
 * 游戏退出回调
 */
public interface OnExitListener {

    void onExit();
}
