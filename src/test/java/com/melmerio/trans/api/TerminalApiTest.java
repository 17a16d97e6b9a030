package com.melmerio.trans.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmerio.appsdk.client.PiccHandler;
import com.melmerio.appsdk.client.SdkApi;
import com.melmerio.trans.api.struct.ApduResp;
import com.melmerio.trans.api.struct.ApduSend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TerminalApiTest {

	@Test
	public void gbkTextIsPrintedAfterSetLangSelectsGbk() throws Exception {
		List<String> before = SdkApi.getInstance().getPrinterHandler().paper();
		assertEquals(0, PrinterApi.PrnOpen_Api(null, null));
		PrinterApi.SetLang_Api(PrinterApi.LANG_CH, PrinterApi.ENCODING_GBK);
		PrinterApi.PrnStr_Api("收款凭证".getBytes("GBK"));
		PrinterApi.SetLang_Api(PrinterApi.LANG_CH, PrinterApi.ENCODING_UTF8);
		assertEquals(0, PrinterApi.PrnStart_Api());
		List<String> paper = SdkApi.getInstance().getPrinterHandler().paper();
		assertEquals("收款凭证", paper.get(before.size()));
	}

	@Test
	public void isoCommandResponseComesBackInTheResponseStruct() {
		SdkApi.getInstance().getPiccHandler().present(new PiccHandler.Card(new byte[]{1, 2, 3, 4}, "1PAY.SYS.DDF01"));
		assertEquals(0, PiccApi.PiccOpen_Api());
		ApduSend send = new ApduSend();
		send.Command = new byte[]{0x00, (byte) 0x84, 0x00, 0x00};
		send.Le = 8;
		ApduResp resp = new ApduResp();
		PiccApi.PiccIsoCommand_Api(send, resp);
		assertEquals(1, resp.readCardDataOk);
		assertEquals(8, resp.lenOut);
		assertEquals((byte) 0x90, resp.sWA);
		assertEquals(0, resp.sWB);
	}

	@Test
	public void locationGivesTheFixAndItsDistance() {
		SdkApi.getInstance().getLocationHandler().setFix(39.9042, 116.4074, "Beijing");
		assertEquals(0, LocationApi.LocationStart_Api());
		assertTrue(LocationApi.LocationLoc_Api(1));
		assertEquals(0, LocationApi.LocationResult_Api());
		assertEquals("Beijing", LocationApi.LocationGetAddress_Api());
		double km = LocationApi.LocationCalDistance_Api(31.2304, 121.4737, LocationApi.LocationGetLat_Api(), LocationApi.LocationGetLng_Api()) / 1000;
		assertEquals(1067, km, 5);
		LocationApi.LocationStop_Api();
	}
}
