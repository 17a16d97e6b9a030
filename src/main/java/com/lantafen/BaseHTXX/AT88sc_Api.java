/*
 * Wraps one shared At88scXX handle from PosManager for AT88SC102 and AT88SC1608 memory cards. The
 * 102 data calls turn a zone number and offset into a card address by adding a per-zone base. Most
 * methods map a driver result of 1 to 0 and return other codes unchanged. The 1608 read and write
 * calls select the user area before the data command, and powerOn_Api recreates the handle when it
 * is null.
 */
package com.lantafen.BaseHTXX;

import cn.com.lornelix.At88scXX;
import cn.com.lornelix.PosManager;

import com.melmerio.utils.ByteUtils;

public class AT88sc_Api{
	
	private static At88scXX at88scXX = PosManager.create().at88scXX();
	private static final String TAG = "AT88scApi";
	
	/**
	 * Zone bases for the AT88SC102 application areas: zone 0 starts at 0x00, zone 1 at 0x16 and
	 * zone 2 at 0x5C.
	 */
	private static final int CARD102_ZONE_ZERO = 0x00;
	private static final int CARD102_ZONE_ONE = 0x01;
	private static final int CARD102_ZONE_TWO = 0x02;
	private static final int CARD102_OFFSET_ZERO = 0x00;
	private static final int CARD102_OFFSET_ONE = 0x16;
	private static final int CARD102_OFFSET_TWO = 0x5C;
	/**
	 * Methods return its negation, -0xF1 (-241), for a null buffer or an unknown key type.
	 */
	private static final int EPARAM = 0xf1;
	
	
	/**
	 * Fills len bytes with 0xFF and writes them at the zone address, e.g. zone 2, offset 3, len 4
	 * writes four 0xFF bytes at 0x5F; a zone other than 0, 1 or 2 leaves the address at 0 whatever
	 * the offset.
	 */
	public static int EarseEzData_Api( int zone, int offset, int len){
		 
		byte[] pucData = new byte[len];
		 
		int ret = 0, addr = 0;
		
		ByteUtils.memset(pucData, 255, len);
		
		if(zone==CARD102_ZONE_ZERO){
			addr = CARD102_OFFSET_ZERO + offset;
		}
		else if(zone==CARD102_ZONE_ONE){
			addr = CARD102_OFFSET_ONE + offset;
		}else if(zone==CARD102_ZONE_TWO){
			addr = CARD102_OFFSET_TWO + offset;
		}
		
		ret = at88scXX.icc102WriteData( addr, pucData, len);
		return  ret==1?0:ret;
				
	}
	
	/**
	 * Reads with command 0xB5 from start into a temporary buffer of Len bytes, then copies the
	 * returned count into dbuf and returns it; a negative driver result is returned as is.
	 */
	public static int Get1608ConfigZoneData(int start, int Len,byte[] dbuf)
	{

		if(dbuf== null) 
			
			return (-EPARAM);
		byte[] tmp = new byte[Len];
		int rcv = at88scXX.icc1608Read((byte) 0xB5, (byte) start,tmp);
		if (rcv < 0)
			return rcv;

		// Clamps the copy so a short dbuf is not overrun, e.g. 16 bytes read into a 10-byte dbuf
		// copies and returns 10.
		if(dbuf.length < rcv)
			rcv = dbuf.length;
		
		ByteUtils.memcpy(dbuf,tmp,rcv);
		return rcv;
		
	}

	
	public static int GetEzKey_Api( int type, int len, byte[] pBuf){
		 
		int ret = 0;
	    ret = at88scXX.icc102ReadEraseKeyBlock(type, 0, len, pBuf);
		return  ret==1?0:ret;
				
	}
	
	/**
	 * Reads the stored key of the given type (6 bytes for type 1, 4 for type 2) and compares its
	 * first keylen bytes with Keydata; a match returns 0, otherwise the raw read result is
	 * returned.
	 */
	public static int Verify102EzKey_Api(int keytype, int keylen,byte[] Keydata)
	{
		byte[] tmpKey=null;
		if(Keydata == null) 
			
			return (-EPARAM);
		
		
		if(keytype == 1){
			tmpKey = new byte[6];
		}else if(keytype == 2){
			tmpKey = new byte[4];
		}else{
			return (-EPARAM);
		}
		
		int ret = at88scXX.icc102ReadEraseKeyBlock(keytype, 0, tmpKey.length, tmpKey);
		if(ByteUtils.memcmp(tmpKey, Keydata,keylen) != 0)
			return ret;
		else
			return 0;
		
		
	}
	
	public static int icc102CheckCardType_Api( byte[] Manufacturercode){
		 
		int ret = 0;
		ret = at88scXX.icc102CheckCardType(Manufacturercode);
		return  ret==1?0:ret;
				
	}
	
	public static int icc102ReadAppArea_Api( int zone, int offset, int len, byte[] pBuf){
		 
		int ret = 0, addr = 0;
		
		if(zone==CARD102_ZONE_ZERO){
			addr = CARD102_OFFSET_ZERO + offset;
		}
		else if(zone==CARD102_ZONE_ONE){
			addr = CARD102_OFFSET_ONE + offset;
		}else if(zone==CARD102_ZONE_TWO){
			addr = CARD102_OFFSET_TWO + offset;
		}
		
		ret = at88scXX.icc102ReadData( addr, pBuf, len);
		return  ret==1?0:ret;
				
	}
	
	public static int icc102ReadCodeProtectedBlock_Api( int block, int len, byte[] Buffer){
		 
		int ret = 0;
		
		ret = at88scXX.icc102ReadCodeProtectedBlock( block, len, Buffer);
		return  ret==1?0:ret;
				
	}
	
	public static byte[] icc102ReadMfrsLoneCode_Api(){
		 
		byte[] ret = null;
		
		ret = at88scXX.icc102ReadMfrsLoneCode();
		return  ret;
				
	}
	
	public static byte[] icc102ReadMfrsShortCode_Api(){
		 
		byte[] ret = null;
		
		ret = at88scXX.icc102ReadMfrsShortCode();
		return  ret;
				
	}
	
	/**
	 * Returns the driver count unchanged, without the 1-to-0 mapping.
	 */
	public static int icc102ReadPwdErrorCount_Api(){
		 
		int ret = 0;
		
		ret = at88scXX.icc102ReadPwdErrorCount();
		return  ret;
	}
	
	public static byte[] icc102ReadTestBlock_Api(){
		 
		byte[] ret = null;
		
		ret = at88scXX.icc102ReadTestBlock();
		return  ret;
				
	}
	
	public static int icc102UpdatePwd_Api( byte[] pwd){
		 
		int ret = 0;
		
		ret = at88scXX.icc102UpdatePwd( pwd);
		return  ret==1?0:ret;
				
	}
	
	public static int icc102VerifyPwd_Api( byte[] pwd){
		 
		int ret = 0;
		
		ret = at88scXX.icc102VerifyPwd( pwd);
		return  ret==1?0:ret;
				
	}
	
	public static int icc102WriteAppArea_Api( int zone, int offset, int len, byte[] pBuf){
		 
		int ret = 0, addr = 0;
		
		if(zone==CARD102_ZONE_ZERO){
			addr = CARD102_OFFSET_ZERO + offset;
		}
		else if(zone==CARD102_ZONE_ONE){
			addr = CARD102_OFFSET_ONE + offset;
		}else if(zone==CARD102_ZONE_TWO){
			addr = CARD102_OFFSET_TWO + offset;
		}
		
		ret = at88scXX.icc102WriteData( addr, pBuf, len);
		return  ret==1?0:ret;
				
	}
	
	public static int icc102WriteCardMfrsData_Api( byte[] cmfrsData){
		 
		int ret = 0;
		
		ret = at88scXX.icc102WriteCardMfrsData( cmfrsData);
		return  ret==1?0:ret;
				
	}
	
	public static int icc102WriteCodeProtectedBlock_Api( int block, int len, byte[] Buffer){
		 
		int ret = 0;
		
		ret = at88scXX.icc102WriteCodeProtectedBlock( block, len, Buffer);
		return  ret==1?0:ret;
				
	}
	
	public static int icc102WriteTestBlock_Api( byte[] testBlockData){
		 
		int ret = 0;
		
		ret = at88scXX.icc102WriteTestBlock( testBlockData);
		return  ret==1?0:ret;
				
	}
	
	public static int icc1608Certify_Api(){
		 
		int ret = 0;
		
		ret = at88scXX.icc1608Certify();
		return  ret==1?0:ret;
				
	}
	
	public static int icc1608CheckCardType_Api( byte[] pbCardType){
		 
		int ret = 0;
		
		ret = at88scXX.icc1608CheckCardType( pbCardType);
		return  ret==1?0:ret;
				
	}
	
	private static int icc1608ReadAuthority( byte ubIndx, Byte rdata){
		 
		int ret = 0;
		
		ret = at88scXX.icc1608ReadAuthority( ubIndx, rdata);
		return  ret==1?0:ret;
				
	}
	
	/**
	 * Selects the user area, then reads with command 0xB1 at offset; the selection result is
	 * overwritten and the read's raw result is returned.
	 */
	public static int icc1608Read_Api( byte zone, byte offset, byte[] pBuf){
		 
		int ret = 0;
		
		ret = at88scXX.icc1608SelectUserArea(zone);
		ret = at88scXX.icc1608Read((byte)0xB1, offset, pBuf);
		return  ret;
				
	}
	
	public static int icc1608SelectUserArea_Api( byte zone){ 
		 
		int ret = 0;
		
		ret = at88scXX.icc1608SelectUserArea( zone);
		return  ret==1?0:ret;
				
	}
	
	/**
	 * Derives the key number from the authority byte read for userZone before verifying keyBuf
	 * with keyType, e.g. a byte of 0x14 shifts to 0x05 and masks to key 5.
	 */
	public static int icc1608VerifyKey_Api( byte keyType, byte[] keyBuf,byte userZone){
		 
		int ret = 0;
		byte keyNo;
		Byte rdata = new Byte((byte) 0);
		
		at88scXX.icc1608ReadAuthority(userZone, rdata);
		int urdata = rdata.byteValue();
		// key number is held in bits 2..4 of the authority byte
		keyNo = (byte) (((urdata) >>2) & (0x07));
		ret = at88scXX.icc1608VerifyKey( keyType, keyBuf, keyNo);
		return  ret==1?0:ret;
				
	}
	
	/**
	 * Selects the user area, then writes pBuf with command 0xB0 at offset; only the write result
	 * decides the return value.
	 */
	public static int icc1608Write( byte zone, byte offset, byte[] pBuf){
		 
		int ret = 0;
		
		ret = at88scXX.icc1608SelectUserArea(zone);
		ret = at88scXX.icc1608Write((byte) 0xB0, offset, pBuf);
		return  ret==1?0:ret;
				
	}
	
	
	public static int powerDown_Api(){
		 
		int ret = 0;
					
		ret = at88scXX.powerDown();
		return  ret==1?0:ret;
				
	}
	
	public static int powerOn_Api(){
		
		if(at88scXX == null){
			
			at88scXX = PosManager.create().at88scXX();
		}
		int ret = 0;
							
		ret = at88scXX.powerOn();
		return  ret==1?0:ret;
					
	} 
				
	
}
