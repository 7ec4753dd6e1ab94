/*
 * Checks that the image viewer, started by an explicit intent that the manifest must resolve,
 * fetches a PNG from the stub back office and shows it. The test serves a generated 40×30 image
 * under a path, waits for the image view to appear with that bitmap and checks that the progress
 * bar is hidden. Pressing close must finish the screen with RESULT_CANCELED.
 */
package customcontrols;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import backoffice.BackOffice;
import testsupport.Harness;
import tracking.solutions.framework.R;

/** The image viewer, started from an intent as the manifest registers it, showing a file of the office. */
@RunWith(RobolectricTestRunner.class)
public class ImageDialogTest {
    @After
    public void tearDown() {
        Harness.stopDevice();
    }

    @Test
    public void showsTheImageAtTheUrl() throws Exception {
        Harness.startDevice();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // ImageIO runs on the test JVM; the 40-pixel width is what the assertion below checks to
        // prove this exact file was decoded.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // The stub serves these bytes for a request under BASE plus this path.
        BackOffice.ReceivedFiles.put("ptdriver/photo.png", png.toByteArray());

        Intent intent = new Intent().setClassName(Harness.app(), ImageDialog.class.getName()).putExtra("url", Harness.BASE + "ptdriver/photo.png");
        // Null here would mean the manifest does not register ImageDialog for this intent.
        assertNotNull(Harness.app().getPackageManager().resolveActivity(intent, 0));
        ImageDialog dialog = Robolectric.buildActivity(ImageDialog.class, intent).setup().get();
        ImageView image = dialog.findViewById(R.id.imageView);
        // The image loads asynchronously, so the test waits up to ten seconds for it to become
        // visible.
        assertTrue(Harness.waitFor(() -> image.getVisibility() == View.VISIBLE, 10000));
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, dialog.findViewById(R.id.prbLoad).getVisibility());

        dialog.findViewById(R.id.btnClose).performClick();
        assertTrue(dialog.isFinishing());
        // Close finishes without setting a result, so the result code is RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(dialog).getResultCode());
    }
}
