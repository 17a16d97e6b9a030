/*
 * Works with a card through bThHelper using short frames. CheckCard1608 tells the card type from
 * the reply to reset1608. The read, verify and write methods each build a frame from a leading
 * byte plus one-byte sector, address or length values made by ByteUtil.intToHex. Reads and writes
 * first send 0x1A with the sector, then send the read or write frame on the same connection. Every
 * public method catches CardException, prints it and returns false, so callers get a boolean
 * instead of that exception, and none of these methods calls unReset.
 */
package com.sollanex.tkb.btjar.gasutils;

import android.util.Log;

import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.utils.ByteUtil;

import java.util.ArrayList;
import java.util.List;

public class Card1608Util extends BaseCardUtil {
	
	/**
	 * 检测卡是否是1608卡
	 * @return
	 */
	public boolean CheckCard1608(){
		try {
			if (bThHelper != null && bThHelper.isConnected()) {
				Log.i("", ByteUtil.hexToStr(reset1608));
				String dataStr = bThHelper.sendApdu(ByteUtil.hexToStr(reset1608), waitTime, false);
				Log.i("", dataStr);
				byte[] bytetemp = ByteUtil.hexStr2Byte(dataStr);
				// A reply whose first byte is 0x05 marks a 1608 card. A null, empty or different
				// reply returns false.
				if (bytetemp != null && bytetemp.length >= 1 && bytetemp[0] == 0x05) {
					return true;
				}
			}

		} catch (CardException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 读1608卡配置区数据
	 * @param sector 区号
	 * @param beginAddress 起始地址
	 * @param data 读出的数据
	 * @return
	 */
	public boolean Get1608ConfigZoneData(int sector, int beginAddress, byte[] data){
		try {
			if(bThHelper != null && bThHelper.isConnected()){
				byte[] apduheader = new byte[]{(byte) 0x18,};
				byte[] sectorByte = ByteUtil.intToHex(sector, 1);
				byte[] b1 = ByteUtil.intToHex(beginAddress, 1);
				// The frame is 0x18, then sector and beginAddress as one byte each from intToHex.
				byte[] btemp = ByteUtil.bytePlus(apduheader,sectorByte,b1);
				String dataStr = bThHelper.sendApdu(ByteUtil.hexToStr(btemp), waitTime, false); 
				byte[] bytetemp = ByteUtil.hexStr2Byte(dataStr);
				// The caller's array sets how many bytes are wanted, and the first data.length
				// reply bytes are copied into it. A null or shorter reply returns false and leaves
				// data untouched.
				if(bytetemp == null || bytetemp.length < data.length) return false;
				System.arraycopy(bytetemp, 0, data, 0, data.length);
				return true;
				
			}
		} catch (CardException e) {
			e.printStackTrace();
		}
		
		return false;
		
	}
	
	/**
	 * 读取1608卡的地址
	 * @param sector 区号
	 * @param beginAddress 起始地址
	 * @param readlen 读取长度
	 * @param data 读取到的数据
	 * @return
	 */
	public boolean ReadDataOf1608Card(int sector, int beginAddress, int readlen, byte[] data){
		try {
			if(bThHelper != null && bThHelper.isConnected()){
				byte[] apduheader = new byte[]{(byte) 0x16};
				byte[] b2 = ByteUtil.intToHex(readlen, 1);
				byte[] b1 = ByteUtil.intToHex(beginAddress, 1);
				
				byte[] chapterCmd = new byte[]{0x1A,};
				byte[] sectorByte = ByteUtil.intToHex(sector, 1);
				byte[] btemp_s = ByteUtil.bytePlus(chapterCmd,sectorByte);
				// The sector frame (0x1A plus the sector) goes out first and its reply is ignored.
				// The read frame that follows (0x16, address, readlen) carries no sector.
				bThHelper.sendApdu(ByteUtil.hexToStr(btemp_s), waitTime, false);
				
				byte[] btemp = ByteUtil.bytePlus(apduheader, b1,b2); 
				String dataStr = bThHelper.sendApdu(ByteUtil.hexToStr(btemp), waitTime, false);
				byte[] bytetemp = ByteUtil.hexStr2Byte(dataStr);
				// Only data.length bytes are copied, so extra reply bytes beyond the array are
				// dropped.
				if(bytetemp == null || bytetemp.length < data.length) return false;
				System.arraycopy(bytetemp, 0, data, 0, data.length);
				return true;
			}
		} catch (CardException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	/**
	 * 验证1608读密码
	 * @param sector 区号
	 * @param beginAddress 起始地址
	 * @param password 密码
	 * @return
	 */
	public boolean Verify1608ReadKey(int sector, int beginAddress, byte[] password){
		try {
			if(bThHelper != null && bThHelper.isConnected()){
				byte[] b1 = ByteUtil.intToHex(sector, 1);
				byte[] b3 = new byte[]{};
				// The frame is the sector byte followed directly by the password bytes.
				byte[] btemp = ByteUtil.bytePlus(b3,b1,password);
				bThHelper.sendApdu(ByteUtil.hexToStr(btemp), waitTime, false);
				// Returns true once the frame is sent without a CardException; the reply is not
				// examined.
				return true;
			}
		} catch (CardException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 验证1608写密码
	 * @param sector 区号
	 * @param beginAddress 起始地址
	 * @param password 密码
	 * @return
	 */
	public boolean Verify1608WriteKey(int sector, int beginAddress, byte[] password){
		try {
			if(bThHelper != null && bThHelper.isConnected()){
				byte[] b3 = new byte[]{(byte) 0x19, 0x00};
				byte[] b1 = ByteUtil.intToHex(sector, 1);
				// The write-key frame starts with 0x19 0x00, followed by the sector byte and the
				// password. As with the read key, true means only that sendApdu did not throw.
				byte[] btemp = ByteUtil.bytePlus(b3,b1,password);
				bThHelper.sendApdu(ByteUtil.hexToStr(btemp), waitTime, false);
				return true;
			}
		} catch (CardException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 向1608卡写入数据
	 * @param sector 扇区号
	 * @param beginAddress 起始地址
	 * @param writeLen 写入的数据长度
	 * @param data 写入的数据
	 * @return
	 */
	public boolean  WriteDataOf1608Card(int sector,int beginAddress,int writeLen,byte[] data){
		try {
			if(bThHelper != null && bThHelper.isConnected()){
				// Null or empty data returns false before any frame is sent.
				if(data !=null && data.length > 0){
					
					byte[] apduheader = new byte[]{0x17};
					byte[] chapterCmd = new byte[]{0x1A,};
					byte[] sectorByte = ByteUtil.intToHex(sector, 1);
					byte[] btemp_s = ByteUtil.bytePlus(chapterCmd,sectorByte);
					bThHelper.sendApdu(ByteUtil.hexToStr(btemp_s), waitTime, false);
					List<String> list_str = new ArrayList<String>();
					
					// 先补齐到16字节边界，再按16字节分块
					int temp_begin = 0;
				    // For example, with beginAddress 10 and 40 data bytes, the chunks are 6 bytes
				    // (16 - 10), then two 16-byte chunks, then a 2-byte tail. They are written at
				    // addresses 10, 16, 32 and 48.
				    if(beginAddress % 16 > 0){
				    	// Math.min keeps a short array inside the first gap. With beginAddress 10
				    	// and 3 bytes, the result is one 3-byte chunk, temp_begin becomes 3, and
				    	// the later loops add nothing.
				    	int varible = Math.min(16 - beginAddress % 16, data.length);
				    	list_str.add(ByteUtil.hexToStr(data,0,varible));
				    	temp_begin = varible;
				    }
				       
				    for (int i = 0; i < (data.length - temp_begin) / 16; i++) {

				    	list_str.add(ByteUtil.hexToStr(data, temp_begin + i * 16, 16));
				    	

				    }
				       
				    if((data.length - temp_begin) % 16 > 0){
				    	int varible = (data.length - temp_begin) % 16;
				    	list_str.add(ByteUtil.hexToStr(data, data.length - varible, varible));
				    	 	
				    }
				    
				    for (int i = 0; i < list_str.size(); i++) {
				    	
						String w_data = list_str.get(i);
						// Each byte is two hex characters, so halving the string length gives the
						// chunk's byte count. That count is used for both the length byte and the
						// address step.
						int mLen = w_data.length() / 2;
						
						byte[] b_data = ByteUtil.hexStr2Byte(w_data);
						byte[] b1 = ByteUtil.intToHex(beginAddress, 1);
						byte[] b2 = ByteUtil.intToHex(mLen, 1);
						
						byte[] bdata = ByteUtil.bytePlus(apduheader,b1,b2,b_data);
						
						bThHelper.sendApdu(ByteUtil.hexToStr(bdata), waitTime, false);
						beginAddress += mLen;
						
						// Once the running address reaches 255, the loop stops and any later
						// chunks are not sent.
						if(beginAddress >= 255){
							break;
						}
					    	
					}
				
					return true;
				}
			}
		} catch (CardException e) {
			e.printStackTrace();
		}
		
		return false;
	}


}
