/*
 * Hosts the check. onCreate keeps the MRZ key from the launching intent, and while the activity is
 * resumed, NFC reader mode hands every card held to the phone to onTagDiscovered. Each card starts
 * a new NfcPassportReadTask with that key, whose progress and outcome come back through the
 * ReadCallback methods as status text. A complete read stores the chip's files and face photo in
 * MyApplication and swaps in the liveness step through ShowFragment.
 */
package com.aldarex.arkid;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.aldarex.arkid.Fragments.Liveness.ScanVideoFragment;
import com.aldarex.liveauth.NfcPassportReadTask;
import com.aldarex.liveauth.ReadCallback;
import com.aldarex.liveauth.tckk.nfc.internal.structs.DataGroup;

import tr.com.welnolor.dijital.R;

/**
 * Hosts the check: reads the ID chip held to the phone with the MRZ key it was started with, then
 * shows the liveness step and the result screens in its container.
 */
public class MainActivity extends FragmentActivity implements ReadCallback, NfcAdapter.ReaderCallback {

    /** The intent extra holding the MRZ key that opens the chip. */
    public static final String EXTRA_MRZ_KEY = "mrzKey";

    private String mrzKey;
    private TextView statusTextView;
    private NfcPassportReadTask readTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusTextView = findViewById(R.id.main_status_textview);
        mrzKey = getIntent().getStringExtra(EXTRA_MRZ_KEY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // Type A and B cards are accepted and the NDEF check is skipped; reader mode is on
            // only between onResume and onPause.
            nfcAdapter.enableReaderMode(this, this,
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (readTask != null) {
            readTask.cancel(true);
        }
    }

    /**
     * A card was held to the phone: reads it. Called on a binder thread.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        // The status view and the new task are handled on the UI thread, because this callback
        // arrives on a binder thread; every tag replaces readTask.
        runOnUiThread(() -> {
            statusTextView.setText(R.string.nfc_card_found);
            readTask = new NfcPassportReadTask();
            readTask.execute(this, tag, mrzKey);
        });
    }

    @Override
    public void onReadDataGroupFromNfc(String dataGroupName, int remainingDataGroupCount, int totalDataGroupCount, int dataGroupID, byte[] dataGroupContent) {
        statusTextView.setText(getString(R.string.nfc_reading, dataGroupName));
    }

    @Override
    public void onReadFromNfcFailed(int statusCode) {
        // A failed read leaves reader mode on, so holding a card again starts a new read.
        statusTextView.setText(getString(R.string.nfc_failed, statusCode));
    }

    @Override
    public void onReadFromNfcCompleted(DataGroup dataGroup, byte[] activeAuthChallenge, byte[] activeAuthResponse) {
        MyApplication.dataGroup = dataGroup;
        // Kept in Base64 because the liveness step decodes it for every frame it scores.
        MyApplication.nfcPhotoBase64 = Base64.encodeToString(dataGroup.getFaceImage(), Base64.NO_WRAP);
        statusTextView.setText(R.string.nfc_done);
        ShowFragment(new ScanVideoFragment(), false);
    }

    /**
     * Shows the fragment in the container, on the back stack where asked.
     */
    public void ShowFragment(Fragment fragment, boolean addToBackStack) {
        // replace drops whatever the container held; commit only schedules the change.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_fragment_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
