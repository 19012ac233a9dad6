/*
 * Turns location failure codes and text into user-facing messages and a status title. Both the
 * authorization check and the error text use one merged, uppercased string, so a marker matches
 * whichever field carries it and in any case.
 */
package cn.rendato.app;

import java.util.Locale;

/** 把高德定位授权失败与一次性网络或信号故障区分开，生成给用户的提示文字。 */
final class LocationStatus {
    private static String details(String description, String detail) {
        // For example, a null description with detail "auth fail" gives " AUTH FAIL", which
        // matches the "AUTH FAIL" marker.
        return ((description == null ? "" : description) + " "
                + (detail == null ? "" : detail)).toUpperCase(Locale.ROOT);
    }

    /** 识别高德定位的授权类失败（错误码 7 或授权相关描述）。 */
    static boolean authorizationFailure(int code, String description, String detail) {
        String text = details(description, detail);
        return code == 7
                || text.contains("USERKEY_PLAT_NOMATCH")
                || text.contains("INVALID_USER_SCODE")
                || text.contains("INVALID_USER_KEY")
                || text.contains("USER_KEY_RECYCLED")
                || text.contains("AUTH FAIL");
    }

    static String error(int code, String description, String detail) {
        String text = details(description, detail);
        // The two specific markers are tested before the general authorization check so they get
        // tailored messages; code 7 with neither marker gets the generic authorization text.
        if (text.contains("USERKEY_PLAT_NOMATCH")) {
            return "高德定位授权的平台类型不匹配，定位已暂停。请联系安装包提供者更新 Android 定位授权；配对和 SOS 仍可使用。";
        }
        if (text.contains("INVALID_USER_SCODE")) {
            return "高德定位授权与安装包签名不匹配，定位已暂停。请联系安装包提供者核对授权；配对和 SOS 仍可使用。";
        }
        if (authorizationFailure(code, description, detail)) {
            return "高德定位授权未通过，定位已暂停。请联系安装包提供者检查 Android 定位授权；配对和 SOS 仍可使用。";
        }
        // Only reached for non-authorization failures; any other code, such as 9, falls to the
        // final message with the number included.
        if (code == 12) return "手机未允许定位，暂时无法获取位置。请在系统应用权限中允许精确定位。";
        if (code == 4) return "暂时无法连接高德定位服务，正在重试。请检查手机网络。";
        if (code == 13 || code == 14) return "暂未收到有效定位信号。请打开手机定位开关，并到开阔处重试。";
        return "暂时未能获取位置（错误 " + code + "），正在重试。持续失败时请把错误码告诉安装包提供者。";
    }

    /** 标题只反映当前定位状态，尚未获得坐标时不描述为“守护中”。 */
    static String title(boolean locationEnabled, boolean hasFreshEvent, String lastError) {
        if (!locationEnabled) return "○ 定位已暂停";
        // A non-empty last error outranks a fresh event, so a recent fix shown with an error still
        // reads as not updated.
        if (lastError != null && !lastError.isEmpty()) return "○ 定位暂未更新";
        return hasFreshEvent ? "● 定位守护中" : "○ 正在获取位置";
    }
}
