/*
 * Activity that reads a "url" extra, downloads that image on a background AsyncTask and shows it
 * in place of the progress bar. The image view starts hidden, and onPostExecute swaps it in for
 * the progress bar on the UI thread. The close button finishes the activity with RESULT_CANCELED,
 * the only result this code sets.
 */
package customcontrols;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import general.ActivityBase;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import tracking.solutions.framework.R;

/**
 * This class provides a dialog that shows an image loaded from a URL.
 */
public class ImageDialog extends ActivityBase {

    public static final int IMAGE_VIEW_ACTIVITY = 151;

    ImageView imageView;
    Button btnClose;
    ProgressBar prbLoad;
    String imageURL;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view);

        imageView = findViewById(R.id.imageView);
        imageView.setVisibility(View.GONE);

        prbLoad = findViewById(R.id.prbLoad);

        btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();

        // Without a url extra no task starts, the image view stays hidden and the progress bar is
        // left as it is.
        if (extras != null) {
            if (extras.containsKey("url")) {
                imageURL = extras.getString("url");
                new ImageDialog.RetrieveBitmap(imageView, prbLoad).execute(imageURL);
            }

        }
    }

    /**
     * The download runs in doInBackground, off the UI thread, while onPostExecute runs on the UI
     * thread and is the only place the views are changed.
     */
    class RetrieveBitmap extends AsyncTask<String, Void, Bitmap> {

        private ImageView imageView;
        private ProgressBar prbLoad;

        public RetrieveBitmap(ImageView imageView, ProgressBar prbLoad) {
            this.imageView = imageView;
            this.prbLoad = prbLoad;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return getImageBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // bitmap is null when the download failed or the data could not be decoded; the view
            // is then shown empty, and the progress bar is hidden in both cases.
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            prbLoad.setVisibility(View.GONE);
        }

        private Bitmap getImageBitmap(String url) {
            Bitmap bm = null;
            try {
                // An IOException at any step of the connect, read or decode is swallowed and
                // leaves bm null.
                URL aURL = new URL(url);
                URLConnection conn = aURL.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                bm = BitmapFactory.decodeStream(bis);
                bis.close();
                is.close();
            } catch (IOException e) {

            }
            return bm;
        }
    }

    @Override
    protected void onDestroy() {
        Log.w("GetSignature", "onDestory");
        super.onDestroy();
    }
}
