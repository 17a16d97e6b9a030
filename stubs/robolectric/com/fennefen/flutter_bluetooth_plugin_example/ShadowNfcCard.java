// Stand-in for a contactless CPU gas card held to the phone's NFC antenna (a device): a Robolectric
// shadow of IsoDep that hands each APDU to the card, and the tag (IsoDep technology) the phone
// reads when the card is presented. Tests and starts name it in @Config(shadows = ...).
package com.fennefen.flutter_bluetooth_plugin_example;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import cn.com.lornelix.ReaderCard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;

@Implements(IsoDep.class)
public class ShadowNfcCard extends ShadowIsoDep {
    /** The card on the antenna; null when it is taken away. */
    public static volatile ReaderCard card;

    /** The tag of a card with the IsoDep technology, as the NFC service hands it to the app. */
    public static Tag tag(byte[] uid) {
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, uid),
                ClassParameter.from(int[].class, new int[]{3}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 1L));
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        ReaderCard present = card;
        if (present == null) {
            throw new IOException("Tag was lost.");
        }
        return present.transmit(data);
    }
}
