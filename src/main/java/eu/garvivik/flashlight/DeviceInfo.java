/*
 * Gathers two device facts as strings: a country-like code and the installed app version code.
 */
package eu.garvivik.flashlight;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class DeviceInfo {

    public static String getCountryCode(Context context)
    {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Falls back in order from the network ISO country to the locale language (for example
        // "en") to "unknown", so the result may be a language rather than a country.
        if(!TextUtils.isEmpty(manager.getNetworkCountryIso()))
            return manager.getNetworkCountryIso();
        if(!TextUtils.isEmpty(Locale.getDefault().getLanguage()))
            return Locale.getDefault().getLanguage();
        return "unknown";
    }

    public static String getAppVersionCode(Context context)
    {
        int appCode = 0;
        try {
            // If the package lookup fails, appCode stays 0 and the method returns "0".
            appCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return Integer.valueOf(appCode).toString();
    }
}
