/*
 * Declares an empty final class, with no members defined in it.
 */
package com.sydavex.launcher;

public final class R$style {}
