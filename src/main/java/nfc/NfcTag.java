package nfc;

import android.nfc.Tag;

/**
 * Tag read by NfcReaderActivity. UniqueID is the tag id as upper-case hex bytes separated by
 * spaces, e.g. "04 A2 3B 1C".
 */
public class NfcTag {
    public String UniqueID = "";

    public NfcTag(Tag tag) {
        StringBuilder sb = new StringBuilder();
        byte[] id = tag.getId();
        // A tag without an id gives an empty UniqueID.
        for (int i = 0; id != null && i < id.length; i++) {
            if (i > 0)
                sb.append(' ');
            // & 0xFF stops bytes above 0x7F printing as negative; byte -2 prints as "FE".
            sb.append(String.format("%02X", id[i] & 0xFF));
        }
        UniqueID = sb.toString();
    }
}
