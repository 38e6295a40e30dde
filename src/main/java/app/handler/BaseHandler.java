/*
 * Abstract type joining c0_2 with B_2 and adding no members.
 */
package app.handler;

import a3.B_2;
import a3.c0_2;

public abstract class BaseHandler extends c0_2 implements B_2 {
}
