/*
 * Holds device details: model and OS version come from Build when constructed, while the other
 * identifiers stay null until assigned.
 */
package app.device;

import android.os.Build;

public class DeviceInfo {
    /**
     * 有关设备设备型号和版本信息
     */
    public final String model = Build.MODEL;
    public final String osVersion = "Android " + Build.VERSION.RELEASE;
    public String deviceId;
    public String imei;
    public String simOperator;
    public String channelId;
    public String sdkVersion;
    public String udid;
}
