/*
 * Plays one of three roles, chosen by what the creator stores in pager and buffer. As a ViewPager
 * insets listener, it keeps for each side of the system window insets the smallest value among the
 * pager and its pages. It also serves as an ANT+ wheel speed receiver, and provides helpers over a
 * recorded track of LocationSample points, where computeAscent writes a running climb total into
 * each sample's ascent.
 */
package com.cyratia.share1.ant;

import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;

import config.Constants;

import java.math.BigDecimal;

import tracker.LocationSample;

/**
 * pager and buffer are untyped and must match the method used: getDistance, getLocation and
 * computeAscent need a LocationSample array; onApplyWindowInsets needs a Rect buffer and a ViewPager pager.
 */
public final class TrackProcessor implements OnApplyWindowInsetsListener, AntPlusBikePowerPcc.CalculatedWheelSpeedReceiver {

    /**
     * index must lie within the array; unlike getLocation, an out-of-range index throws instead of
     * returning null.
     */
    public final double getDistance(int index) {
        return ((LocationSample[])buffer)[index].distance;
    }

    /**
     * Returns null for any index outside the array, for example -1 or the array length.
     */
    public final Location getLocation(int index) {
        if (index >= 0 && index < ((LocationSample[])buffer).length)
            return ((LocationSample[])buffer)[index].location;
        return null;
    }

    /**
     * The pager first applies the insets to itself; if that changes them, the changed insets are
     * used for the children and for the result.
     */
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insetsCompat) {
        WindowInsets windowInsets = insetsCompat.toWindowInsets();
        if (windowInsets != null) {
            WindowInsets appliedInsets = ViewCompat.Api20Impl.onApplyWindowInsets(view, windowInsets);
            if (!appliedInsets.equals(windowInsets))
                insetsCompat = WindowInsetsCompat.toWindowInsetsCompat(appliedInsets, view);
        }
        WindowInsetsCompat.Impl impl = insetsCompat.impl;
        // Consumed insets are passed on untouched.
        if (impl.isConsumed())
            return insetsCompat;
        // buffer is a scratch Rect overwritten on every call, starting from the pager's own system
        // window insets.
        Rect bounds = (Rect)buffer;
        bounds.left = impl.getSystemWindowInsets().left;
        bounds.top = impl.getSystemWindowInsets().top;
        bounds.right = impl.getSystemWindowInsets().right;
        bounds.bottom = impl.getSystemWindowInsets().bottom;

        // shrink to the smallest insets any page consumes
        ViewGroup viewGroup = (ViewPager)pager;
        int childCount = viewGroup.getChildCount();
        // Every page is given the same insetsCompat, not what an earlier page returned. Example:
        // with pager top 24, if page one returns 24 and page two returns 0, bounds.top ends at 0.
        for (int index = 0; index < childCount; index++) {
            View child = viewGroup.getChildAt(index);
            WindowInsetsCompat childInsets;
            WindowInsets platformInsets = insetsCompat.toWindowInsets();
            if (platformInsets != null) {
                WindowInsets childWindowInsets = ViewCompat.Api20Impl.dispatchApplyWindowInsets(child, platformInsets);
                if (!childWindowInsets.equals(platformInsets))
                    childInsets = WindowInsetsCompat.toWindowInsetsCompat(childWindowInsets, child);
                else
                    childInsets = insetsCompat;
            } else {
                childInsets = insetsCompat;
            }
            WindowInsetsCompat.Impl childImpl = childInsets.impl;
            bounds.left = Math.min(childImpl.getSystemWindowInsets().left, bounds.left);
            bounds.top = Math.min(childImpl.getSystemWindowInsets().top, bounds.top);
            bounds.right = Math.min(childImpl.getSystemWindowInsets().right, bounds.right);
            bounds.bottom = Math.min(childImpl.getSystemWindowInsets().bottom, bounds.bottom);
        }

        // The builder starts from insetsCompat, so all other inset types are kept and only the
        // system window insets are replaced.
        WindowInsetsCompat.BuilderImpl builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder = new WindowInsetsCompat.BuilderImpl30(insetsCompat);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder = new WindowInsetsCompat.BuilderImpl29(insetsCompat);
        } else {
            builder = new WindowInsetsCompat.BuilderImpl20(insetsCompat);
            builder.platformInsets = insetsCompat.toWindowInsets();
        }
        builder.setSystemWindowInsets(Insets.of(bounds.left, bounds.top, bounds.right, bounds.bottom));
        return builder.build();
    }

    // wheel speed of an ANT+ power meter in km/h; pager is the DeviceChannelListener here
    @Override
    public void onNewCalculatedWheelSpeed(long estTimestamp, BigDecimal calculatedWheelSpeed) {
        ((DeviceChannelListener)pager).service.reportSensorData("ant_power", "spd " + calculatedWheelSpeed.toPlainString());
    }

    /**
     * Keeps startSample as the last reference point. A step counts only when the distance since
     * the reference exceeds the current fix's accuracy (at least 5) and the altitude change
     * reaches thresholds[2]; the reference then moves on, and a rise is added only if the absolute
     * slope is under 0.5. Example: distance 40, rise 10 and accuracy 8 give slope 0.25, so 10 is
     * added if thresholds[2] is at most 10.
     */
    public void computeAscent() {
        double minAltitudeChange = Constants.thresholds[2] * 1.0F;
        // The array must hold at least one sample; the first one starts at ascent 0.
        LocationSample startSample = ((LocationSample[])buffer)[0];
        double total = 0.0;
        startSample.ascent = total;
        for (int i = 1; i < ((LocationSample[])buffer).length; ++i) {
            LocationSample currentSample = ((LocationSample[])buffer)[i];
            double dDist = currentSample.distance - startSample.distance;
            double accuracy;
            double dAlt = currentSample.location.getAltitude() - startSample.location.getAltitude();
            accuracy = currentSample.location.getAccuracy();
            double minAccuracy = 5.0F;
            if (accuracy < minAccuracy)
                accuracy = minAccuracy;
            if (dDist > accuracy) {
                double slope = dAlt / dDist;
                if (Math.abs(dAlt) >= minAltitudeChange) {
                    // Steep jumps and descents still move the reference point but add nothing to
                    // the total.
                    if (Math.abs(slope) < 0.5) {
                        if (dAlt > 0)
                            total += dAlt;
                    }
                    startSample = currentSample;
                }
            }
            // Samples that were not accepted still get the current total, so ascent never
            // decreases along the array.
            currentSample.ascent = total;
        }
    }

    public Object pager;
    public Object buffer;
}
