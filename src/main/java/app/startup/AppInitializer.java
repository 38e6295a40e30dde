/*
 * Finds startup components listed in a metadata bundle and creates each one once, building its
 * declared dependencies first. getInstance supplies the shared instance; discoverComponents
 * gathers the matching classes into discovered and then calls initializeComponent for each,
 * passing one in-progress set through the whole pass. initializeComponent recurses depth-first
 * through dependencies(), uses that set to catch cycles, and caches every create result in
 * initialized so later requests reuse it.
 */
package app.startup;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.startup.StartupException;
import com.sydavex.launcher.R;

import androidx.tracing.Trace;
import app.tracing.TracingApi18;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class AppInitializer {

    /**
     * Volatile so the double-checked locking in getInstance sees a fully constructed object.
     */
    public static volatile AppInitializer instance = null;

    public static final Object LOCK = new Object();

    public final Context appContext;

    /**
     * Component classes collected by discoverComponents; this code only adds to it.
     */
    public final HashSet discovered;

    /**
     * Maps each component class to the object its create call returned; a class present here is
     * never created again.
     */
    public final HashMap initialized;

    public AppInitializer(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.appContext = applicationContext;
        this.discovered = new HashSet();
        this.initialized = new HashMap();
    }

    /**
     * The unlocked null test skips LOCK once an instance exists, and the second test inside LOCK
     * stops two racing threads from both constructing. Only the first caller's context is used.
     */
    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    /**
     * A null bundle does nothing; a matching key whose class cannot be loaded ends discovery with
     * a StartupException.
     */
    public final void discoverComponents(Bundle bundle) {
        Context context = this.appContext;
        String string = context.getString(R.string.app_startup_component);
        if (bundle != null) {
            try {
                HashSet hashSet = new HashSet();
                // Manifest metadata entries whose value is the startup marker name component classes
                for (String str : bundle.keySet()) {
                    if (string.equals(bundle.getString(str, null))) {
                        Class<?> clsForName = Class.forName(str);
                        // Classes that are not StartupComponent subtypes are skipped without
                        // error.
                        if (StartupComponent.class.isAssignableFrom(clsForName)) {
                            this.discovered.add(clsForName);
                        }
                    }
                }
                // Every discovered class, including ones from earlier calls, is passed on; those
                // already in initialized just return their cached result.
                Iterator it = this.discovered.iterator();
                while (it.hasNext()) {
                    Class cls = (Class) it.next();
                    initializeComponent(cls, hashSet);
                }
            } catch (ClassNotFoundException e2) {
                throw new StartupException(e2);
            }
        }
    }

    /**
     * Returns the cached or newly created object for cls; hashSet holds the classes on the current
     * dependency path.
     */
    public final Object initializeComponent(Class cls, HashSet hashSet) {
        Object objNewInstance;
        boolean traceEnabled = Trace.isEnabled();
        try {
            if (traceEnabled) {
                String simpleName = cls.getSimpleName();
                if (Build.VERSION.SDK_INT >= 18) {
                    TracingApi18.beginSection(simpleName);
                }
            }
            // Classes still being initialized are in hashSet, so meeting one again means a cycle
            if (hashSet.contains(cls)) {
                throw new IllegalStateException("Cannot initialize " + cls.getName() + ". Cycle detected.");
            }
            if (this.initialized.containsKey(cls)) {
                objNewInstance = this.initialized.get(cls);
            } else {
                // Marked before dependencies are visited, so a dependency chain leading back to
                // cls reaches the cycle check.
                hashSet.add(cls);
                try {
                    // Components need a declared no-argument constructor; a missing one surfaces
                    // as a StartupException below.
                    Constructor declaredConstructor = cls.getDeclaredConstructor(new Class[0]);
                    StartupComponent component = (StartupComponent) declaredConstructor.newInstance(new Object[0]);
                    List listA = component.dependencies();
                    if (!listA.isEmpty()) {
                        Iterator it = listA.iterator();
                        while (it.hasNext()) {
                            Class cls2 = (Class) it.next();
                            if (!this.initialized.containsKey(cls2)) {
                                initializeComponent(cls2, hashSet);
                            }
                        }
                    }
                    // create runs only after every dependency is in initialized; if A depends on
                    // B, B's create runs first.
                    objNewInstance = component.create(this.appContext);
                    // Removed before caching so the in-progress set holds only the current path.
                    hashSet.remove(cls);
                    this.initialized.put(cls, objNewInstance);
                } catch (Throwable th3) {
                    throw new StartupException(th3);
                }
            }
            return objNewInstance;
        } finally {
            Trace.endSection();
        }
    }
}
