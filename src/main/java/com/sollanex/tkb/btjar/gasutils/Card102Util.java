/*
 * Drives a card through bThHelper by sending frames with sendApdu, each frame being a byte array
 * turned into a string by ByteUtil.hexToStr. Every public method except readLoginCard(byte, int)
 * follows the same path: check the connection, send reset102, send 0x13 followed by the
 * security-area password, send the read or write frames, then call unReset. readLoginCard(byte,
 * int) sends reset102 and then one empty frame. The private helpers verifyKey, writeData and
 * writeData_qinchuan hold the password and data steps that follow that opening, and they rely on
 * the caller having sent the reset and security frames first.
 */
package com.sollanex.tkb.btjar.gasutils;

import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.utils.ByteUtil;
import com.sollanex.tkb.btjar.utils.CardErrorUtil;

import java.nio.ByteBuffer;

public class Card102Util extends BaseCardUtil {
	
	protected Card102Util(){
	}
	
	/**
	 * Sends the password as one frame, copied onto an empty array by bytePlus. A null or empty
	 * password sends nothing and raises no error, and the reply of sendApdu is not read.
	 */
	private void verifyKey(byte keyType, byte[] password) throws CardException {
		// Throws 9998 only when a helper exists and reports that it is not connected.
		if(bThHelper != null && !bThHelper.isConnected()){
			throw new CardException("9998", CardErrorUtil.getErrorMsg("9998"));
		}
		if (password != null && password.length > 0) {
			byte[] ptmp = new byte[]{};
			byte[] ptmp2 = ByteUtil.bytePlus(ptmp, password);
			if (ptmp2 != null) {
				bThHelper.sendApdu(ByteUtil.hexToStr(ptmp2), waitTime, false);
			}
		}
	}
	
	/**
	 * Sends the password frame and then the data frame, but only when the password is non-empty
	 * and the address is above zero. Because byte is signed, only addresses 1 to 127 pass, so 0 or
	 * 0x80 and up skip the whole write without an error.
	 */
	private void writeData(byte keyType, byte[] password, byte address, byte[] data) throws CardException {
		if(bThHelper != null && !bThHelper.isConnected()){
			throw new CardException("9998", CardErrorUtil.getErrorMsg("9998"));
		}
		if (password != null && password.length > 0 && address > 0) {
			byte[] ptmp = new byte[]{};
			byte[] ptmp2 = ByteUtil.bytePlus(ptmp, password);
			if (ptmp2 != null) {
				bThHelper.sendApdu(ByteUtil.hexToStr(ptmp2), waitTime, false);
				// Empty or null data is rejected with 1014 only after the password frame has
				// already gone out.
				if (data != null && data.length > 0) {
					byte[] dtmp = new byte[]{};
					byte[] dtmp2 = ByteUtil.bytePlus(dtmp, data);
					if (dtmp2 != null) {
						bThHelper.sendApdu(ByteUtil.hexToStr(dtmp2), waitTime, false);
					}
				}else{
					throw new CardException("1014", CardErrorUtil.getErrorMsg("1014"));
				}
			}
		}
	}
	//写数据步骤，不做重复验证 适用启川系统
	private void writeData_qinchuan(byte address, byte[] data) throws CardException {
		// Does the same data step as writeData but sends no password frame. The address > 0 test
		// (1 to 127 as a signed byte) still gates it, and empty data throws 1014.
		if(bThHelper != null && !bThHelper.isConnected()){
			throw new CardException("9998", CardErrorUtil.getErrorMsg("9998"));
		}
		if ( address > 0) {
			
				if (data != null && data.length > 0) {
					byte[] dtmp = new byte[]{};
					byte[] dtmp2 = ByteUtil.bytePlus(dtmp, data);
					if (dtmp2 != null) {
						bThHelper.sendApdu(ByteUtil.hexToStr(dtmp2), waitTime, false);
					}
				}else{
					throw new CardException("1014", CardErrorUtil.getErrorMsg("1014"));
				}
			
		}
	}
	
	
	
	
	
	/**
	 * 读登录卡
	 * @param address 开始地址
	 * @param length 长度
	 * @return
	 * 返回为16进制字符串
	 * @throws CardException
	 */
	public String readLoginCard(byte address, int length) throws CardException {
		if(bThHelper != null && !bThHelper.isConnected()){
			throw new CardException("9998", CardErrorUtil.getErrorMsg("9998"));
		}
		// Returns the reply to an empty frame sent right after reset102. Unlike the three-argument
		// overload, no security frame is sent and unReset is not called.
		bThHelper.sendApdu(ByteUtil.hexToStr(reset102), waitTime, false);
		byte[] aptmp = new byte[]{};
		return bThHelper.sendApdu(ByteUtil.hexToStr(aptmp), waitTime, false);
	}
	
	
	/**
	 * 修改用户区密码
	 * @param oldPassword 旧用户密码
	 * @param newPassword 新用户密码
	 * @throws CardException
	 */
	public void updataUserKey(byte[] oldPassword, byte[] newPassword) throws CardException {
    	
		if(bThHelper != null && !bThHelper.isConnected()){
			throw new CardException("9998", CardErrorUtil.getErrorMsg("9998"));
		}
		// Only the old password is checked. It must be non-empty, or 1015 is thrown before any
		// frame is sent.
		if (oldPassword == null || oldPassword.length <= 0) {
			throw new CardException("1015", CardErrorUtil.getErrorMsg("1015"));
		}
		
		bThHelper.sendApdu(ByteUtil.hexToStr(reset102), waitTime, false);
		
		// The first frame is 0x13 followed by the old password; a 3-byte password gives a 4-byte
		// buffer, and array() sends all of it.
		ByteBuffer bb = ByteBuffer.allocate(oldPassword.length + 1);
		bb.put((byte)0x13);
		bb.put(oldPassword);
		
		bThHelper.sendApdu(ByteUtil.hexToStr(bb.array()), waitTime, false);
		
		// The second frame is 0x14 followed by the new password, sent in the same session right
		// after the old one.
		ByteBuffer bb_n = ByteBuffer.allocate(newPassword.length + 1);
		bb_n.put((byte)0x14);
		bb_n.put(newPassword);
		
		bThHelper.sendApdu(ByteUtil.hexToStr(bb_n.array()), waitTime, false);
		
		// unReset is reached only if every send above completed without throwing.
		unReset();
	}
	
	/**
	 * 写普通卡
	 * @param oldPassword 安全区密码
	 * @param dKeyType 加注卡验证密码类型
	 * @param dPassword 加注卡验证密码
	 * @param dAddress 加注卡写的地址
	 * @param dData 加注卡写入的数据
	 * @param pKeyType 气量卡验证密码类型
	 * @param pPassword 气量卡验证密码
	 * @param pAddress 气量卡写的地址
	 * @param pData 气量卡写入的数据
	 * @throws CardException
	 */
	public void writeLogicCard(byte[] oldPassword, byte dKeyType, byte[] dPassword, byte dAddress, byte[] dData
			, byte pKeyType, byte[] pPassword, byte pAddress, byte[] pData) throws CardException {
		if(bThHelper != null && !bThHelper.isConnected()){
			throw new CardException("9998", CardErrorUtil.getErrorMsg("9998"));
		}
		if (oldPassword == null || oldPassword.length <= 0) {
			throw new CardException("1015", CardErrorUtil.getErrorMsg("1015"));
		}
		bThHelper.sendApdu(ByteUtil.hexToStr(reset102), waitTime, false);
		// Builds the same 0x13-plus-password frame as updataUserKey, using System.arraycopy. For
		// the password {0x12,0x34,0x56}, the frame is {0x13,0x12,0x34,0x56}.
		byte[] atmp = new byte[oldPassword.length + 1];
		atmp[0] = (byte) 0x13;
		System.arraycopy(oldPassword, 0, atmp, 1, oldPassword.length);
		bThHelper.sendApdu(ByteUtil.hexToStr(atmp), waitTime, false);		
		
		// Both writes run in the one session opened above. If the first throws 1014, the second
		// write and unReset are skipped.
		writeData(dKeyType, dPassword, dAddress, dData);
		writeData(pKeyType, pPassword, pAddress, pData);
		
		unReset();
	}
	
	/**
	 * 写普通卡 适用启川系统
	 * @param oldPassword 安全区密码
	 * @param dKeyType 加注卡验证密码类型
	 * @param dPassword 加注卡验证密码
	 * @param dAddress 加注卡写的地址
	 * @param dData 加注卡写入的数据
	 * @param pKeyType 气量卡验证密码类型
	 * @param pPassword 气量卡验证密码
	 * @param pAddress 气量卡写的地址
	 * @param pData 气量卡写入的数据
	 * @throws CardException
	 */
	
	public void writeLogicCard_qinchuan(byte[] oldPassword, byte dKeyType, byte[] dPassword, byte dAddress, byte[] dData
			, byte pKeyType, byte[] pPassword, byte pAddress, byte[] pData) throws CardException {
		if(bThHelper != null && !bThHelper.isConnected()){
			throw new CardException("9998", CardErrorUtil.getErrorMsg("9998"));
		}
		if (oldPassword == null || oldPassword.length <= 0) {
			throw new CardException("1015", CardErrorUtil.getErrorMsg("1015"));
		}
		bThHelper.sendApdu(ByteUtil.hexToStr(reset102), waitTime, false);
		byte[] atmp = new byte[oldPassword.length + 1];
		atmp[0] = (byte) 0x13;
		System.arraycopy(oldPassword, 0, atmp, 1, oldPassword.length);
		bThHelper.sendApdu(ByteUtil.hexToStr(atmp), waitTime, false);		
		
		//验证密码
		verifyKey(dKeyType, dPassword);
		// Both passwords are sent before any data is written.
		verifyKey(pKeyType, pPassword);
		
		//重新上电
		bThHelper.sendApdu(ByteUtil.hexToStr(reset102), waitTime, false);
		// The reset and the same atmp security frame are sent a second time, so the data writes
		// follow a fresh opening of the card rather than the verification frames.
		bThHelper.sendApdu(ByteUtil.hexToStr(atmp), waitTime, false);	
		
		//写入数据步骤
		writeData_qinchuan(dAddress, dData);
		
		// These writes send no password frames, because both passwords went out before the second
		// reset.
		writeData_qinchuan(pAddress, pData);
		
		unReset();
	}
	
	/**
	 * 读登录卡
	 * @param oldPassword 安全区密码
	 * @param keyType 密码类型
	 * @param length 长度
	 * @return
	 * 返回为16进制字符串
	 * @throws CardException 
	 */
	public String readLoginCard(byte[] oldPassword, byte keyType, int length) throws CardException {
		if(bThHelper != null && !bThHelper.isConnected()){
			throw new CardException("9998", CardErrorUtil.getErrorMsg("9998"));
		}
		if (oldPassword == null || oldPassword.length <= 0) {
			throw new CardException("1015", CardErrorUtil.getErrorMsg("1015"));
		}
		bThHelper.sendApdu(ByteUtil.hexToStr(reset102), waitTime, false);
		byte[] atmp = new byte[oldPassword.length + 1];
		atmp[0] = (byte) 0x13;
		System.arraycopy(oldPassword, 0, atmp, 1, oldPassword.length);
		bThHelper.sendApdu(ByteUtil.hexToStr(atmp), waitTime, false);	
		
		byte[] aptmp = new byte[]{};
		// The reply is kept in dataStr and returned only after unReset, so the card is released
		// before the caller gets the data.
		String dataStr = bThHelper.sendApdu(ByteUtil.hexToStr(aptmp), waitTime, false);
		unReset();
		
		return dataStr;
	}
	
	/**
	 * 写普通卡
	 * @param oldPassword 安全区密码
	 * @param keyType 密码类型
	 * @param password 验证密码
	 * @param address 写的地址
	 * @param data 写入的数据
	 * @throws CardException
	 */
	public void writeLogicCard(byte[] oldPassword, byte keyType,byte[] password, byte address,byte data[]) throws CardException {
		if(bThHelper != null && !bThHelper.isConnected()){
			throw new CardException("9998", CardErrorUtil.getErrorMsg("9998"));
		}
		if (oldPassword == null || oldPassword.length <= 0) {
			throw new CardException("1015", CardErrorUtil.getErrorMsg("1015"));
		}
		bThHelper.sendApdu(ByteUtil.hexToStr(reset102), waitTime, false);
		byte[] atmp = new byte[oldPassword.length + 1];
		atmp[0] = (byte) 0x13;
		System.arraycopy(oldPassword, 0, atmp, 1, oldPassword.length);
		bThHelper.sendApdu(ByteUtil.hexToStr(atmp), waitTime, false);	
		
		// Makes a single write through writeData. The address must be 1 to 127 and the password
		// non-empty, or nothing is written.
		writeData(keyType, password, address, data);
		unReset();
	}
	
	/**
	 * 写逻辑卡
	 * @param oldPassword 安全区密码
	 * @param dAddress 写的地址
	 * @param dData 写入的数据
	 * @throws CardException
	 */
	public void writeLogicCard(byte[] oldPassword, byte dAddress, byte[] dData) throws CardException {
		if(bThHelper != null && !bThHelper.isConnected()){
			throw new CardException("9998", CardErrorUtil.getErrorMsg("9998"));
		}
		if (oldPassword == null || oldPassword.length <= 0) {
			throw new CardException("1015", CardErrorUtil.getErrorMsg("1015"));
		}
		bThHelper.sendApdu(ByteUtil.hexToStr(reset102), waitTime, false);
		byte[] atmp = new byte[oldPassword.length + 1];
		atmp[0] = (byte) 0x13;
		System.arraycopy(oldPassword, 0, atmp, 1, oldPassword.length);
		// Uses a fixed 2000 wait instead of waitTime for both the security frame and the data
		// frame.
		bThHelper.sendApdu(ByteUtil.hexToStr(atmp), 2000, false);		
		
		if (dData != null && dData.length > 0) {
			byte[] dtmp = new byte[]{};
			byte[] dtmp2 = ByteUtil.bytePlus(dtmp, dData);
			if (dtmp2 != null) {
				bThHelper.sendApdu(ByteUtil.hexToStr(dtmp2), 2000, false);
			}
		}else{
			// Empty data throws 1014 after the security frame has been sent, which also skips
			// unReset.
			throw new CardException("1014", CardErrorUtil.getErrorMsg("1014"));
		}
		
		unReset();
	}

}
