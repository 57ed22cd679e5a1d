package com.lorriza.buchoeonanis.activity;

import android.app.AlertDialog;
import android.content.Context;

// The app's dialog builder; every call chains as AlertDialog.Builder's do.
public class AlertDialogBuilder extends AlertDialog.Builder {
    /**
     * Uses the context's default dialog theme, as the plain builder does.
     */
    public AlertDialogBuilder(Context context) {
        super(context);
    }
}
