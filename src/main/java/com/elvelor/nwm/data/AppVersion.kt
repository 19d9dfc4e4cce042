/*
 * Describes an app version: code, name, APK URL, optional message, required flag.
 */
package com.elvelor.nwm.data

data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val message: String? = null,
    val required: Boolean = false
)
