/*
 * Maps a latitude and longitude to one height sample. The whole-degree tile name comes from the
 * floored coordinates, and a missing tile is downloaded first. The sample's byte offset inside the
 * single zip entry is then skipped to and read.
 */
package com.cyratia.activity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import app.net.HttpDownload;

/**
 * Elevation from the SRTM3 tiles (NAME.hgt.zip, 1201 x 1201 big-endian heights, north row
 * first) in srtmDir; a missing tile is fetched from url first. -9999 means not available.
 */
public final class ElevationLookup {

    public final File srtmDir;
    public final String url;

    public ElevationLookup(File srtmDir, String url) {
        this.srtmDir = srtmDir;
        this.url = url;
    }

    public final double lookup(double lat, double lon) {
        // Floor, not a cast: lat -33.4 gives ilat -34 and tile S34, because the tile is named by
        // its south-west corner.
        int ilat = (int) Math.floor(lat);
        int ilon = (int) Math.floor(lon);
        String name = String.format(Locale.US, "%s%02d%s%03d.hgt", ilat >= 0 ? "N" : "S", Math.abs(ilat),
            ilon >= 0 ? "E" : "W", Math.abs(ilon));
        File file = new File(srtmDir, name + ".zip");
        if (!file.exists()) {
            srtmDir.mkdirs();
            // The download goes to a temporary name and is renamed only on success, so a failed
            // download leaves no .zip for the exists() check.
            File temp = new File(srtmDir, name + ".zip.thr");
            if (!new HttpDownload(url + "/" + file.getName(), 20000).download(temp) || !temp.renameTo(file)) {
                temp.delete();
                return -9999.0;
            }
        }
        // Rows count down from the tile's north edge and columns east from its west edge, 1200
        // steps per degree. lat 47.25 in tile 47 gives row round(0.75*1200) = 900; lon 8.5 in tile
        // 8 gives col 600.
        int row = (int) Math.round((ilat + 1 - lat) * 1200);
        int col = (int) Math.round((lon - ilon) * 1200);
        try {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(file));
            zip.getNextEntry();
            DataInputStream in = new DataInputStream(zip);
            // Two bytes per sample and 1201 samples per row: row 900, col 600 lies at
            // (900*1201+600)*2 = 2163000 bytes. skip may return less than asked, hence the loop.
            long skip = (row * 1201L + col) * 2;
            while (skip > 0) {
                long n = in.skip(skip);
                if (n <= 0) break;
                skip -= n;
            }
            // readShort reads big-endian, as the tile grid is stored.
            short height = in.readShort();
            in.close();
            return height == -32768 ? -9999.0 : height;
        } catch (Exception e) {
            return -9999.0;
        }
    }
}
