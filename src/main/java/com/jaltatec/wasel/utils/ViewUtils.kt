/*
 * Reports whether the app is exempt from battery optimizations; below Android M that setting
 * doesn't exist, so the answer there is always true.
 */
package com.jaltatec.wasel.utils

import android.content.Context
import android.os.Build
import android.os.PowerManager

fun isIgnoringBatteryOptimizations(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return powerManager.isIgnoringBatteryOptimizations(context.packageName)
}
