/*
 * One-method callback that takes a success flag and a message from the step before.
 */
package com.elbeto.sdk.union.plugin;

/**
 * 事件链回调，上一步结束后决定是否继续下一步
 */
public interface OnEventChainListener {

    void onExecute(boolean success, String message);
}
