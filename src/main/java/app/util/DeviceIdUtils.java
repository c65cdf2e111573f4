package app.util;

// 生成设备唯一标识时用作同步锁
public class DeviceIdUtils {
}
