/*
 * Carries the track list screen and the name to delete to WorkerTask kind 15, which reads both
 * fields.
 */
package com.cyratia.share.activity;

import com.cyratia.activity.TrackListActivity;

/**
 * WorkerTask kind 15: delete trackName on the server for the track list.
 */
public final class TrackListRequest {

    public final TrackListActivity activity;
    public final String trackName;

    public TrackListRequest(TrackListActivity activity, String trackName) {
        this.activity = activity;
        this.trackName = trackName;
    }
}
