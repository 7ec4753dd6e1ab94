/*
 * Lets subclasses receive NFC tags while they are in the foreground. setNfcDetecting records
 * whether tags are wanted, and onResume and onPause turn foreground dispatch on and off to match
 * both that flag and whether the activity is resumed. Tag intents arrive in onNewIntent, which
 * turns the tag into an NfcTag and its extras into NDEF messages. It offers them first to readTag
 * and, when that returns false, to the application's command processor.
 */
package nfc;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import exceptions.ExceptionManager;

import general.Registry;

/**
 * Base activity that reads NFC tags through foreground dispatch while detection is on. A read tag
 * goes to readTag; when the activity does not handle it, to the application command processor.
 */
public class NfcReaderActivity extends FragmentActivity {

    // Set once the current tag intent has been handled.
    public boolean intentProcessed = false;

    /**
     * nfcDetecting is the requested state; resumed tracks onResume/onPause, because dispatch may
     * only be switched while the activity is in the foreground.
     */
    private boolean nfcDetecting = false;
    private boolean resumed = false;

    /**
     * Turns tag detection on or off. Without an NFC adapter, turning it on calls readTag(null,
     * null) so the activity knows there is no reader.
     */
    public void setNfcDetecting(boolean detecting) {
        // The flag is stored before the adapter check, so it holds even on devices without NFC.
        nfcDetecting = detecting;
        if (NfcAdapter.getDefaultAdapter(this) == null) {
            if (detecting)
                readTag(null, null);
            return;
        }
        // While paused only the flag changes; onResume applies it later.
        if (resumed) {
            if (detecting)
                EnableForegroundDispatch();
            else
                DisableForegroundDispatch();
        }
    }

    /**
     * Handles a read tag; returns true when handled. A null tag means there is no reader.
     */
    public boolean readTag(NfcTag tag, NdefMessage[] msgs) {
        // Handles nothing by default, so every tag falls through to the command processor unless a
        // subclass overrides this.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed is set before enabling, so a setNfcDetecting call made from here on switches
        // dispatch at once.
        resumed = true;
        if (nfcDetecting)
            EnableForegroundDispatch();
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (nfcDetecting)
            DisableForegroundDispatch();
        // Dispatch is turned off before super.onPause because foreground dispatch must be disabled
        // before the activity finishes pausing.
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            String action = intent.getAction();
            // Any of the three NFC discovery actions is handled; other intents are ignored.
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                // intentProcessed stays false while the tag is handled and becomes true
                // afterwards, even when nobody consumed it. An exception leaves it false.
                intentProcessed = false;
                // setIntent makes later getIntent calls return this tag intent instead of the one
                // that started the activity.
                setIntent(intent);

                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                // A missing tag extra gives a null tag, which readTag treats as "no reader".
                NfcTag parsedTag = tag != null ? new NfcTag(tag) : null;

                NdefMessage[] msgs = null;
                Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                if (rawMsgs != null) {
                    // The messages arrive as Parcelables; each is cast to NdefMessage. msgs stays
                    // null when the tag carried none.
                    msgs = new NdefMessage[rawMsgs.length];
                    for (int i = 0; i < rawMsgs.length; i++)
                        msgs[i] = (NdefMessage) rawMsgs[i];
                }

                if (!readTag(parsedTag, msgs)) {
                    Registry registry = Registry.GetInstance();
                    // The command processor is optional; without one, a tag the activity did not
                    // handle is dropped.
                    if (registry.coreAppInfo != null && registry.coreAppInfo.CommandProcessor != null)
                        registry.coreAppInfo.CommandProcessor.ProcessNFCReading(parsedTag, msgs);
                }
                intentProcessed = true;
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onNewIntent");
        }
    }

    private void EnableForegroundDispatch() {
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
            if (adapter == null)
                return;
            // SINGLE_TOP makes the system deliver the tag to this running instance through
            // onNewIntent instead of starting a new copy.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // From Android S a PendingIntent must declare its mutability. It is mutable because
            // the system fills the tag extras into it.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // Null filters and tech lists route every discovered tag to this activity while it is
            // in front.
            adapter.enableForegroundDispatch(this, pendingIntent, null, null);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "EnableForegroundDispatch");
        }
    }

    private void DisableForegroundDispatch() {
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
            if (adapter != null)
                adapter.disableForegroundDispatch(this);
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "DisableForegroundDispatch");
        }
    }
}
