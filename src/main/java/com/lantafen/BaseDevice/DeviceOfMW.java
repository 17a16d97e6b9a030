/*
 * Implements IDevices for a card reader driven through the static methods of `card`, which share
 * the handle that InitDevice stores in card.icdev, so InitDevice must run before any other call.
 * Memory-card operations (102, 1608, 24C, 4442) pass that handle straight through, and most of
 * them report true only when the library returns 0. CPU-card commands go through mwSendApdu, which
 * frames each APDU, appends an XOR checksum and fetches any pending response bytes.
 * getCPUCardFactory uses it to work out the card family. Higher-level reads and writes go to three
 * shared CPUCardStream helpers built in getInstance, and a CardException from them is posted to
 * the caller's Handler rather than thrown.
 */
package com.lantafen.BaseDevice;

import android.content.Context;
import android.os.Handler;

import com.lantafen.BasePBOC.CardException;
import com.lantafen.BasePBOC.Hex;
import com.lantafen.utils.UtilsMacroDef;
import com.lantafen.utilsEnum.EnumECode;
import com.selreza.utils.card;

import java.util.Arrays;
import java.util.Hashtable;

public class DeviceOfMW  implements IDevices{

	private static final String TAG = "DeviceMW";
	/**
	 * Static helpers shared by every caller, each built around the single DeviceOfMW instance; CN,
	 * TX and ZR methods below each use only their own helper.
	 */
	private static CPUCardStreamCN mCpuCN;
	private static CPUCardStreamTX mCpuTX;
	private static CPUCardStreamZR mCpuZR;
	/**
	 * Baud rate passed with port 0 to ic_init in InitDevice.
	 */
	private static final int BIT_RATE = 9600;
	
	
	/**
	* <p>判断选择结果</p>
	* @param str 响应码 
	* @return boolean true，成功。false，失败
	*/
	private boolean SelectCardOK(String str)
	{
		// Checks the status word at the end of a hex response: true only when the last four
		// characters are "9000". A null response (a failed exchange in mwSendApdu), an empty
		// string or one shorter than four characters gives false. For example "...9000" gives true
		// and "6A82" gives false.
		if (str == null || str.equals("") || str.length() < 4)
		{
			return false;
		}
		else
		{
			if (str.substring(str.length() - 4).equals("9000")) //SW1SW2=9000
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	
	/**
	 * <p>单例类</p>
	 * @return 实例化设备对象
	 */
	public static final DeviceOfMW getInstance(){
		// If any helper is null, all three are rebuilt together, so they always refer to the same
		// instance.
		if(mCpuCN == null || mCpuTX == null || mCpuZR == null){
			mCpuCN = new CPUCardStreamCN(DeviceObjectUtil.INSTANCE);
			mCpuTX = new CPUCardStreamTX(DeviceObjectUtil.INSTANCE);
			mCpuZR = new CPUCardStreamZR(DeviceObjectUtil.INSTANCE);
		}
		// The holder class is initialised by the JVM on first access, so the instance is created
		// once and lazily, without explicit locking.
		return DeviceObjectUtil.INSTANCE;
	}

	/**
	 * Frame layout: 0x00, 0x40, the APDU length, the APDU bytes, then an XOR of all preceding
	 * bytes. For "00A4000002DF01" (7 bytes) the frame is 00 40 07, then the 7 bytes, then the
	 * checksum at index 10, for 11 bytes sent. The reply holds the payload length at index 2 and
	 * the payload from index 3 on. The result is that payload as hex, including the status word,
	 * or null if an exchange fails.
	 */
	private String mwSendApdu(String apdu, int delay, boolean bWaitForRev)
	{
		byte[] iCDev = new byte[300];// 发送缓冲区
		byte[] iCRecv = new byte[300];// 接收缓冲区
		// Two hex characters per byte, so the APDU string must have even length.
		int dataLen = apdu.length() / 2;// 指令字节数
		byte[] outBuf = Hex.toByteArray(apdu);
		iCDev[0] = 0x00;
		iCDev[1] = 0x40;
		iCDev[2] = (byte) dataLen;
		for (byte i = 0; i < dataLen; i++)
		{
			iCDev[i + 3] = outBuf[i];
		}
		dataLen = (byte) (dataLen + 3);
		// 异或校验
		for (byte i = 0; i < dataLen; i++)
		{
			// The checksum builds up in place at iCDev[dataLen], which starts at zero because the
			// buffer is newly allocated.
			iCDev[dataLen] ^= iCDev[i];
		}
		if (card.cpu_protocol(card.icdev, (short) (dataLen + 1), iCDev,
				iCRecv) != 0)
		{
			return null;
		}
		outBuf = new byte[300];
		// The mask reads the length byte as unsigned, so replies of 128 to 255 bytes do not become
		// negative.
		dataLen = iCRecv[2] & 0xFF;
		for (int i = 0; i < dataLen; i++)
		{
			outBuf[i] = iCRecv[i + 3];
		}
		// The status word is the last two payload bytes. For a 2-byte payload 61 1C, retCode is
		// 0x611C.
		int hightByte = dataLen - 2;
		int retCode = ((iCRecv[hightByte + 3] & 0xFF) << 8)
				+ (iCRecv[hightByte + 4] & 0xFF);
		// SW1=61时发送取响应指令
		if ((retCode & 0x0000ff00) == 0x00006100)
		{
			// Builds GET RESPONSE (00 C0 00 00 Le) in the same frame format, taking Le from SW2;
			// in the example above Le is 0x1C.
			iCDev[0] = 0x00;
			iCDev[1] = 0x40;
			iCDev[2] = 0x05;
			iCDev[3] = 0x00;
			iCDev[4] = (byte) 0xC0;
			iCDev[5] = 0x00;
			iCDev[6] = 0x00;
			iCDev[7] = (byte) (retCode & 0x000000ff);
			// The checksum slot is cleared first because iCDev still holds the earlier frame.
			iCDev[8] = 0x00;
			for (byte i = 0; i < 8; i++)
			{
				iCDev[8] ^= iCDev[i];
			}
			if (card.cpu_protocol(card.icdev, (short) 9, iCDev,
					iCRecv) != 0)
			{
				return null;
			}
			// The second reply replaces the first, so only its payload and status word are
			// returned.
			dataLen = iCRecv[2] & 0xFF;
			for (int i = 0; i < dataLen; i++)
			{
				outBuf[i] = iCRecv[i + 3];
			}
		}
		return Hex.bytesToHexString(outBuf, dataLen);
	}
	/**
	 * Like the other helper wrappers below, this one turns a CardException into a message posted
	 * to mHandler. The caller then receives the default value, here null.
	 */
	@Override
	public Hashtable<String, String> CNJEReadCardInfo(Handler mHandler) {
		Hashtable<String, String> mRetData = null;
		try{
			mRetData = mCpuCN.cnjeReadCardInfo();
		}catch(CardException e){
			EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		return mRetData;
	}

	@Override
	public boolean CNJEWriteCardInfo(Handler mHandler, int flag, String name,
			String sfzh, String address, String use, String phone) {
		boolean res = false;
		try{
			mCpuCN.cnjeWriteCardInfo(flag, name, sfzh, address, use, phone);
			res = true;
		}catch(CardException e){
			EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		return res;
	}

	@Override
	public Hashtable<String, String> CNQLReadCardInfo(Handler mHandler) {
		Hashtable<String, String> mRet = null;
		try{
			mRet = mCpuCN.cnqlReadCardInfo();
		}catch(CardException e){
			EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		return mRet;
	}

	@Override
	public boolean CNQLWriteCardInfo(Handler mHandler, String name,
			String phone, String sfzh) {
		boolean res = false;
		try{
			mCpuCN.cnqlWriteCardInfo(name, phone, sfzh);
			res = true;
		}catch(CardException e){
			EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		return res;
	}

	@Override
	public boolean CardTesting() {
		int[] lenStr = new int[10];
		// True only when get_status succeeds and reports a nonzero first value.
		int ret = card.get_status(card.icdev, lenStr);
		if (ret == 0 && lenStr[0] != 0x00)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean CheckCard102() {
		int ret = card.chk_102(card.icdev);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean CheckCard1608() {
		int ret = card.chk_1608(card.icdev);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean CheckCard24() {
		// Both checks always run, and a pass on either 24C02 or 24C01A counts as a 24-series card.
		int ret = card.chk_24c02(card.icdev);
		int ret2 = card.chk_24c01a(card.icdev);
		if (ret == 0 || ret2== 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean CheckCard442() {
		int ret = card.chk_4442(card.icdev);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean CheckCardCPU() {
		byte[] buffer = new byte[300];
		// A successful reset is taken as proof of a CPU card; the reset answer in buffer is
		// discarded.
		int ret = card.cpu_reset(card.icdev, buffer);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public void CloseDevice() {
		card.ic_exit(card.icdev);
	}

	@Override
	public boolean EarseEzData(int sector, int startBlock, int BlockNums) {
		int ret = card.ser_102(card.icdev, sector, startBlock, BlockNums);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	 
	
	@Override
	public boolean Get1608ConfigZoneData(int offset, int length, byte[] outData) {
		int ret = card.srdconfig_1608(card.icdev, offset, length, outData);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public int GetBalance(Handler mHandler) {
		int res = 0;
		try
		{
			// Integer division by 100 drops the remainder, so 12345 becomes 123. On failure 0 is
			// returned, the same value as a zero balance.
			res = mCpuZR.getBalance() / 100;
		}
		catch (CardException e)
		{
		    EnumECode.postMessageToWnd(mHandler, EnumECode.ECHG_CPU_WRITE_CORRECT_ERR);
		}
		return res;
	}

	@Override
	public boolean GetCDNAndRandom(Handler mHandler, String[] outData) {
		boolean res = false;
		try
		{
			// The caller must supply an array of at least one element; the value is returned
			// through outData[0].
			outData[0] = mCpuZR.getCDNAndRandom();
			res = true;
		}
		catch (CardException e)
		{
		    EnumECode.postMessageToWnd(mHandler, EnumECode.EISS_CPU_CSN);
		}
		return res;
	}

	@Override
	public boolean GetEzKey(int startBlock, int BlockNums, byte[] outData) {
		int ret = card.resc_102(card.icdev, startBlock, BlockNums, outData);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public String GetPayRandom(Handler mHandler) {
		String res = "";
		try
		{
			res = mCpuZR.getPayRandom();
		}
		catch (CardException e)
		{
		    EnumECode.postMessageToWnd(mHandler, EnumECode.ECHG_CPU_WRITE_CORRECT_ERR);
		}
		return res;
	}

	@Override
	public String GetTerminalID() {
		// Fixed value of twelve zero characters; GetTerminalIDEx returns the same value.
		return "000000000000";
	}

	@Override
	public String GetTerminalIDEx() {
		return "000000000000";
	}

	@Override
	public boolean InitDevice(Context context) {
		// The handle is stored in the shared card.icdev used by every other call. A negative value
		// means the reader did not open.
		card.icdev = card.ic_init(0, BIT_RATE);
		if (card.icdev < 0)
			return false;
		return true;
	}

	@Override
	public String InitWriteCPUCardGas(Handler mHandler, int Money, String Store) {
		int payMoney = Money;
		String res = null;
		try
		{
			res = mCpuZR.InitWriteCPUCardGas(payMoney, Store);
		}
		catch (CardException e)
		{
		    EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		return res;
	}

	@Override
	public String ReadCPU0AFile(Handler mHandler, int startRecord, int startByte) {
		String res = "";
		try
		{
			res = mCpuZR.Read0AFile(startRecord, startByte);
		}
		catch (CardException e)
		{
		    EnumECode.postMessageToWnd(mHandler, EnumECode.ECHG_CPU_READ_OA_ERR);
		}
		return res;
	}

	

	@Override
	public Hashtable<String, String> ReadCPUCardInfo(Handler mHandler) {
		Hashtable<String, String> res = null;
		try
		{
			res = mCpuZR.ReadCPUCardInfo();
		}
		catch (CardException e)
		{
		    EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		return res;
	}

	@Override
	public boolean ReadCounter(byte[] outData) {
		// outData[0] receives the low byte of the counter even when rsct_4442 fails, so check the
		// return value before using it.
		int buffer[] = new int[1];
		int ret = card.rsct_4442(card.icdev, buffer);
		outData[0] = (byte) buffer[0];
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean ReadDataOf102Card(int sector, int startAddress, int length,
			byte[] OutData) {
		int ret = card.srd_102(card.icdev, sector, startAddress, length, OutData);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean ReadDataOf1608Card(int sector, int startBlock,
			int startAddress, byte[] OutData) {
		int ret = card.srd_1608(card.icdev, sector, startBlock, startAddress, OutData);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean ReadDataOf24Card(int startAddress, int length, byte[] OutData) {
		int ret = card.srd_24c01a(card.icdev, startAddress, length, OutData);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean ReadDataOf442Card(int startAddress, int length, byte[] OutData) {
		int ret = card.srd_4442(card.icdev, startAddress, length, OutData);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public String ResetCPUCard(Handler mHandler) {
		String res = "";
		byte[] tmpData = new byte[300];
		// The buffer is pre-filled with 0xFF so the end of the reset answer can be found by
		// scanning for the fill.
		Arrays.fill(tmpData, (byte)0xff);
		int ret = card.cpu_reset(card.icdev, tmpData);
		if (ret == 0)
		{
			// 以连续三个0xFF作为复位应答数据的结尾
			int i = 0;
			int len;
			// Stops at the first index where three bytes in a row are 0xFF (-1 as a signed byte),
			// or at 199 after 200 steps. A 4-byte answer 3B 02 14 50 followed by the fill gives
			// len 4. A run of three 0xFF inside the answer would also end the scan there.
			for (len = 0; i < 200 && (tmpData[len] != -1 || tmpData[len + 1] != -1
					|| tmpData[len + 2] != -1); len = i, i++)
			{
			}
			// An empty string is returned when the reset fails.
			res = Hex.bytesToHexString(tmpData, len);

		}
		return res;
	}

	@Override
	public String SendApdu(String apdu, int delay, boolean bWaitForRev) {
		// Delegates directly; the result carries the status word, or is null if an exchange fails.
		return mwSendApdu(apdu,delay,bWaitForRev);
	}

	@Override
	public Hashtable<String, String> TXJEReadCardInfo(Handler mHandler) {
		Hashtable<String, String> res = null;
		try
		{
			res = mCpuTX.txjeReadCardInfo();
		}
		catch (CardException e)
		{
		    EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		return res;
	}

	@Override
	public boolean TXJEWriteCardInfo(Handler mHandler, int fund, String name,
			String sfzh, String address, String xzbh, String idc) {
		boolean res = false;
		try
		{
			mCpuTX.txjeWriteCardInfo(fund, name, sfzh, address, xzbh, idc);
			res = true;
		}
		catch (CardException e)
		{
		    EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		return res;
	}

	@Override
	public Hashtable<String, String> TXQLReadCardInfo(Handler mHandler) {
		Hashtable<String, String> res = null;
		try
		{
			res = mCpuTX.txqlReadCardInfo();
		}
		catch (CardException e)
		{
		    EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		return res;
	}

	@Override
	public boolean TXQLWriteCardInfo(Handler mHandler, int fund, String name,
			String sfzh, String address, String xzbh, String idc) {
		boolean res = false;
		try
		{
			mCpuTX.txqlWriteCardInfo(fund, name, sfzh, address, xzbh, idc);
			res = true;
		}
		catch (CardException e)
		{
		    EnumECode.postMessageToWnd(mHandler, EnumECode.setUNDDesc(e.getMessage()));
		}
		return res;
	}

	@Override
	public boolean Update102UserKey(int sector, byte[] newKey) {
		int ret = card.wsc_102(card.icdev, sector, newKey);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean UpdatePSW(int PSkeyType, byte[] SafeCodeData) {
		int ret = card.wsc_4442(card.icdev, PSkeyType, SafeCodeData);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	
	@Override
	public boolean Verify102EzKey(int SecKeyType, int SecAreaID,byte[] SecKey) {

		int ret = card.cesc_102(card.icdev, SecKeyType, SecAreaID,SecKey);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean Verify102UserKey(int sector, byte[] Key) {
		int ret = card.csc_102(card.icdev, sector, Key);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean Verify1608ReadKey(int sector, int MibareaID,byte[] ReadKeyData) {
		// The constant 1 passed here, against 0 in Verify1608WriteKey, is the only thing that
		// separates the read-key check from the write-key check.
		int ret = card.csc_1608(card.icdev, sector, MibareaID, 1,
				ReadKeyData);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean Verify1608WriteKey(int sector, int MibareaID,byte[] WriteKeyData) {
		int ret = card.csc_1608(card.icdev, sector, MibareaID, 0,
				WriteKeyData);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public boolean VerifyPSW(int PSkeyType, byte[] SafeCodeData) {
		int ret = card.csc_4442(card.icdev, PSkeyType, SafeCodeData);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean WriteCPU0AFile(Handler mHandler, int startRecord, String inData,
			String TAC) {
		boolean res = false;
		try
		{
			mCpuZR.Write0AFile(startRecord, inData, TAC);
			res = true;
		}
		catch (CardException e)
		{
		    EnumECode.postMessageToWnd(mHandler, EnumECode.EISS_CPU_WRITE0A);
		}
		return res;
	}

	@Override
	public int WriteCPUCardGas(Handler mHandler, String random, String pay,
			String randomKey) {
		int res = 0;
		try
		{
			res = mCpuZR.WriteCPUCardGas(random, pay, randomKey);
		}
		catch (CardException e)
		{
		    EnumECode.postMessageToWnd(mHandler, EnumECode.ECHG_CPU_WRITE_EXCEPTION);
		    // 999 marks a CardException, so callers can tell it apart from a normal helper result.
		    res = 999;
		}
		return res;
	}

	@Override
	public boolean WriteCPUCommonFile(Handler mHandler, int SFI, String inData,
			String MAC) {
		boolean res = false;
		try
		{
			mCpuZR.WriteCommonFile(SFI, inData, MAC);
			res = true;
		}
		catch (CardException e)
		{
		    EnumECode.postMessageToWnd(mHandler, EnumECode.EISS_CPU_NOTWRITE15);
		}
		return res;
	}

	@Override
	public boolean WriteDataOf102Card(int sector, int startAddress, int length,
			byte[] inData) {
		int ret = card.swr_102(card.icdev, sector, startAddress, length, inData);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean WriteDataOf1608Card(int sector, int block, int startAddress,
			byte[] idata) {
		int ret = card.swr_1608(card.icdev, sector, block, startAddress, idata);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean WriteDataOf24Card(int startAddress, int length, byte[] inData) {
		int ret = card.swr_24c01a(card.icdev, startAddress, length, inData);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean WriteDataOf442Card(int startAddress, int length, byte[] inData) {
		int ret = card.swr_4442(card.icdev, startAddress, length, inData);
		if (ret == 0)
		{
			return true;
		}
		return false;
	}


	/**
	 * The private constructor keeps DeviceObjectUtil.INSTANCE as the only instance.
	 */
	private DeviceOfMW() {}
	private static class DeviceObjectUtil {
		private final static DeviceOfMW INSTANCE = new DeviceOfMW();
	}

	/**
	 * Order matters: the first select whose reply ends in 9000 decides the family, so a card that
	 * accepts several of these selects is reported as the earliest match. Each select that fails
	 * still costs a full exchange with the reader.
	 */
	@Override
	public int getCPUCardFactory() {
		// 依次选择各类卡的应用目录，返回首个选择成功的卡类型编号
		if (SelectCardOK(this.mwSendApdu("00A4000002DF01", 3000,false)))
			return UtilsMacroDef.FACTORY_ZR;
		if (SelectCardOK(this.mwSendApdu("00A40000023F02", 3000,false)))
			return UtilsMacroDef.FACTORY_CN_QL;
		if (SelectCardOK(this.mwSendApdu("00A40000023F01", 3000,false)))
			return UtilsMacroDef.FACTORY_CN_JE;
		// P1=04 selects by DF name in ISO 7816-4, here a 16-byte name, unlike the file-identifier
		// selects above.
		if (SelectCardOK(this.mwSendApdu("00A4040010424A47415347464350554B414249414F", 3000,false)))
			return UtilsMacroDef.FACTORY_TX;
		return UtilsMacroDef.FACTORY_UNKNOWN;
	}
		
	
}
