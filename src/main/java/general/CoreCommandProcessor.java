/*
 * Gives the default behavior for each ICoreCommandProcessor hook: both command hooks accept by
 * returning true, NFC readings return false, and the event callbacks do nothing except the
 * three-argument AfterDownload_Settings, which prints one trace line. CoreAppInfo.ApplySettings
 * casts the configured Registry module to this type, so an application's processor extends it and
 * overrides only the hooks it needs.
 */
package general;

import android.nfc.NdefMessage;

import nfc.NfcTag;

public class CoreCommandProcessor implements ICoreCommandProcessor {
    @Override
    public boolean ProcessCommand(beCommand command) {
        return true;
    }

    @Override
    public boolean BeforeLogoutCommand(beCommand command) {
        return true;
    }

    @Override
    public void AfterDownload_Settings(int currentVehicleID, boolean isParked) {
        //Do nothing
    }

    @Override
    public void AfterDownload_Settings(int currentVehicleID, int dvrID, boolean isParked){
        System.out.println("LOGCAT: AfterDownload_Settings");
    }
    @Override
    public void onDateTimeStatusChanged(boolean enabled) {
        //Do nothing
    }

    @Override
    public void onVehicleMotionChanged(boolean isTraveling, boolean isParked) {
        //Do nothing
    }

    @Override
    public boolean ProcessNFCReading(NfcTag parsedTag, NdefMessage[] msgs) { return false; }
}
