/*
 * Keeps all of the app's settings in one private SharedPreferences file and exposes them as static
 * getters and setters, so every screen reads the same stored values. The home-screen app list is
 * stored as a JSON array of package, label and protect flag. When nothing has been saved it is
 * replaced by up to two built-in defaults. The PIN and an eight-digit recovery code are stored
 * only as Base64 SHA-256 hashes that share one random salt. Several settings write a companion
 * "_set" flag, so callers can tell an explicit choice from a default. The guide flags can only be
 * switched on.
 */
package com.zendalix.elderprobe;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppPrefs {
    static final String PREFS = "elder_settings_v2";
    static final String FONT_EXTRA_LARGE = "extra_large";
    static final String FONT_LARGE = "large";
    static final String FONT_HUGE = "huge";
    private static final String LEGACY_TOOL_PREFIX = "elder:tool:";

    static final class AppChoice {
        final String packageName; final String label; final boolean launchProtection;
        AppChoice(String packageName,String label,boolean launchProtection){this.packageName=packageName;this.label=label;this.launchProtection=launchProtection;}
    }
    /**
     * Asks the package manager which activity handles ACTION_DIAL for a bare "tel:" URI and
     * returns that package, or null when nothing resolves. Both the stored app list and the
     * selection screen use it to keep the dialer off the home page.
     */
    static String defaultDialerPackage(Context context){
        Intent dial=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"));
        ResolveInfo info=context.getPackageManager().resolveActivity(dial,PackageManager.MATCH_DEFAULT_ONLY);
        return info==null||info.activityInfo==null?null:info.activityInfo.packageName;
    }
    private AppPrefs(){}
    /**
     * Each accessor reopens the same private preferences file by name. The selected model is null
     * until it is first set.
     */
    private static SharedPreferences prefs(Context context){return context.getSharedPreferences(PREFS,Context.MODE_PRIVATE);}    static String getSelectedModel(Context context){return prefs(context).getString("selected_model",null);}
    static void setSelectedModel(Context context,String model){prefs(context).edit().putString("selected_model",model).apply();}
    /**
     * Reads the saved JSON array and skips entries that have an empty package, carry the legacy
     * tool prefix, or match the current default dialer. A missing label falls back to the package
     * name and a missing protect flag to false. A parse error drops even the entries already read.
     * Example: [{"package":"a.b"},{"package":"elder:tool:x"}] yields one choice, ("a.b", "a.b",
     * false).
     */
    static List<AppChoice> getSelectedApps(Context context){
        String raw=prefs(context).getString("selected_apps","");
        List<AppChoice> out=new ArrayList<>();
        // The dialer is resolved only when there is stored text to filter.
        if(raw!=null&&!raw.isEmpty()){
            String dialer=defaultDialerPackage(context);
            try{JSONArray array=new JSONArray(raw);for(int i=0;i<array.length();i++){JSONObject item=array.getJSONObject(i);String packageName=item.optString("package","");if(packageName.isEmpty()||packageName.startsWith(LEGACY_TOOL_PREFIX)||packageName.equals(dialer))continue;out.add(new AppChoice(packageName,item.optString("label",packageName),item.optBoolean("protect",false)));}}
            catch(JSONException ignored){out.clear();}
        }
        if(!out.isEmpty()||areAppsChosen(context))return out;
        // Until the family has saved a selection (apps_chosen), any empty result falls back to the
        // two built-in defaults: nothing saved, an empty array, everything filtered out, or corrupt
        // JSON. Each default is added only if it has a launch intent. A saved empty selection
        // stays empty.
        addDefaultIfInstalled(context,out,"com.tencent.mm","微信",true); addDefaultIfInstalled(context,out,"com.hihonor.android.totemweather","天气",false); return out;
    }
    /**
     * A default is added only when the package has a launch intent. Saving rewrites the whole list
     * in the given order and always sets apps_chosen, even for an empty list, so the defaults
     * never return after the first save. An item whose JSON put fails is left out on its own.
     */
    static boolean areAppsChosen(Context context){return prefs(context).getBoolean("apps_chosen",false);}    private static void addDefaultIfInstalled(Context context,List<AppChoice> out,String packageName,String label,boolean protection){if(context.getPackageManager().getLaunchIntentForPackage(packageName)!=null)out.add(new AppChoice(packageName,label,protection));}    static void saveSelectedApps(Context context,List<AppChoice> apps){JSONArray array=new JSONArray();for(AppChoice app:apps){JSONObject item=new JSONObject();try{item.put("package",app.packageName);item.put("label",app.label);item.put("protect",app.launchProtection);array.put(item);}catch(JSONException ignored){}}prefs(context).edit().putString("selected_apps",array.toString()).putBoolean("apps_chosen",true).apply();}
    /**
     * The preset defaults to extra_large. The multiplier is 1.22 for huge, 0.92 for large, and
     * 1.06 for anything else, including extra_large and unknown strings.
     */
    static String getFontPreset(Context context){return prefs(context).getString("font_preset",FONT_EXTRA_LARGE);}    static void setFontPreset(Context context,String preset){prefs(context).edit().putString("font_preset",preset).putBoolean("font_preset_set",true).apply();}    static boolean isFontPresetSet(Context context){return prefs(context).getBoolean("font_preset_set",false);}    static float fontMultiplier(Context context){String preset=getFontPreset(context);return FONT_HUGE.equals(preset)?1.22f:FONT_LARGE.equals(preset)?0.92f:1.06f;}
    /**
     * Launch protection defaults to 8 seconds. Each setter also records a "_set" flag so first-run
     * defaults can be told apart from choices the user made. hasPin looks only at whether pin_hash
     * is non-empty.
     */
    static String getKeyboardMode(Context context){return prefs(context).getString("keyboard_mode","系统默认");}    static void setKeyboardMode(Context context,String mode){prefs(context).edit().putString("keyboard_mode",mode).putBoolean("keyboard_mode_set",true).apply();}    static boolean isKeyboardModeSet(Context context){return prefs(context).getBoolean("keyboard_mode_set",false);}    static int getProtectionSeconds(Context context){return prefs(context).getInt("protection_seconds",8);}    static void setProtectionSeconds(Context context,int seconds){prefs(context).edit().putInt("protection_seconds",seconds).putBoolean("protection_seconds_set",true).apply();}    static boolean isProtectionSecondsSet(Context context){return prefs(context).getBoolean("protection_seconds_set",false);}    static boolean hasPin(Context context){return !prefs(context).getString("pin_hash","").isEmpty();}
    /**
     * Each call draws a fresh 16-byte salt and a new code from 0 to 99999999, zero-padded to eight
     * digits (42 becomes "00000042"). Both hashes are overwritten together, so a recovery code
     * from an earlier call stops matching. The plain code is returned only for display and is
     * never stored.
     */
    static String setPin(Context context,String pin){byte[] salt=new byte[16];new SecureRandom().nextBytes(salt);String recoveryCode=String.format(Locale.ROOT,"%08d",new SecureRandom().nextInt(100000000));prefs(context).edit().putString("pin_salt",Base64.getEncoder().encodeToString(salt)).putString("pin_hash",hash(pin,salt)).putString("recovery_hash",hash(recoveryCode,salt)).apply();return recoveryCode;}
    static boolean verifyPin(Context context,String pin){return verifyHash(context,pin,"pin_hash");}
    static boolean verifyRecoveryCode(Context context,String code){return verifyHash(context,code,"recovery_hash");}
    /**
     * Returns false when the salt or the expected hash is missing, or when the salt is not valid
     * Base64. Otherwise it rehashes the input with the stored salt and compares the Base64 strings
     * with MessageDigest.isEqual.
     */
    private static boolean verifyHash(Context context,String value,String key){SharedPreferences preferences=prefs(context);String saltText=preferences.getString("pin_salt","");String expected=preferences.getString(key,"");if(saltText.isEmpty()||expected.isEmpty())return false;try{byte[] salt=Base64.getDecoder().decode(saltText);return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),hash(value,salt).getBytes(StandardCharsets.UTF_8));}catch(IllegalArgumentException e){return false;}}
    /**
     * The digest takes the salt bytes first and then the UTF-8 value. Any failure is rethrown
     * unchecked, so callers never see a checked exception.
     */
    private static String hash(String value,byte[] salt){try{MessageDigest digest=MessageDigest.getInstance("SHA-256");digest.update(salt);return Base64.getEncoder().encodeToString(digest.digest(value.getBytes(StandardCharsets.UTF_8)));}catch(Exception e){throw new IllegalStateException("SHA-256 unavailable",e);}}
    /**
     * A null name or phone is stored as an empty string, and the getters return an empty string
     * when nothing is set.
     */
    static String getEmergencyName(Context context){return prefs(context).getString("emergency_name","");}    static String getEmergencyPhone(Context context){return prefs(context).getString("emergency_phone","");}    static void setEmergencyContact(Context context,String name,String phone){prefs(context).edit().putString("emergency_name",name==null?"":name).putString("emergency_phone",phone==null?"":phone).apply();}
    /**
     * Elder mode keeps no "_set" flag, while floating home and the elder lock screen each record
     * one.
     */
    static void setElderModeEnabled(Context context,boolean enabled){prefs(context).edit().putBoolean("elder_mode_enabled",enabled).apply();}    static boolean isElderModeEnabled(Context context){return prefs(context).getBoolean("elder_mode_enabled",false);}    static void setFloatingHomeEnabled(Context context,boolean enabled){prefs(context).edit().putBoolean("floating_home_enabled",enabled).putBoolean("floating_home_set",true).apply();}    static boolean isFloatingHomeEnabled(Context context){return prefs(context).getBoolean("floating_home_enabled",false);}    static boolean isFloatingHomeSet(Context context){return prefs(context).getBoolean("floating_home_set",false);}    static void setElderLockScreenEnabled(Context context,boolean enabled){prefs(context).edit().putBoolean("elder_lockscreen_enabled",enabled).putBoolean("elder_lockscreen_set",true).apply();}    static boolean isElderLockScreenEnabled(Context context){return prefs(context).getBoolean("elder_lockscreen_enabled",false);}    static boolean isElderLockScreenSet(Context context){return prefs(context).getBoolean("elder_lockscreen_set",false);}
    /**
     * Each guide flag is written only as true, and nothing here clears it.
     */
    static void setDesktopSwipeGuided(Context context){prefs(context).edit().putBoolean("desktop_swipe_guided",true).apply();}    static boolean isDesktopSwipeGuided(Context context){return prefs(context).getBoolean("desktop_swipe_guided",false);}    static void setSeniorModeGuided(Context context){prefs(context).edit().putBoolean("senior_mode_guided",true).apply();}    static boolean isSeniorModeGuided(Context context){return prefs(context).getBoolean("senior_mode_guided",false);}    static void setAppRemovalGuided(Context context){prefs(context).edit().putBoolean("app_removal_guided",true).apply();}    static boolean isAppRemovalGuided(Context context){return prefs(context).getBoolean("app_removal_guided",false);}    static void setSystemLaunchGuided(Context context){prefs(context).edit().putBoolean("system_launch_guided",true).apply();}    static boolean isSystemLaunchGuided(Context context){return prefs(context).getBoolean("system_launch_guided",false);}
}
