/*
 * Immutable value for one probe hit, compared field by field, so two mirrors that report the same
 * code and name still differ by apkUrl.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

/**
 * 一次探测命中的线上版本信息。
 *
 * @param versionCode 线上 version.json 的 versionCode（整数比较新旧）
 * @param versionName 展示用版本名
 */
// JVM-record equivalent: data class (equals/hashCode/toString over fields).
public final class UpdateInfo {

    public final int versionCode;
    public final String versionName;

    /** 该次探测命中的完整 apk 下载地址（{base}/{apk 文件名}）。 */
    public final String apkUrl;

    public UpdateInfo(int versionCode, String versionName, String apkUrl) {
        // Only apkUrl is null-checked; versionName is stored without a check.
        Intrinsics.checkNotNullParameter(apkUrl, "apkUrl");
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UpdateInfo)) return false;
        UpdateInfo o = (UpdateInfo) other;
        if (this.versionCode != o.versionCode) return false;
        if (!Intrinsics.areEqual(this.versionName, o.versionName)) return false;
        if (!Intrinsics.areEqual(this.apkUrl, o.apkUrl)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // The result is 31*(31*versionCode + versionName.hashCode()) + apkUrl.hashCode(); e.g.
        // versionCode 3 contributes 3*961 = 2883.
        int h = Integer.hashCode(versionCode) * 31;
        h = (versionName.hashCode() + h) * 31;
        h = apkUrl.hashCode() + h;
        return h;
    }

    @Override
    public final String toString() {
        return "Info(versionCode=" + versionCode + ", versionName=" + versionName + ", apkUrl=" + apkUrl + ')';
    }
}
