package app.cleanup

/**
 * Returns the current Unix epoch in milliseconds from the system clock.
 */
val currentTimeSupplier: () -> Long = { System.currentTimeMillis() }
