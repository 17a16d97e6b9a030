package pos.printer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChunkQueueTest {

    @Test
    public void jobOfWholePagesOrOfNoLinesEndsWithAnEmptyLastPacket() {
        ChunkQueue queue = ChunkQueue.getInstance();
        queue.clear();
        queue.add(new Chunk(new byte[30 * 48], 30));
        queue.add(new Chunk(new byte[10 * 48], 10));
        assertEquals(Packet.STATUS_MIDDLE, queue.nextPacket().getType());
        assertEquals(Packet.STATUS_MIDDLE, queue.nextPacket().getType());
        assertEquals(Packet.STATUS_WAIT, queue.nextPacket().getType());
        queue.add(null);
        Packet last = queue.nextPacket();
        assertEquals(Packet.STATUS_LAST, last.getType());
        assertEquals(0, last.getData().length);

        queue.clear();
        queue.add(null);
        last = queue.nextPacket();
        assertEquals(Packet.STATUS_LAST, last.getType());
        assertEquals(0, last.getData().length);
    }

    @Test
    public void aPacketsFrameCountsItsLinesLessOne() {
        ChunkQueue queue = ChunkQueue.getInstance();
        queue.clear();
        queue.add(new Chunk(new byte[30 * 48], 30));
        byte[] data = queue.nextPacket().getData();
        assertEquals((byte) (0x80 | (data.length / 48 - 1)), FrameBuilder.buildFrame((byte) 0x32, data)[5]);
    }
}
