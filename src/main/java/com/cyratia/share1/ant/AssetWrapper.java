package com.cyratia.share1.ant;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.WindowInsets;

import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusEnvironmentPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

/**
 * The type of source depends on the constructor used, and each method casts it: the asset methods
 * need an AssetManager, onResultReceived() needs a PccReleaseHandle.
 */
public final class AssetWrapper implements AntPluginPcc.IPluginAccessResultReceiver, AntPlusEnvironmentPcc.ITemperatureDataReceiver, AntPlusBikeCadencePcc.ICalculatedCadenceReceiver {

    public void copyAssetToFile(File dstFile, String assetFileName) {
        byte[] buffer = new byte[1024];
        int len;
        // A missing asset or a failed write is ignored, so the caller gets no signal and dstFile
        // may be partly written. Both streams are closed either way.
        try (InputStream in = ((AssetManager)source).open(assetFileName);
             OutputStream out = new FileOutputStream(dstFile)) {
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception ignored) {
        }
    }

    public String readAsset(String assetFileName) {
        byte[] buffer = new byte[1024];
        int len = -1;
        try (InputStream in = ((AssetManager)source).open(assetFileName)) {
            // Only one read into the 1024-byte buffer is made, so at most 1024 bytes are returned,
            // decoded with the platform charset and trimmed.
            len = in.read(buffer);
        } catch (Exception ignored) {
        }
        // A missing or empty asset yields an empty string.
        if (len == -1)
            return "";
        else
            return (new String(buffer, 0, len)).trim();
    }

    /**
     * sectionNumber is not stored; the wrapper only forwards to the given listener.
     */
    public AssetWrapper(AntPluginPcc.IPluginAccessResultReceiver source, int sectionNumber) {
        super();
        this.source = source;
    }

    // temperature of an ANT+ environment sensor, sent in hundredths of a degree
    @Override
    public void onNewTemperatureData(long estTimestamp, BigDecimal currentTemperature, long eventCount, BigDecimal lowLast24Hours, BigDecimal highLast24Hours) {
        ((DeviceChannelListener)source).service.reportSensorData("ant_temperature", "tmp " + Math.round(currentTemperature.doubleValue() * 100));
    }

    @Override
    public void onNewCalculatedCadence(long estTimestamp, BigDecimal calculatedCadence) {
        ((DeviceChannelListener)source).service.reportSensorData("ant_cadence", "cad " + calculatedCadence.intValue());
    }

    public AssetWrapper(Context context) {
        source = context.getResources().getAssets();
    }

    public AssetWrapper(Object source) {
        this.source = source;
    }

    public Object source;

    @Override
    public void onResultReceived(AntPluginPcc device, RequestAccessResult deviceStatus, DeviceState initialDeviceState) {
        // All state is read and written under stateLock. Once isClosed is set, later devices are
        // only reported to the current receivedDevice and never forwarded to resultReceiver.
        var releaseHandle = (PccReleaseHandle)source;
        synchronized (releaseHandle.stateLock) {
            if (releaseHandle.isClosed) {
                if(releaseHandle.receivedDevice != null)
                    releaseHandle.receivedDevice.handleConnectionBroke("received device after death");
            } else {
                releaseHandle.receivedDevice = device;
                releaseHandle.resultSent = true;
                releaseHandle.resultReceiver.onResultReceived(device, deviceStatus, initialDeviceState);
            }
        }
    }

    public AssetWrapper() {
        // The insets builder is chosen by API level; below 29 it is filled in through reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            source = new WindowInsetsCompat.BuilderImpl30();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            source = new WindowInsetsCompat.BuilderImpl29();
        } else {
            WindowInsetsCompat.BuilderImpl20 builder = new WindowInsetsCompat.BuilderImpl20();
            // The flag makes the field lookup run once per process even when it fails; after a
            // failure consumedField stays null and the lookup is not retried.
            if (!WindowInsetsCompat.BuilderImpl20.consumedFieldFetched) {
                try {
                    WindowInsetsCompat.BuilderImpl20.consumedField = WindowInsets.class.getDeclaredField("CONSUMED");
                } catch (ReflectiveOperationException e) {
                    Log.i("WindowInsetsCompat", "Could not retrieve WindowInsets.CONSUMED field", e);
                }
                WindowInsetsCompat.BuilderImpl20.consumedFieldFetched = true;
            }
            WindowInsets insets = null;
            Field consumedField = WindowInsetsCompat.BuilderImpl20.consumedField;
            if (consumedField != null) {
                try {
                    WindowInsets consumed = (WindowInsets)consumedField.get(null);
                    if (consumed != null)
                        insets = new WindowInsets(consumed);
                } catch (ReflectiveOperationException e) {
                    Log.i("WindowInsetsCompat", "Could not get value from WindowInsets.CONSUMED field", e);
                }
            }
            // fall back to an empty WindowInsets(Rect) when CONSUMED is not available
            if (insets == null) {
                // This uses the same once-only pattern for the Rect constructor.
                if (!WindowInsetsCompat.BuilderImpl20.constructorFetched) {
                    try {
                        WindowInsetsCompat.BuilderImpl20.constructor = WindowInsets.class.getConstructor(Rect.class);
                    } catch (ReflectiveOperationException e) {
                        Log.i("WindowInsetsCompat", "Could not retrieve WindowInsets(Rect) constructor", e);
                    }
                    WindowInsetsCompat.BuilderImpl20.constructorFetched = true;
                }
                Constructor rectConstructor = WindowInsetsCompat.BuilderImpl20.constructor;
                if (rectConstructor != null) {
                    try {
                        insets = (WindowInsets)rectConstructor.newInstance(new Rect());
                    } catch (ReflectiveOperationException e) {
                        Log.i("WindowInsetsCompat", "Could not invoke WindowInsets(Rect) constructor", e);
                    }
                }
            }
            // insets is still null here if both reflective paths failed.
            builder.platformInsets = insets;
            source = builder;
        }
    }

    /**
     * source stays null with this constructor.
     */
    public AssetWrapper(int value) {
    }

}
