/*
 * Sends a device registration to the server and returns the id, serial and activation it assigns.
 */
package app.device.identity

interface DeviceRegistrationGateway {
    fun submit(request: DeviceRegistrationRequest): DeviceRegistrationResult
}
