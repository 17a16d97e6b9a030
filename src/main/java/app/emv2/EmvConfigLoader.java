/*
 * Turns TLV-encoded terminal application (AID) records and CA public key records into EMV kernel
 * structures and registers each one with the kernel. getInstance creates the singleton and the
 * shared static kernel manager, and it runs the kernel environment init once. Every load method
 * goes through that manager, so getInstance must have run first. writeAids and writeCapks turn the
 * hex strings in EmvConfig into bytes and pass each one to loadAids or loadCapks. loadCapks hands
 * a whole record over to loadSm4Capks when the algorithm byte is 4. The matching PosSettings flag
 * is set only when the kernel returns 0.
 */
package app.emv2;

import app.log.Logger;

import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvSmCapk;

import java.math.BigInteger;

/**
 * Singleton wrapper around the kernel manager. One call to loadAids or loadCapks handles exactly
 * one record, and the kernel receives it in a single Add call.
 */
public class EmvConfigLoader {
    private static EmvConfigLoader instance;
    /**
     * This is static and shared by all callers. It stays null until getInstance has run, and the
     * load methods use it without checking.
     */
    private static PosEmvCoreManager emvManager;

    /**
     * Checks the instance and the manager separately. The first call therefore both creates the
     * object and obtains and initializes the default kernel manager; later calls return the same
     * object.
     */
    public static EmvConfigLoader getInstance(){
        if(instance == null)
        {
            instance = new EmvConfigLoader();
        }

        if(emvManager==null){
            emvManager = PosEmvCoreManager.getDefault();
            // Runs once, right after the manager is obtained and before any parameter is added to
            // the kernel.
            emvManager.EmvEnvInit();
        }

        return instance;
    }

    /**
     *
     * @param inBuf TLV encoded AID parameters
     * @param inLen length of the TLV data
     * @retval= < 0, EMV  AID parameter   load fail
     *
     * @retval=0,EMV  AID   parameter     load success
     *
     */
    public int loadAids(byte[] inBuf , int inLen){
        String strAids = new String(HexUtils.toHexSpaced(inBuf, inLen));
        Logger.logInfo(EmvConfigLoader.class, "AID[" + inLen + "]" + strAids);

       // A single structure collects every tag in the buffer. If a tag appears twice, the later
       // value overwrites the earlier one.
       PosEmvAppList term_app_info = new PosEmvAppList();
        int i=0;
        while(i < inLen)
        {
            Logger.logInfo(EmvConfigLoader.class, "TLVParse start i=" + i);
            // From how it is used, the header gives the tag, the offset of the value in inBuf, and
            // the value length.
            short[] tagInfo = ByteUtils2.parseTlvHeader(inBuf, i);
            Logger.logInfo(EmvConfigLoader.class, "tagInfo.length=" + (tagInfo == null ? -1 : tagInfo.length));
            // Stops the whole load with -1 if the header cannot be parsed or the value would run
            // past the end of the array. Nothing reaches the kernel in that case.
            if(tagInfo == null || tagInfo.length != 3 || inBuf.length < (tagInfo[1]+tagInfo[2])){
                return -1;
            }
            String strLog=HexUtil2.toHex(ByteUtils2.shortToBytes(tagInfo[0]), false);
            Logger.logInfo(EmvConfigLoader.class, "TLVParse tagInfo[0]=" + strLog
                    + " tagInfo[1]=" + tagInfo[1] + " tagInfo[2]=" + tagInfo[2]);
            // Copies the value into its own array so that each case below reads from index 0.
            byte[] buffer = new byte[tagInfo[2]];
            System.arraycopy(inBuf, tagInfo[1], buffer, 0, tagInfo[2]);
            strLog=HexUtil2.toSpacedHex(buffer);
            Logger.logInfo(EmvConfigLoader.class, "TLVParse buffer[" + strLog + "]");

			switch (tagInfo[0]) {
                case (short)0x9F06:
                    // Stores the AID bytes and their length. For example, a 7-byte value gives
                    // AidLen 7.
                    System.arraycopy(buffer, 0, term_app_info.AID, 0, tagInfo[2]);
                    term_app_info.AidLen=(byte)tagInfo[2];
			        break;
                case (short)0x9F08:
                // Both of these tags write into the same Version field, so whichever comes last
                // wins.
                case (short)0x9F09:
                    System.arraycopy(buffer, 0, term_app_info.Version, 0, tagInfo[2]);
                    break;
                case (short)0xDF01:
                    // Only the first byte of the value is used.
                    term_app_info.SelFlag=buffer[0];
                    break;
                case (short)0x9F1B:
                    // Reads the value as a signed big-endian binary number. For example, 00 00 27
                    // 10 gives 10000. A leading byte with its high bit set gives a negative
                    // result.
                    term_app_info.FloorLimit = new BigInteger(buffer).intValue();
                    break;
                case (short)0xDF11:
                    System.arraycopy(buffer, 0, term_app_info.TACDefault, 0, tagInfo[2]);  /** TAC-Default  */
                    break;
                case (short)0xDF12:
                    System.arraycopy(buffer, 0, term_app_info.TACOnline, 0, tagInfo[2]);   /** TAC-Online  */
                    break;
                case (short)0xDF13:
                    System.arraycopy(buffer, 0, term_app_info.TACDenial, 0, tagInfo[2]);    /** TAC-Denial  */
                    break;
                case (short)0xDF14:
                    System.arraycopy(buffer, 0, term_app_info.dDOL, 0, tagInfo[2]);   /** dDOL	 */
                    break;
                case (short)0xDF15:
                    term_app_info.Threshold = new BigInteger(buffer).intValue();
                    break;
                case (short)0xDF16:
                    // The hex digits of the value are read as a decimal number, so byte 0x50 gives
                    // "50" and then 50. The result must fit in a byte, which means 127 or less.
                    term_app_info.MaxTargetPer = Byte.parseByte(HexUtils.toHexString(buffer, 0, tagInfo[2]), 10);
                    break;
                case (short)0xDF17:
                    term_app_info.TargetPer = Byte.parseByte(HexUtils.toHexString(buffer, 0, tagInfo[2]), 10);
                    break;
                case (short)0xDF18:
                    term_app_info.OnlinePinSpt = buffer[0];
                    break;
                case (short)0xDF19:
                    // The presence flag is set before parsing, so it stays at 1 even if parsing
                    // then throws.
                    term_app_info.IfContactlessOfflineTransMoneyLimitExist = 1;
                    // Reads a BCD amount: 00 00 00 01 00 00 gives "000000010000", which is 10000.
                    // Anything above Integer.MAX_VALUE is clamped to it.
                    long tmpOfflineLimit = Long.parseLong(HexUtils.toHexString(buffer, 0, tagInfo[2]), 10);
                    /** values above the int range are clamped */
                    if (tmpOfflineLimit > Integer.MAX_VALUE) {
                        term_app_info.ContactlessOfflineTransMoneyLimit = Integer.MAX_VALUE;
                    } else {
                        term_app_info.ContactlessOfflineTransMoneyLimit = (int) tmpOfflineLimit;
                    }
                    Logger.logInfo(EmvConfigLoader.class, "[0xDF19]" + term_app_info.ContactlessOfflineTransMoneyLimit);
                    break;
                case (short)0xDF20:     /** FF20 term contactless trans limit */
                    // Uses the same BCD reading and clamping to the int range as DF19, but stores
                    // the result in the contactless transaction limit fields.
                    term_app_info.IfContactlessTransMoneyLimitExist = 1;
                    long tmpContactlessLimit = Long.parseLong(HexUtils.toHexString(buffer, 0, tagInfo[2]), 10);
                    if (tmpContactlessLimit > Integer.MAX_VALUE) {
                        term_app_info.ContactlessTransMoneyLimit = Integer.MAX_VALUE;
                    } else {
                        term_app_info.ContactlessTransMoneyLimit = (int) tmpContactlessLimit;
                    }
                    Logger.logInfo(EmvConfigLoader.class, "[0xDF20]" + term_app_info.ContactlessTransMoneyLimit);
                    break;
				case (short)0xDF21:
                    /** only the first 10 digits are used */
                    term_app_info.IfTermDoCvmMoneyLimitExist = 1;
                    // The value must be at least 5 bytes long, giving 10 digits. For example, 00
                    // 00 00 50 00 00 gives "000000500000", the first 10 digits are "0000005000",
                    // and the result is 5000.
                    long tmpCvmLimit = Long.parseLong(HexUtils.toHexString(buffer, 0, tagInfo[2]).substring(0, 10), 10);
                    if (tmpCvmLimit > Integer.MAX_VALUE) {
                        term_app_info.TermDoCvmMoneyLimit = Integer.MAX_VALUE;
                    } else {
                        term_app_info.TermDoCvmMoneyLimit = (int) tmpCvmLimit;
                    }
                    Logger.logInfo(EmvConfigLoader.class , "[0xDF21]"+term_app_info.TermDoCvmMoneyLimit);
                    break;
                case (short)0x9F7B:
                    // The three flags are set to 1 whenever this tag is present, whatever its
                    // value. The amount is then read as BCD and clamped like the other limits.
                    String strECTTLVal = HexUtils.toHexString(buffer, 0, tagInfo[2]);
                    term_app_info.ucECTSIFlg = 1;
                    term_app_info.ucECTSIVal = 1;
                    term_app_info.ucECTTLFlg = 1;
                    long tmpECTTLVal = Long.parseLong(strECTTLVal, 10);
                    if (tmpECTTLVal > Integer.MAX_VALUE) {
                        term_app_info.ulECTTLVal = Integer.MAX_VALUE;
                    } else {
                        term_app_info.ulECTTLVal = (int) tmpECTTLVal;
                    }
                    Logger.logInfo(EmvConfigLoader.class , "[0x9F7B]"+term_app_info.ulECTTLVal);
                    break;
                default:
                    break;
            }
            // The next TLV starts right after this value. The loop ends once the offset reaches
            // inLen.
            i = tagInfo[1] + tagInfo[2];
            Logger.logInfo(EmvConfigLoader.class, "TLVParse end i=" + i);
    }
        Logger.logError(EmvConfigLoader.class , "save aidParam");
        // These four settings are fixed and do not depend on the input, because none of the parsed
        // tags writes them.
        term_app_info.RandTransSel = 1;
        term_app_info.VelocityCheck = 1;
        term_app_info.FloorLimitCheck = 1;
        term_app_info.TermLeastTransLimit = 10000;
        // The flag is set only after the kernel accepts the parameters.
        int ret = emvManager.EmvAddTermSptApp(term_app_info);
        if (ret == 0) {
            // Any single successful add sets the flag, and a later failure never clears it.
            PosSettings.getInstance().setAidInitialized(true);
        }
        return ret;
    }

    /**
     *
     * @param inBuf TLV encoded CAPK parameters
     * @param inLen length of the TLV data
     * @return = 0 SUCCESS
     *
     * @return < 0 err
     */
    public int loadCapks(byte[] inBuf , int inLen){
        String strCapks = new String(HexUtils.toHexSpaced(inBuf, inLen));
        Logger.logInfo(EmvConfigLoader.class, "CAPK[" + inLen + "]" + strCapks);
        // One key structure per call. Its fields are filled from the tags below and then passed to
        // the kernel in one call.
        PosEmvCapk capk = new PosEmvCapk();

        PosEmvCapk aaa = new PosEmvCapk();
        int i = 0;
        while(i < inLen)
        {
            // Uses the same header parse and bounds check as loadAids. A malformed header or an
            // overlong value returns -1 before the kernel is called.
            short[] tagInfo = ByteUtils2.parseTlvHeader(inBuf, i);
            Logger.logInfo(EmvConfigLoader.class, "tagInfo.length=" + (tagInfo == null ? -1 : tagInfo.length));
            if(tagInfo == null || tagInfo.length != 3 || inBuf.length < (tagInfo[1]+tagInfo[2]))
            {
                return -1;
            }

            String strLog = HexUtil2.toHex(ByteUtils2.shortToBytes(tagInfo[0]), false);
            Logger.logInfo(EmvConfigLoader.class, "TLVParse tagInfo[0]=" + strLog
                    + " tagInfo[1]=" + tagInfo[1] + " tagInfo[2]=" + tagInfo[2]);
            byte[] buffer = new byte[tagInfo[2]];
            System.arraycopy(inBuf, tagInfo[1], buffer, 0, tagInfo[2]);
            strLog = HexUtil2.toSpacedHex(buffer);
            Logger.logInfo(EmvConfigLoader.class, "TLVParse buffer[" + strLog + "]");

            switch (tagInfo[0]) {
                case (short) 0x9F06:
                    // The RID is filled from the 9F06 value.
                    System.arraycopy(buffer, 0, capk.RID, 0, tagInfo[2]);/* Registeration ID */
                    break;
                case (short) 0x9F22:
                    capk.KeyID = buffer[0];
                    break;
                case (short) 0xDF07:
                    /* SM algorithm keys are loaded separately */
                    if (buffer[0] == 4) {
                        return loadSm4Capks(inBuf, inLen);
                    }
                    capk.ArithInd = buffer[0];
                    break;
                case (short) 0xDF06:
                    capk.HashInd = buffer[0];
                    break;
                case (short) 0xDF05:
                    // An 8-byte value has its bytes 2 through 7 converted through
                    // BcdCodec.hexToBytes. A 4-byte value has its bytes 1 through 3 copied as they
                    // are. Any other length leaves ExpDate untouched.
                    if (tagInfo[2] == 8) {
                        byte[] tmp = new byte[6];
                        System.arraycopy(buffer, 2, tmp, 0, 6);
                        byte[] expDate = BcdCodec.hexToBytes(tmp, 0, 6, false);
                        System.arraycopy(expDate, 0, capk.ExpDate, 0, expDate.length);
                    } else if (tagInfo[2] == 4) {
                        byte[] tmp = new byte[3];
                        System.arraycopy(buffer, 1, tmp, 0, 3);
                        System.arraycopy(tmp, 0, capk.ExpDate, 0, 3);
                    }
                    break;
                case (short) 0xDF04:
                    // The exponent length comes straight from the TLV length, for example 1 for a
                    // single-byte exponent 03.
                    capk.ExponentLen = tagInfo[2];
                    System.arraycopy(buffer, 0, capk.Exponent, 0, tagInfo[2]);      /* exponent value */
                    break;
                case (short) 0xDF02:
                    // A modulus longer than 248 bytes is refused with -1 before anything is
                    // copied.
                    if (tagInfo[2] > 248) {
                        return -1;
                    }
                    capk.ModulLen = tagInfo[2];
                    System.arraycopy(buffer, 0, capk.Modul, 0, tagInfo[2]);         /* capk value */
                    break;
                case (short) 0xDF03:
                    System.arraycopy(buffer, 0, capk.CheckSum, 0, tagInfo[2]);      /* capk checksum */
                    break;
                default:
                    break;
            }
            i = tagInfo[1] + tagInfo[2];        //get next tag
            Logger.logInfo(EmvConfigLoader.class, "TLVParse end i=" + i);
        }
         // The key is added only after every tag has been parsed, so the order of tags inside the
         // record does not matter.
         int ret = emvManager.EmvAddCapk(capk);
         if (ret == 0) {
             PosSettings.getInstance().setCapkInitialized(true);
         }
         return ret;
    }

    /**
     *
     * @param inBuf TLV encoded SM CAPK parameters
     * @param inLen length of the TLV data
     * @return = 0 SUCCESS
     *
     * @return < 0 err
     */
    public int loadSm4Capks(byte[] inBuf , int inLen){
        String strSm4Capks = new String(HexUtils.toHexSpaced(inBuf, inLen));
        Logger.logInfo(EmvConfigLoader.class, "LoadSm4CAPKParam[" + inLen + "]" + strSm4Capks);
        // Same tag layout as the RSA path, but the key is held as an SM structure that has a point
        // (Px, Py) instead of a modulus.
        PosEmvSmCapk capk = new PosEmvSmCapk();

        PosEmvSmCapk aaa = new PosEmvSmCapk();
        int i = 0;
        while(i < inLen)
        {
            short[] tagInfo = ByteUtils2.parseTlvHeader(inBuf, i);
            Logger.logInfo(EmvConfigLoader.class, "tagInfo.length=" + (tagInfo == null ? -1 : tagInfo.length));
            if(tagInfo == null || tagInfo.length != 3 || inBuf.length < (tagInfo[1]+tagInfo[2]))
            {
                return -1;
            }

            String strLog = HexUtil2.toHex(ByteUtils2.shortToBytes(tagInfo[0]), false);
            Logger.logInfo(EmvConfigLoader.class, "TLVParse tagInfo[0]=" + strLog
                    + " tagInfo[1]=" + tagInfo[1] + " tagInfo[2]=" + tagInfo[2]);
            byte[] buffer = new byte[tagInfo[2]];
            System.arraycopy(inBuf, tagInfo[1], buffer, 0, tagInfo[2]);
            strLog = HexUtil2.toSpacedHex(buffer);
            Logger.logInfo(EmvConfigLoader.class, "TLVParse buffer[" + strLog + "]");

            switch (tagInfo[0]) {
                case (short) 0x9F06:
                    System.arraycopy(buffer, 0, capk.RID, 0, tagInfo[2]);/* Registeration ID */
                    break;
                case (short) 0x9F22:
                    capk.KeyID = buffer[0];
                    break;
                case (short) 0xDF07:
                    // The algorithm byte is stored as it is, with no redirect, so this method
                    // never loops back into loadCapks.
                    capk.ArithInd = buffer[0];
                    break;
                case (short) 0xDF06:
                    capk.HashInd = buffer[0];
                    break;
                case (short) 0xDF05:
                    if (tagInfo[2] == 8) {
                        byte[] tmp = new byte[6];
                        System.arraycopy(buffer, 2, tmp, 0, 6);
                        byte[] expDate = BcdCodec.hexToBytes(tmp, 0, 6, false);
                        System.arraycopy(expDate, 0, capk.ExpDate, 0, expDate.length);
                    } else if (tagInfo[2] == 4) {
                        byte[] tmp = new byte[3];
                        System.arraycopy(buffer, 1, tmp, 0, 3);
                        System.arraycopy(tmp, 0, capk.ExpDate, 0, 3);
                    }
                    break;
                case (short) 0xDF04:
                    capk.ExponentLen = tagInfo[2];
                    System.arraycopy(buffer, 0, capk.Exponent, 0, tagInfo[2]);      /* exponent value */
                    break;
                case (short) 0xDF02:
                    /* public key point: 32 bytes X followed by 32 bytes Y */
                    if (tagInfo[2] != 64) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, capk.Px, 0, 32);
                    System.arraycopy(buffer, 32, capk.Py, 0, 32);
                    break;
                case (short) 0xDF03:
                    System.arraycopy(buffer, 0, capk.checkSum, 0, tagInfo[2]);      /* capk checksum */
                    break;
                default:
                    break;
            }
            i = tagInfo[1] + tagInfo[2];        //get next tag
            Logger.logInfo(EmvConfigLoader.class, "TLVParse end i=" + i);
        }

        // As on the RSA path, the flag is set only after the kernel accepts the key.
        int ret = emvManager.EmvAddSmCapk(capk);
        if (ret == 0) {
            // Sets the same CAPK flag as the RSA path, so the flag does not show which kind of key
            // was loaded.
            PosSettings.getInstance().setCapkInitialized(true);
        }
        return ret;
        }

    //载入参数
    public void  writeAids()
    {
        String aid;
        Logger.logInfo(EmvConfigLoader.class , "writeAid() >> ");
        // Goes through getInstance so the kernel manager exists before loadAids uses it.
        EmvConfigLoader configTest = EmvConfigLoader.getInstance();
        for (int i = 0; i < EmvConfig.aidConfigs.length; i++) {
            aid = EmvConfig.aidConfigs[i];
            // Rounds up to whole bytes, so a 7-character string gets 4 bytes.
            byte[] aid2 = new byte[aid.length() / 2 + aid.length() % 2];
            // Converts the ASCII hex characters of the configured string into the byte array that
            // was just sized.
            BcdCodec.hexToBytesInto(aid.getBytes(), 0, aid.length(), aid2, 0, false);
            String strAid = BcdCodec.bytesToHexString(aid2, aid2.length);
            Logger.logInfo(EmvConfigLoader.class, "AID[" + i + "]" + strAid);
            // The return code is ignored, so one failing AID neither stops the loop nor is
            // reported.
            configTest.loadAids(aid2, aid2.length);
        }
        Logger.logInfo(EmvConfigLoader.class , " END writeAid() %%%%%");
    }

    //载入参数
    public void  writeCapks()
    {
        String capk;
        Logger.logInfo(EmvConfigLoader.class , "writeCapk() >> ");
        EmvConfigLoader configTest = EmvConfigLoader.getInstance();
        for (int i = 0; i < EmvConfig.capkData.length; i++) {
            capk = EmvConfig.capkData[i];
            // Same rounding up as in writeAids: an odd-length string still gets a byte for its
            // last digit.
            byte[] capk2 = new byte[capk.length() / 2 + capk.length() % 2];
            BcdCodec.hexToBytesInto(capk.getBytes(), 0, capk.length(), capk2, 0, false);
            String strCapk = BcdCodec.bytesToHexString(capk2, capk2.length);
            Logger.logInfo(EmvConfigLoader.class, "CAPK[" + i + "]" + strCapk);
            // Each configured key string is loaded on its own, and failures are ignored as in
            // writeAids.
            configTest.loadCapks(capk2, capk2.length);
        }
        Logger.logInfo(EmvConfigLoader.class , " END writeCapk() %%%%%");
    }
}
