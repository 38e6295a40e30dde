/*
 * Sends a device registration to the backend and returns the server's answer; ApiClient is the
 * implementation.
 */
package app.device.identity

interface DeviceRegistrationGateway {
    fun submit(request: DeviceRegistrationRequest): DeviceRegistrationResult
}
