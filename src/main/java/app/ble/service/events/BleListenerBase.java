/*
 * Callbacks a BLE service implements to hear of errors, connection changes, service discovery,
 * battery level and device readiness.
 */
package app.ble.service.events;

public interface BleListenerBase {
    void onError(String errorMessage, int errorCode);

    void onConnected();

    void onServicesDiscovered(boolean optionalServicesFound);

    void onDisconnected();

    void onServicesMissing();

    void onReadyCallback();

    void onConnectionLost();

    void onBatteryLevel(int level);

    void onDeviceReady();
}
