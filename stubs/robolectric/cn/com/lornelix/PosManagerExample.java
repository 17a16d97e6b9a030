package cn.com.lornelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;

/**
 * Start of the terminal SDK cn.com.lornelix: the way an app uses it, through PosManager.create(),
 * on a stand-in A90 terminal (ShadowPosManager) under Robolectric. It reads the device's identity,
 * lights an LED, beeps, reads a swiped card, keeps a file in the SE, writes and reads an SLE4442
 * card, opens the printer and sends a frame round the UART loop-back.
 */
@RunWith(RobolectricTestRunner.class)
public class PosManagerExample {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PosManagerExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void print(String what, Object result) {
        System.out.println(what + ": " + result);
    }

    @Test
    public void run() {
        ShadowBuild.setModel("A90");
        Application app = RuntimeEnvironment.getApplication();
        PosManager pos = PosManager.create();

        DevInfo info = pos.devInfo(app);
        print("device", info.getModel() + ", hardware " + info.getHardwareVersion() + ", VOS "
                + info.getVOSVersion() + ", CSN " + info.getCSN() + ", licence " + info.getDTEAccessToNetworkLicence());

        Led led = pos.led();
        print("green LED on", led.on(Led.GREEN) + ", lit " + led.getStatus(Led.GREEN));
        print("beep 200 ms", pos.buzzer().startBeep(200));

        MagCard magCard = pos.magcard();
        magCard.open();
        magCard.registerNotifier(new MagCard.MagcardCallback() {
            public void onCardSwiped() {
                byte[] track = new byte[40];
                int len = magCard.getTrackData(MagCard.SECOND_TRACK, track);
                print("card swiped, track 2", new String(track, 0, len, StandardCharsets.US_ASCII));
            }

            public void onError() {
                print("swipe", "error");
            }
        });
        ShadowPosManager.swipe(null, "6222021234567890123=25121010000012345678", null);
        shadowOf(Looper.getMainLooper()).idle();
        magCard.close();

        Basic basic = pos.basic();
        byte[] file = "terminal 01".getBytes(StandardCharsets.US_ASCII);
        print("SE file written", basic.writeFileToSE("term.cfg", file, 0, file.length));
        byte[] back = new byte[file.length];
        print("SE file read", basic.readFileFromSE("term.cfg", back, 0, back.length) + " bytes, \""
                + new String(back, StandardCharsets.US_ASCII) + "\"");

        ShadowPosManager.insert(0, MemoryCard.sle4442(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF}));
        SLE4442 card = pos.sle4442();
        card.open();
        print("SLE4442 PSC verified", card.verifyKey(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF}));
        print("SLE4442 write at 0x40", card.wirte((byte) 0, (byte) 0x40, new byte[]{0x12, 0x34}, 2));
        byte[] data = new byte[2];
        card.read((byte) 0, (byte) 0x40, data, 2);
        print("SLE4442 read at 0x40", String.format("%02X%02X, PSC tries left %d", data[0], data[1], card.remainCheckTime()));
        card.close();

        Printer printer = pos.printer(app);
        print("printer open", printer.open() + ", module status " + info.checkModuleStatus(DevInfo.MODULE_PRINTER));

        UartPort uart = pos.uartPort();
        uart.open();
        uart.writeData(new byte[]{0x02, 0x41, 0x03}, 100);
        byte[] echo = new byte[8];
        print("UART loop-back", uart.readData(echo, 100) + " bytes back");
        uart.close();

        TtyDevice a = new TtyDevice("/dev/ttyUSB0"), b = new TtyDevice("/dev/ttyUSB1"), c = new TtyDevice("/dev/ttyUSB2");
        print("USB serial A, B opened", a.open() + ", " + b.open());
        b.write(new byte[]{0x02, 0x42, 0x03});
        a.close();
        print("USB serial C opened after A closed", c.open());
        print("USB serial B loop-back", b.read(echo) + " bytes back, C has " + c.getAvailableNum(false));
    }
}
