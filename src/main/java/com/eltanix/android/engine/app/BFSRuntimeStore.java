package com.eltanix.android.engine.app;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import com.eltanix.android.debug.BFSDebug;

import java.util.HashMap;

/**
 * Process-wide registry of runtime objects keyed by string. get() and set() are synchronized on
 * the class, so each single read or write is atomic. A get followed by a set is not atomic as a
 * pair.
 */
public class BFSRuntimeStore {
    /**
     * Reference to the engine instance being used.
     */
    public static final String ENGINE_INSTANCE = "__engine_instance";

    /**
     * An instance of the main activity.
     */
    public static final String MAIN_ACTIVITY_INSTANCE = "__runtime_main_activity";

    /**
     * An instance of the main application.
     */
    public static final String MAIN_APPLICATION_INSTANCE = "__runtime_main_application";

    /**
     * This value will reference the main dispatch handler in the runtime environment.
     */
    public static final String MAIN_HANDLER_INSTANCE = "__runtime_main_handler";

    /**
     * This value will reference the main application thread.
     */
    public static final String MAIN_THREAD_INSTANCE = "__runtime_main_thread";

    /**
     * HashMap that stores all the data store runtime values.
     */
    private static HashMap<String, Object> m_store = new HashMap<String, Object>();

    /**
     * This method will return the data store value by id.
     *
     * @param key the object key.
     *
     * @return the Object reference.
     */
    public synchronized static Object get(String key) {
        Object value = null;

        if (null != key) {
            // A null key, an absent key and a cleared key all read as null.
            value = m_store.get(key);
        }

        return value;
    }

    /**
     * This method will return an instance to the engine.
     */
    public static BFSEngine getEngineInstance() {
        // The typed getters cast whatever is stored under their key. Storing an object of another
        // type with set() makes them throw ClassCastException.
        return (BFSEngine)get(ENGINE_INSTANCE);
    }

    /**
     * This method will return an instance to the main application activity.
     */
    public static Activity getMainActivityInstance() {
        return (Activity)get(MAIN_ACTIVITY_INSTANCE);
    }

    /**
     * This method will return an instance to the main application.
     */
    public static Application getMainApplicationInstance() {
        return (Application)get(MAIN_APPLICATION_INSTANCE);
    }

    /**
     * This method will provide an instance of the handler to the main thread in the runtime.
     */
    public static Handler getMainHandlerInstance() {
        return (Handler)get(MAIN_HANDLER_INSTANCE);
    }

    /**
     * This method will provide an instance of the main thread instance.
     */
    public static Thread getMainThreadInstance() {
        return (Thread)get(MAIN_THREAD_INSTANCE);
    }

    /**
     * This method will add the object to the maintained data store. A null value removes the key.
     *
     * @param key the object key.
     * @param value the reference that will be added.
     */
    public synchronized static void set(String key, Object value) {
        // A null or empty key is logged and ignored, so nothing is stored under it.
        if ((null != key) && (0 != key.length())) {
            if (null != value) {
                m_store.put(key, value);
            } else {
                // A null value removes the entry rather than storing null, so the map never holds
                // null values.
                m_store.remove(key);
            }
        } else {
            BFSDebug.w("jengine", "BFSRuntimeStore.add(): Illegal key: " + key);
        }
    }

    /**
     * This method will set the engine instance.
     *
     * @param engine An instance of the engine.
     */
    public static void setEngineInstance(BFSEngine engine) {
        set(ENGINE_INSTANCE, engine);
    }

    /**
     * This method will set the main activity instance.
     *
     * @param activity An instance of the activity.
     */
    public static void setMainActivityInstance(Activity activity) {
        set(MAIN_ACTIVITY_INSTANCE, activity);
    }

    /**
     * This method will set the main application instance.
     *
     * @param application An instance of the application.
     */
    public static void setMainApplicationInstance(Application application) {
        set(MAIN_APPLICATION_INSTANCE, application);
    }

    /**
     * This method will set the handler for the main thread of the application.
     *
     * @param handler An instance of the handler.
     */
    public static void setMainHandlerInstance(Handler handler) {
        set(MAIN_HANDLER_INSTANCE, handler);
    }

    /**
     * This method will set the main thread instance.
     *
     * @param thread An instance of the thread.
     */
    public static void setMainThreadInstance(Thread thread) {
        set(MAIN_THREAD_INSTANCE, thread);
    }
}
