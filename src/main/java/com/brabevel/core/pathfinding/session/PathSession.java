package com.brabevel.core.pathfinding.session;

import com.brabevel.NativeAdvertiser;
import com.brabevel.core.management.PTRListener;
import com.brabevel.core.pathfinding.model.Path;
import com.brabevel.core.positioning.model.Location;
import com.brabevel.core.util.CppSharedPtr;

/**
 * A route to the destination given at creation (a Poi or another Location).
 */
public class PathSession extends NativeAdvertiser<PathSession.Listener> {

    private final Location destination;

    /**
     * The destination is kept only on the Java side, and getDestination returns it unchanged.
     */
    public PathSession(CppSharedPtr nativeRef, Location destination) {
        super(nativeRef);
        this.destination = destination;
    }

    public Location getDestination() {
        return destination;
    }

    public PathSessionState getState() {
        // The native side returns an ordinal of PathSessionState. A value outside 0..1 throws
        // ArrayIndexOutOfBoundsException.
        return PathSessionState.values()[getState0(nativeRef)];
    }

    public void abort() {
        abort0(nativeRef);
    }

    @Override
    protected CppSharedPtr createListenerWrapper(CppSharedPtr nativeRef, Listener listener) {
        // Each listener gets a native wrapper. The returned handle is what removeListener0 later
        // receives.
        return addListener0(nativeRef, listener);
    }

    private native int getState0(CppSharedPtr nativeRef);

    private native void abort0(CppSharedPtr nativeRef);

    private native CppSharedPtr addListener0(CppSharedPtr nativeRef, Listener listener);

    @Override
    protected native void removeListener0(CppSharedPtr nativeRef, CppSharedPtr listenerWrapper);

    public interface Listener extends PTRListener {
        void onPathSessionStarted(PathSession session);

        void onPathSessionUpdated(PathSession session, Path path);

        void onPathSessionFailed(PathSession session);

        void onPathSessionAborted(PathSession session);

        void onPathSessionReachedDestination(PathSession session);
    }
}
