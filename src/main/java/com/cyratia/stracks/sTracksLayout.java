/*
 * Drives the on-screen side of tracking. It builds pageable areas of data fields, sizes their rows
 * from the pager height, and fills each field's text from tracking values. It also keeps the
 * buttons, status bar, map controls and charts in step with mode flags such as editMode,
 * trackActive and timerRunning. buildArea inflates an area, attaches a DataFieldListener to every
 * field, then calls applyFieldColors and updateCurrentLayout, which refreshes buttons, status and
 * the fields of currentLayout. buildArea, applyFieldColors and updateFields walk fields in the
 * same row-then-column order, because that running index picks both the listener and the
 * areaFields slot.
 */
package com.cyratia.stracks;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;


import com.cyratia.share.activity.BookmarkClickListener;
import com.cyratia.share.activity.StartClickListener;
import com.cyratia.share.activity.WorkerTask;
import com.cyratia.share.chart.BarChartView;
import com.cyratia.share.chart.ChartView;
import com.cyratia.share.chart.LineChartView;
import com.cyratia.share1.ant.AssetWrapper;
import com.cyratia.widgets.DataView;
import com.cyratia.widgets.MyScrollView;
import com.cyratia.widgets.MyViewPager;

import app.dialog.DialogBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import app.map.BaseMapView;

import support.ActionClickListener;

import ui.AreaPagerAdapter;
import ui.ClearTextListener;
import support.ClickListener;
import ui.DataFieldListener;
import ui.LayoutRunnable;
import ui.PageChangeListener;
import ui.SpeedModeListener;
import app.util.TextUtils;
import support.TrackOverlay;
import ui.UploadClickListener;

/**
 * Abstract layer above sTracksAccount that holds the layout and display logic. Its methods are
 * final, so subclasses use them unchanged. It reads and writes many fields declared higher up,
 * such as buttonActions, areaFields, viewPager and mapView. onButtonAction casts this to
 * sTracksActivity, so instances are expected to be of that type.
 */
public abstract class sTracksLayout extends sTracksAccount {

    /**
     * The margin helpers cast the view's layout params to LinearLayout.LayoutParams, so the view
     * must already sit in a LinearLayout; with another parent the cast throws ClassCastException.
     * Values are given in dp and converted with dpToPx. The params object is changed in place
     * without setLayoutParams, so the new value takes effect at the view's next layout pass.
     */
    @Override
    public final void setBottomMarginSmall(LinearLayout layout) {
        ((LinearLayout.LayoutParams) layout.getLayoutParams()).bottomMargin = dpToPx(2);
    }

    /**
     * A weight of 1 lets the text view take a share of the row's spare width in proportion to its
     * siblings' weights.
     */
    @Override
    public final void setFullWeight(TextView view) {
        ((LinearLayout.LayoutParams) view.getLayoutParams()).weight = 1.0f;
    }

    @Override
    public final void setLeftMargin(View view, int margin) {
        ((LinearLayout.LayoutParams) view.getLayoutParams()).leftMargin = dpToPx(margin);
    }

    @Override
    public final void setSeekBarMargins(SeekBar bar) {
        // The seek bar gets 10 dp on the left and top, 12 dp on the right and no bottom margin.
        // Like the other helpers, it needs LinearLayout params already attached.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bar.getLayoutParams();
        params.leftMargin = dpToPx(10);
        params.topMargin = dpToPx(10);
        params.rightMargin = dpToPx(12);
        params.bottomMargin = dpToPx(0);
    }

    @Override
    public final void setRightMargin(ImageButton button) {
        ((LinearLayout.LayoutParams) button.getLayoutParams()).rightMargin = dpToPx(25);
    }

    @Override
    public final void setTopMargin(View view, int margin) {
        ((LinearLayout.LayoutParams) view.getLayoutParams()).topMargin = dpToPx(margin);
    }

    /**
     * Draws the left button in its idle look, using one muted colour for both the "LAP" text and
     * the second line instead of the state-dependent colours updateButtons uses.
     */
    @Override
    public final void showLapButtonInactive() {
        // Slot 3 holds the left button's secondary action, the same slot updateButtons reads for
        // the left sub-text.
        int action = buttonActions[3];
        String actionName = actionNames[action];
        // Action 10 toggles edit mode in onButtonAction, so its sub-line shows the name of the
        // current area instead of the action name.
        String subText = action == 10 ? layoutNames[currentLayout] : actionName;
        setButtonText(leftButton, -8947849, "LAP", -8947849, subText);
    }

    @Override
    public final void showStopButtonInactive() {
        // Slot 5 is the right button's secondary action, mirroring slot 3 for the left button.
        int action = buttonActions[5];
        String actionName = actionNames[action];
        String subText = action == 10 ? layoutNames[currentLayout] : actionName;
        setButtonText(rightButton, -8947849, "STOP", -8947849, subText);
    }

    /**
     * Switches the map tile source and recolours the recorded track to suit it.
     */
    @Override
    public final void setMapType(String mapType) {
        logMessage("set_map_type: " + mapType);
        this.mapTileSource = mapType;
        mapView.setTileSource(mapType);
        // trackOverlay may not exist yet when the map type is first applied; in that case only the
        // tile source is set.
        if (trackOverlay != null) {
            // On satellite tiles the track is drawn in yellow, and on other tiles in
            // mapTrackColor. Changing mapTrackColor therefore has no visible effect while
            // satellite tiles are shown.
            if (mapView.isSatellite()) {
                trackOverlay.trackColor = Color.YELLOW;
            } else {
                trackOverlay.trackColor = mapTrackColor;
            }
        }
    }

    /**
     * Ends an alert begun by startAlert. The alertActive guard makes repeated calls harmless.
     */
    @Override
    public final void stopAlert() {
        if (!alertActive) {
            return;
        }
        alertActive = false;
        // Progress is zeroed before updateStatusArea, which either sets it again from the track
        // timer or hides it.
        timerProgress.setProgress(0);
        updateStatusArea();
        alertView.setVisibility(View.GONE);
    }

    /**
     * Locks horizontal paging. It returns at once when already locked, so the runnable below is
     * posted only on a real change.
     */
    @Override
    public final void lockPager() {
        MyViewPager pager = viewPager;
        if (pager.locked) {
            return;
        }
        pager.locked = true;
        // The track overlay keeps its own copy of the lock flag, so the two must change together;
        // unlockPager clears both in the same way.
        trackOverlay.pagerLocked = true;
        // LayoutRunnable code 3 is posted to handler rather than run inline, so it runs after the
        // current call returns. unlockPager posts code 2 instead.
        handler.post(new LayoutRunnable(this, 3));
    }

    /**
     * Rewrites the three bottom buttons from buttonActions and the mode flags. Slot 3 feeds the
     * left button, slots 1 and 4 the centre button, and slot 5 the right button. While
     * buttonsFrozen is set the buttons keep their last text.
     */
    @Override
    public final void updateButtons() {
        if (buttonsFrozen) {
            return;
        }
        int[] actions = buttonActions;
        int leftAction = actions[3];
        String[] names = actionNames;
        String leftSubText = names[leftAction];
        String[] layouts = layoutNames;
        // Action 10 is the edit toggle, so the sub-line names the current area rather than the
        // action.
        if (leftAction == 10) {
            leftSubText = layouts[currentLayout];
        }
        String leftText;
        int leftColor;
        // The left main text is chosen by priority. Edit mode shows the field text with " -" and a
        // "Reset" sub-line; a running timer shows LAP; an active but stopped track shows FINISH;
        // with no track it shows EXIT. Only LAP gets a colour different from the other three.
        if (editMode) {
            leftText = TextUtils.appendAndBuild(new StringBuilder(), fieldText, " -");
            leftSubText = "Reset";
            leftColor = -6291456;
        } else if (trackActive) {
            if (timerRunning) {
                leftText = "LAP";
                leftColor = -16777056;
            } else {
                leftText = "FINISH";
                leftColor = -6291456;
            }
        } else {
            leftText = "EXIT";
            leftColor = -6291456;
        }
        setButtonText(leftButton, leftColor, leftText, -15658735, leftSubText);

        // The centre main text comes from the action in slot 1, and its sub-line from slot 4.
        String centerText = names[actions[1]];
        int centerAction = actions[4];
        String centerSubText = names[centerAction];
        if (centerAction == 10) {
            centerSubText = layouts[currentLayout];
            // Long area names are cut to 12 characters. setButtonText draws sub-lines of 12 or
            // fewer characters at 0.66 size instead of 0.5, so a 15-character name shows its first
            // 12 characters at the larger size.
            if (centerSubText.length() > 12) {
                centerSubText = centerSubText.substring(0, 12);
            }
        }
        // In edit mode the centre button shows okLabel on top and editCenterText below, overriding
        // both slots.
        if (editMode) {
            centerText = okLabel;
            centerSubText = editCenterText;
        }
        setButtonText(centerButton, -15658735, centerText, -16777056, centerSubText);

        int rightAction = actions[5];
        String rightSubText = names[rightAction];
        if (rightAction == 10) {
            rightSubText = layouts[currentLayout];
        }
        String rightText;
        int rightColor;
        // Outside edit mode the right button follows timerRunning alone, not trackActive: STOP
        // while running, START otherwise. In edit mode it shows the " +" counterpart of the left "
        // -".
        if (editMode) {
            rightText = TextUtils.appendAndBuild(new StringBuilder(), fieldText, " +");
            rightSubText = editRightText;
            rightColor = -16744416;
        } else if (timerRunning) {
            rightColor = -6291456;
            rightText = "STOP";
        } else {
            rightText = "START";
            rightColor = -16744416;
        }
        setButtonText(rightButton, rightColor, rightText, -15658735, rightSubText);
    }

    /**
     * Refreshes everything tied to the visible area, currentLayout. It is skipped while
     * buttonsFrozen is set or until layoutReady is true.
     */
    @Override
    public final void updateCurrentLayout() {
        if (!buttonsFrozen && layoutReady) {
            // These three fields are set again only by the chart areas (5 to 8) and by a compass
            // field (type 21) in updateFields. scaleChart and updateCompass therefore do nothing
            // while another area is shown.
            this.chartView = null;
            chartScroll = null;
            compassView = null;
            updateButtons();
            BaseMapView map = mapView;
            int tint = 0;
            if (map != null) {
                // Tile downloading is turned on only while area 3, the map area, is current.
                map.downloadEnabled = currentLayout == 3;
            }
            // statusFrozen keeps the status text unchanged while the rest refreshes.
            if (!statusFrozen) {
                updateStatusArea();
            }
            switch (currentLayout) {
                case 0:
                    updateFields(0);
                    break;
                case 1:
                    updateFields(1);
                    break;
                case 2:
                    updateFields(2);
                    break;
                case 3: {
                    updateFields(3);
                    // Map icons are re-tinted only when mapButtonsMode is 0. Any other mode also
                    // skips the rotation handling below, because the break leaves the whole case.
                    if (mapButtonsMode != 0) {
                        break;
                    }
                    // Icons get grey level 80 over standard tiles and level 0 over satellite
                    // tiles. tintBitmap keeps each icon's shape from its alpha channel.
                    if (!mapView.isSatellite()) {
                        tint = 80;
                    }
                    // The menu icon uses alpha factor 2.5, which makes its partly transparent
                    // pixels more opaque than those of the other icons.
                    mapMenuButton.setImageBitmap(tintBitmap(2131034253, tint, tint, tint, 2.5f));
                    mapLayerButton.setImageBitmap(tintBitmap(2131034272, tint, tint, tint, 1.0f));
                    // While the map follows the position, this icon is tinted (230, 0, 0) to mark
                    // that mode.
                    if (mapView.following) {
                        mapWeatherButton.setImageBitmap(tintBitmap(2131034265, 230, 0, 0, 1.0f));
                    } else {
                        mapWeatherButton.setImageBitmap(tintBitmap(2131034265, tint, tint, tint, 1.0f));
                    }
                    mapCenterButton.setImageBitmap(tintBitmap(2131034213, tint, tint, tint, 1.0f));
                    // The lock icon is tinted when locked, and drawn from its own unlocked
                    // drawable otherwise.
                    if (viewPager.locked) {
                        mapLockButton.setImageBitmap(tintBitmap(2131034232, tint, tint, tint, 1.0f));
                    } else {
                        mapLockButton.setImageDrawable(getDrawable(2131034233));
                    }
                    // The orientation icon matches orientationMode 0, 1 or 2, the same three
                    // drawables setOrientationMode installs. Any other value leaves the icon as it
                    // is.
                    int mode = this.orientationMode;
                    if (mode == 0) {
                        mapOrientationButton.setImageBitmap(tintBitmap(2131034225, tint, tint, tint, 1.0f));
                    } else if (mode == 1) {
                        mapOrientationButton.setImageBitmap(tintBitmap(2131034191, tint, tint, tint, 1.0f));
                    } else if (mode == 2) {
                        mapOrientationButton.setImageBitmap(tintBitmap(2131034174, tint, tint, tint, 1.0f));
                    }
                    // Mode 2 is left to the track overlay, whose autoRotate is set in that mode,
                    // so no rotation is written here.
                    int currentMode = this.orientationMode;
                    if (currentMode == 2) {
                        break;
                    }
                    // Heading-up rotation is applied only while the pager is locked; otherwise the
                    // map falls through to north-up. rotation is never changed while a
                    // gesture is in progress (gestureState != 0).
                    if (viewPager.locked && currentMode == 1) {
                        BaseMapView headingMap = mapView;
                        float rotation = (float) heading;
                        if (headingMap.gestureState == 0) {
                            headingMap.rotation = rotation;
                        }
                        break;
                    }
                    BaseMapView northMap = mapView;
                    if (northMap.gestureState == 0) {
                        northMap.rotation = 0.0f;
                    }
                    break;
                }
                case 4: {
                    updateFields(4);
                    // The left satellite chart is always fixed to system 1 with the title "GPS".
                    fillSatelliteChart(leftBarChart, leftBarTitle, leftBarValue, "GPS", 1);
                    // When no system is chosen yet (-1), system 6 is picked if any listed
                    // satellite reports it, otherwise system 3. The choice is kept in
                    // satelliteSystem, so later refreshes do not scan again.
                    if (this.satelliteSystem == -1) {
                        for (int n = 0; n < satelliteCount; n++) {
                            if (satelliteSystems[n] == 6) {
                                this.satelliteSystem = 6;
                            }
                        }
                    }
                    if (this.satelliteSystem == -1) {
                        this.satelliteSystem = 3;
                    }
                    int system = this.satelliteSystem;
                    String systemName;
                    // Maps the system number to the right chart's title; unknown numbers give an
                    // empty title. For 0, fillSatelliteChart shows every satellite, because it
                    // treats a system of 0 or below as matching all.
                    switch (system) {
                        case 0:
                            systemName = "ALL";
                            break;
                        case 1:
                            systemName = "GPS";
                            break;
                        case 2:
                            systemName = "SBAS";
                            break;
                        case 3:
                            systemName = "\u0413\u041b\u041e\u041d\u0410\u0421\u0421";
                            break;
                        case 4:
                            systemName = "QZSS";
                            break;
                        case 5:
                            systemName = "Beidou";
                            break;
                        case 6:
                            systemName = "Galileo";
                            break;
                        default:
                            systemName = "";
                            break;
                    }
                    fillSatelliteChart(rightBarChart, rightBarTitle, rightBarValue, systemName, system);
                    break;
                }
                case 5: {
                    // Each chart area looks up its views by the same ids within its own panel. The
                    // altitude, speed, heart rate and power panels must each contain those ids.
                    this.chartView = (LineChartView) altitudePanel.findViewById(2131099923);
                    chartTitle = (TextView) altitudePanel.findViewById(2131099756);
                    String title = elevationTitle;
                    // elevationSource -1 means all sources; 0, 1 and 2 select gps, srtm3 and baro.
                    // These numbers are also the indices of the first three chart series.
                    int source = this.elevationSource;
                    if (source == -1) {
                        title = TextUtils.concat(title, "  (all)");
                    } else if (source == 0) {
                        title = TextUtils.concat(title, "  (gps)");
                    } else if (source == 1) {
                        title = TextUtils.concat(title, "  (srtm3)");
                    } else if (source == 2) {
                        title = TextUtils.concat(title, "  (baro)");
                    }
                    chartTitle.setText(title);
                    // All three fills are cleared before the selected one is filled, so at most
                    // one series is filled, and none when the source is -1.
                    for (int n = 0; n < 3; n++) {
                        this.chartView.series.get(n).fillColor = 0;
                    }
                    int selected = this.elevationSource;
                    if (selected != -1) {
                        this.chartView.series.get(selected).fillColor = -2130706433;
                    }
                    ChartView chart = this.chartView;
                    int gpsSource = this.elevationSource;
                    // Each source series is visible when it is selected or when all sources are.
                    // Series 3 is visible in every case.
                    boolean gpsVisible = gpsSource == 0 || gpsSource == -1;
                    chart.series.get(0).visible = gpsVisible;
                    int srtmSource = this.elevationSource;
                    boolean srtmVisible = srtmSource == 1 || srtmSource == -1;
                    chart.series.get(1).visible = srtmVisible;
                    int baroSource = this.elevationSource;
                    boolean baroVisible = baroSource == 2 || baroSource == -1;
                    chart.series.get(2).visible = baroVisible;
                    this.chartView.series.get(3).visible = true;
                    this.chartView.invalidate();
                    // scaleChart uses chartScroll whenever chartView is set, so both are assigned
                    // for every chart area.
                    chartScroll = (MyScrollView) altitudePanel.findViewById(2131100008);
                    updateFields(5);
                    break;
                }
                case 8:
                    this.chartView = (LineChartView) speedPanel.findViewById(2131099923);
                    chartTitle = (TextView) speedPanel.findViewById(2131099756);
                    this.chartView.invalidate();
                    chartScroll = (MyScrollView) speedPanel.findViewById(2131100008);
                    updateFields(8);
                    break;
                case 6:
                    this.chartView = (LineChartView) heartRatePanel.findViewById(2131099923);
                    chartTitle = (TextView) heartRatePanel.findViewById(2131099756);
                    this.chartView.invalidate();
                    chartScroll = (MyScrollView) heartRatePanel.findViewById(2131100008);
                    updateFields(6);
                    break;
                case 7:
                    this.chartView = (LineChartView) powerPanel.findViewById(2131099923);
                    chartTitle = (TextView) powerPanel.findViewById(2131099756);
                    this.chartView.invalidate();
                    chartScroll = (MyScrollView) powerPanel.findViewById(2131100008);
                    updateFields(7);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the action assigned to a bottom-button slot: button indexes buttonActions, and the
     * stored action number picks the case. Calls are ignored while actionsDisabled is set. Action
     * numbers without a case, such as 4 and 6, do nothing.
     */
    @Override
    public final void onButtonAction(int button) {
        if (actionsDisabled) {
            return;
        }
        switch (buttonActions[button]) {
            case 0:
                // Action 0 toggles the timer.
                if (timerRunning) {
                    stopTrack();
                    break;
                }
                startTimer();
                break;
            case 1: {
                // Action 1 depends on state: a lap while the timer runs, a finish dialog when a
                // track is active but stopped, and exit when no track is active.
                if (timerRunning) {
                    markLap(0);
                    break;
                }
                if (trackActive) {
                    // timerRunning is cleared before either dialog opens, and pendingLocation is handed
                    // to the short dialog and then cleared.
                    timerRunning = false;
                    Location location = this.pendingLocation;
                    this.pendingLocation = null;
                    // Tracks with fewer than 10 points get a short dialog with no upload options.
                    // The location taken above reaches only that dialog's BookmarkClickListener.
                    if (trackPointCount < 10) {
                        DialogBuilder dialog = new DialogBuilder(this, finishTitle);
                        dialog.message = trackName;
                        // DialogBuilder's negative slot carries OK and its positive slot carries
                        // cancel, here and in the other dialogs. Keep that pairing when adding
                        // buttons.
                        dialog.setNegativeButton(okLabel, new ClickListener(this, 1));
                        dialog.setPositiveButton(cancelLabel, new BookmarkClickListener(this, location, 8));
                        dialog.showDialog(false);
                        break;
                    }
                    DialogBuilder dialog = new DialogBuilder(this, finishTitle);
                    View rootView = dialog.inflateView(2131230753);
                    ((TextView) rootView.findViewById(2131100112)).setText(uploadMessage);
                    EditText trackNameText = (EditText) rootView.findViewById(2131099953);
                    trackNameText.setText(trackName);
                    ((TextView) rootView.findViewById(2131099808)).setText(emailLabel);
                    EditText emailText = (EditText) rootView.findViewById(2131099807);
                    emailText.requestFocus();
                    EditText userNameText = (EditText) rootView.findViewById(2131099901);
                    // The user name is prefilled with the part of accountEmail before "@", so
                    // "abc@xyz" gives "abc". An address with no "@" is used whole. The cursor is
                    // placed after the name.
                    int atIndex = accountEmail.indexOf("@");
                    int nameEnd = atIndex == -1 ? accountEmail.length() : atIndex;
                    String userName = accountEmail.substring(0, nameEnd);
                    userNameText.setText(userName);
                    userNameText.setSelection(userName.length());
                    ((ImageButton) rootView.findViewById(2131099900)).setOnClickListener(new ClearTextListener(this, userNameText, 0));
                    EditText passwordText = (EditText) rootView.findViewById(2131099904);
                    // The password field starts empty each time the dialog opens.
                    passwordText.setText("");
                    passwordText.setSelection(0);
                    ((ImageButton) rootView.findViewById(2131099903)).setOnClickListener(new ClearTextListener(this, passwordText, 1));
                    // Both upload targets start unchecked. Each is hidden when its account is not
                    // set up, that is when userName or stravaAccessToken is empty.
                    CheckBox stracksBox = dialog.findCheckBox(2131100110);
                    stracksBox.setText("  sTracks (" + this.userName + ")");
                    stracksBox.setChecked(false);
                    CheckBox stravaBox = dialog.findCheckBox(2131100111);
                    if (stravaUser.equals("")) {
                        stravaBox.setText("  Strava");
                    } else {
                        stravaBox.setText("  Strava  (" + stravaUser + ")");
                    }
                    stravaBox.setChecked(false);
                    if (this.userName.equals("")) {
                        stracksBox.setVisibility(View.GONE);
                    }
                    if (stravaAccessToken.equals("")) {
                        stravaBox.setVisibility(View.GONE);
                    }
                    // UploadClickListener receives the boxes and edit fields themselves, so it
                    // reads their state when OK is pressed, not when the dialog opens.
                    dialog.setNegativeButton(okLabel, new UploadClickListener(this, stracksBox, stravaBox, userNameText, passwordText, trackNameText, emailText));
                    dialog.setPositiveButton(cancelLabel, new ClickListener(this, 2));
                    dialog.showDialog(true);
                    break;
                }
                exitApp();
                break;
            }
            case 2:
                // Action 2 runs ActionClickListener with code 18, passing mapLayerButton as the
                // clicked view.
                new ActionClickListener((sTracksActivity) this, 18).onClick(mapLayerButton);
                break;
            case 3:
                openSettings();
                break;
            case 5:
                // Action 5 opens the waypoint map with a default name built from waypointNumber,
                // for example "Waypoint 3".
                startWayPointMap("Waypoint " + waypointNumber, true);
                break;
            case 7:
                startTrackList();
                break;
            case 8:
                openUrl(TextUtils.newBuilder(TextUtils.appendAndBuild(new StringBuilder("http://"), serverHost, "/biking/")).append(userName).toString());
                break;
            case 9: {
                // Action 9 asks for confirmation. OK runs ClickListener code 4, and cancel gets no
                // listener.
                DialogBuilder dialog = new DialogBuilder(this, confirmTitle);
                dialog.message = confirmMessage;
                dialog.setNegativeButton(okLabel, new ClickListener(this, 4));
                dialog.setPositiveButton(cancelLabel, null);
                dialog.showDialog(false);
                break;
            }
            case 10:
                // Action 10 toggles edit mode. Both enterEditMode and leaveEditMode return early
                // when already in the target state.
                if (editMode) {
                    leaveEditMode();
                    break;
                }
                enterEditMode();
                break;
            case 11:
                // Action 11 finishes an active track directly, without the dialog that action 1
                // shows, or exits when no track is active.
                if (trackActive) {
                    finishTrack(0, null, null);
                    break;
                }
                exitApp();
                break;
            case 12:
                // Action 12 toggles the alert, using alertText as its message.
                if (alertActive) {
                    stopAlert();
                    break;
                }
                startAlert(alertText);
                break;
            case 13:
                // Action 13 opens the indoor recording dialog, but only when no track is active;
                // otherwise it does nothing.
                if (!trackActive) {
                    String message = " " + indoorText;
                    // indoorSpeed is reset to 25 each time the dialog opens and prefills the speed
                    // field with one decimal.
                    indoorSpeed = 25.0f;
                    DialogBuilder dialog = new DialogBuilder(this, "Indoor Recording");
                    dialog.message = message;
                    addHelpButton(dialog, "indoor.html");
                    LinearLayout speedLayout = new LinearLayout(this);
                    speedLayout.setOrientation(LinearLayout.HORIZONTAL);
                    TextView speedLabel = dialog.createTextView();
                    speedLabel.setTextSize(18.0f);
                    speedLabel.setText("Speed   ");
                    EditText speedEdit = dialog.createEditText();
                    speedEdit.setTextSize(18.0f);
                    // DigitsKeyListener(false, true) accepts digits and a decimal point but no
                    // sign.
                    speedEdit.setKeyListener(new DigitsKeyListener(false, true));
                    String speedString = format("%.1f", indoorSpeed);
                    speedEdit.setText(speedString);
                    speedEdit.setSelection(speedString.length());
                    TextView unitLabel = dialog.createTextView();
                    unitLabel.setTextSize(18.0f);
                    unitLabel.setText("  km/h");
                    // setLeftMargin and the width change need LinearLayout params, which the views
                    // are sure to have once added to speedLayout, so both come after addView.
                    speedLayout.addView(speedEdit);
                    setLeftMargin(speedEdit, 50);
                    speedLayout.addView(unitLabel);
                    // The speed row starts hidden. SpeedModeListener holds that row and listens to
                    // the radio group, which starts checked on id 1, the sensor choice.
                    speedLayout.setVisibility(View.GONE);
                    ((LinearLayout.LayoutParams) speedEdit.getLayoutParams()).width = dpToPx(100.0f);
                    RadioButton sensorButton = dialog.createRadioButton();
                    sensorButton.setText("   Speed Sensor");
                    // Ids 1 and 2 are set by hand so that check(1) and the listeners can tell the
                    // two choices apart.
                    sensorButton.setId(1);
                    RadioButton fixedButton = dialog.createRadioButton();
                    fixedButton.setText("   Fixed Speed");
                    fixedButton.setId(2);
                    RadioGroup radioGroup = new RadioGroup(context);
                    radioGroup.addView(sensorButton);
                    radioGroup.addView(fixedButton);
                    radioGroup.setOnCheckedChangeListener(new SpeedModeListener(speedLayout));
                    radioGroup.check(1);
                    dialog.addContentView(radioGroup);
                    dialog.addContentView(speedLayout);
                    dialog.setContentPadding(10, 10, 10, 10);
                    // StartClickListener keeps the radio group and speed field and reads them when
                    // START is pressed. The 4 and false are passed through unchanged.
                    dialog.setNegativeButton("START", new StartClickListener(this, radioGroup, speedEdit, 4, false));
                    dialog.setPositiveButton(cancelLabel, null);
                    dialog.showDialog(false);
                }
                break;
            case 14:
                // Actions 14 and 15 move the pager one page forward or back with smooth scrolling.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                break;
            case 15:
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a field's rounded top-to-bottom gradient from an area's two colours.
     */
    public final GradientDrawable createFieldBackground(int[] colors, int border) {
        // The colours are cloned, so replacing a zero entry with its default does not alter the
        // caller's areaColors entry.
        int[] gradientColors = colors.clone();
        if (gradientColors[0] == 0) {
            gradientColors[0] = -13619152;
        }
        if (gradientColors[1] == 0) {
            gradientColors[1] = -6250336;
        }
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
        // fieldRadius is in dp, while the stroke width border is used in pixels as given.
        drawable.setCornerRadius(dpToPx(fieldRadius));
        // dark border on light fields, light border on dark fields
        if (Color.red(gradientColors[1]) + Color.green(gradientColors[1]) + Color.blue(gradientColors[1]) > 400) {
            drawable.setStroke(border, -13619152);
        } else {
            drawable.setStroke(border, -4144960);
        }
        return drawable;
    }

    /**
     * Sets a button's text as a main line plus an optional smaller, coloured second line, and
     * removes any compound drawables.
     */
    public final void setButtonText(Button button, int textColor, String mainText, int subColor, String subText) {
        button.setTextColor(textColor);
        button.setCompoundDrawables(null, null, null, null);
        // An empty sub-text gives a single line in textColor, and subColor is then unused.
        if (subText.equals("")) {
            button.setText(mainText);
            return;
        }
        // noneText is replaced by "---" before the length test, so it is always drawn at the 0.66
        // size.
        if (subText.equals(noneText)) {
            subText = "---";
        }
        String fullText = mainText + "\n" + subText;
        SpannableString spanText = new SpannableString(fullText);
        // Sub-lines longer than 12 characters shrink to half size, and shorter ones to two thirds.
        float scale = subText.length() > 12 ? 0.5f : 0.66f;
        // The spans start at mainText.length(), so they include the newline. For "LAP" and "Reset"
        // the text is "LAP\nReset" and the spans cover positions 3 to 9.
        spanText.setSpan(new RelativeSizeSpan(scale), mainText.length(), fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new ForegroundColorSpan(subColor), mainText.length(), fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(spanText);
    }

    /**
     * Updates the compass field from azimuth, but only when updateFields has registered one as
     * compassView.
     */
    public final void updateCompass() {
        DataView compass = this.compassView;
        if (compass == null) {
            return;
        }
        // The label and the content description get the same text: the compass field name, the
        // azimuth to one decimal, and a degree sign.
        compass.setContentDescription(compass.label = TextUtils.newBuilder(fieldNames[21] + format("  %5.1f", azimuth))
                .append(Html.fromHtml("&deg;", Html.FROM_HTML_MODE_LEGACY).toString()).toString());
        // the scale string has one character per 3.75 degrees
        double angle = azimuth;
        // Azimuth 100 gives step 26 (97.5 degrees), index 26, an offset of (100 - 97.5) / 3.75 ≈
        // 0.67 of a character, and the 23 characters starting at 26. step % 96 wraps at 360
        // degrees, since 96 × 3.75 = 360. The index can reach 95, so compassScale needs at least
        // 118 characters, and azimuth is expected to be non-negative.
        int step = (int) (angle / 3.75);
        int index = step % 96;
        compass.compassOffset = (angle - step * 3.75) / 3.75;
        compass.value = compassScale.substring(index, index + 23);
        compass.invalidate();
    }

    /**
     * Returns a new ARGB_8888 bitmap the size of a drawable resource, in which each pixel takes
     * the given RGB and keeps its shape through alpha. The resource is decoded and drawn again on
     * every call.
     */
    public final Bitmap tintBitmap(int resourceId, int red, int green, int blue, float alpha) {
        Bitmap sourceImage = BitmapFactory.decodeResource(getResources(), resourceId);
        Bitmap targetImage = Bitmap.createBitmap(sourceImage.getWidth(), sourceImage.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas targetCanvas = new Canvas(targetImage);
        Paint targetPainter = new Paint();
        // replaces every color by the given one and scales the alpha channel
        float[] colorArray = {
                0.0f, 0.0f, 0.0f, 0.0f, red,
                0.0f, 0.0f, 0.0f, 0.0f, green,
                0.0f, 0.0f, 0.0f, 0.0f, blue,
                0.0f, 0.0f, 0.0f, alpha, 0.0f};
        // With alpha 2.5, a source alpha of 100 becomes 250, and one of 120 would be 300, clamped
        // to 255. With 1.0 the alpha is unchanged.
        targetPainter.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(colorArray)));
        targetCanvas.drawBitmap(sourceImage, 0.0f, 0.0f, targetPainter);
        return targetImage;
    }

    /**
     * Builds one area's field grid from its layout number and stores it in areaGroups.
     */
    public final void buildArea(int area) {
        // pagerHeight is worked out on the first call and reused afterwards; 0 means it is not yet
        // known.
        if (pagerHeight == 0) {
            View pager = viewPager;
            int measuredHeight;
            if (pager != null) {
                measuredHeight = pager.getMeasuredHeight();
            } else {
                measuredHeight = 0;
            }
            // The measured pager height is preferred; this estimate is used only when the pager is
            // missing or not yet measured. With displayHeightPx 1920, statusBarHeight 72 and a 168
            // px toolbar, the estimate is 1680. With the navigation bar hidden and realHeightPx
            // 2040, it becomes 1800.
            int computedHeight = displayHeightPx - statusBarHeight - dpToPx(toolbarHeight);
            // With the navigation bar hidden, this subtraction swaps displayHeightPx for
            // realHeightPx in the estimate.
            if ((mainView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
                computedHeight = computedHeight - displayHeightPx + realHeightPx;
            }
            // isInMultiWindowMode exists from API level 24 (N), so the version check keeps it from
            // being called on older systems.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
                computedHeight += multiWindowInset;
            }
            int height = measuredHeight > 0 ? measuredHeight : computedHeight;
            logMessage("");
            logMessage("MEASURED  HEIGHT: " + measuredHeight);
            logMessage("COMPUTED  HEIGHT: " + computedHeight);
            pagerHeight = height;
            logMessage("");
            logMessage("COMPUTE VIEW_PAGER_HEIGHT");
            logMessage("height = " + pagerHeight);
        }
        View[] views = this.areaViews;
        int[] layouts = this.areaLayouts;
        LinearLayout fieldLayout;
        ViewGroup masterLayout;
        // Areas 3 and above hold their grid inside a child of the area view and choose among
        // layouts 0 to 4. Areas 0 to 2 use the area view itself and layouts 0 to 12.
        if (area >= 3) {
            int layoutId;
            switch (layouts[area]) {
                case 0:
                    layoutId = 2131230761;
                    break;
                case 1:
                    layoutId = 2131230762;
                    break;
                case 2:
                    layoutId = 2131230763;
                    break;
                case 3:
                    layoutId = 2131230764;
                    break;
                case 4:
                    layoutId = 2131230765;
                    break;
                default:
                    layoutId = 0;
                    break;
            }
            fieldLayout = (LinearLayout) inflater.inflate(layoutId, null);
            masterLayout = (LinearLayout) views[area].findViewById(2131099796);
        } else {
            int layoutId;
            switch (layouts[area]) {
                case 0:
                    layoutId = 2131230766;
                    break;
                case 1:
                    layoutId = 2131230767;
                    break;
                case 2:
                    layoutId = 2131230771;
                    break;
                case 3:
                    layoutId = 2131230772;
                    break;
                case 4:
                    layoutId = 2131230773;
                    break;
                case 5:
                    layoutId = 2131230774;
                    break;
                case 6:
                    layoutId = 2131230775;
                    break;
                case 7:
                    layoutId = 2131230776;
                    break;
                case 8:
                    layoutId = 2131230777;
                    break;
                case 9:
                    layoutId = 2131230778;
                    break;
                case 10:
                    layoutId = 2131230768;
                    break;
                case 11:
                    layoutId = 2131230769;
                    break;
                case 12:
                    layoutId = 2131230770;
                    break;
                default:
                    layoutId = 0;
                    break;
            }
            fieldLayout = (LinearLayout) inflater.inflate(layoutId, null);
            masterLayout = (LinearLayout) views[area];
        }
        // areaGroups keeps the grid so that applyFieldColors and updateFields can walk it later.
        areaGroups[area] = fieldLayout;
        // The old grid is removed first, so a rebuild replaces the area's fields instead of adding
        // a second set.
        masterLayout.removeAllViews();
        masterLayout.addView(fieldLayout);
        // The grid fills its parent; each row gets an exact pixel height below.
        fieldLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        fieldLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        // For three rows with areaHeight 1000, fieldMargin 0 and border 2: base 333, remainder 1,
        // heights 336, 335 and 333. The remainder adds one pixel to each of the first rows. Every
        // row but the last is made border pixels taller, matching the negative top margin of the
        // row below.
        int areaHeight = pagerHeight - dpToPx(3.5f);
        int rowCount = fieldLayout.getChildCount();
        int baseRowHeight = areaHeight / rowCount;
        int remainingHeight = areaHeight - baseRowHeight * rowCount;
        int border = fieldBorder;
        // large areas always split their height into six rows
        if (area >= 3) {
            // For an area with two rows, areaHeight 1000 gives base 166 and remainder 4. Each row
            // then takes about a sixth of the height rather than half.
            baseRowHeight = areaHeight / 6;
            remainingHeight = areaHeight - baseRowHeight * 6;
        }
        // rowHeights must hold at least rowCount entries; it is reused and overwritten on every
        // call.
        int[] heights = rowHeights;
        for (int row = 0; row < rowCount; row++) {
            int rowHeight = baseRowHeight - fieldMargin;
            heights[row] = rowHeight;
            if (row < remainingHeight) {
                rowHeight++;
                heights[row] = rowHeight;
            }
            if (row < rowCount - 1) {
                heights[row] += border;
            }
        }
        int fieldIndex = 0;
        // fieldIndex runs across all rows, so in a grid with rows of 2, 2 and 1 fields the last
        // field gets index 4. applyFieldColors and updateFields count in the same order.
        for (int row = 0; row < rowCount; row++) {
            ViewGroup rowLayout = (LinearLayout) fieldLayout.getChildAt(row);
            int fieldCount = rowLayout.getChildCount();
            for (int column = 0; column < fieldCount; column++) {
                View fieldView = rowLayout.getChildAt(column);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fieldView.getLayoutParams();
                params.height = heights[row];
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.leftMargin = 0;
                params.rightMargin = 0;
                params.topMargin = 0;
                params.bottomMargin = 0;
                // The first row gets half the margin on top, and later rows get fieldMargin -
                // border, so adjacent borders overlap when the margin is smaller than the border.
                // The last row gets a full bottom margin. Only the second column receives a left
                // margin.
                if (row == 0) {
                    params.topMargin = fieldMargin / 2;
                } else {
                    params.topMargin = fieldMargin - border;
                }
                if (row == rowCount - 1) {
                    params.bottomMargin = fieldMargin;
                }
                if (column == 1) {
                    params.leftMargin = fieldMargin - border;
                }
                // fieldListeners[area] must have room for every field in the grid. Each rebuild
                // stores fresh listeners over the old ones.
                DataFieldListener[] listeners = fieldListeners[area];
                DataFieldListener listener = new DataFieldListener();
                // new Handler() binds to the calling thread's looper, so buildArea is expected to
                // run on a thread with a looper, normally the main thread.
                listener.handler = new Handler();
                listener.pressCount = 0;
                listener.highlighted = false;
                listener.activity = this;
                listener.area = area;
                listener.index = fieldIndex;
                // The same listener receives long clicks, clicks and touches, and carries the
                // view, area and running index of its field.
                listener.view = fieldView;
                fieldView.setOnLongClickListener(listener);
                fieldView.setOnClickListener(listener);
                fieldView.setOnTouchListener(listener);
                listeners[fieldIndex] = listener;
                fieldIndex++;
            }
        }
        // Colours are applied and the current layout refreshed at once, so a rebuilt area shows
        // values without waiting for the next update.
        applyFieldColors(area, -1);
        updateCurrentLayout();
    }

    /**
     * Resizes the current chart horizontally. A scale of 0 resets the width to the display width
     * minus 30 dp. Any other value multiplies the current width, truncated to an int.
     */
    public final void scaleChart(float scale) {
        View chart = this.chartView;
        if (chart == null) {
            return;
        }
        ViewGroup.LayoutParams params = chart.getLayoutParams();
        if (scale == 0.0f) {
            params.width = displayWidth - dpToPx(30.0f);
        } else {
            params.width = (int) (scale * params.width);
        }
        this.chartView.setLayoutParams(params);
        int width = params.width;
        // gridStep follows the width: 1500 px gives 25.
        this.chartView.gridStep = width / 60;
        // A chart narrower than the display gets scrolling disabled and LayoutRunnable code 0
        // posted to the scroll view. The pager is locked by setting its field directly, which
        // skips lockPager's overlay flag and posted work.
        if (width < displayWidth) {
            chartScroll.setEnabled(false);
            chartScroll.post(new LayoutRunnable(this, 0));
            MyViewPager pager = viewPager;
            if (!pager.locked) {
                pager.locked = true;
            }
        } else {
            // A chart at least as wide as the display gets scrolling enabled. The pager is
            // unlocked by field, without unlockPager's overlay flag or posted work, and a status
            // message is shown.
            chartScroll.setEnabled(true);
            MyViewPager pager = viewPager;
            if (pager.locked) {
                pager.locked = false;
                showStatus("Pager locked.", false);
            }
        }
    }

    /**
     * Draws one bar per matching satellite, sorted by id and coloured by signal, and pads the
     * chart to at least 14 bars. A system of 0 or below includes every satellite; otherwise only
     * those whose satelliteSystems entry equals system are drawn.
     */
    public final void fillSatelliteChart(BarChartView chart, TextView titleView, TextView countView, String title, int system) {
        // cumulative counts per satellite id, used to sort the bars by id
        int[] idPositions = new int[256];
        int usedCount = 0;
        int channelCount = 0;
        for (int n = 0; n < satelliteCount; n++) {
            if (system <= 0 || satelliteSystems[n] == system) {
                if (satelliteUsed[n]) {
                    usedCount++;
                }
                // Satellite ids index a 256-entry table, so each id must lie between 0 and 255.
                idPositions[satelliteIds[n]]++;
                channelCount++;
            }
        }
        // After the prefix sum, idPositions[id] counts satellites with ids up to id, and placement
        // below decrements it. For ids 5, 2, 5 in that order, the first 5 goes to slot 2, the 2 to
        // slot 0 and the second 5 to slot 1, so bars read 2, 5, 5.
        for (int n = 1; n < 256; n++) {
            idPositions[n] += idPositions[n - 1];
        }
        // At least 14 bars are drawn. barWidth 12 / barCount is about 0.86 for up to 14 satellites
        // and narrows as more are shown, for example 0.6 for 20.
        barCount = 14;
        if (channelCount > 14) {
            barCount = channelCount;
        }
        chart.clearSeries(0);
        ArrayList labels = chart.labels;
        labels.clear();
        chart.barWidth = 12.0f / barCount;
        chart.barScale = 1.0f;
        for (int n = 0; n < barCount; n++) {
            labels.add(" ");
        }
        titleView.setText(title);
        // The count text shows used satellites over matching ones, such as "7 / 11".
        countView.setText(format("%d / %d", usedCount, channelCount));
        for (int n = 0; n < satelliteCount; n++) {
            if (system <= 0 || satelliteSystems[n] == system) {
                float snr = satelliteSnr[n];
                // The level rounds snr to the nearest whole number and caps it at snrLevels.
                // snrLevels must not be 0, because step divides by it.
                int level = (int) (0.5f + snr);
                int maxLevel = snrLevels;
                if (level > maxLevel) {
                    level = maxLevel;
                }
                // Blue rises with level until it reaches 256, then falls again. With snrLevels 50,
                // step is 5; an snr of 30 gives level 30 and blue 300, so blue becomes 512 - 300 =
                // 212, green 150, and the colour rgb(105, 150, 212).
                int step = 256 / maxLevel;
                int blue = step * 2 * level;
                int barColor;
                if (blue < 256) {
                    int green = step * level;
                    barColor = Color.rgb(255 - green, green, blue);
                } else {
                    int green = step * level;
                    barColor = Color.rgb(255 - green, green, 512 - blue);
                }
                // Unused satellites are drawn grey. A signal of 0.1 or less is drawn red, and this
                // check comes last, so it wins over grey.
                if (!satelliteUsed[n]) {
                    barColor = Color.rgb(150, 150, 150);
                }
                String label = format("%d", satelliteIds[n]);
                if (snr <= 0.1f) {
                    barColor = Color.RED;
                }
                int id = satelliteIds[n];
                int position = idPositions[id] - 1;
                idPositions[id] = position;
                chart.setBar(0, position, snr, barColor);
                if (position >= 0 && position < labels.size()) {
                    labels.set(position, label);
                }
            }
        }
        // The remaining slots from channelCount up to barCount get empty grey bars and blank
        // labels; with 9 satellites, slots 9 to 13 are filled this way.
        for (; channelCount < barCount; channelCount++) {
            chart.setBar(0, channelCount, 0.0, Color.GRAY);
            if (channelCount >= 0 && channelCount < labels.size()) {
                labels.set(channelCount, "");
            }
        }
        chart.invalidate();
    }

    /**
     * Gives the status bar a three-stop vertical gradient. Color.BLUE, Color.GREEN and Color.RED
     * each pick their own set; every other value, including the -1 that updateStatusArea passes,
     * keeps the first set.
     */
    public final void setStatusBackground(int color) {
        int[] colors = {-8355712, -11513776, -10461088};
        if (color == Color.BLUE) {
            colors = new int[]{-13399843, -16109432, -15052639};
        } else if (color == Color.GREEN) {
            colors = new int[]{-11491216, -16756688, -14647232};
        } else if (color == Color.RED) {
            colors = new int[]{-2280636, -7861739, -6218448};
        }
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        statusArea.setBackground(gradient);
    }

    /**
     * Starts an alert once. Further calls while alertActive is set do nothing until stopAlert
     * clears it.
     */
    public final void startAlert(String text) {
        if (alertActive) {
            return;
        }
        alertActive = true;
        // Plays sound 15, shows the text in the status area and posts LayoutRunnable code 1 to run
        // one second later.
        playSound(15);
        timerProgress.setProgress(0);
        updateStatusArea();
        showStatus(text, true);
        handler.postDelayed(new LayoutRunnable(this, 1), 1000L);
    }

    /**
     * Wires the pager to the area views: the adapter pages over areaViews, page changes go to
     * PageChangeListener, and touches go to the AssetWrapper callback.
     */
    @Override
    public final void initPager() {
        viewPager = (MyViewPager) findViewById(2131100122);
        AreaPagerAdapter adapter = new AreaPagerAdapter(this, areaViews);
        viewPager.setAdapter(adapter);
        // With saving disabled, the pager's position is not restored from saved state; showPager
        // sets it instead.
        viewPager.setSaveEnabled(false);
        // An offscreen limit of 3 keeps up to three pages created on each side of the current one.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new PageChangeListener(this));
        viewPager.touchCallback = new AssetWrapper((Object) this);
        // showPager locks the pager, picks the starting page and makes it visible.
        showPager();
    }

    /**
     * Cadence is rounded with +0.49 rather than +0.5, so 89.51 shows 90 and 89.5 shows 89. Values
     * of 0 or below show "---" and leave the unit as the caller set it.
     */
    public final void showCadence(DataView view, double value) {
        view.hideLabel = true;
        if (value > 0.0) {
            view.unit = "rpm";
            view.value = format("%d", (int) (value + 0.49f));
        } else {
            view.value = "---";
        }
    }

    /**
     * -9999 marks a missing value. unitSystem 1 converts metres to feet, so 100 m shows "328" with
     * unit "ft". GPS accuracy and altitude differences also go through here.
     */
    public final void showAltitude(DataView view, double value) {
        if (value != -9999.0) {
            int units = this.unitSystem;
            view.unit = units == 0 ? "m" : "ft";
            view.value = format("%.0f", units == 1 ? value / 0.3048 : value);
        } else {
            view.hideLabel = true;
            view.value = "---";
        }
    }

    /**
     * Leaves edit mode, saves the edited layout and locks the pager again, undoing enterEditMode's
     * unlock.
     */
    @Override
    public final void leaveEditMode() {
        if (!editMode) {
            return;
        }
        editMode = false;
        // On the map area, the overlay stops editing and is re-centred on the current location, or
        // failing that the last known one. The map then gets back mapMode.
        if (currentLayout == 3) {
            TrackOverlay overlay = this.trackOverlay;
            overlay.editing = false;
            Location current = this.currentLocation;
            if (current != null) {
                overlay.setLocation(current, true);
            } else {
                Location lastKnown = this.lastKnownLocation;
                if (lastKnown != null) {
                    overlay.setLocation(lastKnown, true);
                }
            }
            mapView.setInteractionMode(mapMode);
        }
        updateCurrentLayout();
        // saveLayout runs after the refresh, so every change made while editing is written to
        // preferences when edit mode ends.
        saveLayout();
        // Setting the field directly skips lockPager's overlay flag and posted work.
        viewPager.locked = true;
    }

    /**
     * Shows a bare number to one decimal with no unit and no label, or "---" for -9999.
     */
    public final void showDecimal(DataView view, double value) {
        view.unit = null;
        view.hideLabel = true;
        if (value != -9999.0) {
            view.value = format("%.1f", value);
        } else {
            view.value = "---";
        }
    }

    /**
     * Restores margin, radius, border, every area, visibility and button actions to their
     * defaults. resetArea rebuilds each area that has a view. Nothing is written to preferences
     * here; saveLayout does that.
     */
    @Override
    public final void resetLayout() {
        logMessage("reset layout");
        fieldMargin = 0;
        fieldRadius = 0;
        fieldBorder = defaultFieldBorder;
        for (int area = 0; area < areaViews.length; area++) {
            resetArea(area);
            boolean visible = defaultAreaVisible[area];
            areaVisible[area] = visible;
        }
        int[] actions = this.buttonActions;
        for (int n = 0; n < actions.length; n++) {
            actions[n] = defaultButtonActions[n];
        }
        updateButtons();
    }

    /**
     * Uses the same rounding as showCadence. "%3d " pads to three digits and adds a trailing
     * space, so 72 shows " 72 ".
     */
    public final void showHeartrate(DataView view, double value) {
        view.hideLabel = true;
        if (value > 0.0) {
            view.unit = "bpm";
            view.value = format("%3d ", (int) (value + 0.49f));
        } else {
            view.value = "---";
        }
    }

    /**
     * Restores only the default colours of every area, cloned so the defaults stay untouched, and
     * rebuilds each area whose view exists.
     */
    @Override
    public final void resetLayoutColors() {
        logMessage("reset layout colors");
        View[] views = this.areaViews;
        for (int area = 0; area < views.length; area++) {
            int[] colors = defaultAreaColors[area].clone();
            areaColors[area] = colors;
            if (views[area] != null) {
                buildArea(area);
            }
        }
    }

    /**
     * Shows power in watts, rounded the same way as cadence.
     */
    public final void showPower(DataView view, double value) {
        view.hideLabel = true;
        if (value > 0.0) {
            view.unit = "Watt";
            view.value = format("%d", (int) (value + 0.49f));
        } else {
            view.value = "---";
        }
    }

    /**
     * Restores one area's layout, colours and field choices, then rebuilds the area if its view
     * exists.
     */
    @Override
    public final void resetArea(int area) {
        int layout = defaultAreaLayouts[area];
        int[] layouts = this.areaLayouts;
        layouts[area] = layout;
        int[] colors = defaultAreaColors[area].clone();
        areaColors[area] = colors;
        int[][] fields = this.areaFields;
        // Up to 12 field slots are cleared; field type 0 shows an empty field.
        for (int n = 0; n < 12 && n < fields[area].length; n++) {
            fields[area][n] = 0;
        }
        // Areas 0 to 8 override the default layout number and fill their slots with field types as
        // handled in updateFields. Area 0, for example, gets moving time (2), distance (1), speed
        // (6), average speed (7), altitude (9), ascent (10), power (30), heart rate (22), cadence
        // (33) and torque (29). Other areas keep defaultAreaLayouts and empty fields.
        switch (area) {
            case 0: {
                layouts[0] = 10;
                int[] slots = fields[0];
                slots[0] = 2;
                slots[1] = 1;
                slots[2] = 6;
                slots[3] = 7;
                slots[4] = 9;
                slots[5] = 10;
                slots[6] = 30;
                slots[7] = 22;
                slots[8] = 33;
                slots[9] = 29;
                break;
            }
            case 1: {
                layouts[1] = 10;
                int[] slots = fields[1];
                slots[0] = 16;
                slots[1] = 15;
                slots[2] = 55;
                slots[3] = 54;
                slots[4] = 59;
                slots[5] = 58;
                slots[6] = 57;
                slots[7] = 56;
                slots[8] = 60;
                slots[9] = 27;
                break;
            }
            case 2: {
                layouts[2] = 11;
                int[] slots = fields[2];
                slots[0] = 21;
                slots[1] = 2;
                slots[2] = 1;
                slots[3] = 63;
                slots[4] = 64;
                slots[5] = 68;
                slots[6] = 69;
                slots[7] = 71;
                slots[8] = 72;
                slots[9] = 18;
                slots[10] = 73;
                break;
            }
            case 3: {
                // Area 3 gets layout 0 with altitude (9) and ascent (10).
                layouts[3] = 0;
                int[] slots = fields[3];
                slots[0] = 9;
                slots[1] = 10;
                break;
            }
            case 4: {
                // Area 4 shows raw[0] (63), GPS accuracy (17), the filtered value 0 (64) and GPS
                // speed (66) in layout 2, the layout areas 4 to 8 share.
                layouts[4] = 2;
                int[] slots = fields[4];
                slots[0] = 63;
                slots[1] = 17;
                slots[2] = 64;
                slots[3] = 66;
                break;
            }
            case 5: {
                layouts[5] = 2;
                int[] slots = fields[5];
                slots[0] = 10;
                slots[1] = 11;
                slots[2] = 12;
                slots[3] = 13;
                break;
            }
            case 6: {
                layouts[6] = 2;
                int[] slots = fields[6];
                slots[0] = 25;
                slots[1] = 24;
                slots[2] = 23;
                slots[3] = 44;
                break;
            }
            case 7: {
                layouts[7] = 2;
                int[] slots = fields[7];
                slots[0] = 31;
                slots[1] = 32;
                break;
            }
            case 8: {
                layouts[8] = 2;
                int[] slots = fields[8];
                slots[0] = 7;
                slots[1] = 8;
                break;
            }
            default:
                break;
        }
        if (areaViews[area] != null) {
            buildArea(area);
        }
    }

    /**
     * Pressure is shown only when a pressure sensor exists and the value is not zero. Large fields
     * show three decimals with no unit; small ones show whole hPa.
     */
    public final void showPressure(DataView view, double value, boolean large) {
        if (pressureSensor != null && value != 0.0) {
            if (large) {
                view.unit = null;
                view.hideLabel = true;
                view.value = format("%.3f", value);
            } else {
                view.unit = "hPa";
                view.value = format("%.0f", value);
                view.value = format("%.0f", value);
            }
            return;
        }
        view.hideLabel = true;
        view.value = "---";
    }

    /**
     * Writes margins, per-area colours, layout numbers, visibility, 12 field slots per area and
     * every button action to the "sTracksPrefsFile" preferences.
     */
    @Override
    public final void saveLayout() {
        logMessage("save layout");
        SharedPreferences.Editor editor = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE).edit();
        editor.putInt("data_field_margin", fieldMargin);
        editor.putInt("data_field_radius", fieldRadius);
        editor.putInt("data_field_border", fieldBorder);
        for (int area = 0; area < areaViews.length; area++) {
            // For area 3 the other keys are "data_bg_clr2_3", "data_fields_3", "view_visible_3",
            // and "field-3-0" to "field-3-11". areaFields[area] must hold at least 12 entries.
            String key = TextUtils.indexedKey("data_bg_clr1_", area);
            int[][] colors = this.areaColors;
            editor.putInt(key, colors[area][0]);
            editor.putInt("data_bg_clr2_" + area, colors[area][1]);
            editor.putInt("data_fields_" + area, areaLayouts[area]);
            editor.putBoolean("view_visible_" + area, areaVisible[area]);
            // Twelve field slots (0 to 11) are stored per area, as setupLayout reads them back.
            for (int n = 0; n < 12; n++) {
                editor.putInt(format("field-%d-%d", area, n), areaFields[area][n]);
            }
        }
        int[] actions = this.buttonActions;
        for (int n = 0; n < actions.length; n++) {
            editor.putInt(TextUtils.indexedKey("button_action_", n), actions[n]);
        }
        // commit writes synchronously and returns only after the write, unlike apply.
        editor.commit();
    }

    /**
     * Rebuilds the status bar: sensor icons, text size, pager indicator, timer progress, and the
     * status text with its colours.
     */
    public final void updateStatusArea() {
        // With GPS disabled, only a plain background is set; icons, text and progress keep their
        // previous state.
        if (gpsDisabled) {
            statusArea.setBackgroundColor(Color.LTGRAY);
            return;
        }
        // All four icons are hidden first. Each is shown again when a Bluetooth address is set or,
        // with ANT enabled, an ANT id is set.
        heartrateIcon.setVisibility(View.GONE);
        powerIcon.setVisibility(View.GONE);
        cadenceIcon.setVisibility(View.GONE);
        speedIcon.setVisibility(View.GONE);
        if (!btHrateConnectAddress.equals("")) {
            heartrateIcon.setVisibility(View.VISIBLE);
            // Bluetooth states 0, 1 and 2 give rising opacity. Any other state leaves the previous
            // alpha.
            if (btHeartrateState == 0) {
                heartrateIcon.setAlpha(0.2f);
            }
            if (btHeartrateState == 1) {
                heartrateIcon.setAlpha(0.5f);
            }
            if (btHeartrateState == 2) {
                heartrateIcon.setAlpha(0.8f);
            }
        }
        // The ANT check runs after the Bluetooth one, so when both are set up the ANT state
        // decides the alpha.
        if (antEnabled && !antHeartrateId.equals("")) {
            heartrateIcon.setVisibility(View.VISIBLE);
            if (antHeartrateState.equals("TRACKING")) {
                heartrateIcon.setAlpha(0.9f);
            } else if (antHeartrateState.equals("SEARCHING")) {
                heartrateIcon.setAlpha(0.5f);
            } else {
                heartrateIcon.setAlpha(0.2f);
            }
        }
        if (!btPowerConnectAddress.equals("")) {
            powerIcon.setVisibility(View.VISIBLE);
            if (btPowerState == 0) {
                powerIcon.setAlpha(0.3f);
            }
            if (btPowerState == 1) {
                powerIcon.setAlpha(0.6f);
            }
            if (btPowerState == 2) {
                powerIcon.setAlpha(1.0f);
            }
        }
        if (antEnabled && !antPowerId.equals("")) {
            powerIcon.setVisibility(View.VISIBLE);
            if (antPowerState.equals("TRACKING")) {
                powerIcon.setAlpha(0.9f);
            } else if (antPowerState.equals("SEARCHING")) {
                powerIcon.setAlpha(0.6f);
            } else {
                powerIcon.setAlpha(0.3f);
            }
        }
        if (!btCadenceConnectAddress.equals("")) {
            cadenceIcon.setVisibility(View.VISIBLE);
            if (btCadenceState == 0) {
                cadenceIcon.setAlpha(0.3f);
            }
            if (btCadenceState == 1) {
                cadenceIcon.setAlpha(0.7f);
            }
            if (btCadenceState == 2) {
                cadenceIcon.setAlpha(1.0f);
            }
        }
        if (antEnabled && !antCadenceId.equals("")) {
            cadenceIcon.setVisibility(View.VISIBLE);
            if (antCadenceState.equals("TRACKING")) {
                cadenceIcon.setAlpha(1.0f);
            } else if (antCadenceState.equals("SEARCHING")) {
                cadenceIcon.setAlpha(0.7f);
            } else {
                cadenceIcon.setAlpha(0.3f);
            }
        }
        if (!btSpeedAddress.equals("")) {
            speedIcon.setVisibility(View.VISIBLE);
            if (btSpeedState == 0) {
                speedIcon.setAlpha(0.3f);
            }
            if (btSpeedState == 1) {
                speedIcon.setAlpha(0.6f);
            }
            if (btSpeedState == 2) {
                speedIcon.setAlpha(0.9f);
            }
        }
        if (antEnabled && !antSpeedId.equals("")) {
            speedIcon.setVisibility(View.VISIBLE);
            if (antSpeedState.equals("TRACKING")) {
                speedIcon.setAlpha(1.0f);
            } else if (antSpeedState.equals("SEARCHING")) {
                speedIcon.setAlpha(0.7f);
            } else {
                speedIcon.setAlpha(0.4f);
            }
        }
        int shownIcons;
        if (heartrateIcon.getVisibility() == View.VISIBLE) {
            shownIcons = 1;
        } else {
            shownIcons = 0;
        }
        if (powerIcon.getVisibility() == View.VISIBLE) {
            shownIcons++;
        }
        if (cadenceIcon.getVisibility() == View.VISIBLE) {
            shownIcons++;
        }
        if (speedIcon.getVisibility() == View.VISIBLE) {
            shownIcons++;
        }
        // Text shrinks as icons appear. With statusTextSize 39, no icons give 20 dp and four icons
        // give 39 / 2.35 ≈ 16.6 dp.
        float textSize = statusTextSize / (shownIcons * 0.1f + 1.95f);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        MyViewPager pager = viewPager;
        // On the map area the indicator is left as it is. Elsewhere it is hidden while the pager
        // is locked and shown while it is not.
        if (pager != null && currentLayout != 3) {
            if (pager.locked) {
                View indicator = pagerIndicator;
                if (indicator != null) {
                    indicator.setVisibility(View.INVISIBLE);
                }
            } else {
                View indicator = pagerIndicator;
                if (indicator != null) {
                    indicator.setVisibility(View.VISIBLE);
                }
            }
        }
        if (trackActive) {
            // Progress is the elapsed time, capped at timerDuration and floored at 0. With a
            // duration of 60000 ms, 15000 ms elapsed shows 15000 of 60000, and 70000 ms shows
            // full. Both values are cast to int.
            long duration = timerDuration;
            if (duration > 0L) {
                long elapsed = currentTime - timerStart;
                if (elapsed <= duration) {
                    duration = elapsed;
                }
                long progress = duration >= 0L ? duration : 0L;
                timerProgress.setVisibility(View.VISIBLE);
                timerProgress.setMax((int) timerDuration);
                timerProgress.setProgress((int) progress);
            } else {
                timerProgress.setVisibility(View.GONE);
            }
        } else {
            timerProgress.setVisibility(View.GONE);
        }
        int backgroundColor = -1;
        // Edit mode shows editModeText and the area's name, then returns before the gravity and
        // the normal text are set.
        if (editMode) {
            setStatusBackground(-1);
            statusText.setTextColor(Color.WHITE);
            String editText = TextUtils.newBuilder(TextUtils.appendAndBuild(new StringBuilder(), editModeText, ":  ")).append(layoutNames[currentLayout]).toString();
            statusText.setText(editText);
            return;
        }
        int textColor;
        String infoText;
        // The text is chosen by priority. Tile mode comes first. With no track name, it shows GPS
        // status with used and total satellites, plus accuracy in metres when there is a location,
        // on a green background with a fix and red without. A named track shows as finished or
        // uploading, stopped, indoor, or recording.
        if (tileMode) {
            textColor = Color.rgb(255, 255, 255);
            infoText = "SRTM3 Tiles";
        } else if (trackName.equals("")) {
            if (gpsFix) {
                infoText = format("%s    %2d / %2d", gpsText, usedSatellites, satelliteCount);
                Location position = this.currentLocation;
                if (position != null) {
                    double accuracy = position.getAccuracy();
                    infoText = TextUtils.newBuilder(infoText).append(format("     %.0f m", accuracy)).toString();
                }
                textColor = Color.WHITE;
                backgroundColor = Color.GREEN;
            } else {
                infoText = format("%s    %d / %d", gpsText, usedSatellites, satelliteCount);
                textColor = Color.WHITE;
                backgroundColor = Color.RED;
            }
        } else {
            String name = "" + trackName;
            if (!trackActive) {
                infoText = uploadTask != null ? uploadingText + "  " + name : TextUtils.concat(name, "   finished");
                textColor = Color.rgb(255, 255, 255);
            } else if (!timerRunning) {
                infoText = TextUtils.concat(name, "   stopped");
                textColor = Color.rgb(255, 128, 128);
            } else if (indoorMode == 1) {
                infoText = TextUtils.concat(name, "   Indoor");
                textColor = -96;
            } else {
                // A recording line reads like "Ride/2    345" for segment 2 and 345 points.
                // Segment 0 leaves out the "/2".
                infoText = TextUtils.newBuilder(segmentNumber > 0 ? TextUtils.newBuilder(name).append(format("/%d", segmentNumber)).toString() : name)
                        .append(format("    %d", trackPointCount)).toString();
                if (gpsFix) {
                    textColor = Color.rgb(128, 255, 128);
                } else {
                    textColor = Color.WHITE;
                    backgroundColor = Color.RED;
                }
            }
        }
        // backgroundColor stays -1 unless GPS state set green or red, and setStatusBackground
        // turns -1 into its default gradient.
        setStatusBackground(backgroundColor);
        statusText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        statusText.setTextColor(textColor);
        statusText.setText(infoText);
    }

    /**
     * Colours an area's fields from its two colours. A field of -1 means all fields; otherwise
     * only the field with that running index is coloured.
     */
    @Override
    public final void applyFieldColors(int area, int field) {
        int[] colors = areaColors[area];
        int red = Color.red(colors[1]);
        int green = Color.green(colors[1]);
        int blue = Color.blue(colors[1]);
        int valueColor = Color.rgb(255, 255, 255);
        int labelColor = Color.rgb(200, 200, 200);
        // dark text on light fields
        if (red + green + blue > 400) {
            // A bottom colour of rgb(200, 200, 200) sums to 600 and gets this dark pair. One of
            // rgb(120, 120, 120) sums to 360 and keeps white values with lighter labels.
            valueColor = Color.rgb(50, 50, 50);
            labelColor = Color.rgb(80, 80, 80);
        }
        // Areas 4 to 8 also colour their inner panels: area 4 has two, sharing one drawable, and
        // the others have one. These panels are coloured even before the grid is built, so
        // areaViews[area] must exist.
        if (area >= 4 && area <= 8) {
            View areaView = this.areaViews[area];
            View innerLayout1;
            View innerLayout2;
            if (area == 4) {
                innerLayout1 = areaView.findViewById(2131099763);
                innerLayout2 = areaView.findViewById(2131099764);
            } else {
                innerLayout1 = areaView.findViewById(2131099762);
                innerLayout2 = null;
            }
            GradientDrawable background = createFieldBackground(colors, fieldBorder);
            if (innerLayout1 != null) {
                innerLayout1.setBackground(background);
            }
            if (innerLayout2 != null) {
                innerLayout2.setBackground(background);
            }
        }
        ViewGroup masterLayout = areaGroups[area];
        // Without a built grid there are no fields to colour.
        if (masterLayout == null) {
            return;
        }
        int fieldIndex = 0;
        for (int row = 0; row < masterLayout.getChildCount(); row++) {
            ViewGroup rowLayout = (ViewGroup) masterLayout.getChildAt(row);
            int fieldCount = rowLayout.getChildCount();
            for (int column = 0; column < fieldCount; column++) {
                // Fields marked highlighted by their DataFieldListener are skipped, so a recolour
                // does not overwrite the highlight. Each other field gets its own new drawable.
                if ((field == -1 || fieldIndex == field) && !fieldListeners[area][fieldIndex].highlighted) {
                    DataView dataView = (DataView) rowLayout.getChildAt(column);
                    dataView.setBackground(createFieldBackground(colors, fieldBorder));
                    dataView.labelColor = labelColor;
                    dataView.valueColor = valueColor;
                    dataView.unitColor = labelColor;
                }
                fieldIndex++;
            }
        }
    }

    /**
     * Writes every field of an area according to its field type in areaFields, after recolouring
     * the area.
     */
    public final void updateFields(int area) {
        applyFieldColors(area, -1);
        ViewGroup masterLayout = areaGroups[area];
        if (masterLayout == null) {
            return;
        }
        int fieldIndex = 0;
        for (int row = 0; row < masterLayout.getChildCount(); row++) {
            ViewGroup rowLayout = (ViewGroup) masterLayout.getChildAt(row);
            int fieldCount = rowLayout.getChildCount();
            for (int column = 0; column < fieldCount; column++) {
                DataView dataView = (DataView) rowLayout.getChildAt(column);
                int fieldType = areaFields[area][fieldIndex];
                boolean large;
                // A field alone in its row counts as large: its value is scaled by 1.2, its label
                // is hidden, and several types format it with more digits.
                if (fieldCount == 1) {
                    large = true;
                } else {
                    large = false;
                }
                String[] names = this.fieldNames;
                String fieldName = names[fieldType];
                // Heart rate (22), power (30) and cadence (33) labels name the connected ANT
                // sensor in parentheses. Heart rate and power also add "(BT)" for a Bluetooth
                // sensor, so both can appear together.
                if (fieldType == 22) {
                    if (!antHrateConnectName.equals("")) {
                        fieldName = TextUtils.appendAndBuild(TextUtils.newBuilderWith(fieldName, " ("), antHrateConnectName, ")");
                    }
                    if (!btHrateConnectName.equals("")) {
                        fieldName = TextUtils.concat(fieldName, " (BT)");
                    }
                }
                if (fieldType == 30) {
                    if (!antPowerConnectName.equals("")) {
                        fieldName = TextUtils.appendAndBuild(TextUtils.newBuilderWith(fieldName, "  ("), antPowerConnectName, ")");
                    }
                    if (!btPowerConnectName.equals("")) {
                        fieldName = TextUtils.concat(fieldName, "  (BT)");
                    }
                }
                if (fieldType == 33 && !antCadenceConnectName.equals("")) {
                    fieldName = TextUtils.appendAndBuild(TextUtils.newBuilderWith(fieldName, "  ("), antCadenceConnectName, ")");
                }
                // Altitude fields carry their source in the label. Baro takes precedence when a
                // pressure sensor exists and useBarometerAltitude is set, then srtm3, then gps.
                if (fieldType == 9 || fieldType == 10) {
                    if (pressureSensor != null && useBarometerAltitude) {
                        fieldName = TextUtils.concat(fieldName, "  (baro)");
                    } else if (useSrtm3Altitude) {
                        fieldName = TextUtils.concat(fieldName, "  (srtm3)");
                    } else {
                        fieldName = TextUtils.concat(fieldName, "  (gps)");
                    }
                }
                dataView.typeface = fieldTypeface;
                // showFieldNames decides per area whether the label and content description carry
                // the field name.
                if (this.showFieldNames[area]) {
                    dataView.label = fieldName;
                    dataView.setContentDescription(fieldName);
                } else {
                    dataView.label = "";
                    dataView.setContentDescription("");
                }
                // Display settings are reset for each field, so a unit or scale from the field's
                // previous type does not carry over.
                dataView.unit = null;
                dataView.hideLabel = false;
                dataView.compassMode = false;
                dataView.labelScale = 1.0f;
                dataView.valueScale = 1.0f;
                if (large) {
                    dataView.valueScale = 1.2f;
                    dataView.hideLabel = true;
                }
                double[] raw = this.rawValues;
                String speedUnit = "km/h";
                double gpsSpeed = 0.0;
                long timeValue = 0L;
                double altitudeDiff = -9999.0;
                switch (fieldType) {
                    case 0:
                        dataView.value = "";
                        break;
                    case 1:
                    case 27:
                    case 37:
                    case 54:
                    case 55:
                    case 60:
                    case 62: {
                        // Type 27 shows totalDistance and 62 shows gpsDistance. The others use the
                        // selected distance; for 37 that is the lap distance, trackDistance -
                        // lapDistance.
                        double value = this.totalDistance;
                        double selected = trackDistance;
                        if (fieldType == 37) {
                            selected -= lapDistance;
                        }
                        if (fieldType == 54) {
                            selected = routeDistance;
                        }
                        if (fieldType == 55) {
                            selected = remainingDistance;
                        }
                        if (fieldType == 60) {
                            selected = waypointDistance;
                        }
                        if (fieldType != 27) {
                            value = selected;
                        }
                        if (fieldType == 62) {
                            value = gpsDistance;
                        }
                        // -9999 marks a missing distance.
                        if (value == -9999.0) {
                            dataView.hideLabel = true;
                            dataView.value = "---";
                            break;
                        }
                        int units = this.unitSystem;
                        // 12345 m shows "12.3" km, and 2500 m shows "2.50" km in a large field and
                        // "2.5" otherwise. With unitSystem 1 the value is first turned into feet,
                        // and the 1000 test applies to feet: 400 m is 1312 ft and shows "0.2" mi
                        // (1312 / 5279.987).
                        if (units == 1) {
                            value /= 0.3048;
                        }
                        double divisor = 1000.0;
                        String distanceText;
                        if (value < 1000.0) {
                            dataView.unit = units == 0 ? "m" : "ft";
                            distanceText = format("%.0f", value);
                        } else {
                            if (units != 0) {
                                divisor = 5279.987;
                            }
                            double scaled = value / divisor;
                            dataView.unit = units == 0 ? "km" : "mi";
                            distanceText = scaled < 10.0 && large ? format("%.2f", scaled) : format("%.1f", scaled);
                        }
                        if (large) {
                            dataView.hideLabel = true;
                        }
                        dataView.value = distanceText;
                        break;
                    }
                    case 2: {
                        long moving = movingTime;
                        long currentStop = breakTime;
                        long threshold = this.breakLimit;
                        // A stop shorter than breakLimit still counts as moving time. Once it
                        // reaches the threshold, the whole current stop moves to stopped time.
                        if (currentStop < threshold) {
                            moving += currentStop;
                        }
                        long stopped = totalBreakTime;
                        if (currentStop >= threshold) {
                            stopped += currentStop;
                        }
                        // With breakLimit 60000, a current stop of 30000 ms is added to moving
                        // time, and one of 90000 ms to stopped time. Stopped time under one hour
                        // uses the minute-second format. Small fields drop the last three
                        // characters of the moving time. A non-zero stopped time appears as the
                        // unit, with a leading "+".
                        String movingText = formatHourMinuteSecond(moving);
                        String stoppedText = stopped < 3600000L ? formatMinuteSecond(stopped) : formatHourMinuteSecond(stopped);
                        if (!large) {
                            movingText = movingText.substring(0, movingText.length() - 3);
                        }
                        dataView.hideLabel = true;
                        if (stopped > 0L) {
                            dataView.unit = "+".concat(stoppedText);
                        }
                        dataView.value = movingText;
                        break;
                    }
                    case 3: {
                        long stopped = totalBreakTime;
                        long currentStop = breakTime;
                        if (currentStop >= this.breakLimit) {
                            stopped += currentStop;
                        }
                        dataView.hideLabel = true;
                        if (stopped < 3600000L) {
                            dataView.value = formatMinuteSecond(stopped);
                            break;
                        }
                        dataView.value = formatHourMinuteSecond(stopped);
                        break;
                    }
                    case 4: {
                        // The clock comes from the device time; seconds are shown only in large
                        // fields.
                        Date now = new GregorianCalendar().getTime();
                        dataView.hideLabel = true;
                        if (large) {
                            dataView.value = TextUtils.formatDate("HH:mm:ss", now);
                            break;
                        }
                        dataView.value = TextUtils.formatDate("HH:mm", now);
                        break;
                    }
                    case 5: {
                        String dateText = TextUtils.formatDate("dd.MM.yyyy", new GregorianCalendar().getTime());
                        dataView.hideLabel = true;
                        dataView.value = dateText;
                        break;
                    }
                    case 6:
                    case 7:
                    case 8:
                    case 39:
                    case 61: {
                        int units = this.unitSystem;
                        if (units != 0) {
                            speedUnit = "mph";
                        }
                        dataView.unit = speedUnit;
                        // Speeds are held in metres per second. Multiplying by 3.6 gives km/h, and
                        // then by 0.621371192 gives mph, so 5 m/s shows "18.0" or "11.2".
                        if (fieldType == 6) {
                            double value = currentSpeed * 3.6;
                            if (units == 1) {
                                value *= 0.621371192;
                            }
                            dataView.value = format("%.1f", value);
                            break;
                        }
                        if (fieldType == 61) {
                            double value = rawSpeed * 3.6;
                            if (units == 1) {
                                value *= 0.621371192;
                            }
                            dataView.value = format("%.1f", value);
                            break;
                        }
                        if (fieldType == 7) {
                            double value = avgSpeed * 3.6;
                            if (units == 1) {
                                value *= 0.621371192;
                            }
                            dataView.value = format("%.1f", value);
                            break;
                        }
                        if (fieldType == 39) {
                            // Lap speed divides metres by milliseconds: 1000 m in 180000 ms gives
                            // 1000 × 3600 / 180000 = 20.0 km/h. With less than one second of lap
                            // time, the field is left empty.
                            long lapDuration = movingTime - lapMovingTime;
                            if (lapDuration < 1000L) {
                                dataView.value = "";
                                break;
                            }
                            double value = (trackDistance - lapDistance) * 3600.0 / lapDuration;
                            if (units == 1) {
                                value *= 0.621371192;
                            }
                            dataView.value = format("%.1f", value);
                            break;
                        }
                        if (fieldType == 8) {
                            double value = maxSpeed * 3.6;
                            if (units == 1) {
                                value *= 0.621371192;
                            }
                            dataView.value = format("%.1f", value);
                        }
                        break;
                    }
                    case 9:
                        showAltitude(dataView, getAltitude());
                        break;
                    case 10:
                        showAltitude(dataView, getAscent());
                        break;
                    case 11:
                        showAltitude(dataView, getDescent());
                        break;
                    case 12:
                        dataView.unit = "%";
                        // Incline and grade are fractions shown as whole percent, so 0.08 shows
                        // "8".
                        dataView.value = format("%.0f", getIncline() * 100.0);
                        break;
                    case 13:
                        dataView.unit = "%";
                        dataView.value = format("%.0f", averageGrade * 100.0);
                        break;
                    case 14:
                        dataView.unit = "%";
                        dataView.value = format("%.0f", maxIncline * 100.0);
                        break;
                    case 15: {
                        dataView.hideLabel = true;
                        Location position = this.currentLocation;
                        if (position == null) {
                            dataView.value = "---";
                            break;
                        }
                        if (large) {
                            // Large fields show six decimals in an 11-wide column; small fields
                            // show four.
                            dataView.value = format("%11.6f  ", position.getLatitude());
                            break;
                        }
                        dataView.value = format("%.4f", position.getLatitude());
                        break;
                    }
                    case 16: {
                        dataView.hideLabel = true;
                        Location position = this.currentLocation;
                        if (position == null) {
                            dataView.value = "---";
                            break;
                        }
                        if (large) {
                            dataView.value = format("%11.6f  ", position.getLongitude());
                            break;
                        }
                        dataView.value = format("%.4f", position.getLongitude());
                        break;
                    }
                    case 17: {
                        Location position = this.currentLocation;
                        // Accuracy in metres goes through showAltitude, so it follows the metre or
                        // foot setting and shows "---" without a location.
                        showAltitude(dataView, position != null ? position.getAccuracy() : -9999.0);
                        break;
                    }
                    case 18:
                        showPressure(dataView, pressure, large);
                        break;
                    case 19:
                        showPressure(dataView, seaLevelPressure, large);
                        break;
                    case 20: {
                        String azimuthText = Html.fromHtml(format("%.1f&deg;", azimuth), Html.FROM_HTML_MODE_LEGACY).toString();
                        dataView.hideLabel = true;
                        dataView.value = azimuthText;
                        break;
                    }
                    case 21:
                        dataView.label = fieldName;
                        dataView.setContentDescription(fieldName);
                        dataView.compassMode = true;
                        dataView.hideLabel = true;
                        dataView.valueScale = 0.75f;
                        // Only the first compass field in a pass becomes compassView and registers
                        // the orientation listener with a 50000 µs sampling period.
                        // updateCurrentLayout clears compassView, so each refresh through it
                        // registers again.
                        if (compassView == null) {
                            compassView = dataView;
                            Sensor sensor = orientationSensor;
                            if (sensor != null) {
                                sensorManager.registerListener(sensorListener, sensor, 50000);
                            }
                            updateCompass();
                        }
                        break;
                    case 22:
                        showHeartrate(dataView, heartRate);
                        break;
                    case 23:
                        showHeartrate(dataView, avgHeartRate);
                        break;
                    case 24:
                        showHeartrate(dataView, maxHeartRate);
                        break;
                    case 25:
                        showHeartrate(dataView, lapHeartrate);
                        break;
                    case 26:
                        dataView.unit = "%";
                        dataView.value = format("%.0f", 0.0);
                        break;
                    case 28:
                        if (startAltitude != -9999.0 && getAltitude() != -9999.0) {
                            altitudeDiff = getAltitude() - startAltitude;
                        }
                        showAltitude(dataView, altitudeDiff);
                        break;
                    case 29: {
                        double torqueValue = torque;
                        if (torqueValue > 0.0) {
                            dataView.unit = "Nm";
                            dataView.value = format("%.1f", torqueValue);
                            break;
                        }
                        dataView.value = "---";
                        break;
                    }
                    case 30:
                        showPower(dataView, power);
                        break;
                    case 31:
                        showPower(dataView, avgPower);
                        break;
                    case 32:
                        showPower(dataView, maxPower);
                        break;
                    case 33:
                        showCadence(dataView, cadence);
                        break;
                    case 34:
                        showCadence(dataView, avgCadence);
                        break;
                    case 35:
                        showCadence(dataView, maxCadence);
                        break;
                    case 36:
                    case 56:
                    case 57: {
                        if (fieldType == 36) {
                            // For type 36, lap time is moving time since the lap began plus a
                            // current stop shorter than breakLimit. Types 56 and 57 both show
                            // lapTime. Small fields keep only the first five characters.
                            timeValue = movingTime - lapMovingTime;
                            long currentStop = breakTime;
                            if (currentStop < this.breakLimit) {
                                timeValue += currentStop;
                            }
                        }
                        if (fieldType == 56) {
                            timeValue = lapTime;
                        }
                        String timeText = formatHourMinuteSecond(fieldType == 57 ? lapTime : timeValue);
                        if (!large) {
                            timeText = timeText.substring(0, 5);
                        }
                        dataView.hideLabel = true;
                        dataView.value = timeText;
                        break;
                    }
                    case 38:
                        showAltitude(dataView, getAscent() - lapAscent);
                        break;
                    case 40: {
                        // Lap averages divide the sum gathered since the lap began by the lap
                        // duration. Type 41 adds the current stop only when it is shorter than
                        // breakLimit, while 40 and 42 always add it.
                        long lapDuration = movingTime - lapMovingTime + breakTime;
                        showHeartrate(dataView, (heartRateSum - lapHeartRateSum) / lapDuration);
                        break;
                    }
                    case 41: {
                        long lapDuration = movingTime - lapMovingTime;
                        long currentStop = breakTime;
                        long totalDuration = lapDuration;
                        if (currentStop < this.breakLimit) {
                            totalDuration += currentStop;
                        }
                        showPower(dataView, (powerSum - lapPowerSum) / totalDuration);
                        break;
                    }
                    case 42: {
                        long lapDuration = movingTime - lapMovingTime + breakTime;
                        showCadence(dataView, (cadenceSum - lapCadenceSum) / lapDuration);
                        break;
                    }
                    case 43: {
                        // Without a live session, the field's value is left as it was.
                        if (this.liveSession.equals("")) {
                            break;
                        }
                        long now = System.currentTimeMillis();
                        // When the interval has passed, a WorkerTask with code 11 starts and the
                        // timer restarts. Otherwise the label counts down whole seconds plus one,
                        // so 4500 ms left shows 5, and a just-started update shows 1.
                        long remaining = lastLiveUpdate + liveInterval - now;
                        if (remaining <= 0L) {
                            lastLiveUpdate = now;
                            new WorkerTask(11, this).startWorker();
                        } else {
                            timeValue = remaining;
                        }
                        dataView.setContentDescription(dataView.label = fieldNames[43] + format("  %2d", timeValue / 1000L + 1L));
                        dataView.hideLabel = true;
                        dataView.value = liveStatus;
                        break;
                    }
                    case 44: {
                        // 150 bpm with userHrateMax 190 gives 79%.
                        float percent = heartRate * 100.0f / userHrateMax;
                        if (percent > 0.0f) {
                            dataView.unit = "%";
                            dataView.value = format("%3.0f ", percent);
                            break;
                        }
                        dataView.value = "---";
                        break;
                    }
                    case 45: {
                        dataView.hideLabel = true;
                        float temperatureValue = this.temperature;
                        // -100 marks a missing temperature.
                        if (temperatureValue == -100.0f) {
                            dataView.value = "---";
                            break;
                        }
                        dataView.value = format("%.1f", temperatureValue);
                        break;
                    }
                    case 46: {
                        float response = this.responseTime;
                        if (response > 0.0f) {
                            if (large) {
                                dataView.unit = "msec";
                            } else {
                                dataView.unit = "ms";
                            }
                            dataView.value = format("%.0f", response);
                            break;
                        }
                        dataView.hideLabel = true;
                        dataView.value = "---";
                        break;
                    }
                    case 47: {
                        dataView.hideLabel = true;
                        dataView.unit = null;
                        float wind = this.windSpeed;
                        // Wind fields show "---" for negative values, which mark missing data.
                        if (wind >= 0.0f) {
                            dataView.value = format("%.1f", wind);
                            break;
                        }
                        dataView.value = "---";
                        break;
                    }
                    case 48:
                    case 49: {
                        dataView.hideLabel = true;
                        dataView.unit = null;
                        float direction = this.windDirection;
                        if (direction >= 0.0f) {
                            double value = direction;
                            if (fieldType == 49) {
                                value = windBearing;
                            }
                            dataView.value = format("%.1f", value);
                            break;
                        }
                        dataView.value = "---";
                        break;
                    }
                    case 50: {
                        dataView.hideLabel = true;
                        dataView.unit = null;
                        float tail = tailwind;
                        if (tail >= 0.0f) {
                            dataView.value = format("%.1f", tail);
                            break;
                        }
                        dataView.value = "---";
                        break;
                    }
                    case 51: {
                        dataView.hideLabel = true;
                        dataView.unit = null;
                        float cross = this.crosswind;
                        if (cross >= 0.0f) {
                            dataView.value = format("%.1f", cross);
                            break;
                        }
                        dataView.value = "---";
                        break;
                    }
                    case 52: {
                        dataView.hideLabel = true;
                        dataView.unit = "";
                        int remainingTime = this.countdown;
                        // A negative countdown shows "---".
                        if (remainingTime >= 0) {
                            dataView.value = formatMinuteSecond(remainingTime);
                            break;
                        }
                        dataView.value = "---";
                        break;
                    }
                    case 53: {
                        dataView.hideLabel = true;
                        dataView.unit = null;
                        int minutes = this.clockMinutes;
                        if (minutes >= 0) {
                            dataView.value = format("%d", minutes);
                            break;
                        }
                        dataView.value = "---";
                        break;
                    }
                    case 58:
                        showAltitude(dataView, maxAltitude);
                        break;
                    case 59:
                        showAltitude(dataView, minAltitude);
                        break;
                    case 63:
                        // Types 63, 68 and 71 show raw[0] to raw[2], while 64, 69 and 72 show the
                        // matching sensorFilter values.
                        showDecimal(dataView, raw[0]);
                        break;
                    case 64:
                        showDecimal(dataView, sensorFilter.values[0]);
                        break;
                    case 65:
                        dataView.value = format("%d", fixCount);
                        break;
                    case 66: {
                        Location position = this.currentLocation;
                        if (position != null) {
                            // GPS speed is taken from the location and always shown in km/h,
                            // whatever unitSystem is.
                            gpsSpeed = position.getSpeed();
                        }
                        dataView.unit = "km/h";
                        dataView.value = format("%.1f", gpsSpeed * 3.6);
                        break;
                    }
                    case 67: {
                        dataView.hideLabel = true;
                        Location position = this.currentLocation;
                        if (position == null) {
                            dataView.value = "---";
                            break;
                        }
                        if (large) {
                            // Latitude and longitude are joined by ";", with eight decimals in
                            // large fields and six in small ones.
                            dataView.value = format("%12.8f;%12.8f", position.getLatitude(), this.currentLocation.getLongitude());
                            break;
                        }
                        dataView.value = format("%9.6f;%9.6f", position.getLatitude(), this.currentLocation.getLongitude());
                        break;
                    }
                    case 68:
                        showDecimal(dataView, raw[1]);
                        break;
                    case 69:
                        showDecimal(dataView, sensorFilter.values[1]);
                        break;
                    case 70:
                        showDecimal(dataView, magnitude);
                        break;
                    case 71:
                        showDecimal(dataView, raw[2]);
                        break;
                    case 72:
                        showDecimal(dataView, sensorFilter.values[2]);
                        break;
                    case 73:
                        dataView.value = format("%d", eventCount);
                        break;
                    case 74: {
                        // Elapsed time since timerStart is read from the wall clock.
                        long elapsed = System.currentTimeMillis() - timerStart;
                        dataView.hideLabel = true;
                        dataView.value = formatMinuteSecond(elapsed);
                        break;
                    }
                    default:
                        break;
                }
                // Each field is invalidated after its values change, so it is redrawn.
                dataView.invalidate();
                fieldIndex++;
            }
        }
    }

    /**
     * Sets the map's rotation behaviour. Mode 0 keeps north up; mode 1 turns the map to heading
     * and stops the orientation sensor; mode 2 hands rotation to the overlay and starts the
     * sensor.
     */
    @Override
    public final void setOrientationMode(int orientationMode) {
        this.orientationMode = orientationMode;
        if (orientationMode == 1) {
            trackOverlay.autoRotate = false;
            BaseMapView map = mapView;
            double angle = heading;
            float rotation = (float) angle;
            // rotation is only written when no gesture is active; rotateTo is called
            // regardless.
            if (map.gestureState == 0) {
                map.rotation = rotation;
            }
            map.rotateTo((float) angle);
            Drawable drawable = getDrawable(2131034191);
            mapOrientationButton.setImageDrawable(drawable);
            Sensor sensor = orientationSensor;
            if (sensor != null) {
                sensorManager.unregisterListener(sensorListener, sensor);
            }
        }
        // Mode 2 registers with a 10000 µs period, shorter than the 50000 µs used for the compass
        // field.
        if (orientationMode == 2) {
            trackOverlay.autoRotate = true;
            Drawable drawable = getDrawable(2131034174);
            mapOrientationButton.setImageDrawable(drawable);
            Sensor sensor = orientationSensor;
            if (sensor != null) {
                sensorManager.registerListener(sensorListener, sensor, 10000);
            }
        }
        if (orientationMode == 0) {
            trackOverlay.autoRotate = false;
            // North-up also resets heading to 0, so a later switch to mode 1 starts from north
            // until heading is set again.
            heading = 0.0;
            BaseMapView map = mapView;
            if (map.gestureState == 0) {
                map.rotation = 0.0f;
            }
            map.rotateTo(0.0f);
            Drawable drawable = getDrawable(2131034225);
            mapOrientationButton.setImageDrawable(drawable);
            Sensor sensor = orientationSensor;
            if (sensor != null) {
                sensorManager.unregisterListener(sensorListener, sensor);
            }
        }
        // Every mode redraws the map and marks the overlay as changed. An unknown mode stores the
        // value and redraws without changing rotation.
        mapView.postInvalidate();
        trackOverlay.changed = true;
    }

    /**
     * Switches tile mode on or off; a call with the current value does nothing.
     */
    @Override
    public final void setTileMode(boolean enabled) {
        if (tileMode == enabled) {
            return;
        }
        tileMode = enabled;
        if (enabled) {
            // When the map area is hidden, it is made visible and the pager rebuilt, since tile
            // mode works on area 3.
            boolean[] visible = this.areaVisible;
            if (!visible[3]) {
                visible[3] = true;
                initPager();
                updateCurrentLayout();
            }
            int position;
            // Scans forward from the current page until areaAt returns area 3. The map area must
            // appear at some later position for the loop to end.
            for (position = viewPager.getCurrentItem(); areaAt(position) != 3; position++) {
            }
            viewPager.setCurrentItem(position, false);
            unlockPager();
            // All three buttons are hidden, and the overlay is put into editing with interaction
            // mode 9.
            leftButton.setVisibility(View.GONE);
            centerButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
            TrackOverlay overlay = this.trackOverlay;
            overlay.editing = true;
            overlay.mapView.setInteractionMode(9);
            this.trackOverlay.refresh();
        } else {
            // Leaving tile mode resets the view's rotation, brings back the buttons and calls
            // showPager, which locks the pager and resets its position.
            this.trackOverlay.editing = false;
            mapView.setRotation(0.0f);
            mapView.postInvalidate();
            leftButton.setVisibility(View.VISIBLE);
            centerButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
            showPager();
        }
    }

    @Override
    public final void enterEditMode() {
        if (editMode) {
            return;
        }
        // The pager is unlocked by field, skipping unlockPager's overlay flag, posted work and
        // message; leaveEditMode locks it the same way.
        viewPager.locked = false;
        showStatus(editModeMessage, false);
        editMode = true;
        applyFieldColors(currentLayout, -1);
        updateCurrentLayout();
    }

    /**
     * Reverses lockPager: it clears both lock flags, posts LayoutRunnable code 2 and shows a
     * status message. It returns at once when already unlocked.
     */
    @Override
    public final void unlockPager() {
        MyViewPager pager = viewPager;
        if (!pager.locked) {
            return;
        }
        pager.locked = false;
        trackOverlay.pagerLocked = false;
        handler.post(new LayoutRunnable(this, 2));
        showStatus("Pager locked.", false);
    }

    /**
     * Locks the pager, puts it on a starting page, makes it visible and refreshes the adapter.
     */
    @Override
    public final void showPager() {
        lockPager();
        int count = visibleAreaCount();
        // with more than two areas start in the middle so the pager can scroll both ways
        if (count > 2) {
            // With 4 visible areas the pager starts at item 200. currentLayout is not set here in
            // this case.
            viewPager.setCurrentItem(count * 50, false);
        } else {
            // With one or two areas the pager starts at 0, and currentLayout is set from areaAt(0)
            // and refreshed directly.
            viewPager.setCurrentItem(0, false);
            currentLayout = areaAt(0);
            updateCurrentLayout();
        }
        viewPager.setVisibility(View.VISIBLE);
        // notifyDataSetChanged tells the adapter its data may have changed, so the pager asks it
        // for its pages again.
        viewPager.getAdapter().notifyDataSetChanged();
    }
}
