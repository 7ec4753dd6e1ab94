/*
 * Lets the user draw a signature with a finger and hands it back to the calling activity as JPEG
 * bytes. onCreate takes the GUID from the incoming intent, adds a SignaturePad to the
 * signature_pad frame and wires the Clear, Accept and Cancel buttons. The pad keeps finished
 * strokes in a bitmap and the stroke in progress in a Path. Accept compresses that bitmap, so only
 * strokes already lifted are returned.
 */
package customcontrols;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.io.ByteArrayOutputStream;

import tracking.solutions.framework.R;

/**
 * Signature pad. The driver signs on a white bitmap; Accept returns RESULT_OK with the JPEG bytes
 * in extra "Bytes" and extra "GUID" (the one received, or a new one), Cancel returns
 * RESULT_CANCELED.
 */
public class CaptureSignature extends ActivityBase {

    SignaturePad signaturePad;
    String guid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_signature);

        try {
            SetTitle(getString(R.string.signature_title));

            // A GUID supplied by the caller is sent back unchanged, so the caller can match the
            // result to its own record; only when the extra is absent is a fresh one taken from
            // the Registry.
            guid = getIntent().getStringExtra("GUID");
            if (guid == null)
                guid = Registry.GetInstance().GetGUID();

            signaturePad = new SignaturePad(this);
            ((FrameLayout) findViewById(R.id.signature_pad)).addView(signaturePad);

            findViewById(R.id.signature_btnClear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signaturePad.Clear();
                }
            });

            findViewById(R.id.signature_btnAccept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Accept();
                }
            });

            findViewById(R.id.signature_btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
        }
    }

    private void Accept() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality is 90 of 100. JPEG keeps no alpha, which is why the pad paints its bitmap
            // white before any stroke is drawn.
            signaturePad.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);

            Intent data = new Intent();
            data.putExtra("Bytes", stream.toByteArray());
            data.putExtra("GUID", guid);
            setResult(RESULT_OK, data);
            finish();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "Accept");
        }
    }

    /**
     * Draws the finger's path on a white bitmap the size of the view.
     */
    static class SignaturePad extends View {
        Bitmap bitmap;
        Canvas canvas;
        Path path = new Path();
        Paint paint = new Paint();

        public SignaturePad(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(5f);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A new bitmap is made on every size change, so any strokes drawn before a resize are
            // replaced by a blank white page.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas c) {
            // The committed strokes come from the bitmap and the unfinished stroke is drawn over
            // them from path, so the user sees the line while still dragging.
            c.drawBitmap(bitmap, 0, 0, null);
            c.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            // A stroke starts at DOWN and grows with each MOVE. On UP it is painted into the
            // bitmap and the path is reset. Other actions only trigger a redraw.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(x, y);
                    canvas.drawPath(path, paint);
                    path.reset();
                    break;
            }
            invalidate();
            // Returning true claims the gesture, so the view keeps receiving the MOVE and UP
            // events of the same touch.
            return true;
        }

        void Clear() {
            path.reset();
            canvas.drawColor(Color.WHITE);
            invalidate();
        }
    }
}
