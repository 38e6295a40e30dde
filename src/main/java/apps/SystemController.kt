/*
 * The system side that BoostActions is handed beside its boost manager; BoostActions keeps no
 * reference to it and calls nothing on it.
 */
package apps

class SystemController
