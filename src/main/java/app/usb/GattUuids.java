package app.usb;

import java.util.HashMap;

/**
 * UUIDs of the unit's serial service. serviceNames maps a service UUID, in lower case as
 * UUID.toString() gives it, to its name; the serial service maps to serialServiceName itself.
 */
public final class GattUuids {
    public static final String serialServiceUuid = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String primaryCharUuid = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final String altCharUuid = "0000ffe2-0000-1000-8000-00805f9b34fb";
    public static final String notifyUuid = "0000ffe3-0000-1000-8000-00805f9b34fb";
    public static final String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";

    public static final String serialServiceName = "Seriale Centralina";

    public static final HashMap<String, String> serviceNames = new HashMap<>();

    static {
        serviceNames.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
        serviceNames.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute");
        serviceNames.put(serialServiceUuid, serialServiceName);
    }
}
