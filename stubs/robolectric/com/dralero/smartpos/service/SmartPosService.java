package com.dralero.smartpos.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.dralero.smartpos.aidl.sys.AidlDeviceManager;

import org.robolectric.Shadows;

import app.memcard.AT24C02Card;
import app.memcard.Mem1608Card;
import app.memcard.Mem2Card;
import app.memcard.MemCardService;
import app.memcard.VerticalMemCard;
import cn.com.lornelix.MemoryCard;
import com.lantafen.backend.GasCpuCard;
import vendor.pos.device.aidl.rfcard.RfCard;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the terminal's device service (package com.dralero.smartposservice, action
 * com.dralero.smartpos.service.MANAGER_SERVICE) that DeviceOfBRTPOS binds, registered with
 * Robolectric for that bind. Its device manager hands out, by service id, the binders of the
 * readers over the memory card in the horizontal seat and the CPU card in the contactless field:
 * 8218 and 8224, the SLE4442 seats (reset, read, PSC verify and change, security memory, byte
 * write; the vertical seat is empty), 8219 the AT88SC102 reader (addresses and lengths in bits),
 * 8220 the AT88SC1608 reader, 8221 the AT24C02 reader (8-byte pages) and 8199 the contactless
 * reader. Other ids get no binder. One terminal: the binders stay, the cards are what install
 * last put in (DeviceOfBRTPOS keeps the manager of its first bind).
 */
public final class SmartPosService {
    private static final List<Integer> IDS = Arrays.asList(8218, 8224, 8219, 8220, 8221, 8199);
    private static final List<IBinder> READERS = Arrays.asList(new Seat442(), new Empty442(), new Seat102(),
            new Seat1608(), new Seat24(), new Field());
    private static volatile MemoryCard seat;
    private static volatile GasCpuCard field;

    private SmartPosService() {
    }

    /** Registers the service for the bind, with card (or null) in the horizontal seat and inField (or null) in the field. */
    public static void install(Application app, MemoryCard card, GasCpuCard inField) {
        seat = card;
        field = inField;
        AidlDeviceManager.Stub manager = new AidlDeviceManager.Stub() {
            {
                attachInterface(this, "com.dralero.smartpos.aidl.sys.AidlDeviceManager");
            }

            @Override
            public IBinder getServiceBinder(int serviceID) {
                return IDS.contains(serviceID) ? READERS.get(IDS.indexOf(serviceID)) : null;
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.dralero.smartpos.service.MANAGER_SERVICE").setPackage("com.dralero.smartposservice"),
                new ComponentName("com.dralero.smartposservice", "DeviceService"), manager);
    }

    /** The horizontal seat: mode is the address and block the length or the byte, as the device passes them. */
    static final class Seat442 extends MemCardService.Stub {
        Seat442() {
            attachInterface(this, "com.dralero.smartpos.aidl.memcard.AidlMemCard");
        }

        public boolean reset() {
            MemoryCard card = seat(MemoryCard.SLE4442);
            if (card == null) return false;
            card.powerOn();
            return true;
        }

        public byte[] readBlock(byte addr, byte len) {
            byte[] out = new byte[len & 0xff];
            return seat.read(addr & 0xff, out, out.length) < 0 ? null : out;
        }

        public void powerOff() {
        }

        public boolean writeSecure(byte sn, byte[] psc) {
            return seat.verify(psc);
        }

        public byte[] readResponse() {
            return seat.security();
        }

        public boolean checkPin(byte addr, byte value) {
            return seat.write(addr & 0xff, new byte[]{value}, 1);
        }

        public boolean writeBuffer(byte[] psc) {
            return seat.changeKey(psc);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The vertical seat, with no card. */
    static final class Empty442 extends VerticalMemCard.Stub {
        Empty442() {
            attachInterface(this, "com.dralero.smartpos.aidl.memcard.AidlVerticalMemCard");
        }

        public boolean reset() {
            return false;
        }

        public byte[] readBlock(byte addr, byte len) {
            return new byte[0];
        }

        public boolean checkPin(byte addr, byte value) {
            return false;
        }

        public void powerOff() {
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    private static MemoryCard seat(int type) {
        MemoryCard card = seat;
        return card != null && card.type == type ? card : null;
    }

    /** The AT88SC102 reader: addresses and lengths in bits, the card byte-addressed. */
    static final class Seat102 extends Mem2Card.Stub {
        Seat102() {
            attachInterface(this, "com.dralero.smartpos.aidl.memcard.AidlMem2Card");
        }

        public boolean reset() {
            MemoryCard card = seat(MemoryCard.AT88SC102);
            if (card != null) card.powerOn();
            return card != null;
        }

        public void powerOff() {
        }

        public byte[] readBlock(int bit, int bits) {
            MemoryCard card = seat(MemoryCard.AT88SC102);
            byte[] out = new byte[bits / 8];
            return card == null || card.read(bit / 8, out, out.length) < 0 ? new byte[0] : out;
        }

        public boolean writeSector(int bit, byte[] data) {
            MemoryCard card = seat(MemoryCard.AT88SC102);
            return card != null && card.write(bit / 8, data, data.length);
        }

        /** Erases (sets to 0xFF) the bits given. */
        public boolean verify(int bit, int bits) {
            byte[] ff = new byte[bits / 8];
            Arrays.fill(ff, (byte) 0xFF);
            return writeSector(bit, ff);
        }

        /** Presents the security code. */
        public boolean writeKey(byte[] code) {
            MemoryCard card = seat(MemoryCard.AT88SC102);
            return card != null && card.verify(code);
        }

        /** Changes the security code. */
        public boolean writeBuffer(byte[] code) {
            MemoryCard card = seat(MemoryCard.AT88SC102);
            return card != null && card.changeKey(code);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The AT88SC1608 reader: zone 0 reads the configuration zone, 1..7 the user zones. */
    static final class Seat1608 extends Mem1608Card.Stub {
        Seat1608() {
            attachInterface(this, "com.dralero.smartpos.aidl.memcard.AidlMem1608");
        }

        public boolean isPresent() {
            return seat(MemoryCard.AT88SC1608) != null;
        }

        public boolean reset() {
            MemoryCard card = seat(MemoryCard.AT88SC1608);
            if (card != null) card.powerOn();
            return card != null;
        }

        public byte[] readData(byte zone, byte addr, int size) {
            MemoryCard card = seat(MemoryCard.AT88SC1608);
            byte[] out = new byte[size];
            int a = addr & 0xff;
            if (card == null || zone == 0 && a + size > card.config.length) return new byte[0];
            if (zone == 0) return Arrays.copyOfRange(card.config, a, a + size);
            card.zone = zone;
            return card.read(a, out, size) < 0 ? new byte[0] : out;
        }

        /** Presents the zone's write (key 0) or read (key 1) password. */
        public boolean writeData(byte zone, byte key, byte[] pwd) {
            MemoryCard card = seat(MemoryCard.AT88SC1608);
            return card != null && card.verify1608(key == 0, card.passwordSet(zone), pwd);
        }

        /** Writes data at addr of the zone. */
        public boolean authenticate(byte zone, byte addr, byte[] data) {
            MemoryCard card = seat(MemoryCard.AT88SC1608);
            if (card == null) return false;
            card.zone = zone;
            return card.write(addr & 0xff, data, data.length);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The AT24C02 reader: reads and writes 8-byte pages at a byte address (device address A1 to read, A0 to write). */
    static final class Seat24 extends AT24C02Card.Stub {
        Seat24() {
            attachInterface(this, "com.dralero.smartpos.aidl.memcard.AidlMemAT24C02");
        }

        public boolean isPresent() {
            return seat(MemoryCard.AT24C02) != null;
        }

        public byte status() {
            return (byte) (isPresent() ? 1 : 0);
        }

        public byte[] readBytes(byte device, byte addr) {
            MemoryCard card = seat(MemoryCard.AT24C02);
            byte[] out = new byte[8];
            return card == null || device != (byte) 0xA1 || card.read(addr & 0xff, out, 8) < 0 ? null : out;
        }

        public boolean authenticate(byte device, byte addr, byte[] page) {
            MemoryCard card = seat(MemoryCard.AT24C02);
            return card != null && device == (byte) 0xA0 && card.write(addr & 0xff, page, page.length);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The contactless reader over the CPU card in the field. */
    static final class Field extends RfCard.Stub {
        public void powerOff() {
        }

        public byte[] reset() {
            GasCpuCard card = field;
            return card == null ? null : card.atr();
        }

        public byte[] transceive(byte[] apdu) {
            GasCpuCard card = field;
            return card == null ? null : card.transmit(apdu);
        }

        /** The card's application: 1 ZR, 2 CangNan gas, 3 CangNan amount, 4 TianXin, 0 none. */
        public int getFactory() {
            GasCpuCard card = field;
            return card == null ? 0 : List.of(GasCpuCard.ZR, GasCpuCard.CN_QL, GasCpuCard.CN_JE, GasCpuCard.TX).indexOf(card.app) + 1;
        }
    }
}
