/*
 * Type of the launcher activity's session handler slot.
 */
package app.session

class SessionHandler
