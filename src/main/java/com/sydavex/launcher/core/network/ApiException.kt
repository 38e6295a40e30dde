/*
 * A failed backend call: the HTTP status (0 when no response came), the envelope's code (or a
 * local code: -1001 no data, -1002 host unreachable, -1003 timeout, -1004 other failure), the
 * server message and the request id that the server or the client stamped on the call.
 */
package com.sydavex.launcher.core.network

class ApiException(
    val httpStatus: Int,
    val apiCode: Int,
    message: String,
    val requestId: String = ""
) : Exception(message) {

    /** One line for logs, for example "http=503 code=-1 requestId=ab12 message=busy". */
    fun diagnosticSummary(): String = "http=$httpStatus code=$apiCode requestId=$requestId message=$message"
}
