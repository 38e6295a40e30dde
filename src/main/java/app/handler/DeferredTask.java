/*
 * Runnable that holds a target and an argument and, on run, picks one of three actions by kind.
 * Kind 0 calls x on an f_2 target, kind 1 invokes a reflective method held in r.d_2 on the target,
 * and any other kind hands a Typeface to the target's callback.
 */
package app.handler;

import kotlin.Unit;
import a3.f_2;
import app.handler.d_2;

import android.graphics.Typeface;

import java.lang.reflect.Method;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DeferredTask(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ((f_2) target).x((d_2) argument, Unit.INSTANCE);
                return;
            }
            case 1: {
                try {
                    Method method = r.d_2.d;
                    // d takes an extra string argument; when d is absent, e is called with only
                    // the argument and false.
                    if (method != null) {
                        method.invoke(target, argument, Boolean.FALSE, "AppCompat recreation");
                    } else {
                        r.d_2.e.invoke(target, argument, Boolean.FALSE);
                    }
                } catch (RuntimeException e) {
                    // Only an exact RuntimeException whose message starts with "Unable to stop"
                    // escapes; subclasses and other messages fall through and are dropped.
                    if (e.getClass() == RuntimeException.class) {
                        String message = e.getMessage();
                        if (message != null && message.startsWith("Unable to stop")) {
                            throw e;
                        }
                    }
                } catch (Throwable ignored) {
                    // Any other failure is ignored.
                }
                return;
            }
            default: {
                u.f_2.f_3 callback = ((v.f_2.a_2) target).c;
                // With no callback set, the Typeface is discarded.
                if (callback != null) {
                    callback.b((Typeface) argument);
                }
                return;
            }
        }
    }
}
