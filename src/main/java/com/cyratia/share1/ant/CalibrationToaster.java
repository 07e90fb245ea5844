package com.cyratia.share1.ant;

import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc$CalibrationMessage;

import text.TextUtils;

public final class CalibrationToaster {

    public void showCalibration(AntPlusBikePowerPcc$CalibrationMessage message) {
        Integer offset = message.b;
        i0.d_2 status = message.a;
        String text = "";
        // The cases go by ordinal, so reordering i0.d_2 changes which statuses show raw bytes. The
        // bytes print signed, so 0xFF shows as [-1].
        switch (status.ordinal()) {
            case 7:
            case 8: {
                byte[] data = message.d;
                int size = data.length;
                for (int i = 0; i < size; ++i) {
                    text = text + "[" + (int)data[i] + "]";
                }
                break;
            }
            default:
                break;
        }
        DeviceChannelListener owner = this.owner;
        // only the first calibration message is shown
        if(owner.service.calibrationMessageCount++ > 0)
            return;
        String s = "" + status.toString();
        if (offset != null)
            s = TextUtils.append(s,"\n data = ").append(offset.toString()).toString();
        if (text.length() > 0)
            s += "\n bytes = " + text;
        Integer param = message.c;
        if (param != null)
            s = TextUtils.append(s, "\n offset = ").append(param.toString()).toString();
        Toast.makeText(owner.service.context, s, Toast.LENGTH_SHORT).show();
    }

    public CalibrationToaster(DeviceChannelListener owner) {
        this.owner = owner;
    }

    public final DeviceChannelListener owner;

    /**
     * deviceNumber is not kept.
     */
    public CalibrationToaster(DeviceChannelListener owner, int deviceNumber) {
        super();
        this.owner = owner;
    }

}
