package app.device;

/**
 * One DeviceInfo instance shared by all callers through this static field.
 */
public class DeviceHolder {

    // Define a global variable
    public static final DeviceInfo deviceInfo = new DeviceInfo();
}
