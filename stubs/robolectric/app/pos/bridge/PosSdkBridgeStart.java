// Start of the WQ BLE reader bridge under Robolectric: runs app.pos.bridge.PosSdkBridge and the
// com.ixreno readers the way com.lantafen.BaseDevice.DeviceOfWQBLE calls them (InitDevice,
// GetTerminalIDEx, startFindingCard) and prints how far each call goes.
// Run: mvn -B -q test-compile exec:exec -Dstart=app.pos.bridge.PosSdkBridgeStart
package app.pos.bridge;

import android.content.Context;

import com.ixreno.pos.sdk.cardreader.CardReaderManager;
import com.ixreno.pos.sdk.cardreader.MemoryCardReader;
import com.ixreno.pos.sdk.utils.PosByteArray;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PosSdkBridgeStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PosSdkBridgeStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PosSdkBridge bridge = PosSdkBridge.getInstence();
        bridge.init(context);
        MemoryCardReader memoryReader = CardReaderManager.getInstance(context).getMemoryCardReader();
        System.out.println("readers: memory " + (memoryReader != null) + ", icc "
                + (CardReaderManager.getInstance(context).getIccCardReader() != null));
        System.out.println("SDK version: " + bridge.getDeviceinfo().getSDKVersion());
        System.out.println("SN: " + bridge.getDeviceinfo().getSN());
        bridge.getBeeper().beep(2000, 100, 1);
        System.out.println("beep: done (the bridge's beep does nothing)");

        CardBridge card = bridge.getCard();
        card.setRFRegister(128, 0);
        System.out.println("close: " + card.close() + ", removeCard: " + card.removeCard());
        report("openCPUAndDetect", () -> {
            card.openCPUAndDetect(0L, null);
            return "returned";
        });
        report("firmware version", () -> bridge.getDeviceinfo().getSPVerson());
        report("memory card open", () -> memoryReader.open(7, new PosByteArray()));
    }

    private interface Call {
        Object run() throws Exception;
    }

    private static void report(String what, Call call) {
        try {
            System.out.println(what + ": " + call.run());
        } catch (IllegalArgumentException e) {
            System.out.println(what + ": ends at BleReader's blank UUID.fromString(\"\") (" + e.getMessage() + ")");
        } catch (Exception e) {
            System.out.println(what + ": " + e);
        }
    }
}
