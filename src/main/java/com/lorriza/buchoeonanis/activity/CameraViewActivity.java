/*
 * The camera is opened once in onCreate and shared by every handler; the preview starts only when
 * the surface reports itself created, and the camera is released in onDestroy. The taken flag
 * drives both the buttons and Cancel: capture sets it once the picture's bytes are written to
 * path, showButtons swaps the capture and keep buttons by it, and Cancel either clears it and
 * restarts the preview or leaves. Keeping the picture returns the same path it was handed.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.lorriza.buchoeonanis.R;

import java.io.FileOutputStream;

// The camera screen: shows the camera's preview, takes a picture into the file named by the
// "path" extra and, once kept, returns that file as "return_path". Cancel retakes a taken picture,
// or leaves without one.
public class CameraViewActivity extends Activity implements SurfaceHolder.Callback {
    private Camera camera;
    private String path;
    private boolean taken = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);
        path = getIntent().getStringExtra("path");
        try {
            // Camera.open throws a RuntimeException when the camera is busy or fails, and returns
            // null when there is no back-facing camera; both end in the check below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null || path == null) {
            Toast.makeText(this, getString(R.string.cameraunavailable), Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((SurfaceView) findViewById(R.id.camera_preview)).getHolder().addCallback(this);
        findViewById(R.id.button_capture).setOnClickListener(v -> capture());
        findViewById(R.id.button_save).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("return_path", path));
            finish();
        });
        findViewById(R.id.button_cancel).setOnClickListener(v -> {
            // The preview stops once a picture is taken, so a retake has to start it again before
            // capture is offered.
            if (taken) {
                taken = false;
                camera.startPreview();
                showButtons();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        showButtons();
    }

    private void showButtons() {
        findViewById(R.id.button_capture).setVisibility(taken ? View.GONE : View.VISIBLE);
        findViewById(R.id.button_save).setVisibility(taken ? View.VISIBLE : View.GONE);
    }

    private void capture() {
        // Disabled until the callback runs, so a second tap cannot start another capture while one
        // is in flight.
        findViewById(R.id.button_capture).setEnabled(false);
        // The third callback receives the compressed (JPEG) picture, written as is over the file
        // at path.
        camera.takePicture(null, null, (data, cam) -> {
            findViewById(R.id.button_capture).setEnabled(true);
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(data);
                // Set only after the write succeeds, so a failed write leaves the capture button
                // showing.
                taken = true;
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.cameraunavailable), Toast.LENGTH_SHORT).show();
            }
            showButtons();
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            // the preview stays blank
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null)
            camera.stopPreview();
    }

    @Override
    protected void onDestroy() {
        // onDestroy also runs after the early finish in onCreate, where camera may be null.
        if (camera != null)
            camera.release();
        camera = null;
        super.onDestroy();
    }
}
