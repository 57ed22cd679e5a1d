// Stand-in for aws-android-sdk-s3's transfer observer: passes the transfer's events to its listener
// on the main thread, as the library does.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

public class TransferObserver {
    private final int id;
    private final Handler main = new Handler(Looper.getMainLooper());
    private TransferListener listener;

    TransferObserver(int id) {
        this.id = id;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    void progress(long current, long total) {
        main.post(() -> {
            if (listener != null) {
                listener.onStateChanged(id, TransferState.IN_PROGRESS);
                listener.onProgressChanged(id, current, total);
            }
        });
    }

    void state(TransferState state) {
        main.post(() -> {
            if (listener != null)
                listener.onStateChanged(id, state);
        });
    }

    void error(Exception e) {
        main.post(() -> {
            if (listener != null) {
                listener.onStateChanged(id, TransferState.FAILED);
                listener.onError(id, e);
            }
        });
    }
}
