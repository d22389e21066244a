/*
 * Persists the app's models as strings in one private SharedPreferences file, one key per model
 * type, and can copy the stored plan string into a file. Each model type supplies toStorage to
 * produce its string and a static fromStorage to rebuild it, and this class only moves those
 * strings in and out. All access goes through getPref, putPref and deletePref, which open the
 * preferences lazily on first use, so the Context passed in must stay usable for the life of the
 * object. A missing key reads back as the text "{}", which is what fromStorage receives when
 * nothing was saved.
 */
package com.lanrilin.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanrilin.model.AutolapPref;
import com.lanrilin.model.Logs;
import com.lanrilin.model.Pace;
import com.lanrilin.model.PendingLogEntries;
import com.lanrilin.model.Plan;
import com.lanrilin.model.TimerState;
import com.lanrilin.model.TrainingPreference;
import com.lanrilin.model.User;
import com.lanrilin.model.VoiceCuesPref;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class Storage {
    /**
     * Name of the single preferences file that holds every key below, which is why deleteAll wipes
     * all of them at once.
     */
    private static final String PREFS_FILE = "hs-prefs";
    private static final String USER_PREF = "user-pref";

    private static final String TIMER_STATE_PREF = "timer-state-pref";
    private static final String PLAN_PREF = "plan-pref";
    private static final String LOGS_PREF = "logs-pref";
    private static final String PENDING_LOGS_PREF = "pending-logs-pref";
    private static final String TRAINING_PREFERENCE_PREF = "training-preference-pref";

    private static final String VOICE_CUES_PREF = "voice-cues-pref";
    private static final String AUTOLAP_PREF_PREF = "autolap-pref-pref";
    private static final String RESET_PWD_EMAIL_PREF = "reset-pwd-email-pref";

    private static final String PACES_PREF = "paces-pref";

    /**
     * Stays null until the first read or write, and each helper fetches it on demand instead of
     * the constructor doing so.
     */
    private SharedPreferences prefs;
    private Context ctx;
    public Storage(Context ctx) {
        this.ctx = ctx;
    }

    private String getPref(String key) {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        if(prefs == null)
            prefs = ctx.getSharedPreferences(PREFS_FILE, 0);
        // "{}" is returned for an absent key, so callers never get null here.
        return prefs.getString(key, "{}");
    }

    private void putPref(String key, String value) {
        if(prefs == null)
            prefs = ctx.getSharedPreferences(PREFS_FILE, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is on disk before this method returns, unlike
        // apply.
        editor.commit();
    }

    private void deletePref(String key) {
        if(prefs == null)
            prefs = ctx.getSharedPreferences(PREFS_FILE, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Clears every key in the file at once: user, timer state, plan, logs, pending log entries,
     * paces and all preference keys, including the reset email.
     */
    public void deleteAll() {
        if(prefs == null)
            prefs = ctx.getSharedPreferences(PREFS_FILE, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }


    public User getUser() {
        String key = USER_PREF;
        // With no saved user, User.fromStorage receives the default "{}" rather than null.
        return User.fromStorage(getPref(key), User.class);
    }

    public void saveUser(User user) {
        String key = USER_PREF;
        putPref(key, user.toStorage());
    }

    public void deleteUser() {
        String key = USER_PREF;
        deletePref(key);
    }



    public TimerState getTimerState() {
        String key = TIMER_STATE_PREF;
        return TimerState.fromStorage(getPref(key), TimerState.class);
    }

    public void saveTimerState(TimerState state) {
        String key = TIMER_STATE_PREF;
        putPref(key, state.toStorage());
    }

    public void deleteTimerState() {
        String key = TIMER_STATE_PREF;
        deletePref(key);
    }

    public Plan getPlan() {
        String key = PLAN_PREF;
        return Plan.fromStorage(getPref(key), Plan.class);
    }

    public void savePlan(Plan plan) {
        String key = PLAN_PREF;
        putPref(key, plan.toStorage());
    }

    public void deletePlan() {
        String key = PLAN_PREF;
        deletePref(key);
    }




    public Logs getLogs() {
        String key = LOGS_PREF;
        return Logs.fromStorage(getPref(key), Logs.class);
    }

    public void saveLogs(Logs logs) {
        String key = LOGS_PREF;
        putPref(key, logs.toStorage());
    }

    public void deleteLogs() {
        String key = LOGS_PREF;
        deletePref(key);
    }



    public Pace getPaces() {
        String key = PACES_PREF;
        return Pace.fromStorage(getPref(key), Pace.class);
    }

    public void savePaces(Pace paces) {
        String key = PACES_PREF;
        putPref(key, paces.toStorage());
    }

    public void deletePaces() {
        String key = PACES_PREF;
        deletePref(key);
    }



    public TrainingPreference getTrainingPreference() {
        String key = TRAINING_PREFERENCE_PREF;
        return TrainingPreference.fromStorage(getPref(key), TrainingPreference.class);
    }

    /**
     * Writes under the same key that getTrainingPreference reads and deleteTrainingPreference
     * removes.
     */
    public void saveTraining(TrainingPreference p) {
        String key = TRAINING_PREFERENCE_PREF;
        putPref(key, p.toStorage());
    }

    public void deleteTrainingPreference() {
        String key = TRAINING_PREFERENCE_PREF;
        deletePref(key);
    }


    public VoiceCuesPref getVoiceCuesPref() {
        String key = VOICE_CUES_PREF;
        return VoiceCuesPref.fromStorage(getPref(key), VoiceCuesPref.class);
    }

    public void saveVoiceCuesPref(VoiceCuesPref pref) {
        String key = VOICE_CUES_PREF;
        putPref(key, pref.toStorage());
    }


    public AutolapPref getAutolapPref() {
        String key = AUTOLAP_PREF_PREF;
        return AutolapPref.fromStorage(getPref(key), AutolapPref.class);
    }

    public void saveAutolapPref(AutolapPref pref) {
        String key = AUTOLAP_PREF_PREF;
        putPref(key, pref.toStorage());
    }

    public String getResetPwdEmailPref() {
        String key = RESET_PWD_EMAIL_PREF;
        String pref = getPref(key);
        // An absent key reads as "{}", so that text is mapped back to null. A stored value of
        // exactly "{}" is therefore also reported as null.
        if("{}".equals(pref)) pref = null;
        return pref;
    }

    public void saveResetPwdEmailPref(String pref) {
        String key = RESET_PWD_EMAIL_PREF;
        // Stores the string as given, with no toStorage conversion, since it is a plain string
        // rather than a model.
        putPref(key, pref);
    }

    public void deleteResetPwdEmailPref() {
        String key = RESET_PWD_EMAIL_PREF;
        deletePref(key);
    }



    public PendingLogEntries getPendingLogEntries() {
        String key = PENDING_LOGS_PREF;
        return PendingLogEntries.fromStorage(getPref(key), PendingLogEntries.class);
    }

    /**
     * Replaces the whole stored collection; nothing is merged with what was saved before.
     */
    public void savePendingLogEntries(PendingLogEntries logEntries) {
        String key = PENDING_LOGS_PREF;
        putPref(key, logEntries.toStorage());
    }


    public boolean dumpPlanToFile(File dst) {
        // Copies the raw stored plan text without rebuilding a Plan; if no plan was saved, the
        // file receives "{}".
        String val = getPref(PLAN_PREF);
        return writeToFile(val, dst);
    }


    /**
     * Returns true once the string has been written and the file closed. I/O errors are printed,
     * never thrown, and the text uses the platform default charset.
     */
    public boolean writeToFile(String val, File dst) {
        OutputStreamWriter outputStreamWriter = null;
        boolean res = false;
        try {
            // FileOutputStream opened this way truncates an existing file, so earlier contents are
            // replaced, not appended to.
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(dst));
            outputStreamWriter.write(val);
            // Set only after write returns; a failure in the constructor or in write leaves it
            // false.
            res = true;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Runs after both success and failure. An error while flushing or closing is printed
            // and makes the result false; the file is closed even when flushing fails.
            try {
                if (outputStreamWriter != null) {
                    try {
                        outputStreamWriter.flush();
                    } finally {
                        outputStreamWriter.close();
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                res = false;
            }
        }
        // Logs only on success, and after the finally block, so a close failure that reset the
        // result suppresses this message.
        if(res)
            Log.i("das", "wrote to "+dst.getAbsolutePath());
        return res;
    }
}
