/*
 * Describes one stored binary with its location, type, upload counters and GPS fix, and turns its
 * in-memory bytes into a file under the binaries folder. WriteBinaryFile validates the type and
 * extension, writes the file, then keeps only the path and size; GetImage reads that path back,
 * either at full size or shrunk by a power-of-two sample size. The nested enum maps numeric codes
 * to types and each type to a remote folder name.
 */
package binaries;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import exceptions.ExceptionManager;

import general.Registry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;

public class beBinary implements Serializable
{
    public String FileName;
    public String Extension;
    public enumBinaryType TypeID;
    public String LocalPath;
    public String RepositoryFolder;
    public String EntityGUID;
    public int Uploaded;
    public int Entity;
    public String GUID;
    public byte[] Bytes;
    public String Provider;
    /**
     * Latitude and Longitude default to 0 until a fix is assigned.
     */
    public double Latitude = 0;
    public double Longitude = 0;
    public double Accuracy;
    public String Ref1;
    public double SizeBytes;
    public long GpsDate;
    public int Attempts = 0;
    public int RepositoryID;
    public int CompanyID;
    public int TransferID = 0;
    public int Exported = 0;

    public boolean WriteBinaryFile() throws Exception
    {
        try
        {
            if (Bytes != null)
            {
                if (TypeID == enumBinaryType.NONE)
                {
                    throw new Exception("Binary Type is required");
                }
                // An explicit Extension wins; only when it is blank is it taken from the text
                // after the last dot of FileName, so "scan.pdf" yields "pdf" and "scan" yields
                // nothing and throws.
                if (Extension == null || Extension.equals(""))
                {
                    if (FileName != null && !FileName.equals(""))
                    {
                        String[] split = FileName.split("\\.(?=[^\\.]+$)");

                        if (split.length > 1)
                        {
                            Extension = split[split.length - 1];
                        }
                        else
                        {
                            Extension = "";
                        }
                    }

                    if (Extension == null || Extension.equals(""))
                    {
                        throw new Exception("Binary Extension is required");
                    }
                }

                String fileName = GUID + "." + Extension;
                // The path is plain string concatenation, so any separator between the folder and
                // the name has to be part of BINARIES_FOLDER.
                File outputFile = new File(Registry.BINARIES_FOLDER + fileName);
                FileOutputStream outputStream = new FileOutputStream(outputFile);
                outputStream.write(Bytes);
                outputStream.flush();
                outputStream.close();

                LocalPath = outputFile.getPath();

                SizeBytes = Bytes.length;

                Bytes = null;
            }

            // Returns true also when Bytes is null; the false below is reached only if
            // PublishThrow returns instead of throwing.
            return true;
        }
        catch (Exception e)
        {
            ExceptionManager.PublishThrow(e, this.getClass().getSimpleName(), "WriteBinaryFile");
        }

        return false;
    }

    public Bitmap GetImage() throws Exception
    {
        Bitmap bitmap = null;

        try
        {
            File file = new File(LocalPath);
            // A missing file yields null rather than an exception.
            if (file.exists())
            {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        }
        catch (Exception e)
        {
            ExceptionManager.PublishThrow(e, this.getClass().getSimpleName(), "GetImage");
        }

        return bitmap;
    }

    public Bitmap GetImage(int width, int height) throws Exception
    {
        Bitmap bitmap = null;

        try
        {
            File file = new File(LocalPath);
            if (file.exists())
            {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                Uri uri = Uri.fromFile(file);
                InputStream in = Registry.GetInstance().getContentResolver().openInputStream(uri);

                //Decode image size
                BitmapFactory.Options o = new BitmapFactory.Options();
                // A bounds-only pass reads the dimensions without allocating pixels, which is why
                // the stream is reopened before the real decode.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, o);
                in.close();

                //Find the correct scale value. It should be the power of 2.
                int scale = 1;
                int iw = o.outWidth;
                int ih = o.outHeight;

                // Halves while both sides still reach the target, so the result can drop below it:
                // 1600x1200 with a 400x300 target goes 800x600, 400x300, 200x150 and ends with
                // scale 8.
                while (iw >= width && ih >= height)
                {
                    iw /= 2;
                    ih /= 2;
                    scale *= 2;
                }

                // Decode with inSampleSize
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = scale;
                options.inDensity = 72;

                in = Registry.GetInstance().getContentResolver().openInputStream(uri);
                // The decoder divides each side by inSampleSize, so scale 8 reads roughly one
                // pixel in 64.
                bitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
            }
        }
        catch (Exception e)
        {
            ExceptionManager.PublishThrow(e, this.getClass().getSimpleName(), "GetImage");
        }

        return bitmap;
    }

    public enum enumBinaryType
    {
        NONE(0), SIGNATURE(1), PICTURE(2), GALLERY_IMAGE(3), VIDEO(4), FILE(5), AUDIO(6), ELD_SUBMISSIONS(7);

        /**
         * Value is the numeric code that fromInteger matches against; the codes run 0 to 7 in
         * declaration order.
         */
        public int Value = 0;

        enumBinaryType(int value)
        {
            Value = value;
        }

        /**
         * Linear search over the constants; any unmatched code, including a negative one, falls
         * back to NONE instead of throwing.
         */
        public static enumBinaryType fromInteger(int value)
        {
            enumBinaryType[] values = enumBinaryType.values();
            for (int i = 0; i < values.length; i++)
            {
                if (values[i].Value == value)
                {
                    return values[i];
                }
            }
            return NONE;
        }

        public String GetRemoteFolder()
        {
            // Files/ is the default, so FILE, NONE and any type without its own case share it;
            // PICTURE and GALLERY_IMAGE both map to Pictures/.
            String folder = "Files/";

            switch (this)
            {
                case PICTURE:
                case GALLERY_IMAGE:
                {
                    folder = "Pictures/";
                    break;
                }
                case SIGNATURE:
                {
                    folder = "Signatures/";
                    break;
                }
                case VIDEO:
                {
                    folder = "Videos/";
                    break;
                }
                case AUDIO:
                {
                    folder = "Audios/";
                    break;
                }
                case ELD_SUBMISSIONS:
                {
                    folder = "ELD/Submissions/";
                    break;
                }
            }

            return  folder;
        }
    }
}
