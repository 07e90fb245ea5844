package com.cyratia.share1.ant;

import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.viewpager.widget.ViewPager;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;

import config.Constants;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import k.c0_2;
import k.d0_2;
import k.s_2;
import k.u_2;
import k.v_2;
import k.w_2;

import tracker.LocationSample;

/**
 * pager and buffer are untyped and must match the method used: getDistance, getLocation and
 * computeAscent need a LocationSample array; c needs a Rect buffer and a ViewPager pager.
 */
public final class TrackProcessor implements k.g_2, AntPlusBikePowerPcc.CalculatedWheelSpeedReceiver {

    public final double getDistance(int index) {
        // This has no bounds check, unlike getLocation, which returns null out of range.
        return ((LocationSample[])buffer)[index].distance;
    }

    public final Location getLocation(int index) {
        if (index >= 0 && index < ((LocationSample[])buffer).length)
            return ((LocationSample[])buffer)[index].location;
        return null;
    }

    public final d0_2 c(View view, d0_2 insetsCompat) {
        Field insetsField = s_2.a;
        WindowInsets windowInsets = insetsCompat.a();
        if (windowInsets != null) {
            WindowInsets windowInsets2 = k.j.b(view, windowInsets);
            if (!windowInsets2.equals(windowInsets))
                insetsCompat = d0_2.b(windowInsets2, view);
        }
        c0_2 state0 = insetsCompat.a;
        // Insets for which h() holds are passed on untouched.
        if (state0.h())
            return insetsCompat;
        int left = state0.g().a;
        Rect bounds = (Rect)buffer;
        bounds.left = left;
        bounds.top = state0.g().b;
        bounds.right = state0.g().c;
        bounds.bottom = state0.g().d;

        // shrink to the smallest insets any page consumes
        ViewGroup viewGroup = (ViewPager)pager;
        int j = viewGroup.getChildCount();
        for (int index = 0; index < j; index++) {
            View child = viewGroup.getChildAt(index);
            d0_2 childInsets;
            WindowInsets windowInsets2 = insetsCompat.a();
            if (windowInsets2 != null) {
                WindowInsets windowInsets3 = k.j.a(child, windowInsets2);
                if (!windowInsets3.equals(windowInsets2))
                    childInsets = d0_2.b(windowInsets3, child);
                else
                    childInsets = insetsCompat;
            } else {
                childInsets = insetsCompat;
            }
            c0_2 childState = childInsets.a;
            bounds.left = Math.min(childState.g().a, bounds.left);
            bounds.top = Math.min(childState.g().b, bounds.top);
            bounds.right = Math.min(childState.g().c, bounds.right);
            bounds.bottom = Math.min(childState.g().d, bounds.bottom);
        }

        androidx.core.widget.c_2 cls;
        if (Build.VERSION.SDK_INT >= 30) {
            cls = new w_2(insetsCompat);
        } else if (Build.VERSION.SDK_INT >= 29) {
            cls = new v_2(insetsCompat);
        } else {
            u_2 base = new u_2(insetsCompat);
            cls = base;
            base.f = insetsCompat.a();
        }
        cls.l(i.b_2.a(bounds.left, bounds.top, bounds.right, bounds.bottom));
        return cls.b();
    }

    // wheel speed of an ANT+ power meter in km/h; pager is the DeviceChannelListener here
    @Override
    public void onNewCalculatedWheelSpeed(long estTimestamp, BigDecimal calculatedWheelSpeed) {
        ((DeviceChannelListener)pager).service.reportSensorData("ant_power", "spd " + calculatedWheelSpeed.toPlainString());
    }

    public void computeAscent() {
        double minAltitudeChange = Constants.thresholds[2] * 1.0F;
        // The array must be non-empty. Ascent is measured against an anchor sample, not the
        // previous one.
        LocationSample startSample = ((LocationSample[])buffer)[0];
        double total = 0.0;
        startSample.ascent = total;
        for (int i = 1; i < ((LocationSample[])buffer).length; ++i) {
            LocationSample currentSample = ((LocationSample[])buffer)[i];
            double dDist = currentSample.distance - startSample.distance;
            double accuracy;
            double dAlt = currentSample.location.getAltitude() - startSample.location.getAltitude();
            accuracy = currentSample.location.getAccuracy();
            // Accuracy is floored at 5, so the horizontal step must exceed at least 5 before it is
            // evaluated.
            double minAccuracy = 5.0F;
            if (accuracy < minAccuracy)
                accuracy = minAccuracy;
            if (dDist > accuracy) {
                double slope = dAlt / dDist;
                // The anchor moves whenever the altitude change reaches the threshold, even for
                // descents or steep steps (slope 0.5 or more), so those changes are dropped rather
                // than carried over. For example: anchor at 100 m, a sample 20 m further at 103 m
                // with accuracy 3 gives slope 0.15, and 3 is added if thresholds[2] is at most 3.
                if (Math.abs(dAlt) >= minAltitudeChange) {
                    if (Math.abs(slope) < 0.5) {
                        if (dAlt > 0)
                            total += dAlt;
                    }
                    startSample = currentSample;
                }
            }
            // Every sample stores the running total, including those that did not move the anchor.
            currentSample.ascent = total;
        }
    }

    public Object pager;
    public Object buffer;
}
