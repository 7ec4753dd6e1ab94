/*
 * Extends the module marker. NfcReaderActivity hands ProcessNFCReading any tag its own readTag did
 * not handle, and the tag and the NDEF message array it passes may each be null.
 */
package general;

import android.nfc.NdefMessage;

import nfc.NfcTag;

/**
 * Application command handler, loaded by name from the "AppCommandClass" attribute.
 */
public interface ICoreCommandProcessor extends ICoreModule {
    boolean ProcessCommand(beCommand command);

    boolean BeforeLogoutCommand(beCommand command);

    void AfterDownload_Settings(int currentVehicleID, boolean isParked);

    void AfterDownload_Settings(int currentVehicleID, int dvrID, boolean isParked);

    void onDateTimeStatusChanged(boolean enabled);

    void onVehicleMotionChanged(boolean isTraveling, boolean isParked);

    boolean ProcessNFCReading(NfcTag parsedTag, NdefMessage[] msgs);
}
