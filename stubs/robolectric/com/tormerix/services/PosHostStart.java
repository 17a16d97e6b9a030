package com.tormerix.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.card.VirtualCard;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.callback.DataCallback;
import app.callback.MessageListener;
import app.callback2.ResultCallback;
import app.emv2.HexUtils;
import app.terminal.GpsSource;

/**
 * A host of the POS service SDK (what a JavaScript page or an app does with
 * ServiceManager.getInstence()): the app starts under Robolectric, then this calls each device
 * service on the com.pos.sdk stand-in, with cards put in its readers, a cardholder typing a PIN at
 * its PED, the location app and the tamper sensor played by broadcasts, and prints what comes back.
 * Run: mvn -B -q test-compile exec:exec -Dstart=com.tormerix.services.PosHostStart
 */
@RunWith(RobolectricTestRunner.class)
public class PosHostStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PosHostStart.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String hex(byte[] b) {
        return b == null ? "null" : HexUtils.toHexString(b, 0, b.length);
    }

    private static byte[] bytes(String hex) {
        return HexUtils.parseHex(hex, hex.length());
    }

    static class Found implements ResultCallback {
        final CountDownLatch done = new CountDownLatch(1);
        String result = "no answer";

        public void onSuccess(int code) {
            result = "detected, protocol " + code;
            done.countDown();
        }

        public void onError(int code, String message) {
            result = message;
            done.countDown();
        }

        String await() throws InterruptedException {
            done.await(10, TimeUnit.SECONDS);
            return result;
        }
    }

    @Test
    public void host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceManager sm = ServiceManager.getInstence();
        PosAccessoryManager device = PosAccessoryManager.getDefault();

        sm.getBeeper().beep(200, 2000, 1);
        sm.getLed().enableLedIndex(16, true);
        sm.getLed().enableLedIndex(32, 300, 300);
        System.out.println("beeper: " + Arrays.toString(device.lastBeep) + " (Hz, ms), LEDs: " + device.leds);

        DeviceInfo info = sm.getDeviceinfo();
        info.setSpTime(bytes("250101120000"));
        System.out.println("device: SN " + info.getSN() + ", KSN " + info.getKSN() + ", SP " + info.getSpVersion()
                + ", system " + info.getSystemVersion() + ", vendor " + info.getVName() + ", app " + info.getVersion()
                + ", SDK " + info.getSDKVersion() + ", SP time " + hex(info.getSpTime()));

        VirtualCard ic = new VirtualCard(VirtualCard.CPU, bytes("01020304"));
        ic.dataObjects.put(0x9F36, bytes("0012"));
        PosCardManager.getDefault().insert(PosCardManager.SLOT_ICC, ic);
        Found cpu = new Found();
        sm.getCard().openCPUAndDetect(5000, cpu);
        System.out.println("card: " + cpu.await());
        System.out.println("card: GET DATA 9F36 = " + hex(sm.getCard().getEmvData(0x9F36))
                + ", GET CHALLENGE = " + hex(sm.getCard().transmitApduToCard(bytes("0084000008")).getData().buffer));
        PosCardManager.getDefault().insert(PosCardManager.SLOT_ICC, new VirtualCard(VirtualCard.MEMORY_4442, bytes("A1")));
        CardService card = sm.getCard();
        Found memory = new Found();
        card.openMemoryAndDetect(5000, memory);
        System.out.println("SLE4442: " + memory.await() + ", verify " + card.VerifyMemory4442(bytes("FFFFFF"))
                + ", write " + card.writeMemory4442(32, bytes("CAFE"), 0) + ", read " + hex(card.readMemory4442(32, 2, 0)));
        PosCardManager.getDefault().insert(PosCardManager.SLOT_ICC, null);
        PosCardManager.getDefault().insert(PosCardManager.SLOT_PICC, new VirtualCard(VirtualCard.M1, bytes("11223344")));
        PosByteArray block = new PosByteArray();
        System.out.println("M1: found " + card.openM1AndDetect() + ", auth " + card.M1CardKeyAuth(0x60, 1, bytes("FFFFFFFFFFFF"), null)
                + ", block 0 " + (card.M1CardReadBlock(0, block) == 0 ? hex(block.buffer) : "unread"));

        PinpadBinder pinpad = sm.getPinpad();
        String tmk = "0123456789ABCDEFFEDCBA9876543210";
        String pinKeyUnderTmk = "0AE9B6C1BDE2C7790AE9B6C1BDE2C779";
        System.out.println("keys: master " + pinpad.loadMainKey(tmk) + ", PIN key " + pinpad.loadPinKey(pinKeyUnderTmk, null)
                + ", data key " + pinpad.loadTDKey(pinKeyUnderTmk, null) + ", MAC key " + pinpad.loadMacKey(pinKeyUnderTmk, null));
        System.out.println("crypto: encrypt " + pinpad.encryptData(2, "0000000000000000") + ", MAC " + pinpad.calcMAC("0102030405060708", 3)
                + ", track " + pinpad.encryptMagTrack("6225880123456789=2512") + ", random " + pinpad.getRandom(8));
        pinpad.setOnPinInputListener(new DataCallback() {
            public void onCancel() {
                System.out.println("PIN: cancelled");
            }

            public void onError(int errorCode) {
                System.out.println("PIN: error " + errorCode);
            }

            public void onData(byte[] data) {
                System.out.println("PIN: keypad shown " + hex(data));
            }

            public void onChunk(byte[] data, boolean bypass) {
                System.out.println("PIN: " + (bypass ? "bypassed" : "block " + new String(data)));
            }

            public void onInput(int count, int escape) {
                System.out.println("PIN: digits typed " + count);
            }
        });
        PosSecurityManager.getDefault().pinEntry = "1234";
        pinpad.inputOnlinePin("6225880123456789", new byte[]{4, 6});
        PosSecurityManager.getDefault().pinEntry = null;
        pinpad.inputOnlinePin("6225880123456789", new byte[]{4, 6});
        System.out.println("GM: SM3(abc) = " + hex(pinpad.GM_SM3_Digest("abc".getBytes()).buffer));

        pinpad.loadMainKeyByArea(1, 1, tmk);
        pinpad.loadTDKeyByArea(1, 1, pinKeyUnderTmk, null);
        System.out.println("area 1: encrypt " + pinpad.encryptDataByArea(1, 1, 2, "0000000000000000")
                + ", key entries " + PosSecurityManager.getDefault().keyEntries.keySet());
        app.sendBroadcast(new Intent("com.pos.action.HW_SENSOR_TRIGGERED").putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("tamper: key entries left " + PosSecurityManager.getDefault().keyEntries.keySet());

        sm.getGPS().startGPS(new MessageListener() {
            public void onText(String text) {
                System.out.println("GPS: " + text);
            }

            public void onData(GpsSource gps) {
                System.out.println("GPS: " + gps);
            }
        });
        app.sendBroadcast(new Intent("bd.request.location").putExtra("latitude", "22.54").putExtra("lontitude", "114.05"));
        shadowOf(Looper.getMainLooper()).idle();
        sm.getGPS().closeGPS();

        TtyPort port = sm.getSerialPort();
        port.open();
        port.init(115200, (byte) 8, (byte) 1, (byte) 0, false);
        port.sendData("AT\r".getBytes());
        System.out.println("serial: read back " + hex(port.readData(500)) + ", closed " + port.close());
        sm.forceinit(app, () -> System.out.println("forceinit: services rebuilt"));
    }
}
