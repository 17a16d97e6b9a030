package com.melmerio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.AssetManager;

import com.melmerio.trans.api.FileExApi;
import com.melmerio.trans.api.PinpadApi;
import com.melmerio.trans.api.jni.C;
import com.melmerio.trans.api.jni.JFun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PPUpdateTest {
	private final List<int[]> progress = new ArrayList<>();

	private final PPUpdate.UpdateSerialPortAndShowOper oper = new PPUpdate.UpdateSerialPortAndShowOper() {
		@Override
		public void setPortBauds(int bauds, byte databits, byte stopBit, byte checkbit, byte flowControl) {
		}

		@Override
		public int downloadProgressCallback(String title, int curSize, int totalSize) {
			progress.add(new int[]{curSize, totalSize});
			return 0;
		}

		@Override
		public int displayContentCallback(String string) {
			return 0;
		}

		@Override
		public int getTheOriginalBaud() {
			return 9600;
		}
	};

	/** The app's assets, with pp_update.ini replaced by ini when it is not null. */
	private UpdateFileReader.AssetsFileReader.AssetsReader assets(final String ini) {
		final AssetManager am = RuntimeEnvironment.getApplication().getAssets();
		return new UpdateFileReader.AssetsFileReader.AssetsReader() {
			@Override
			public InputStream openAssetsFile(String name) {
				try {
					return ini != null && name.equals("pp_update.ini") ? new ByteArrayInputStream(ini.getBytes()) : am.open(name);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}

	private static byte[] read(String name, int max) {
		byte[] buf = new byte[max];
		byte[] len = new byte[4];
		C.int2lArry(len, max);
		assertEquals(0, FileExApi.ReadFileEx_Api(name, buf, 0, len));
		byte[] out = new byte[C.lArry2int(len)];
		System.arraycopy(buf, 0, out, 0, out.length);
		return out;
	}

	@Test
	public void newerImageFromPpUpdateIniGoesIntoAppBinRegisteredOnce() throws Exception {
		FileExApi.DelFileEx_Api("TmsHead");
		assertEquals(0, PinpadApi.PPAutoUpdate_Api(oper, assets(null)));
		assertEquals(0, PinpadApi.PPAutoUpdate_Api(oper, assets(null)));
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open("pp_v10pa_app.bin");
		byte[] image = new byte[in.available()];
		in.read(image);
		assertArrayEquals(image, read("app.bin", 8192));
		TMSHEAD head = SelfDefinedUpdate.getTmsHead(read("TmsHead", 2808));
		assertEquals(1, head.BinfileNum);
		assertEquals("app.bin", new String(head.BinFile[0].BinFileName, 0, ByteUtils.strlen(head.BinFile[0].BinFileName)));
		assertArrayEquals(new int[]{image.length, image.length}, progress.get(progress.size() - 1));
		assertEquals(2048, progress.get(0)[0]);
		assertEquals(image.length + "//" + image.length, JFun.screenLine(2));
		assertEquals("app.bin", new String(read("TmsUpdateTable", 480), 0, 7));
	}

	@Test
	public void aVersionNoNewerThanThePadsIsNotSent() {
		String ini = "[APPNUM]\nappnum=1\n[APP01]\nversion=" + JFun.PINPAD_APPVER + "\nappname=pp_v10pa_app.bin\n";
		assertEquals(3, PinpadApi.PPAutoUpdate_Api(oper, assets(ini)));
		assertEquals(0, progress.size());
	}

	@Test
	public void anotherModelsImageIsNotSent() {
		String ini = "[APPNUM]\nappnum=1\n[APP01]\nversion=V10AA0017010100\nappname=pp_v10pa_app.bin\n";
		assertEquals(2, PinpadApi.PPAutoUpdate_Api(oper, assets(ini)));
		assertEquals(0, progress.size());
	}
}
