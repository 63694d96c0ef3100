/*
 * Reads and writes two integers in the "myPrefs" preferences file: a run counter, which defaults
 * to 0, and a vote interval. The setters use commit, which writes synchronously and returns
 * whether the write succeeded.
 */
package eu.garvivik.flashlight;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {

    public static int getRunCounter(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return prefs.getInt("run_counter", 0);
    }

    public static int getVoteInterval(Context context)
    {
        // Opened with MODE_MULTI_PROCESS, unlike the run counter. When no interval has been saved,
        // this returns 2, not the 3 that parseVoteInterval uses.
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("voteinterval", 2);
    }

    public static boolean setRunCounter(Context context, int value)
    {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefs.edit();
        prefEdit.putInt("run_counter", value);
        return prefEdit.commit();
    }

    public static boolean setVoteInterval(Context context, int value)
    {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefEdit = prefs.edit();
        prefEdit.putInt("voteinterval", value);
        return prefEdit.commit();
    }
}
