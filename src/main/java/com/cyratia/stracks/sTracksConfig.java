/*
 * Builds and stores the settings dialogs. openSettings() shows the group list with a kind -1
 * listener, which calls openSettings(group). That method resets settingCount and appends each
 * input to settingViews through addText, addCheck and addChoice, in display order. The group's OK
 * listener calls saveSettings, which reads the inputs back by position with textAt, checkAt and
 * choiceAt. The positions in saveSettings must therefore match the order of the add calls exactly.
 * setLanguage switches the shared dialog texts, and resetSettings restores one group's defaults.
 */
package com.cyratia.stracks;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.dialog.DialogBuilder;
import app.dialog.ItemListDialog;
import app.map.BaseMapView;

import com.cyratia.share.activity.WorkerTask;

// The settings screen: a list of groups, each a dialog whose OK stores the values with writeConfig.
public abstract class sTracksConfig extends sTracksDialog {

    /**
     * The index is the group number used by openSettings and saveSettings; index 7 (Reset) falls
     * through to their default branches.
     */
    public static final String[] SETTINGS_GROUPS = {"General", "Map", "GPS / Altitude", "Acoustic Signals", "Sensors", "Personal Data", "Strava", "Reset"};
    public static final String[] LANGUAGES = {"Deutsch", "English"};
    /**
     * SOUND_NAMES and SOUND_URIS are parallel: saveSettings takes the same spinner position from
     * both.
     */
    public static final String[] SOUND_NAMES = {"Silent", "Speech", "Beep", "Double Beep", "ECG"};
    public static final String[] SOUND_URIS = {"silent", "tts", "beep", "beep2", "ecg"};

    // The inputs of the open settings dialog, in the order saveSettings reads them.
    public View[] settingViews = new View[40];
    public int settingCount = 0;

    public abstract void setBottomMarginSmall(LinearLayout layout);
    public abstract void setFullWeight(TextView view);
    public abstract void setLeftMargin(View view, int margin);
    public abstract void setSeekBarMargins(SeekBar bar);
    public abstract void setRightMargin(ImageButton button);
    public abstract void setTopMargin(View view, int margin);
    public abstract void setMapType(String mapType);

    @Override
    public final void setLanguage(String language) {
        this.language = language;
        // Any language other than exactly Deutsch gets the English texts; okLabel is the same in
        // both.
        boolean de = language.equals("Deutsch");
        yesLabel = de ? "Ja" : "Yes";
        noLabel = de ? "Nein" : "No";
        okLabel = "OK";
        cancelLabel = de ? "Abbrechen" : "Cancel";
        dontAskAgainText = de ? "Nicht mehr fragen" : "Don't ask again";
        noGpsTitle = de ? "Kein GPS" : "No GPS";
        noGpsText = de ? "Noch kein GPS-Signal.\nDie Aufzeichnung beginnt\nmit dem ersten Fix." : "No GPS signal yet.\nRecording starts\nwith the first fix.";
        resumeTitle = de ? "Aufzeichnung fortsetzen" : "Resume Recording";
        loadTitle = de ? "Track laden" : "Load Track";
        movedTitle = de ? "Bewegung erkannt" : "Movement detected";
        autoStartText = de ? "Timer automatisch gestartet" : "Timer started automatically";
        continueQuestion = de ? "Aufzeichnung fortsetzen" : "Continue recording";
        startQuestion = de ? "Aufzeichnung starten" : "Start recording";
        breakText = de ? "Pause" : "Break";
        distanceLabel = de ? "Distanz" : "Distance";
    }

    // Sets one settings group to its defaults (the caller stores them): 0 general, 1 map,
    // 2 GPS / altitude, 3 acoustic signals (stored at once), 4 sensors, 5 personal data.
    @Override
    public final void resetSettings(int group) {
        logMessage("reset settings: " + group);
        switch (group) {
            case 0:
                serverHost = serverHosts[0];
                xserverHost = xserverHosts[0];
                // The comparison ignores case, so us and US both select unit system 1.
                unitSystem = countryCode.equalsIgnoreCase("US") ? 1 : 0;
                setLanguage(systemLanguage);
                liveTracking = true;
                showHelpButtons = true;
                trackAutoStart = false;
                homeLocRemind = true;
                displayTimeout = 0;
                interactionTimeout = 0;
                break;
            case 1:
                mapTileSource = mapTileSourceDefault;
                mapTrackWidth = mapTrackWidthDefault;
                mapCourseWidth = mapCourseWidthDefault;
                mapPointWidth = mapPointWidthDefault;
                mapShowWaypoints = false;
                mapSrtm3Points = false;
                mapCalibrationPoints = false;
                mapExternalSd = false;
                break;
            case 2:
                accuracyFilter = accuracyFilterDefault;
                pointMinDist = pointMinDistDefault;
                breakLimit = breakLimitDefault;
                ascentEps = ascentEpsDefault;
                srtm3CalibrationDist = srtm3CalibrationDistDefault;
                useBarometerAltitude = true;
                useSrtm3Altitude = true;
                lapAutoMode = 0;
                lapAutoTime = 60;
                lapAutoDist = 10;
                break;
            case 3:
                resetAcousticSignals();
                break;
            case 4:
                btHrateAutoConnect = btPowerAutoConnect = btCadenceAutoConnect = btTempAutoConnect = btFitnessAutoConnect = true;
                break;
            // Covers group 5 and any other number, so resetSettings(6) also resets the personal
            // data.
            default:
                userBodyHeight = 180f;
                userBodyWeight = 70f;
                userHrateMax = 180;
                userHrateLimit = 160;
                hrvRecordingInterval = 120;
                break;
        }
    }

    public final void openSettings() {
        ItemListDialog list = new ItemListDialog(this, "Settings");
        // Kind -1 makes each tap call openSettings with the tapped row, 0..7.
        list.setItems(SETTINGS_GROUPS, new SettingsListener(this, -1));
        list.showDialog(false);
    }

    public final void openSettings(int group) {
        DialogBuilder dialog = new DialogBuilder(this, SETTINGS_GROUPS[group]);
        dialog.tag = "settings";
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Starts the indices at 0, so the inputs of an earlier dialog are overwritten and not
        // appended to.
        settingCount = 0;
        switch (group) {
            case 0:
                addChoice(dialog, layout, "Units", new String[]{"Metric (km, m)", "Imperial (mi, ft)"}, unitSystem);
                addChoice(dialog, layout, "Language", LANGUAGES, language.equals("Deutsch") ? 0 : 1);
                // In developer mode the list and the selection come from the developer hosts. A
                // host missing from its list gives -1, which addChoice shows as the first entry.
                addChoice(dialog, layout, "Server", developerMode ? developerHosts : serverHosts, indexOf(developerMode ? developerHosts : serverHosts, developerMode ? developerHost : serverHost));
                addChoice(dialog, layout, "Data Server", xserverHosts, indexOf(xserverHosts, xserverHost));
                addText(dialog, layout, "User", userName);
                addText(dialog, layout, "Password", password);
                // displayTimeout is stored in milliseconds and shown in seconds: 30000 shows as
                // 30, and saveSettings multiplies by 1000 again.
                addText(dialog, layout, "Display Timeout (sec, 0 = off)", "" + displayTimeout / 1000);
                addText(dialog, layout, "Interaction Timeout (min, 0 = off)", "" + interactionTimeout);
                addCheck(dialog, layout, "Live Tracking", liveTracking);
                addCheck(dialog, layout, "Help Buttons", showHelpButtons);
                addCheck(dialog, layout, "Auto Start", trackAutoStart);
                addCheck(dialog, layout, "Ask for Home Position", homeLocRemind);
                break;
            case 1:
                addChoice(dialog, layout, "Map", BaseMapView.TILE_SOURCE_NAMES, indexOf(BaseMapView.TILE_SOURCE_NAMES, mapTileSource));
                addText(dialog, layout, "Track Width", "" + mapTrackWidth);
                addText(dialog, layout, "Course Width", "" + mapCourseWidth);
                addText(dialog, layout, "Point Width", "" + mapPointWidth);
                addCheck(dialog, layout, "Show Waypoints", mapShowWaypoints);
                addCheck(dialog, layout, "Show SRTM3 Points", mapSrtm3Points);
                addCheck(dialog, layout, "Show Calibration Points", mapCalibrationPoints);
                addCheck(dialog, layout, "Maps on external SD", mapExternalSd);
                break;
            case 2:
                addText(dialog, layout, "Accuracy Filter (m)", format("%.0f", accuracyFilter));
                addText(dialog, layout, "Point Distance (m)", format("%.0f", pointMinDist));
                // breakLimit is converted the same way: milliseconds stored, seconds shown.
                addText(dialog, layout, "Break Limit (sec)", "" + breakLimit / 1000);
                addText(dialog, layout, "Ascent Hysteresis (m)", format("%.1f", ascentEps));
                addText(dialog, layout, "SRTM3 Calibration Distance (m)", format("%.0f", srtm3CalibrationDist));
                addCheck(dialog, layout, "Barometer Altitude", useBarometerAltitude);
                addCheck(dialog, layout, "SRTM3 Altitude", useSrtm3Altitude);
                addChoice(dialog, layout, "Auto Lap", new String[]{"Off", "Time", "Distance"}, lapAutoMode);
                addText(dialog, layout, "Lap Time (min)", "" + lapAutoTime);
                addText(dialog, layout, "Lap Distance (km)", "" + lapAutoDist);
                break;
            case 3:
                SeekBar volume = new SeekBar(this);
                volume.setMax(100);
                volume.setProgress(acousticSignalsVolume);
                addRow(dialog, layout, "Volume", volume);
                setSeekBarMargins(volume);
                // A stored URI not found in SOUND_URIS gives -1 and shows as Silent; OK then
                // stores silent for that signal.
                for (int i = 0; i < 16; i++) addChoice(dialog, layout, signalNames[i], SOUND_NAMES, indexOf(SOUND_URIS, soundUris[i]));
                // The three limits are joined with single spaces; saveSettings splits the text on
                // runs of spaces.
                addText(dialog, layout, "Ascent Limits (m)", ascentLimits[0] + " " + ascentLimits[1] + " " + ascentLimits[2]);
                addText(dialog, layout, "Ascent Notify Interval (m)", "" + ascentNotifyInterval);
                addText(dialog, layout, "Distance Notify Interval (km)", "" + distanceNotifyInterval);
                break;
            case 4:
                addCheck(dialog, layout, "Heart Rate  " + btHrateConnectName, btHrateAutoConnect);
                addCheck(dialog, layout, "Power  " + btPowerConnectName, btPowerAutoConnect);
                addCheck(dialog, layout, "Cadence  " + btCadenceConnectName, btCadenceAutoConnect);
                addCheck(dialog, layout, "Temperature  " + btTempConnectName, btTempAutoConnect);
                addCheck(dialog, layout, "Fitness  " + btFitnessConnectName, btFitnessAutoConnect);
                break;
            case 5:
                addText(dialog, layout, "Body Height (cm)", format("%.0f", userBodyHeight));
                addText(dialog, layout, "Body Weight (kg)", format("%.1f", userBodyWeight));
                addText(dialog, layout, "Max Heart Rate", "" + userHrateMax);
                addText(dialog, layout, "Heart Rate Limit", "" + userHrateLimit);
                addText(dialog, layout, "HRV Interval (sec)", "" + hrvRecordingInterval);
                break;
            case 6:
                // A linked account refreshes its token and shows the athlete (WorkerTask kind 5).
                if (stravaRefreshToken.equals("")) dialog.message = "Not connected.\nOK opens the Strava login.";
                else {
                    // The worker starts as soon as the dialog opens, before any button is pressed.
                    dialog.message = "Athlete: " + stravaUser + "\nOK connects again.";
                    new WorkerTask(5, this).startWorker();
                }
                break;
            default:
                dialog.message = "Reset all settings to their defaults?";
                break;
        }
        // Groups 6 and 7 add no inputs, so they show only the message.
        if (settingCount > 0) {
            dialog.setContentView(layout);
            dialog.setContentPadding(10, 5, 10, 5);
        }
        // This listener carries the group number, so OK saves exactly the group that was opened.
        dialog.setPositiveButton(okLabel, new SettingsListener(this, group));
        dialog.setNegativeButton(cancelLabel, null);
        dialog.showDialog(false);
    }

    // Takes the values of the settings dialog of the group, stores them and tells the service.
    public final void saveSettings(int group) {
        logMessage("save settings: " + group);
        switch (group) {
            case 0:
                // Indices 0..11 follow the add order of case 0 in openSettings: four choices, four
                // texts, four checkboxes.
                unitSystem = choiceAt(0);
                setLanguage(LANGUAGES[choiceAt(1)]);
                // developerMode decides which list the spinner position indexes, just as it did
                // when the dialog was built.
                if (developerMode) developerHost = developerHosts[choiceAt(2)];
                else serverHost = serverHosts[choiceAt(2)];
                // The device manager is told only when one exists.
                if (deviceManager != null) deviceManager.setServer(developerMode ? developerHost : serverHost);
                xserverHost = xserverHosts[choiceAt(3)];
                // Only the user name is trimmed; the password is kept exactly as typed.
                userName = textAt(4).trim();
                password = textAt(5);
                // The current value in seconds is passed as the fallback. Input 45 stores 45000;
                // the long multiplication by 1000L keeps large second counts from overflowing int.
                displayTimeout = parseIntOr(textAt(6), (int)(displayTimeout / 1000)) * 1000L;
                interactionTimeout = parseIntOr(textAt(7), interactionTimeout);
                liveTracking = checkAt(8);
                showHelpButtons = checkAt(9);
                trackAutoStart = checkAt(10);
                homeLocRemind = checkAt(11);
                break;
            case 1:
                mapTileSource = BaseMapView.TILE_SOURCE_NAMES[choiceAt(0)];
                mapTrackWidth = parseIntOr(textAt(1), mapTrackWidth);
                mapCourseWidth = parseIntOr(textAt(2), mapCourseWidth);
                mapPointWidth = parseIntOr(textAt(3), mapPointWidth);
                mapShowWaypoints = checkAt(4);
                mapSrtm3Points = checkAt(5);
                mapCalibrationPoints = checkAt(6);
                mapExternalSd = checkAt(7);
                if (trackOverlay != null) {
                    // The stored widths are halved for the overlay: a track width of 8 draws at
                    // 4.0f.
                    trackOverlay.pointWidth = mapPointWidth * 0.5f;
                    trackOverlay.trackWidth = mapTrackWidth * 0.5f;
                    trackOverlay.courseWidth = mapCourseWidth * 0.5f;
                    trackOverlay.showWaypoints = mapShowWaypoints;
                    trackOverlay.showSrtm3Points = mapSrtm3Points;
                    trackOverlay.showCalibrationPoints = mapCalibrationPoints;
                }
                if (mapView != null) setMapType(mapTileSource);
                break;
            case 2:
                accuracyFilter = parseFloatOr(textAt(0), accuracyFilter);
                pointMinDist = parseFloatOr(textAt(1), pointMinDist);
                breakLimit = parseIntOr(textAt(2), (int)(breakLimit / 1000)) * 1000L;
                ascentEps = parseFloatOr(textAt(3), ascentEps);
                srtm3CalibrationDist = parseFloatOr(textAt(4), srtm3CalibrationDist);
                useBarometerAltitude = checkAt(5);
                useSrtm3Altitude = checkAt(6);
                lapAutoMode = choiceAt(7);
                lapAutoTime = parseIntOr(textAt(8), lapAutoTime);
                lapAutoDist = parseIntOr(textAt(9), lapAutoDist);
                // Example: no pressure sensor, SRTM3 on gives 1; with a sensor and barometer
                // altitude on, it is 2 whatever SRTM3 is set to. getDescent reads this index.
                altitudeSource = pressureSensor != null && useBarometerAltitude ? 2 : useSrtm3Altitude ? 1 : 0;
                break;
            case 3:
                // Index 0 is the volume bar, because it was added first.
                acousticSignalsVolume = ((SeekBar)settingViews[0]).getProgress();
                for (int i = 0; i < 16; i++) {
                    // The signal choices sit at 1..16, after the volume bar, and pick the name and
                    // URI at the same position.
                    soundNames[i] = SOUND_NAMES[choiceAt(1 + i)];
                    soundUris[i] = SOUND_URIS[choiceAt(1 + i)];
                }
                // After trim, the text is split on runs of spaces. 100 200 300 updates all three
                // limits; a single value updates only the first, and extra values are ignored.
                String[] limits = textAt(17).trim().split(" +");
                for (int i = 0; i < 3 && i < limits.length; i++) ascentLimits[i] = parseIntOr(limits[i], ascentLimits[i]);
                ascentNotifyInterval = parseIntOr(textAt(18), ascentNotifyInterval);
                distanceNotifyInterval = parseIntOr(textAt(19), distanceNotifyInterval);
                break;
            case 4:
                btHrateAutoConnect = checkAt(0);
                btPowerAutoConnect = checkAt(1);
                btCadenceAutoConnect = checkAt(2);
                btTempAutoConnect = checkAt(3);
                btFitnessAutoConnect = checkAt(4);
                break;
            case 5:
                userBodyHeight = parseFloatOr(textAt(0), userBodyHeight);
                userBodyWeight = parseFloatOr(textAt(1), userBodyWeight);
                userHrateMax = parseIntOr(textAt(2), userHrateMax);
                userHrateLimit = parseIntOr(textAt(3), userHrateLimit);
                hrvRecordingInterval = parseIntOr(textAt(4), hrvRecordingInterval);
                break;
            case 6:
                // Returns early, so this group never reaches writeConfig or updateDisplay below.
                startStravaAuth();
                return;
            default:
                // Resets groups 0..5 in order; group 3 stores its signals inside
                // resetAcousticSignals, and the rest are stored by writeConfig below.
                for (int i = 0; i < 6; i++) resetSettings(i);
                break;
        }
        // Runs for every group except 6, after all the fields of the group are set.
        writeConfig(true);
        updateDisplay();
    }

    public final void addRow(DialogBuilder dialog, LinearLayout layout, String label, View input) {
        TextView text = dialog.createTextView();
        text.setText(label);
        layout.addView(text);
        setTopMargin(text, 8);
        layout.addView(input);
        // Only the input is recorded, not its label, so each index counts inputs alone.
        settingViews[settingCount++] = input;
    }

    public final void addText(DialogBuilder dialog, LinearLayout layout, String label, String value) {
        EditText edit = dialog.createEditText();
        edit.setSingleLine(true);
        edit.setText(value);
        addRow(dialog, layout, label, edit);
    }

    public final void addCheck(DialogBuilder dialog, LinearLayout layout, String label, boolean checked) {
        CheckBox box = dialog.createCheckBox();
        box.setText("  " + label);
        box.setChecked(checked);
        layout.addView(box);
        // A checkbox carries its own text and has no label row, but it still takes an index.
        settingViews[settingCount++] = box;
    }

    public final void addChoice(DialogBuilder dialog, LinearLayout layout, String label, String[] items, int selected) {
        Spinner spinner = new Spinner(dialog.getContext());
        spinner.setAdapter(new ArrayAdapter<String>(dialog.getContext(), android.R.layout.simple_spinner_dropdown_item, items));
        // An index of -1 from indexOf becomes 0, the first entry.
        spinner.setSelection(selected < 0 ? 0 : selected);
        addRow(dialog, layout, label, spinner);
    }

    public final String textAt(int i) {
        // The cast assumes the index holds an EditText; a mismatch with the add order throws
        // ClassCastException.
        return ((EditText)settingViews[i]).getText().toString();
    }

    public final boolean checkAt(int i) {
        return ((CheckBox)settingViews[i]).isChecked();
    }

    public final int choiceAt(int i) {
        return ((Spinner)settingViews[i]).getSelectedItemPosition();
    }

    public static int indexOf(String[] items, String item) {
        // Returns -1 when no entry equals the item, including when the item is null.
        for (int i = 0; i < items.length; i++) if (items[i].equals(item)) return i;
        return -1;
    }
}
