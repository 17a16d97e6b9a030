/*
 * Drives a CPU gas card in application DF01 through APDUs sent with the inherited sendApdu: it
 * reads card data and the balance, prepares and credits a load, and writes files under MACs from
 * PBOC3DES. ReadCPUCardInfo stores two 8-byte halves of file 08 in terminalRandom and cardRandom,
 * and InitWriteCPUCardGas copies them into its result. So InitWriteCPUCardGas needs an earlier
 * ReadCPUCardInfo on the same instance, or it copies zeros. Each write takes a 4-byte GET
 * CHALLENGE padded with four zero bytes as the MAC IV and appends the first 4 MAC bytes to the
 * command. Every public operation starts by selecting DF01.
 */
package com.lantafen.BaseDevice;

import com.lantafen.BasePBOC.ByteUtil;
import com.sollanex.tkb.btjar.utils.CardErrorUtil;
import com.lantafen.BasePBOC.CardException;
import com.lantafen.BasePBOC.Hex;
import com.lantafen.BasePBOC.PBOC3DES;
import com.lantafen.utils.UtilsCard;

import java.util.Hashtable;

/**
 * CPU卡底层命令
 */
public class CPUCardStreamZR extends BaseStreamApdu {

    private static final String TAG = "StreamZR";

    /**
     * These are set only by ReadCPUCardInfo, from bytes 0–7 and 8–15 of file 08 respectively, and
     * are read by InitWriteCPUCardGas.
     */
    private byte[] terminalRandom = new byte[8];
    private byte[] cardRandom = new byte[8];

    public CPUCardStreamZR(IDevices dev_usb) {
        super(dev_usb);
    }


    //初始化写气 参数：金额(元) 附加数据
    public String InitWriteCPUCardGas(int yuan, String dt) throws CardException {
        // Converts yuan to fen, e.g. 50 becomes 5000; intToHex(fen, 4) turns this into the 4-byte
        // amount field.
        int fen = yuan * 100;

        String recv = sendApdu("00A4000002DF01", waitTime, false);                                  //选择DF01
        recv = sendApdu("00200000021234", waitTime, false);                                  //校验PIN
        // Lc 0B is key index 02, the 4-byte amount and dt, so dt must be 6 bytes.
        recv = sendApdu("805000020B02" + ByteUtil.hexToStr(
                ByteUtil.intToHex(fen, 4)) + dt, waitTime, false);                              //初始化写气命令

        String sRand = recv.substring(0, (recv.length() - 4));                   //初始化返回数据

        //结果结构：cardRandom + terminalRandom + 金额(分) + 附加数据 + 初始化返回数据
        byte[] tmp = new byte[42];
        // The 42-byte result is laid out as: bytes 0–7 cardRandom, 8–15 terminalRandom, 16–19
        // amount, 20–25 dt, and 26–41 the init response. A response over 16 bytes makes arraycopy
        // throw.
        byte[] toCardBuf = ByteUtil.hexStr2Byte(sRand);
        System.arraycopy(cardRandom, 0, tmp, 0, cardRandom.length);
        System.arraycopy(terminalRandom, 0, tmp, 8, terminalRandom.length);

        System.arraycopy(ByteUtil.intToHex(fen, 4), 0, tmp, 16, 4);
        System.arraycopy(ByteUtil.hexStr2Byte(dt.trim()), 0, tmp, 20, ByteUtil.hexStr2Byte(dt.trim()).length);
        System.arraycopy(toCardBuf, 0, tmp, 26, toCardBuf.length);

        return ByteUtil.hexToStr(tmp);
    }

    //读0A文件数据 参数：开始读地址 长度
    public String Read0AFile(int iStartAddr,int iLength) throws CardException {
        String strTmp = null;
        String recv = sendApdu("00A4000002DF01", waitTime, false);       //选择卡
        // P1 8A reads short file 0A, and the offset and length each become hex digits padded to
        // two, e.g. 35 and 12 give "00B08A230c". Values above 255 produce extra digits.
        strTmp = "00B08A" + UtilsCard.addZeroForNum(Integer.toHexString(iStartAddr), 2) + UtilsCard.addZeroForNum(Integer.toHexString(iLength), 2);
        recv = sendApdu(strTmp, waitTime, false);
        strTmp = recv.substring(0, recv.length() - 4);
        unReset();
        return strTmp;
    }

    //读CPU卡参数信息
    public Hashtable<String, String> ReadCPUCardInfo() throws CardException {

        Hashtable<String, String> ht = new Hashtable<>();
        StringBuffer strbuf = new StringBuffer();
        // The responses are appended in order, giving bytes 0–7 card number, 8 card type, 9–20 pay
        // random, 21–36 file 08, 37–40 balance, 41–48 challenge and 49–56 internal authentication
        // result.
        String recv = sendApdu("00A4000002DF01", waitTime, false);
        recv = sendApdu("00B08A0C08", waitTime, false);      //读卡号
        strbuf.append(recv.substring(0, recv.length() - 4));

        recv = sendApdu("00B0950801", waitTime, false);      //读卡类型
        strbuf.append(recv.substring(0, recv.length() - 4));

        recv = sendApdu("00B08A230C", waitTime, false);      //读支付随机数

        strbuf.append(recv.substring(0, recv.length() - 4));
        recv = sendApdu("00B0880010", waitTime, false);      //读08文件

        strbuf.append(recv.substring(0, recv.length() - 4));


        recv = sendApdu("805C000204", waitTime, false);      //读取余额

        strbuf.append(recv.substring(0, recv.length() - 4));

        recv = sendApdu("0084000008", waitTime, false);     //取随机数
        strbuf.append(recv.substring(0, recv.length() - 4));

        // Internal authentication uses the fresh 8-byte challenge as data, with key index 02 in
        // P2.
        recv = sendApdu("0088000208"+recv.substring(0, recv.length() - 4), waitTime, false);     //内部认证
        strbuf.append(recv.substring(0, recv.length() - 4));

        byte[] bbuf = ByteUtil.hexStr2Byte(strbuf.toString());
        byte[] balance = new byte[4];
        try
        {
            //卡号
            byte[] cCardNo = new byte[8];

            System.arraycopy(bbuf, 0, cCardNo, 0, 8);//序列号
            byte[] rollbackAmount = new byte[12];
            System.arraycopy(bbuf, 9, rollbackAmount, 0, 12);

            // The first half of file 08 goes into terminalRandom and the second half into
            // cardRandom, and both are kept for InitWriteCPUCardGas.
            System.arraycopy(bbuf, 21, terminalRandom, 0, terminalRandom.length);

            System.arraycopy(bbuf, 29, cardRandom, 0, cardRandom.length);

            byte[] cardBalance = new byte[32];
            System.arraycopy(bbuf, 37,   balance,
                    0,   balance.length); //余额
            byte[] btdata = new byte[16];

            System.arraycopy(bbuf, 41, btdata, 0, 16);//随机数及内部认证结果

            // HSMInfo is file 08 bytes 8–15, then bytes 0–7, then the challenge and the
            // authentication result (32 bytes), the same order that getCDNAndRandom returns.
            System.arraycopy(cardRandom, 0, cardBalance, 0, cardRandom.length);

            System.arraycopy(terminalRandom, 0, cardBalance, 8, terminalRandom.length);

            System.arraycopy(btdata, 0, cardBalance, 16, 16);

            ht.put("CardNo", ByteUtil.hexToStr(cCardNo));      //卡号
            ht.put("GasRandom", ByteUtil.hexToStr(rollbackAmount));
            ht.put("HSMInfo", ByteUtil.hexToStr(cardBalance));      //HSM编码信息
            // The balance is divided by 100 with integer division, so 12345 gives 123 and the
            // remainder is dropped.
            ht.put("Money", ByteUtil.hexToStr(Hex.intToByteL(Hex.byteLToInt(balance)/100)));
            ht.put("CardType",ByteUtil.hexToStr(bbuf,8,1) ); //卡类型
            unReset();
            return ht;
        }
        catch (Exception ex) {
            ex.printStackTrace();

            throw new CardException("-1", "未知错误");
        }
    }

    //写0A文件数据 参数：开始写地址 数据 密钥
    public void Write0AFile(int iStartAddr,String value,String Key) throws CardException {
        // Key must be 32 hex characters (16 bytes). value may be at most 502 hex characters (251
        // bytes), so Lc, which is data plus 4 MAC bytes, fits in one byte.
        if ((Key == null) || (Key.length() != 32)) {
            throw new CardException("1015", CardErrorUtil.getErrorMsg("1015"));
        }
        if ((value == null) || (value.length() == 0) || (value.length() >(255-4)*2)) {
            throw new CardException("1014", CardErrorUtil.getErrorMsg("1014"));
        }

        String recv = sendApdu("00A4000002DF01", waitTime, false);       //选择卡

        recv = sendApdu("0084000004", waitTime, false);
        String mac = "";
        if ((recv != null) && (recv.length() >= 8))
        {
            // For example, iStartAddr 0x23 and value "1122" give "04D68A2306" followed by "1122",
            // where Lc 06 is 2 data bytes plus the MAC.
            String WriteStr="04D68A"+ByteUtil.hexToStr(ByteUtil.intToHex(iStartAddr, 1))+ByteUtil.hexToStr(ByteUtil.intToHex(value.length()/2+4, 1))+value;
            String strTmp = recv.substring(0, recv.length() - 4) + "00000000";
            mac  = PBOC3DES.PBOC_3DES_MAC(strTmp,WriteStr,Key, 0);
            // The MAC must be longer than 8 hex characters. Otherwise, or if the challenge is too
            // short, nothing is written and CardException "-1" is thrown.
            if ((mac != null) && (mac.length() > 8)) {
                mac = mac.substring(0, 8);
                sendApdu(WriteStr + mac, waitTime, false);      //写卡
                unReset();
                return;
            }
        }
        throw new CardException("-1", "未知错误");
    }


    /**
     * Function:      写气并更新卡文件
     * @param Gasdata   写气命令数据
     * @param Key        MAC密钥
     * @param content    写入0A文件的数据
     * @return      0 成功 -1 第一次文件更新失败 -2 第二次文件更新失败
     * @throws CardException
     */
    public int WriteCPUCardGas(String Gasdata,String Key,String content) throws CardException {
        if ((Gasdata == null) || (Gasdata.length() == 0) ||(content == null) || (content.length() == 0)) {
            throw new CardException("1014", CardErrorUtil.getErrorMsg("1014"));
        }

        if ((Key == null) || (Key.length() != 32)) {
            throw new CardException("1015", CardErrorUtil.getErrorMsg("1015"));
        }

        // The credit is sent before either file write, so a later MAC failure does not undo it. Lc
        // 0B means Gasdata must be 11 bytes.
        String  recv = sendApdu("805200000B"+Gasdata, waitTime, false);       //写气
        recv = sendApdu("00A4000002DF01", waitTime, false);                    //选择卡
        recv = sendApdu("0084000004", waitTime, false);                    //取随机数

        String mac = null;
        int iRet;
        // P1 95 selects SFI 15, offset 08, and Lc 05 is one data byte 11 plus 4 MAC bytes. This is
        // the byte that getCardType and ReadCPUCardInfo read as the card type.
        String WriteStr="04D695080511";
        String strTmp;
        if ((recv != null) && (recv.length() >= 8))
        {
            strTmp = recv.substring(0, recv.length() - 4) + "00000000";
            mac = PBOC3DES.PBOC_3DES_MAC(strTmp, WriteStr, Key, 0);
            if ((mac != null) && (mac.length() > 8)) {
                mac = mac.substring(0, 8);
            }
        }

        if ((mac != null) && (mac.length() >= 8))
        {
            sendApdu(WriteStr + mac, waitTime, false);
            iRet = 0;
        }
        else {
            // If the first write is skipped, the method returns -1, but the second write is still
            // attempted.
            iRet = -1;
        }

        recv = sendApdu("00A4000002DF01", waitTime, false);  //选择卡
        recv = sendApdu("0084000004", waitTime, false);               //取随机数
        String mac2 = null;

        if ((content != null) && (recv != null) && (recv.length() >= 8))
        {
            // Writes content at offset 0x23 of file 0A, the 12-byte area read as the pay random.
            // Lc 10 is 12 data bytes plus 4 MAC bytes, so content must be 24 hex characters.
            WriteStr="04D68A2310"+content;
            strTmp = recv.substring(0, recv.length() - 4) + "00000000";
            mac2 = PBOC3DES.PBOC_3DES_MAC(strTmp, WriteStr, Key, 0);
            if ((mac2 != null) && (mac2.length() > 8))
            {
                mac2 = mac2.substring(0, 8);
            }
        }

        if ((mac2 != null) && (mac2.length() >= 8))
        {
            sendApdu("04D68A2310" + content + mac2, waitTime, false);
        }
        else
        {
            // -2 replaces an earlier -1, so a result of -2 does not tell whether the first write
            // happened.
            iRet = -2;
        }

        unReset();

        return iRet;
    }

    /**
     * Function: 写公共文件信息
     * @param flieid   文件ID
     * @param value    文件内容
     * @param Key       密钥
     * @throws CardException
     */
public void WriteCommonFile(int flieid,String value,String Key) throws CardException {
    // The same key and length limits apply as in Write0AFile.
    if ((Key == null) || (Key.length() != 32)) {
        throw new CardException("1015", CardErrorUtil.getErrorMsg("1015"));
    }
    if ((value == null) || (value.length() == 0) || (value.length() > (255 - 4) * 2)) {
        throw new CardException("1014", CardErrorUtil.getErrorMsg("1014"));
    }
    String recv = sendApdu("00A4000002DF01", waitTime, false);       //选择卡
    recv = sendApdu("0084000004", waitTime, false);
    String mac = "";

    if ((recv != null) && (recv.length() >= 8))
    {
        // flieid is placed in P2, which with P1 95 is the offset inside SFI 15. Lc is the value
        // length plus 4 MAC bytes.
        String WriteStr="04D695"+ByteUtil.hexToStr(ByteUtil.intToHex(flieid, 1))+ByteUtil.hexToStr(ByteUtil.intToHex(4+value.length()/2, 1))+value;
        String strTmp = recv.substring(0, recv.length() - 4) + "00000000";
        mac = PBOC3DES.PBOC_3DES_MAC(strTmp,WriteStr, Key, 0);
        if ((mac != null) && (mac.length() > 8))
        {
            mac = mac.substring(0, 8);

            recv = sendApdu(WriteStr + mac, waitTime, false);      //写卡
            unReset();
            return;
        }
    }
    throw new CardException("-1", "未知错误");
}

    /**
     * 获取卡余额
     * @return 余额，失败返回-1
     * @throws CardException
     */
    public int getBalance() throws CardException {

        int amount = -1;
        sendApdu("00A4000002DF01", waitTime, false);
        String recv = sendApdu("805C000204", waitTime, false);
        // The whole response, including the status word, is converted, and the amount is read from
        // its first 4 bytes. -1 is returned only when the conversion yields null.
        byte[] bResult = ByteUtil.hexStr2Byte(recv);
        if (bResult != null) {
            amount = ByteUtil.hexToInt(bResult,0,4);
        } else {
            amount = -1;
        }
        unReset();
        return amount;
    }
    /**
     * get CDN & Random from CPUCard
     * @return 08文件后8字节 + 08文件前8字节 + 卡随机数 + 内部认证结果，共64位；否则返回null
     * @throws CardException
     */

    public String getCDNAndRandom()throws CardException{
        String recv = null;
        StringBuffer sBuffer = new StringBuffer();
        sendApdu("00A4000002DF01", waitTime, false);

        recv = sendApdu("00B0880010", waitTime, false);
        // The halves of file 08 are swapped: bytes 8–15 come first, then bytes 0–7.
        sBuffer.append(recv.substring(16,32));
        sBuffer.append(recv.substring(0,16));

        recv = sendApdu("0084000008", waitTime, false);      //取随机数
        sBuffer.append(recv.substring(0,recv.length()-4));

        recv = sendApdu("0088000208" + recv.substring(0,recv.length()-4), waitTime, false);     //内部认证
        sBuffer.append(recv.substring(0,recv.length()-4));


        // 64 hex characters means 32 bytes (16 from file 08, 8 of challenge and 8 of
        // authentication result); any other length yields null.
        if(sBuffer.length() == 64){
            return sBuffer.toString();
        }
        unReset();
        return null;
    }
    /**
     * get CardType from CPUCard
     * @return 卡类型字节
     * @throws CardException
     */
    public String getCardType() throws CardException{
        String recv = null;
        String type = null;

        sendApdu("00A4000002DF01", waitTime, false);
        // Reads the single card-type byte at offset 8 of SFI 15.
        recv = sendApdu("00B0950801", waitTime, false);
        byte[] bResult = ByteUtil.hexStr2Byte(recv);
        if (bResult != null) {
            type = ByteUtil.hexToStr(bResult,0,1);
        } else {
            type = null;
        }

        unReset();
        return type;
    }

    public void  unReset()
    {
    }
    /**
     * get PayRandom from CPUCard
     * @return 12字节支付随机数
     * @throws CardException
     */
    public String getPayRandom() throws CardException {
        String recv = null;
        String ss = null;

        sendApdu("00A4000002DF01", waitTime, false);
        // Reads the 12 bytes at offset 0x23 of file 0A, the same area that WriteCPUCardGas
        // rewrites with content.
        recv = sendApdu("00B08A230C", waitTime, false);

        byte[] bResult = ByteUtil.hexStr2Byte(recv);
        if (bResult != null) {
            ss = ByteUtil.hexToStr(bResult,0,12);
        } else {
            ss = null;
        }
        unReset();
        return ss;
    }
}
