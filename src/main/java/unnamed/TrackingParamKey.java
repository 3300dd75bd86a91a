/*
 * Keys for tracking parameter maps. PingbackManager.addTrackingEvent reads KEY_REQUEST_DURATION
 * and KEY_REQUEST_COUNT as an Integer or a parsable string, and reads KEY_TRACKING_URL as a String
 * URL.
 */
package unnamed;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public enum TrackingParamKey {
    KEY_REQUEST_DURATION,
    KEY_REQUEST_COUNT,
    /**
     * 监测链接
     */
    KEY_TRACKING_URL,
    KEY_TRUEVIEW_TYPE,
    /**
     * 点击区域
     */
    KEY_CLICK_AREA,
    KEY_VIEW_COORDINATE,
    KEY_TOKEN_VIEW_COORDINATE,
    KEY_IMPRESSION_INTERVAL_TIME,
    KEY_AD_VIEW_RECT,
    /**
     * 点击区域坐标
     */
    KEY_CLICK_COORDINATE,
    KEY_CLICK_VIEW_COORDINATE,
    KEY_REAL_APK_NAME,
    /**
     * 下载类型
     */
    KEY_DOWNLOAD_TYPE,
    /**
     * 安装链事件类型
     */
    KEY_INSTALL_EVENT_TYPE,
    KEY_EXTRA_TUNNEL_ETI,
    KEY_TRACKING_EXT_INFO,
    KEY_CONTAINER_WIDTH,
    KEY_CONTAINER_HEIGHT,
    /**
     * touch事件起始坐标
     */
    KEY_TOUCH_START_X,
    KEY_TOUCH_START_Y,
    /**
     * touch事件结束坐标
     */
    KEY_TOUCH_END_X,
    KEY_TOUCH_END_Y
}
