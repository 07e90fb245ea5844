/*
 * Appends text lines to one file, reopening it in append mode for each line.
 */
package logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Sensor debug console: appends each line to a log file.
 */
public final class LogSink {
    public final File file;

    public LogSink(File file) {
        this.file = file;
    }

    /**
     * Synchronized, so callers sharing this instance write whole lines one at a time; a failed
     * write loses its line silently.
     */
    public final synchronized void write(String line) {
        try {
            FileWriter writer = new FileWriter(file, true);
            writer.write(line + "\n");
            writer.close();
        } catch (IOException e) {
        }
    }
}
