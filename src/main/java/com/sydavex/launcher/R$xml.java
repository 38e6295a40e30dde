/*
 * Declares an empty final class, with no fields or methods of its own.
 */
package com.sydavex.launcher;

public final class R$xml {}
