package com.eltanix.android.engine.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.io.BFSAssetFile;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class encapsulates the lifecycle of an application that will use the BFS Engine. It is
 * responsible for initialization of engine-wide runtime systems.
 */
public class BFSEngineApplication extends Application {
    /**
     * This enum will define the run-time configuration that the application is running.
     */
    public enum Configuration {
        /**
         * Application is running in debug configuration.
         */
        Debug,

        /**
         * Application is running in release configuration.
         */
        Release,
    }

    /**
     * This is the preferences key used for storing the launch count.
     */
    private static final String APP_LAUNCH_COUNT = "pref_launch_count";

    /**
     * Name of the SharedPreferences object used for application storage.
     */
    private static final String PREFERENCES_NAME = "com.eltanix.android.engine.BFSEngineApplication.PREFS";

    /**
     * This map stores all of the registered application add-ons.
     */
    private HashMap<String, BFSApplicationAddon> m_addons = null;

    /**
     * The engine instance created at launch and published to the runtime store.
     */
    private BFSEngine m_engine = null;

    /**
     * This stores the application's run-time configuration.
     */
    private Configuration m_configuration = Configuration.Release;

    /**
     * This stores the application's run-time configuration parameters from the
     * "configuration.json" file.
     */
    private HashMap<String, String> m_configurationParameters = null;

    /**
     * Reads "configuration.json" from assets. A missing file, a top-level value that is not an
     * object, or any parse error is logged and swallowed. Whatever was set before the failure
     * stays set, so the configuration may remain Release and the parameters may be only partly
     * filled.
     */
    private void loadConfigurationParameters() {
        try {
            final String fileName = "configuration.json";
            byte[] contents = BFSAssetFile.readContentsOfFile(fileName);

            if (contents != null) {
                JSONTokener tokener = new JSONTokener(new String(contents));
                JSONObject object = (JSONObject)tokener.nextValue();

                // Keys may arrive in any order. Only "configuration" and "parameters" are read;
                // every other key is ignored.
                for (Iterator<?> i = object.keys(); i.hasNext();) {
                    String key = (String)i.next();

                    if ("configuration".equals(key)) {
                        String type = object.getString(key);

                        // Any value other than "debug" or "release" leaves the current
                        // configuration in place, which is Release by default.
                        if ("debug".equals(type)) {
                            m_configuration = Configuration.Debug;
                        } else if ("release".equals(type)) {
                            m_configuration = Configuration.Release;
                        }
                    } else if ("parameters".equals(key)) {
                        JSONObject parameters = object.getJSONObject(key);

                        for (Iterator<?> j = parameters.keys(); j.hasNext();) {
                            String parameterKey = (String)j.next();
                            // optString turns non-string JSON values into text, so a JSON value of
                            // 5 is stored as "5" and true is stored as "true".
                            String parameterValue = parameters.optString(parameterKey);

                            // The map is created only when at least one parameter exists. An empty
                            // or absent "parameters" object leaves it null, and the readers below
                            // check for that.
                            if (m_configurationParameters == null) {
                                m_configurationParameters = new HashMap<String, String>();
                            }

                            m_configurationParameters.put(parameterKey, parameterValue);
                        }
                    }
                }
            }
        } catch (Exception e) {
            BFSDebug.e("jengine", "BFSEngineApplication.loadConfigurationParameters()", e);
        }
    }

    /**
     * This method enables the ability to check for a configuration parameter.
     *
     * @param parameterName This must be the name of the configuration parameter to check.
     * @param parameterValue This must be the value of the configuration parameter.
     *
     * @return The method will return a Boolean value of "true" if the configuration parameter
     * exists and has the specified value. Otherwise the method will return "false".
     */
    public boolean checkBuildConfigurationParameter(String parameterName, String parameterValue) {
        boolean parameterValid = false;

        if (m_configurationParameters != null) {
            if (m_configurationParameters.containsKey(parameterName)) {
                String parameter = m_configurationParameters.get(parameterName);

                // Stored values come from optString and are never null. A null parameterValue
                // therefore yields false rather than an exception.
                if (parameter.equals(parameterValue)) {
                    parameterValid = true;
                }
            }
        }

        return parameterValid;
    }

    /**
     * This method enables the ability for the application add-ons to be able to access other
     * add-ons for interaction without loading the add-on class. This is a dangerous method since
     * it will return a base class type for the application add-on.
     *
     * @param addonName This must be the add-on name to access.
     */
    public BFSApplicationAddon getAddonByName(String addonName) {
        // m_addons is created only in onCreate(), so this must not be called before the
        // application has been created. An unknown name returns null.
        return m_addons.get(addonName);
    }

    /**
     * This method retrieves the application's package name from the package manager. An empty
     * string is returned if it cannot be read.
     */
    public String getApplicationPackageName() {
        String packageName = "";

        try {
            PackageInfo pInfo;
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);

            packageName = pInfo.packageName;
        } catch (Exception e) {
            BFSDebug.e("jengine", "BFSEngineApplication.getApplicationPackageName()", e);
        }

        return packageName;
    }

    /**
     * This method enables any type of information to be stored for the application on the Android
     * platform. This method returns access to the main application preferences.
     */
    public SharedPreferences getApplicationPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * This method retrieves the application's version string from the package manager. An empty
     * string is returned if it cannot be read.
     */
    public String getApplicationVersion() {
        String versionName = "";

        try {
            PackageInfo pInfo;
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);

            versionName = pInfo.versionName;
        } catch (Exception e) {
            BFSDebug.e("jengine", "BFSEngineApplication.getApplicationVersion()", e);
        }

        return versionName;
    }

    /**
     * This method provides a way for us to retrieve the application's version code on Android.
     * This will access the build information embedded within the application. Returns -1 if it
     * cannot be read.
     */
    public int getApplicationVersionCode() {
        int versionCode = -1;

        try {
            PackageInfo pInfo;
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);

            versionCode = pInfo.versionCode;
        } catch (Exception e) {
            BFSDebug.e("jengine", "BFSEngineApplication.getApplicationVersionCode()", e);
        }

        return versionCode;
    }

    /**
     * This method retrieves the application's current run-time configuration.
     *
     * @return This method will return a Configuration value that describes the application's
     * run-time configuration. If the configuration was not specified by the "configuration.json"
     * file in the assets directory, the configuration will be set to the default value, "Release".
     */
    public Configuration getBuildConfiguration() {
        return m_configuration;
    }

    /**
     * This method retrieves the value of a specified build configuration parameter.
     *
     * @param parameterName This must be the parameter name.
     *
     * @return If the configuration parameter exists, the method will return the value of the
     * parameter. Otherwise the method will return an empty string.
     */
    public String getBuildConfigurationParameter(String parameterName) {
        String parameterValue = "";

        if (m_configurationParameters != null) {
            if (m_configurationParameters.containsKey(parameterName)) {
                parameterValue = m_configurationParameters.get(parameterName);
            }
        }

        return parameterValue;
    }

    /**
     * Returns the number of times the application has been launched.
     */
    public int getRunCount() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        return prefs.getInt(APP_LAUNCH_COUNT, 0);
    }

    /**
     * This method is called by the runtime to indicate when the application has launched.
     */
    @Override
    public void onCreate() {
        // The order below matters. The application instance is published first, and the
        // configuration must be loaded before debug logging and the engine are set up, because
        // both read m_configuration.
        super.onCreate();

        BFSDebug.i("jengine", "BFSEngineApplication.onCreate()");

        BFSRuntimeStore.setMainApplicationInstance(this);

        /**
         * Load the configuration parameters from the assets directory and set the global run-time
         * configuration.
         */
        loadConfigurationParameters();

        /**
         * Handle the case of the application running in the debug configuration.
         */
        BFSDebug.setEnabled(m_configuration == Configuration.Debug);

        /**
         * Create the engine and publish it to the runtime store so other code can reference it.
         * It receives the same debug flag that was given to BFSDebug, so both agree on the
         * configuration.
         */
        m_engine = new BFSEngine(m_configuration == Configuration.Debug);
        BFSRuntimeStore.setEngineInstance(m_engine);

        /**
         * Set up a handler on the main looper so runnables can be posted to the main thread.
         */
        BFSRuntimeStore.setMainHandlerInstance(new Handler(getMainLooper()));

        // onCreate() runs on the main thread, so the current thread is the main thread.
        BFSRuntimeStore.setMainThreadInstance(Thread.currentThread());

        /**
         * Track the number of times the application has executed.
         */
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        int launchCount = prefs.getInt(APP_LAUNCH_COUNT, 0);
        // The count includes this launch, so the first launch stores 1.
        launchCount++;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(APP_LAUNCH_COUNT, launchCount);
        // commit() writes synchronously, so getRunCount() sees the new value as soon as onCreate()
        // returns.
        editor.commit();

        /**
         * We will now initialize all the add-ons we have registered with the application.
         */
        m_addons = new HashMap<String, BFSApplicationAddon>();

        // m_addons must exist before this call because registerAddon() puts into it. A second
        // add-on with the same name replaces the first.
        registerAddons();

        // Every add-on is registered before any onCreate() runs, so an add-on can find others with
        // getAddonByName(). HashMap order is unspecified, so add-ons must not rely on being
        // created in registration order.
        for (String name : m_addons.keySet()) {
            BFSApplicationAddon addon = m_addons.get(name);

            addon.onCreate();
        }
    }

    /**
     * This method is called by the runtime to indicate when the system wants the application to
     * release as much memory as possible.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        BFSDebug.w("jengine", "BFSEngineApplication.onLowMemory()");

        // This assumes onCreate() has already run; m_addons is null before that.
        for (String name : m_addons.keySet()) {
            BFSApplicationAddon addon = m_addons.get(name);

            addon.onLowMemory();
        }
    }

    /**
     * This method is called by the runtime to indicate when the application has terminated. This
     * is done only during emulated environments and can generally be ignored.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        BFSDebug.i("jengine", "BFSEngineApplication.onTerminate()");
    }

    /**
     * This method will post the runnable argument to be executed on the main thread of the
     * application. Calling code can execute this method from any foreground or background thread
     * of the application.
     *
     * @param runnable The argument must be an instance of an object that implements the
     * Runnable interface.
     */
    public void post(final Runnable runnable) {
        // The handler is published in onCreate(). Until then it is null, and posting would fail.
        Handler handler = BFSRuntimeStore.getMainHandlerInstance();

        handler.post(runnable);
    }

    /**
     * This method will post the runnable argument to be executed on the main thread of the
     * application, after the specified amount of time elapses. Calling code can execute this
     * method from any foreground or background thread of the application.
     *
     * @param runnable The first argument must be an instance of an object that implements the
     * Runnable interface.
     *
     * @param delayMilliseconds The second argument must be the number of milliseconds to wait
     * before executing the runnable code on the main thread of the application.
     */
    public void postDelayed(final Runnable runnable, long delayMilliseconds) {
        Handler handler = BFSRuntimeStore.getMainHandlerInstance();

        handler.postDelayed(runnable, delayMilliseconds);
    }

    /**
     * Application subclasses can use this method to register a new add-on. This method is normally
     * meant to be called from a subclass implementation of the registerAddons() method so new
     * addons are only registered after the engine has been initialized.
     *
     * @param addon Instance of addon class.
     */
    protected void registerAddon(BFSApplicationAddon addon) {
        // The add-on's getName() is the map key, so names must be unique for add-ons to coexist.
        m_addons.put(addon.getName(), addon);
    }

    /**
     * This method registers all the BFSApplicationAddons that belong to the application by making
     * repeated calls to registerAddon(). This method is always called during onCreate() as part
     * of the BFSEngineApplication's lifecycle.
     */
    protected void registerAddons() {

    }
}
