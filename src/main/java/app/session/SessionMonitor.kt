/*
 * Type of the launcher activity's session monitor slot.
 */
package app.session

class SessionMonitor
