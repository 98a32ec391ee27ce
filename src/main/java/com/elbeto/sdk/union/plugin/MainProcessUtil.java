/*
 * True only when the process name equals the package name; Application.getProcessName needs API 28
 * or higher.
 */
package com.elbeto.sdk.union.plugin;

import android.app.Application;
import android.content.Context;

/**
 * 判断当前进程是否为应用主进程（进程名等于包名）
 */
public class MainProcessUtil {

    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(Application.getProcessName());
    }
}
