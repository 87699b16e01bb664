/*
 * Sends each APDU to the StandInChip registered for the tag of this IsoDep.
 */
package stubs.chip;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * Robolectric shadow of IsoDep (part of the chip stand-in): hands each APDU sent to a tag that
 * StandInChip made to that chip.
 */
@Implements(IsoDep.class)
public class ShadowChipIsoDep extends ShadowIsoDep {
    private Tag tag;

    @Override
    protected void __constructor__(Tag tag) {
        super.__constructor__(tag);
        this.tag = tag;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) throws TagLostException {
        return StandInChip.chips.get(tag).transceive(apdu);
    }
}
