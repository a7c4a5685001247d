/*
 * Receives install status callbacks over binder and forwards each one to a
 * Package.InstallListener, picking the listener method by event id. The event path falls back to
 * the path given at construction. Extras are read from the Bundle only for progress and failure
 * events. Every listener call is wrapped, so an exception it throws is printed and is not passed
 * back to the caller of onInstallEvent.
 */
package com.obvetia.display.manager;

import android.os.Bundle;
import android.util.Log;

import com.obvetia.display.system.InstallListener;

/**
 * binder로 들어온 event를 client에 전달합니다.
 */
public final class InstallEventAdapter extends InstallListener.Stub {
    public final String path;
    public final Package.InstallListener listener;

    public InstallEventAdapter(String path, Package.InstallListener listener) {
        this.path = path;
        this.listener = listener;
    }

    @Override
    public final void onInstallEvent(int eventId, String eventPath, Bundle data) {
        // A null path from the sender is replaced by the constructor path, so listeners still get
        // a path in that case.
        if (eventPath == null) {
            eventPath = this.path;
        }

        Log.d("Package", "onInstallEvent status(" + eventId + ") path(" + eventPath + ")");

        final Package.InstallListener listener = this.listener;
        // With no listener, the event is only logged.
        if (listener == null) return;

        // Ids that match no case are logged and otherwise ignored.
        switch (eventId) {
            case InstallListener.STATUS_STARTING:
                try {
                    listener.onStarted(eventPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case InstallListener.STATUS_WRITING:
                try {
                    // A missing count defaults to 0 and a missing max to -1; a null data Bundle
                    // throws inside the try and is printed.
                    final long count = data.getLong("write.count", 0);
                    final long max = data.getLong("write.max", -1);
                    listener.onWriteProgress(eventPath, count, max);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case InstallListener.STATUS_COMMITING:
                try {
                    listener.onCommitStart(eventPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case InstallListener.STATUS_FINISHED:
                try {
                    listener.onFinished(eventPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case InstallListener.STATUS_FAILED:
                try {
                    // A missing reason reaches the listener as UNKNOWN.
                    final String reason = data.getString("error.eason", "UNKNOWN");
                    listener.onError(eventPath, reason);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
