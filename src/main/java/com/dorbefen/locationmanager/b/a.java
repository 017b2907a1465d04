/*
 * Checks whether the app's manifest meta-data holds a digest that matches a key and the package
 * name, and caches the outcome in a single shared instance. a(Context) reads the plugin event
 * stored in TSConfig, picks a key for it, and asks c() to read the expected value from meta-data
 * and compare digests, retrying with a shortened package name. If that check fails, a cached test
 * of the application flags can still make the result true. a(Context, JSONObject) separately maps
 * event codes to class names and runs each one by reflection.
 */
package com.dorbefen.locationmanager.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class a {
    /**
     * The only event code handled here; a(Context, int), a(Context) and the map d all test for
     * this value.
     */
    public static final int c = 1;
    private static final String e = Application.gxqd("");
    private static final String f = Application.gxqd("");
    private static final String g = Application.gxqd("");
    /**
     * Maps event codes to the class names that b(Context, String) loads; the static block fills it
     * with one entry, for code 1.
     */
    private static final Map<Integer, String> d = new HashMap();
    /**
     * Package-name segments that c() may strip from the end before retrying the digest check.
     */
    private static final List<String> i = Arrays.asList(Application.gxqd(""), Application.gxqd(""), Application.gxqd(""), Application.gxqd(""), Application.gxqd(""), Application.gxqd(""), Application.gxqd(""));
    private static a h = null;
    /**
     * Cached result of b(Context); null means the flags have not been read yet.
     */
    private Boolean b = null;
    /**
     * Cached outcome of a(Context); once it is true, later calls return at once without checking
     * again.
     */
    private Boolean a = Boolean.valueOf(false);

    static
    {
        d.put(Integer.valueOf(1), Application.gxqd(""));
    }

    /**
     * The unsynchronized null test keeps later calls fast; only the first call goes through the
     * synchronized b().
     */
    public static a a()
    {
        if (h == null) {
            h = b();
        }
        return h;
    }

    private String a(Context context, String key)
    {
        String value = null;
        try
        {
            // 128 is PackageManager.GET_META_DATA, which is needed or metaData comes back null.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData;
            String str = (metaData == null) ? null : metaData.getString(key);
            if (str != null) {
                value = str;
            }
        }
        catch (PackageManager.NameNotFoundException ex)
        {
        }
        // Returns null when there is no meta-data, the key is absent or not a string, or the
        // package is not found.
        return value;
    }

    /**
     * Joins the items with the separator between them, e.g. ["com","acme"] with "/" gives
     * "com/acme"; an empty list gives "".
     */
    private static String a(List<String> list, String separator)
    {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        Iterator iterator = list.iterator();
        while (iterator.hasNext())
        {
            String str = (String)iterator.next();
            if (first)
            {
                first = false;
            }
            else
            {
                builder.append(separator);
            }
            builder.append(str);
        }
        return builder.toString();
    }

    private void a(String message, String detail)
    {
        TSLog.logger.error(TSLog.error(message + Application.gxqd("") + detail));
    }

    // Compares a digest of the key and package name with the expected value from the manifest.
    private boolean a(String packageName, String key, String expected)
    {
        MessageDigest digest;
        try
        {
            // If the digest algorithm is unavailable, the failure is logged and the check fails.
            digest = MessageDigest.getInstance(Application.gxqd(""));
        }
        catch (Exception ex)
        {
            a(Application.gxqd("") + key, packageName);
            return false;
        }
        try
        {
            byte[] hash = digest.digest((key + Application.gxqd("") + packageName + Application.gxqd("") + Application.gxqd("")).getBytes(Application.gxqd("")));
            // The width is twice the digest length, e.g. 64 for a 32-byte digest, so each byte
            // prints as two characters; case is ignored.
            if (String.format(Application.gxqd("") + hash.length * 2 + Application.gxqd(""), new Object[] { new BigInteger(1, hash) }).equalsIgnoreCase(expected)) {
                return true;
            }
        }
        catch (Exception ex)
        {
            TSLog.logger.error(TSLog.error(Application.gxqd("")));
        }
        return false;
    }

    /**
     * Synchronized, so two threads making the first call together still create only one instance.
     */
    private static synchronized a b()
    {
        if (h == null) {
            h = new a();
        }
        return h;
    }

    // Loads the named class, calls its static factory with the context and then a no-argument method on the result.
    private void b(Context context, String className)
    {
        try
        {
            Class targetClass = Class.forName(className);
            Method factoryMethod = targetClass.getMethod(Application.gxqd(""), new Class[] { Context.class });
            Method actionMethod = targetClass.getMethod(Application.gxqd(""), new Class[0]);
            // The factory is static, so the class object passed as receiver is ignored, and its
            // return value receives the no-argument call; any failure is only logged.
            actionMethod.invoke(factoryMethod.invoke(targetClass, new Object[] { context }), new Object[0]);
            return;
        }
        catch (ClassNotFoundException ex)
        {
            Log.e(Application.gxqd(""), ex.toString());
            return;
        }
        catch (NoSuchMethodException ex)
        {
            Log.e(Application.gxqd(""), ex.toString());
            return;
        }
        catch (IllegalAccessException ex)
        {
            Log.e(Application.gxqd(""), ex.toString());
            return;
        }
        catch (InvocationTargetException ex)
        {
            Log.e(Application.gxqd(""), ex.toString());
            return;
        }
        catch (Exception ex)
        {
            Log.e(Application.gxqd(""), ex.toString());
        }
    }

    // Tests the application flags against a flag constant looked up on ApplicationInfo; the result is cached.
    private boolean b(Context context)
    {
        // The value is computed once per instance, so a different context passed later gets the
        // first answer.
        if (this.b != null) {
            return this.b.booleanValue();
        }
        String packageName = context.getPackageName();
        boolean result;
        try
        {
            Field flagField = ApplicationInfo.class.getDeclaredField(Application.gxqd(""));
            // The flag constant is static, so the argument to getInt is ignored; the result is
            // true when that bit is set in the flags.
            result = (context.getPackageManager().getApplicationInfo(packageName, 0).flags & flagField.getInt(flagField)) != 0;
        }
        catch (NoSuchFieldException ex)
        {
            TSLog.logger.error(TSLog.error(ex.getMessage()));
            result = false;
        }
        catch (IllegalAccessException ex)
        {
            TSLog.logger.error(TSLog.error(ex.getMessage()));
            result = false;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            result = false;
        }
        // Failures are cached as false too, so they are not retried.
        this.b = Boolean.valueOf(result);
        return result;
    }

    private boolean c(Context context, String key)
    {
        String packageName = context.getPackageName();
        // With no expected value in the meta-data, the check fails before any digest is made.
        String expected = a(context, key);
        if (expected == null)
        {
            a(Application.gxqd("") + key, Application.gxqd("") + key + Application.gxqd(""));
            return false;
        }
        try
        {
            if (a(packageName, key, expected)) {
                return true;
            }
            String[] parts = packageName.split(Application.gxqd(""));
            // E.g. for a package of four segments whose last one is in i, the first three are
            // joined and checked again.
            if (i.contains(parts[(parts.length - 1)]))
            {
                // Retry without the last package segment
                packageName = a(Arrays.asList(Arrays.copyOf(parts, parts.length - 1)), Application.gxqd(""));
                if (a(packageName, key, expected)) {
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            TSLog.logger.error(TSLog.error(Application.gxqd("")));
        }
        // The logged package name is the shortened one if a retry took place.
        a(Application.gxqd("") + key, packageName);
        return false;
    }

    public void a(Context context, int event)
    {
        // Any other event code is ignored; the result of a(context) is discarded here.
        if (event == 1)
        {
            TSConfig.getInstance(context).setPluginForEvent(1, Application.gxqd(""));
            a(context);
        }
    }

    public void a(Context context, JSONObject events)
    {
        Iterator iterator = events.keys();
        while (iterator.hasNext())
        {
            String str = (String)iterator.next();
            try
            {
                // A non-integer value throws JSONException, which is logged, and the loop goes on
                // to the next key.
                int event = events.getInt(str);
                // An unknown code gives a null class name; Class.forName then throws, and b()
                // catches and logs it.
                b(context, (String)d.get(Integer.valueOf(event)));
            }
            catch (JSONException ex)
            {
                TSLog.logger.debug(ex.getMessage(), ex);
                ex.printStackTrace();
            }
        }
    }

    public boolean a(Context context)
    {
        if (this.a.booleanValue()) {
            return this.a.booleanValue();
        }
        // Only event 1 yields a key, so any other stored value leaves the result to the flag test
        // below.
        int pluginEvent = TSConfig.getInstance(context).getPluginForEvent(Application.gxqd(""));
        if (pluginEvent > 0)
        {
            String key = null;
            if (pluginEvent == 1) {
                key = Application.gxqd("");
            }
            if (key != null) {
                this.a = Boolean.valueOf(c(context, key));
            }
        }
        // The flag test is the fallback when no key applies or the digest check fails.
        if (!this.a.booleanValue() && b(context)) {
            this.a = Boolean.valueOf(true);
        }
        return this.a.booleanValue();
    }
}
