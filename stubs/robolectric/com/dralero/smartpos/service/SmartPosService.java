package com.dralero.smartpos.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.dralero.smartpos.aidl.sys.AidlDeviceManager;

import org.robolectric.Shadows;

import app.memcard.MemCardService;
import app.memcard.VerticalMemCard;
import cn.com.lornelix.MemoryCard;

/**
 * Stand-in for the terminal's device service (package com.dralero.smartposservice, action
 * com.dralero.smartpos.service.MANAGER_SERVICE) that DeviceOfBRTPOS binds, registered with
 * Robolectric for that bind. Its device manager hands out, by service id, the binders of the two
 * SLE4442 seats over the card in the horizontal seat: 8218 (reset, read, PSC verify and change,
 * security memory, byte write) and 8224, the vertical seat, which is empty. Other ids get no
 * binder: the 102, 1608, 24C and contactless readers of this terminal are not served.
 */
public final class SmartPosService {
    private SmartPosService() {
    }

    /** Registers the service for the bind, with card (an SLE4442, or null) in the horizontal seat. */
    public static void install(Application app, MemoryCard card) {
        Seat442 horizontal = new Seat442(card);
        Empty442 vertical = new Empty442();
        AidlDeviceManager.Stub manager = new AidlDeviceManager.Stub() {
            {
                attachInterface(this, "com.dralero.smartpos.aidl.sys.AidlDeviceManager");
            }

            @Override
            public IBinder getServiceBinder(int serviceID) {
                return serviceID == 8218 ? horizontal : serviceID == 8224 ? vertical : null;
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
        private final MemoryCard card;

        Seat442(MemoryCard card) {
            this.card = card;
            attachInterface(this, "com.dralero.smartpos.aidl.memcard.AidlMemCard");
        }

        public boolean reset() {
            if (card == null || card.type != MemoryCard.SLE4442) return false;
            card.powerOn();
            return true;
        }

        public byte[] readBlock(byte addr, byte len) {
            byte[] out = new byte[len & 0xff];
            return card.read(addr & 0xff, out, out.length) < 0 ? null : out;
        }

        public void powerOff() {
        }

        public boolean writeSecure(byte sn, byte[] psc) {
            return card.verify(psc);
        }

        public byte[] readResponse() {
            return card.security();
        }

        public boolean checkPin(byte addr, byte value) {
            return card.write(addr & 0xff, new byte[]{value}, 1);
        }

        public boolean writeBuffer(byte[] psc) {
            return card.changeKey(psc);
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
}
