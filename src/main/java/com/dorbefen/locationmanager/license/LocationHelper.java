/*
 * Decides whether the host app may use the library, from a key in the app's manifest meta-data or
 * from a flag in its ApplicationInfo. isLicensed runs validateLicense once, which picks a platform
 * name by probing for classes, then compares the key with a value derived from platform and
 * package name through a reflectively loaded byte transform. The three static flags cache the
 * outcome: success stays cached, while a failure without the app flag clears licenseChecked so the
 * next call validates and logs again. Each failure is logged and a LicenseErrorTask is posted to
 * the main thread.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.LicenseErrorTask;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LocationHelper {

    /**
     * Created lazily by getHandler and bound to the main looper, so posted error tasks run on the
     * main thread.
     */
    private static Handler mainHandler;

    private static final String label01 = Application.decode("");
    private static final String label02 = Application.decode("");
    private static final String label03 = Application.decode("");
    private static final String label04 = Application.decode("");
    private static final String label05 = Application.decode("");
    private static final String label06 = Application.decode("");
    private static final String label07 = Application.decode("");
    private static final String label08 = Application.decode("");
    private static final String label09 = Application.decode("");
    private static final String label10 = Application.decode("");
    private static final String label11 = Application.decode("");
    private static final String label12 = Application.decode("");
    private static final String label13 = Application.decode("");
    private static final String label14 = Application.decode("");
    private static final String label15 = Application.decode("");
    private static final String label16 = Application.decode("");
    private static final String label17 = Application.decode("");
    private static final String label18 = Application.decode("");
    private static final String label19 = Application.decode("");

    private static final List<String> knownPackageSuffixes =
            Arrays.asList(
                Application.decode(""),
                Application.decode(""),
                Application.decode(""),
                Application.decode(""),
                Application.decode(""),
                Application.decode(""),
                Application.decode("")
            );

    /**
     * Shared state between isLicensed, readLicenseKey and validateLicense; metaDataFound is only
     * ever set to true, once a key has been read.
     */
    private static boolean licenseChecked = false;
    private static boolean metaDataFound  = false;
    private static boolean licenseValid   = false;

    /**
     * Checks platforms in the order primary, secondary, quaternary, tertiary, the same order
     * validateLicense uses, and returns the name for the first class probe that succeeds, or a
     * default when none does.
     */
    public static String getPlatformName() {
        return isPrimaryPlatform() ? Application.decode("")
                : isSecondaryPlatform() ? Application.decode("")
                : isQuaternaryPlatform() ? Application.decode("")
                : isTertiaryPlatform() ? Application.decode("")
                : Application.decode("");
    }

    /**
     * hasApplicationFlag is evaluated on every call and grants access on its own, even when
     * validation failed; otherwise all three cached flags must hold.
     */
    public static boolean isLicensed(Context context) {
        if (!licenseChecked) {
            licenseValid = validateLicense(context);
        }
        return hasApplicationFlag(context) || (licenseChecked && licenseValid && metaDataFound);
    }

    /**
     * Called only for its side effects: validation, caching and error reporting; the result is
     * discarded.
     */
    public static void checkLicense(Context context) {
        isLicensed(context);
    }

    /**
     * Returns null when there is no meta-data, no key, or the package lookup fails; only a
     * non-null key sets metaDataFound.
     */
    private static String readLicenseKey(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = ai.metaData;

            if (data == null) return null;

            String key = null;
            // The first name wins: if it is present but holds a non-string value, getString yields
            // null and the second name is never tried.
            if (data.containsKey(Application.decode(""))) {
                key = data.getString(Application.decode(""));
            } else if (data.containsKey(Application.decode(""))) {
                key = data.getString(Application.decode(""));
            }
            if (key == null) return null;

            metaDataFound = true;
            return key;

        } catch (PackageManager.NameNotFoundException e) {
            String msg = e.getMessage();
            logLicenseError(context, Application.decode(""), msg);
            return null;
        }
    }

    // Reads a static flag constant of ApplicationInfo by reflection and tests it against the app's flags.
    private static boolean hasApplicationFlag(Context context) {
        // Any package lookup failure yields false without logging, while reflection failures are
        // logged and also yield false.
        String packageName = context.getPackageName();
        boolean flagSet = false;
        try {
            PackageManager m = context.getPackageManager();
            ApplicationInfo appInfo = m.getApplicationInfo(packageName, 0);
            Field flagField;
            try {
                flagField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                flagField.getInt(flagField);
                // The field is static, so the object passed to getInt is ignored; the flag counts
                // as set when any of its bits appear in appInfo.flags.
                flagSet = (0 != (appInfo.flags & flagField.getInt(flagField)));
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException ignore) {}

        return flagSet;
    }

    /**
     * Called before the outcome is known; the failure paths below undo it when the app flag is
     * absent.
     */
    private static void markChecked() {
        licenseChecked = true;
    }

    private static boolean validateLicense(Context context) {
        String platform;

        // A missing platform falls through to the default name, so validation still runs against
        // some platform string.
        if (isPrimaryPlatform()) {
            platform = Application.decode("");
        } else if (isSecondaryPlatform()) {
            platform = Application.decode("");
        } else if (isQuaternaryPlatform()) {
            platform = Application.decode("");
        } else if (isTertiaryPlatform()) {
            platform = Application.decode("");
        } else {
            platform = Application.decode("");
        }

        String packageName = context.getPackageName();
        String licenseKey = readLicenseKey(context);
        boolean flagged = hasApplicationFlag(context);
        // From here the license counts as checked, so a flagged app with a bad or missing key is
        // not validated again.
        markChecked();

        if (licenseKey == null) {
            logLicenseError(context, Application.decode(""), Application.decode(""));
            if (!flagged) {
                licenseChecked = false;
            }
            return false;
        }

        try {
            // First attempt uses the full package name.
            if (matchesKey(packageName, platform, licenseKey)) {
             return true;
            }

            // Retry without the last package segment when it is a known suffix.
            String[] packageFragments = packageName.split(Application.decode(""));
            // split takes a regular expression; if the separator never matches, the whole name is
            // the only fragment, and the retry would use an empty package name.
            String packageSuffix      = packageFragments[packageFragments.length - 1];
            // Example: fragments x, y, z with z in the known list give a retry with x and y joined
            // by the separator, so an app whose package adds a listed suffix can use the key of
            // its base package.
            if (knownPackageSuffixes.contains(packageSuffix)
                    && matchesKey(
                      join(Arrays.asList(Arrays.copyOf(packageFragments, packageFragments.length - 1)), Application.decode("")),
                      platform,
                      licenseKey
                    )) {
              return true;
            }
        } catch (Exception e) {
            // Any exception during matching is logged and treated as a mismatch, falling through
            // to the failure path.
            Log.e(Application.decode(""), TSLog.error(Application.decode("") + e.getMessage()));
        }

        String message = Application.decode("") + licenseKey;
        logLicenseError(context, Application.decode(""), message);
        if (!flagged) {
          licenseChecked = false;
        }
        return false;
    }

    private static boolean matchesKey(String packageName, String platform, String licenseKey) {
        // The derived value depends on platform and package name only; the key is not part of its
        // input.
        String k = platform + Application.decode("") + packageName + Application.decode("") + Application.decode("");
        byte[] bytes = transformBytes(k);
        if (bytes == null) return false;
        // BigInteger(1, bytes) reads the bytes as a non-negative number, and the width in the
        // format is twice the byte count, so 16 bytes give width 32; the comparison then ignores
        // case.
        String formatted = String.format(Application.decode("") + (bytes.length * 2) + Application.decode(""),
                new BigInteger(1, bytes));
        return formatted.equalsIgnoreCase(licenseKey);
    }

    /**
     * Not synchronized; the handler posts to the main looper whichever thread calls first.
     */
    public static Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Puts the separator only between elements; an empty list gives an empty string and a single
     * element comes back unchanged.
     */
    private static String join(List<String> packageArray, String str) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String part : packageArray) {
            if (first) {
                first = false;
            } else {
                sb.append(str);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Writes a boxed message to the Android log, adding an extra row when the app flag is set, and
     * then hands the same two strings to LicenseErrorTask on the main thread.
     */
    private static void logLicenseError(Context context, String expected, String got) {
        StringBuffer sb = new StringBuffer();
        String packageName = context.getPackageName();
        sb.append(TSLog.header(expected + Application.decode("") + packageName));
        sb.append(TSLog.boxRow(got));
        if (hasApplicationFlag(context)) {
            sb.append(TSLog.boxRow(Application.decode("")));
        }
        sb.append(Application.decode(""));
        Log.e(Application.decode(""), sb.toString());
        getHandler()
            .post(new LicenseErrorTask(context, expected, got));
    }

    private static boolean isPrimaryPlatform() {
        return isClassPresent(Application.decode("")) ||
          isClassPresent(Application.decode(""));
    }

    private static boolean isSecondaryPlatform() {
        return isClassPresent(Application.decode("")) ||
                isClassPresent(Application.decode(""));
    }

    private static boolean isQuaternaryPlatform() {
        return isClassPresent(Application.decode("")) ||
                isClassPresent(Application.decode(""));
    }

    private static boolean isTertiaryPlatform() {
        return isClassPresent(Application.decode(""));
    }

    /**
     * Class.forName also initializes the class when found; only ClassNotFoundException is turned
     * into false.
     */
    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // Loads a class by reflection, obtains an instance from a static factory and applies a byte[] -> byte[] method.
    private static byte[] transformBytes(String input) {
        try {
            // The factory method is static, so the receiver passed to invoke is ignored; its
            // string argument selects the instance.
            Class<?> targetClass = Class.forName(Application.decode(""));
            Method factoryMethod = targetClass.getMethod(Application.decode(""), new Class[] { String.class });
            Method transformMethod = targetClass.getMethod(Application.decode(""), new Class[] {byte[].class});
            Object instance = factoryMethod.invoke(targetClass, Application.decode(""));
            // The charset name given to getBytes is also resolved at runtime; an unknown name
            // throws and is caught by the last handler.
            byte[] result = (byte[]) transformMethod.invoke(instance, input.getBytes(Application.decode("")));
            return result;
        } catch (ClassNotFoundException e) {
            String err = Application.decode("") + e.getMessage();
            Log.e(Application.decode(""), err);
        } catch (NoSuchMethodException e) {
            String err = Application.decode("") + e.getMessage();
            Log.e(Application.decode(""), err);
        } catch (IllegalAccessException e) {
            String err = Application.decode("") + e.getMessage();
            Log.e(Application.decode(""), err);
        } catch (InvocationTargetException e) {
            String err = Application.decode("") + e.getMessage();
            Log.e(Application.decode(""), err);
        } catch (Exception e) {
            String err = Application.decode("") + e.getMessage();
            Log.e(Application.decode(""), err);
        }
        // Reached after any logged failure; matchesKey treats null as no match.
        return null;
    }
}
