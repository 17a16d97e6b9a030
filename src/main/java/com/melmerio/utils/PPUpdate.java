/*
 * Decides whether a serially attached pinpad needs new firmware and, if so, runs the update.
 * PPAutoUpdate reads the pinpad version and matches its first five characters against the APP
 * entries in pp_update.ini. It refuses when the device's six characters from offset 7 compare at
 * or below 150925, or when the entry is not newer, then checks that the named file is non-empty.
 * PinPadUpdate then reads terminal info to pick one of two update paths. The static callback must
 * be set first, because the V10P path uses it to change baud rates and report results.
 */
package com.melmerio.utils;

import com.melmerio.trans.api.ExComm;
import com.melmerio.trans.api.PinpadApi;
import com.melmerio.trans.api.SystemApi;
import com.melmerio.trans.api.jni.C;

public class PPUpdate {
	protected static UpdateSerialPortAndShowOper updateSerialPortAndShowOper;
	public interface UpdateSerialPortAndShowOper{
		void setPortBauds(int bauds, byte databits, byte stopBit, byte checkbit, byte FlowControl);
		int downloadProgressCallback(String title, int curSize, int totalSize);
		int displayContentCallback(String string);
		int getTheOriginalBaud();
	}

	/**
	 * Parses records from PPGetVersion_Api, with the record count in result_s. Each record is a
	 * 20-byte name, a one-byte length, then that many value bytes; a first value of length 5 moves
	 * j from 0 to 26. Copies the PINPAD_APPVER value and returns 0, or returns 1 when the call
	 * fails or no record has that name.
	 */
	protected static int GetPPVersion(byte[] pp_version)
	{
		byte[] pp_assist=new byte[2048];
		byte[] result_s=new byte[4];
		int ret;
		ret =PinpadApi.PPGetVersion_Api(pp_assist,result_s);
		int result= C.lArry2int(result_s);
		int i =0, j=0;
		if (ret != 0)
		{
			return 1;
		} else
		{
			for (i=0; i<result; i++)
			{
				byte[] temp=new byte[32];
				System.arraycopy(pp_assist, j, temp, 0, 20);
				j+=20;
				byte len_bit=pp_assist[j++];
				byte[] temp2=new byte[32];
				System.arraycopy(pp_assist, j, temp2, 0, len_bit);
				j+=len_bit;
				if(ByteUtils.strcmp(temp, "PINPAD_APPVER")==0)
				{
					ByteUtils.strcpy(pp_version,temp2);
					return 0;
				}
			}
			if(i==result){
				return 1;
			}else{
				return 0;
			}
		}
	}
	/*
	获取POS基本信息
	*/
	/*
	获取信息:
	value：值;
	value_max_len：读取长度;
	*/
	private static int GetTermInforEx(byte[] value,int value_max_len)
	{
		byte[] rs232_buf=new byte[600];
		byte[] rs232_buf_rev=new byte[600];
		if (value == null)
		{
			return 0xEE;
		}
		
		// Sends command 0x2D whose one-byte payload is the wanted length. The reply's first byte
		// is returned as status and the value bytes are copied from offset 1.
		rs232_buf[0]=(byte)value_max_len;
		rs232_buf_rev[0]=(byte)0xFF;
		int len = ExComm.MakeRs232SendPack(0x2D,rs232_buf,1);

		if (ExComm.Rs232Write(rs232_buf,len) != 0)
		{
			return 0xFF;
		}

		// Returns 0xEE for null, 0xFF on write failure and 0xFE when no 0x2D reply arrives within
		// the 2000 timeout.
		if( ExComm.Rs232Read(0x2D, rs232_buf_rev, new byte[4],2000) != 0)
		{
			return 0xFE;
		}
		System.arraycopy(rs232_buf_rev, 1, value, 0, value_max_len);
		return rs232_buf_rev[0];
	}
	public static int PPAutoUpdate(UpdateSerialPortAndShowOper updateSerialPortAndShowOper,UpdateFileReader.AssetsFileReader.AssetsReader assets_reader)
	{
		PPUpdate.updateSerialPortAndShowOper=updateSerialPortAndShowOper;
		UpdateFileReader.AssetsFileReader.setAssetsReader(assets_reader);
		return PPAutoUpdate();
	}
	private static int PinPadUpdate(String file_name)
	{
		byte[] AppInfo=new byte[32];	
		// The return code is ignored. AppInfo starts zeroed, so a failed query matches neither
		// prefix and falls to the V10pa path.
		GetTermInforEx(AppInfo,30);
		if( (ByteUtils.memcmp(AppInfo,"V10P0".getBytes(),5) == 0)|| (ByteUtils.memcmp(AppInfo,"V10X0".getBytes(),5)==0) )
		{
			return PinPadUpdate_V10P(file_name);
		}
		else
		{
			return PinPadUpdate_V10pa(file_name);
		}
	}
	public static int PinPadUpdate_V10P(String file_name) {
		// The 0x2F request must succeed before the port is switched to 115200 with 8 data bits and
		// 1 stop bit. The transfer then runs, and the original baud is restored afterwards.
		int ret=UpdatePinPadEx(new String("v10app.bin").getBytes());
		if(ret!=0){
			updateSerialPortAndShowOper.displayContentCallback("UpdatePinPadEx="+ret);
		}else{
			updateSerialPortAndShowOper.setPortBauds(115200, (byte)8,(byte)1,(byte)0,(byte)0);
			ret=V10PUpdate.PinPadUpdate(file_name);
			updateSerialPortAndShowOper.displayContentCallback("PinPadUpdate_V10P="+ret);
			setTheOriginalBaud();
		}
		return ret;
	}
	public static int PinPadUpdate_V10pa(String file_name) {
		return SelfDefinedUpdate.PinPadUpdate_V10pa(file_name);
	}
	protected static int UpdatePinPadEx(byte[] filename)
	{
		int	ret;
		byte[] send_buf=new byte[600];
		// Payload is a byte set to 1, the name length, then the name. After writing, the code
		// waits 500 before reporting success.
		send_buf[0] = 1;		
		send_buf[1] = (byte)ByteUtils.strlen(filename);
		System.arraycopy(filename,0,send_buf, 2, send_buf[1]);

		int len=ExComm.MakeRs232SendPack(0x2F,send_buf,2+send_buf[1]);
		ret = ExComm.Rs232Write(send_buf,len);
		if (ret != 0)
		{
			return 0xFF;
		}
		SystemApi.Delay_Api(500);
		return 0;
	}
	private static void setTheOriginalBaud() {
		int theOriginalBaud = updateSerialPortAndShowOper.getTheOriginalBaud();
		updateSerialPortAndShowOper.setPortBauds(theOriginalBaud, (byte)8,(byte)1,(byte)0,(byte)0);
	}

	public static void setiUpdateShowOper(UpdateSerialPortAndShowOper updateSerialPortAndShowOper) {
		PPUpdate.updateSerialPortAndShowOper=updateSerialPortAndShowOper;
	}

	public static int PPAutoUpdate()
	{
		byte[] version= new byte[15];
		int ret = GetPPVersion(version);
		if (ret != 0){
			return ret;
		}
		byte[] V1000A015092500=("V1000A015092500").getBytes();
		// This exact version string gets V10PA as its first five bytes, so it matches ini entries
		// with that prefix.
		if(ByteUtils.strcmp(V1000A015092500,version)==0){
			ByteUtils.memcpy(version, "V10PA", 5);
		}
		UpdateFileReader.IniReader reader=new UpdateFileReader.IniReader("pp_update.ini");
		int app_num;
		// Integer.parseInt throws if the appnum value is absent or not numeric.
		app_num=Integer.parseInt(reader.getValue("APPNUM","appnum"));
		String app_name=new String();
		int i =0;
		for (i = 0; i < app_num; i++)
		{
			// Section names are built as APP01, APP02 and so on.
			String app_tag=new String("APP0"+(i + 1));
			String temp=reader.getValue(app_tag, "version");
			byte[] pp_version=temp.getBytes();
			if(ByteUtils.memcmp(pp_version, version, 5) != 0){
				continue;
			}
			///支持版本更新
			if(ByteUtils.memcmp(version, 7,"150925".getBytes(),0,6) <= 0){
				Log.writeLog("======不支持更新=========");
				return 4;
			}

			///比较日期
			if(ByteUtils.memcmp(pp_version, 7,version,7,6)<= 0){
				Log.writeLog("======版本一样=========");
				return 3;
			}

			app_name=reader.getValue(app_tag, "appname");
			if(app_name == null){
				return 2;
			}
			if(UpdateFileReader.getFileSize(app_name)==0)
			{
				return 2;
			}
			break;
		}
		// Reaching here means no entry had a matching prefix, which is reported as 2, the same
		// code used for a missing or empty file.
		if (i == app_num)
		{
			return 2;
		}
		return PinPadUpdate(app_name);
	}
}
