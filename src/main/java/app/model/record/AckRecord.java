/*
 * Record subtype whose two accept methods have empty bodies and keep nothing.
 */
package app.model.record;

import f.o.a.meter.ValveState;

public class AckRecord extends BaseRecord {
    public void acceptString(String temp) {
    }

    public void acceptDeviceInfo(ValveState wrapper) {
    }
}
