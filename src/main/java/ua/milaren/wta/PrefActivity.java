/*
 * Preference screen for distance unit, sanity speed, planning speed, colored track and red speed.
 * Each summary shows the current value, read from the shared preferences when a helper gets null
 * and taken from the new value when a change listener calls it. The speed listeners parse the
 * typed text as an integer and reject it without a dialog if that fails. Values outside their
 * bounds are rejected with an out-of-range dialog, and returning false leaves the stored value
 * unchanged. Accepted changes set the static flags that MainActivity reads afterwards.
 */
package ua.milaren.wta;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;

public class PrefActivity extends PreferenceActivity {
    ListPreference unit_lp;
    EditTextPreference sanity_lp;
    EditTextPreference planning_lp;
    EditTextPreference redspeed_lp;
    CheckBoxPreference trackColored_cp;
    /**
     * Divisor for the chosen unit, applied to typed speeds before the fixed bound checks; set by
     * refheshUnitSummary, which onCreate calls before any listener can run.
     */
    float kDist = 1f;
    /**
     * Static so they can be read after this activity finishes; they are cleared at the end of
     * onCreate when the screen is first opened, and by MainActivity once it has acted on them.
     */
    static boolean needReset, prefChanged;
    /**
     * Dialog id for showDialog, built in onCreateDialog.
     */
    final int DIALOG_OUTOFRANGE = 1;

    /**
     * The stored unit is a 1-based index into the pref_distance array, default 1; besides the
     * summary, this updates kDist, so later checks use a newly picked unit at once.
     */
    private void refheshUnitSummary(Object newValue) {
        int v;

        if (newValue == null)
            v = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_dist_unit", "1"));
        else
            v = Integer.parseInt(newValue.toString());

        unit_lp.setSummary(String.format(getResources().getString(R.string.pref_unit_summary), getResources().getStringArray(R.array.pref_distance)[v-1]));
        kDist = MainActivity.getkDist(v);
    }

    /**
     * The sanity, planning and red-speed helpers share one pattern: the stored text, or the
     * MainActivity initial value when none is stored, formatted into the summary.
     */
    private void refheshSanitySummary(Object newValue) {
        String d;
        if (newValue == null)
            d = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_sanity_speed", String.valueOf(MainActivity.INITIAL_MAX_SPEED_KMH));
        else
            d = newValue.toString();
        sanity_lp.setSummary(String.format(getResources().getString(R.string.pref_sanity_summary), d));
    }

    private void refheshPlanningSummary(Object newValue) {
        String d;
        if (newValue == null)
            d = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_planning_speed", String.valueOf(MainActivity.INITIAL_PLAN_SPEED_KMH));
        else
            d = newValue.toString();
        planning_lp.setSummary(String.format(getResources().getString(R.string.pref_planing_summary), d));
    }

    private void refheshRedspeedSummary(Object newValue) {
        String d;
        if (newValue == null)
            d = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_redspeed", String.valueOf(MainActivity.INITIAL_RED_SPEED_KMH));
        else
            d = newValue.toString();
        redspeed_lp.setSummary(String.format(getResources().getString(R.string.pref_redspeed_summary), d));
    }


    @Override
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_main);

        unit_lp = (ListPreference) findPreference("pref_dist_unit");
        refheshUnitSummary(null);
        unit_lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                    refheshUnitSummary(newValue);
                    prefChanged = true;
                    needReset = true;
                    return true;
            }
        });

        sanity_lp = (EditTextPreference) findPreference("pref_sanity_speed");
        refheshSanitySummary(null);
        sanity_lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int v;
                    boolean result = true;
                    float s;

                    try {
                        v = Integer.parseInt(newValue.toString());
                    } catch (Exception e) {
                        return false;
                    }

                    // After dividing by kDist, the sanity speed must fall within 20..110; with
                    // kDist 1, 15 is rejected and 75 accepted.
                    s = v / kDist;
                    if ((s < 20) || (s > 110)) {
                        showDialog(DIALOG_OUTOFRANGE);
                        result = false;
                    } else {
                        // Unlike the unit and planning speed, this change does not request a
                        // reset.
                        refheshSanitySummary(newValue.toString());
                        prefChanged = true;
                    }

                    return result;
            }
        });

        planning_lp = (EditTextPreference) findPreference("pref_planning_speed");
        refheshPlanningSummary(null);
        planning_lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int v;
                    boolean result = true;
                    float s;

                    try {
                        v = Integer.parseInt(newValue.toString());
                    } catch (Exception e) {
                        return false;
                    }

                    s = v / kDist;
                    // Planning speed must be at least 3 and stay below both the red speed and the
                    // sanity speed, which are read from the stored strings in the user's unit, as
                    // v is; a parse failure there throws.
                    if ((s < 3) ||
                        (v >= Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(PrefActivity.this)
                                .getString("pref_redspeed", "45"))) ||
                        (v >= Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(PrefActivity.this)
                                .getString("pref_sanity_speed", "75"))))
                    {
                        // With red speed 45 and sanity speed 75 stored, 30 is accepted and 45
                        // rejected.
                        showDialog(DIALOG_OUTOFRANGE);
                        result = false;
                    } else {
                        refheshPlanningSummary(newValue.toString());

                        prefChanged = true;
                        needReset = true;
                    }

                    return result;
            }
        });

        trackColored_cp = (CheckBoxPreference) findPreference("pref_colored_track");
        // The listener reads redspeed_lp, assigned below; that works because it only runs on a
        // click, after onCreate has finished.
        trackColored_cp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Red speed is editable only while the colored-track box is checked.
                redspeed_lp.setEnabled(trackColored_cp.isChecked());
                prefChanged = true;
                return true;
            }
        });

        redspeed_lp = (EditTextPreference) findPreference("pref_redspeed");
        refheshRedspeedSummary(null);
        redspeed_lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int v;
                boolean result = true;

                try {
                    v = Integer.parseInt(newValue.toString());
                } catch (Exception e) {
                    return false;
                }

                // Red speed must lie strictly between the stored planning speed and the sanity
                // speed, both in the user's unit, as v is.
                if ((v <= Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(PrefActivity.this)
                        .getString("pref_planning_speed", "18"))) ||
                        (v >= Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(PrefActivity.this)
                        .getString("pref_sanity_speed", "75"))))
                {
                    // With planning 18 and sanity 75 stored, 18 and 75 are rejected and 19 to 74
                    // accepted.
                    showDialog(DIALOG_OUTOFRANGE);
                    result = false;
                } else {
                    refheshRedspeedSummary(newValue.toString());
                    prefChanged = true;
                }

                return result;
            }
        });
        // Sets the initial enabled state from the stored check box, as the click listener does on
        // later clicks.
        redspeed_lp.setEnabled(trackColored_cp.isChecked());

        // A recreated screen keeps the flags that its earlier instance set.
        if (savedInstanceState == null) {
            needReset = false;
            prefChanged = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a screen view to Google Analytics only when MainActivity has created its
        // tracker.
        if (MainActivity.mTracker != null) {
            MainActivity.mTracker.setScreenName("Preference");
            MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog diag;

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        switch (id) {
            case DIALOG_OUTOFRANGE:
                adb.setTitle("Error");
                adb.setMessage(getResources().getString(R.string.pref_value_out_of_range));
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                // Ok is wired as the negative button, so in myClickListener it falls to the
                // default case and the dialog just closes.
                adb.setNegativeButton("Ok", myClickListener);
                diag = adb.create();
                break;
            default:
                diag = super.onCreateDialog(id);
                break;
        }

        return diag;
    }

    /**
     * Finishes the activity only for a positive-button press; any other button leaves the screen
     * open.
     */
    DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
}
