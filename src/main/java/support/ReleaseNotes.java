package support;

// Created once at start-up (sTracksInit); the release notes themselves are the Release-Notes.txt asset.
public final class ReleaseNotes {
}
