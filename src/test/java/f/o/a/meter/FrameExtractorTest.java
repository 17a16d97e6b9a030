package f.o.a.meter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.model.record.MeterRecord;
import vendor.bt.sdk.meter.parser.MeterRecordParser;

public class FrameExtractorTest {

    private static byte[] frame(String order, String flag, byte... data) throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("dataOrder", order);
        map.put("sendOrAccept", flag);
        map.put("meterCode", "000000000001");
        return CommandBuilder.buildFrame(data, map);
    }

    @Test
    public void extractFrameTakesOnlyAWholeFrameWithItsChecksum() throws Exception {
        byte[] frame = frame("A005", "4", (byte) 0xAA);
        assertEquals("6801000000000068040b00", ByteUtils2.toHex(Arrays.copyOf(frame, 11)));
        assertEquals("0305a000aa", ByteUtils2.toHex(Arrays.copyOfRange(frame, 17, 22)));
        byte[] noisy = new byte[frame.length + 2];
        noisy[0] = 0x68;
        noisy[1] = 0x16;
        System.arraycopy(frame, 0, noisy, 2, frame.length);
        assertArrayEquals(frame, FrameExtractor.extractFrame(noisy, "", 0));
        assertNull(FrameExtractor.extractFrame(Arrays.copyOf(frame, 20), "", 0));
        frame[22]++;
        assertNull(FrameExtractor.extractFrame(frame, "", 0));
    }

    @Test
    public void aChargeIsWrittenInWholeCents() {
        byte[] frame = CommandBuilder.buildValueCommand(0.29);
        assertEquals("0000001d", ByteUtils2.toHex(Arrays.copyOfRange(frame, 21, 25)));
    }

    @Test
    public void aC4ReplyDecodesToTheMetersErrorText() throws Exception {
        MeterRecord record = (MeterRecord) new MeterRecordParser().parse(null, frame("A011", "c4", (byte) 0x06)).getValue();
        assertEquals("表具未开户", record.getValue());
    }
}
