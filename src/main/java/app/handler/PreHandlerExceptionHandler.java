/*
 * Exception handler whose A method, on the listed API levels, passes the exception to the handler
 * returned by Thread's declared getUncaughtExceptionPreHandler method, which it reaches by
 * reflection. The field _preHandler starts out holding this object as a marker for "not looked up
 * yet". The first qualifying call replaces the marker with the Method or with null, so later calls
 * reuse that outcome.
 */
package app.handler;

import a3.t_2;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class PreHandlerExceptionHandler extends kotlin.coroutines.a_2 implements t_2 {
    /**
     * Volatile so a lookup result written by one thread is seen by calls on other threads; any
     * value other than this is either the Method or null.
     */
    private volatile Object _preHandler;

    public PreHandlerExceptionHandler() {
        super(t_2.a_2.a);
        this._preHandler = this;
    }

    @Override
    public void A(Throwable exception, kotlin.coroutines.d_2 context) throws IllegalAccessException, InvocationTargetException {
        // The platform pre-handler is only looked up on API 26 and 27.
        int i = Build.VERSION.SDK_INT;
        if (26 <= i && i < 28) {
            Object obj = this._preHandler;
            Method method = null;
            // Comparing identity with this tells the unset marker apart from a cached null, which
            // means the lookup already failed and is not retried.
            if (obj != this) {
                method = (Method) obj;
            } else {
                // Looked up once and cached; null when it is missing or not public static.
                try {
                    Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", null);
                    boolean isPublic = Modifier.isPublic(declaredMethod.getModifiers());
                    int modifiers = declaredMethod.getModifiers();
                    boolean isStatic = Modifier.isStatic(modifiers);
                    if (isPublic && isStatic) {
                        method = declaredMethod;
                    }
                } catch (Throwable error) {
                    method = null;
                }
                this._preHandler = method;
            }
            // The method is static, so invoke gets a null receiver; a null or non-handler result
            // ends the call without forwarding anything.
            Object invoke = method == null ? null : method.invoke(null, new Object[0]);
            Thread.UncaughtExceptionHandler handler = invoke instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) invoke : null;
            if (handler == null) {
                return;
            }
            // The exception is reported against the calling thread, whatever context was passed.
            handler.uncaughtException(Thread.currentThread(), exception);
        }
    }
}
