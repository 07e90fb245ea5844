/*
 * Drives a countdown by reposting itself. Each run reads the number currently shown in
 * countdownView, lowers it, and then either shows the new value and reposts after one second, or
 * stops the scan. The displayed text is the only counter, so it must hold an integer when run()
 * starts, or parseInt throws.
 */
package timers;

import app.ble.BleScanActivity;

/**
 * Kind 2 is the scan countdown: every second the number shown goes down by one, and at 0 the
 * scan stops and the number of devices found is shown.
 */
public final class ScanTimeout implements Runnable {
    public final int kind;
    public final Object owner;

    public ScanTimeout(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                BleScanActivity scan = (BleScanActivity) owner;
                int count = Integer.parseInt(scan.countdownView.getText().toString()) - 1;
                // Example: showing 3 gives 2 and another tick. Showing 1 gives 0, so the scan
                // stops and 0 is never displayed.
                if (count > 0) {
                    scan.countdownView.setText(String.format("%d", count));
                    scan.handler.postDelayed(this, 1000L);
                    return;
                }
                scan.stopScan();
                int found = scan.foundDevices.size();
                if (found > 0) {
                    // The singular form is used for exactly one device, and no message appears
                    // when nothing was found. The text colour depends on the theme.
                    scan.showMessage(found + (found == 1 ? " device found" : " devices found"),
                            scan.darkTheme ? 0xffeeeeee : 0xff555555, "", 0, 0);
                }
                break;
            default:
                break;
        }
    }
}
