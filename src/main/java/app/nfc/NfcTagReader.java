/*
 * Wraps the Android NfcAdapter for one Activity so raw ISO-DEP commands can be exchanged with a
 * tag. setForeground(1) enables foreground dispatch, handleIntent stores the Tag from a dispatched
 * intent, and transceive sends bytes over an IsoDep connection that sendIsoDep opens once and
 * reuses. tagFound is static, so all instances share it.
 */
package app.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;

public class NfcTagReader {
    /**
     * Set only by enableTagMode.
     */
    private boolean tagMode = false;
    /**
     * False when the constructor finds no adapter or NFC turned off; every handleIntent call sets
     * it back to true.
     */
    private boolean nfcEnabled = true;
    private Activity activity;
    private PendingIntent pendingIntent;
    NfcAdapter adapter;
    IntentFilter[] intentFilters;

    /**
     * Connected lazily by sendIsoDep and reused; handleIntent closes it when a new tag arrives, so
     * the next send connects to that tag.
     */
    private IsoDep isoDep;
    private static boolean tagFound;

    public NfcTagReader(Activity activity) {
        this.activity = activity;

        // FLAG_ACTIVITY_SINGLE_TOP makes a dispatched NFC intent go to the running activity
        // instead of a new instance.
        pendingIntent = PendingIntent.getActivity(this.activity, 0, new Intent(
                this.activity, this.activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null || !adapter.isEnabled()) {
            nfcEnabled = false;
        }
    }

    private Tag tag;

    private void enableNdefMode() {

        IntentFilter ndefDetected = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

        try {
            ndefDetected.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
        }

        IntentFilter[] intentFiltersArray = new IntentFilter[]{ndefDetected};

        // Both registrations are undone by setForeground when foreground is not 1.
        adapter.enableForegroundNdefPush(activity, createNdefMessage());
        adapter.enableForegroundDispatch(activity, pendingIntent,
                intentFiltersArray, null);

    }

    private void enableTagMode() {
        tagMode = true;
        IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

        intentFilters = new IntentFilter[]{tagDetected};

        adapter.enableForegroundDispatch(activity, pendingIntent,
                intentFilters, null);
    }

    /**
     * For a tag or NDEF intent without messages, returns one message holding an empty TNF_UNKNOWN
     * record, so msgs[0].getRecords()[0] still exists; other actions give null.
     */
    private NdefMessage[] parseMessages(Intent intent) {
        NdefMessage[] msgs;
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)){
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            } else {
                byte[] empty = new byte[0];
                NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
                NdefMessage msg = new NdefMessage(new NdefRecord[]{record});
                msgs = new NdefMessage[]{msg};
            }
        } else {
            Log.d("", "Unknown intent.");
            msgs = null;
        }
        return msgs;
    }

    private NdefMessage createNdefMessage() {
        String text = "123";
        byte[] textBytes = text.getBytes();
        NdefRecord textRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), new byte[]{}, textBytes);

        return new NdefMessage(new NdefRecord[]{textRecord});
    }

    /**
     * status needs at least one element and gets, in check order: 3 for NFC off, 1 for null
     * in_data, -1 for no tag since the last handleIntent, 2 for a failed send, and 0 for success
     * with the response returned.
     */
    public byte[] transceive(byte[] in_data, int[] status) {
        byte[] out_data;
        if (!nfcEnabled) {
            status[0] = 3;
            return null;
        }
        if (in_data == null) {
            status[0] = 1;
            return null;
        }
        if (!tagFound) {
            status[0] = -1;
            return null;
        }
        out_data = sendIsoDep(in_data, tag, status);
        if (out_data == null) {
            status[0] = 2;
        } else {
            status[0] = 0;
        }
        return out_data;
    }

    /**
     * Only ACTION_TAG_DISCOVERED after enableTagMode records the tag and returns 0; any other
     * intent, NDEF included, clears tagFound and returns -1.
     */
    public int handleIntent(Intent intent) {
        nfcEnabled = true;
        if (!tagMode && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent
                .getAction())) {
            NdefMessage[] msgs = parseMessages(intent);

            String message = new String(msgs[0].getRecords()[0].getPayload());
        }

        if (tagMode && NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (isoDep != null) {
                try {
                    isoDep.close();
                    isoDep = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            tagFound = true;
            return 0;
        } else {
            tagFound = false;
            return -1;
        }
    }


    public int startTagDetection() {
        enableTagMode();
        return 0;
    }

    /**
     * Pass 1 on entering the foreground and any other value on leaving; without an adapter, only
     * the launch-intent check runs.
     */
    public void setForeground(int foreground) {
        if (foreground == 1) {
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(activity.getIntent()
                    .getAction())) {
                NdefMessage[] msgs = parseMessages(activity.getIntent());
                msgs[0].getRecords()[0].getPayload();
                // A blank intent has no action, so the next call skips this NDEF branch.
                activity.setIntent(new Intent());
            }

            if (adapter != null) {
                enableNdefMode();
                startTagDetection();
            }

        } else if (adapter != null) {
            tagFound = false;
            adapter.disableForegroundDispatch(activity);
            adapter.disableForegroundNdefPush(activity);
        }
    }

    /**
     * Any exception from IsoDep.get, connect or transceive is logged and becomes null, which
     * transceive maps to status 2; a failed connect leaves isoDep null, so the next call retries.
     */
    byte[] sendIsoDep(byte[] in_data, Tag tag, int[] status) {
        byte[] out_data = null;
        try {
            if (isoDep == null) {
                IsoDep dep = IsoDep.get(tag);
                dep.connect();
                isoDep = dep;
            }
            out_data = isoDep.transceive(in_data);
        } catch (Exception e) {
            Log.e("send_error", "send_error" + e.getMessage());
            return null;
        }
        return out_data;
    }

}
