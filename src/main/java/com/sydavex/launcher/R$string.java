/*
 * Declares an empty final class that has no fields or methods here.
 */
package com.sydavex.launcher;

public final class R$string {}
