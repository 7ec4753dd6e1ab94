/*
 * Holds a binary payload with its name, type and identifier, and WriteBinaryFile turns it into a
 * file on external storage named from the GUID and extension, then records the path and size and
 * drops the byte array. The class is Serializable, so its public fields travel with it.
 */
package binaries;

import android.os.Environment;

import exceptions.ExceptionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;

public class beBinarayAppCompact implements Serializable
{
    public String FileName;
    public String Extension;
    public beBinary.enumBinaryType TypeID;
    public String LocalPath;
    public byte[] Bytes;
    public String GUID;
    public String EntityGUID = null;
    public double SizeBytes;

    public boolean WriteBinaryFile() throws Exception
    {
        try
        {
            // When Bytes is null nothing is written and the method still returns true, so a second
            // call after a successful write does nothing.
            if (Bytes != null)
            {
                if (TypeID == beBinary.enumBinaryType.NONE)
                {
                    throw new Exception("Binary Type is required");
                }
                if (Extension == null || Extension.equals(""))
                {
                    if (FileName != null && !FileName.equals(""))
                    {
                        // Splits only at the last dot: "a.b.jpg" gives ["a.b","jpg"], while
                        // "notes" gives one element, leaves Extension empty, and the check below
                        // throws.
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
                File outputFile = new File(Environment.getExternalStorageDirectory(), fileName);
                FileOutputStream outputStream = new FileOutputStream(outputFile);
                outputStream.write(Bytes);
                outputStream.flush();
                outputStream.close();

                LocalPath = outputFile.getPath();

                SizeBytes = Bytes.length;

                // Clearing Bytes means later serialization carries only the path and size, not the
                // file content.
                Bytes = null;
            }

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ExceptionManager.PublishThrow(e, this.getClass().getSimpleName(), "WriteBinaryFile");
        }

        return false;
    }

    public void testClass()
    {

    }
}
