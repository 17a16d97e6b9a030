package com.quaremex.meterpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

public class JzqPacketTest {

    // The sample packet of jzqPacket.main.
    private static final String SAMPLE = "24240830140504B10003765500400000211E02140622174204F0F0F0F06800000376550407008010C00000F5018403A316140622174206F0F0F0F06800000376551907005AAF000080B70400033216D90123";

    private static int check(String packet) {
        jzqPacket p = new jzqPacket();
        p.setFPacket(packet);
        return p.CheckPacketRight();
    }

    private static String withCrc(String packet) {
        return packet.substring(0, packet.length() - 6) + CRC.CalcCRC(packet, 3) + "23";
    }

    @Test
    public void parsesTheSampleAndBuildsItBackFromItsFields() {
        jzqPacket p = new jzqPacket();
        p.setFPacket(SAMPLE.toLowerCase());
        assertEquals(0, (int) p.CheckPacketRight());
        assertEquals("CQCT1.0", p.getFProtocolCode());
        assertEquals("0830140504", p.getFAddrCode());
        assertEquals("GPRS_SEND_PC", p.getFTransWay());
        assertEquals("0021", p.getFAFN());
        assertEquals(2 * 30 * 2, p.getFData().length());

        p.BuildPacket();
        assertEquals(SAMPLE, p.getFPacket());
    }

    /** Builds a CQCT2.0 packet of AFN 2003 carrying "1122" for the address and parses it back. */
    private static jzqPacket parsedBack20Packet(String addrCode) {
        jzqPacket b = new jzqPacket();
        b.setFProtocolCode("CQCT2.0");
        b.setFTransWay("PC_SEND_GPRS");
        b.setFAddrCode(addrCode);
        b.setFCompanyCode("ABCDEF");
        b.setFSer("00000001");
        b.setFSEQ("01");
        b.setFKeyVer("00");
        b.setFAFN("2003");
        b.setFData_count(1);
        b.setFData("1122");
        b.BuildPacket();

        jzqPacket p = new jzqPacket();
        p.setFPacket(b.getFPacket());
        return p;
    }

    @Test
    public void buildsA20PacketThatParsesBack() {
        jzqPacket p = parsedBack20Packet("0102030405");
        assertEquals(0, (int) p.CheckPacketRight());
        assertEquals("0102030405", p.getFAddrCode());
        assertEquals("A1", p.getFCCode());
        assertEquals("2003", p.getFAFN());
        assertEquals("1122", p.getFData());
    }

    @Test
    public void a20PacketWithASixByteAddressParsesBackItsData() {
        jzqPacket p = parsedBack20Packet("010203040506");
        assertEquals(0, (int) p.CheckPacketRight());
        assertEquals("010203040506", p.getFAddrCode());
        assertEquals("1122", p.getFData());
    }

    @Test
    public void the2041FrameSentCarriesTheTimeAndTheLengthMeasured() {
        jzqPacket b = new jzqPacket();
        b.setFProtocolCode("CQRQ1.0");
        b.setFTransWay("PC_SEND_GPRS");
        b.setFAddrCode("0102030405");
        b.setFAFN("2041");
        b.BuildPacket();
        String packet = b.getFPacket();

        int len = Integer.parseInt(packet.substring(4, 6) + packet.substring(2, 4), 16);
        assertEquals(packet.length() / 2, len);
        String frame = packet.substring(0, packet.length() - 2);
        assertTrue(CRC_16.checkBuf(Hex.hexToBytes(frame)));
        String time = frame.substring(frame.length() - 4 - 14, frame.length() - 4);
        assertTrue(time.startsWith(new SimpleDateFormat("yyyy").format(new Date())));
    }

    @Test
    public void checksReturnTheirErrorCodes() {
        assertEquals(-1, check(""));
        assertEquals(-1, check("2424083014050400"));
        assertEquals(-2, check(SAMPLE.substring(0, 100)));
        assertEquals(-3, check(SAMPLE.replace("F0F0F0F0", "F0F0F0F1")));
        assertEquals(-4, check(SAMPLE.substring(0, SAMPLE.length() - 2) + "24"));
        assertEquals(-6, check(withCrc(SAMPLE.replace("24240830", "24240832"))));
        assertEquals(-999, check("6868"));

        jzqPacket b = new jzqPacket();
        b.setFProtocolCode("CQCT2.0");
        b.setFTransWay("GPRS_SEND_PC");
        b.setFAddrCode("0102030405");
        b.setFCompanyCode("ABCDEF");
        b.setFSer("00000001");
        b.setFSEQ("01");
        b.setFKeyVer("00");
        b.setFAFN("2003");
        b.setFData_count(0);
        b.setFData("");
        b.BuildPacket();
        String v2 = b.getFPacket();
        assertEquals(-2, check(v2.substring(0, v2.length() - 2)));
        assertEquals(-3, check(v2.substring(0, 20) + "00" + v2.substring(22)));
        assertEquals(-98, check(withCrc(v2.substring(0, 8) + "11" + v2.substring(10))));
    }
}
