/*
 * Converts a meter card's 256-byte image, carried as a 512-character hex string, to and from a
 * MeterCardObject in JSON. buildCardData parses purchase JSON, fills a random buffer, writes fixed
 * header bytes and the masked digit fields, and returns the JSON with the hex image added.
 * analyzeCardData checks the header signature at bytes 8–11, unmasks the same fields at the same
 * offsets and returns JSON carrying an error code. Both directions share the two static mask
 * tables, so they read and write each field with the same mask bytes.
 */
package com.quaremex.meterpacket;

import java.text.DecimalFormat;
import java.util.Random;

public class meterCardData extends meterPacketBaseClass {
    // XOR 掩码表：气量、购气次数及卡型字节使用
    private static byte[] maskTable = new byte[34];
    // XOR 掩码表：控制器号使用
    private static byte[] ecuMask = new byte[7];

    public meterCardData() {
    }

    /**
     * Emits two upper-case hex digits per byte from _posbg for _length bytes. Positions past the
     * array end are skipped, so the result can be shorter than 2*_length. The "00" prefix and
     * two-character right cut also cover negative bytes, whose toHexString is eight characters: -1
     * gives "ffffffff", then "FF".
     */
    public static String BytearrayToHexString(byte[] _bArray, Integer _posbg, Integer _length) {
        String returnValue = "";

        for (Integer i = 0; i < _length; ++i) {
            if (_posbg + i < _bArray.length) {
                returnValue = returnValue + StringHelper.rightStr("00" + Integer.toHexString(_bArray[_posbg + i]), 2);
            }
        }
        return returnValue.toUpperCase();
    }

    //十六进制转成字节数组；
    public static byte[] HexStringToBytearray(byte[] _bArray, String _sHexData, Integer _posbg, Integer _length)
    {
        // Hex pair i is always read from characters 2i and 2i+1 of _sHexData, counted from the
        // string start and not from _posbg, while the byte goes to _posbg+i. The array is changed
        // in place and returned.
        for(Integer i = 0; i < _length; ++i) {
            _bArray[_posbg + i] = (byte)Integer.parseInt(StringHelper.copy(_sHexData, i << 1, 2), 16);
        }
        return _bArray;
    }

    /**
     * Presets exactly 256 bytes to 0xFF, so the array needs at least that length.
     */
    private static byte[] fillWithFF(byte[] _bArray) {
        for(Integer i = 0; i < 256; ++i) {
            _bArray[i] = -1;
        }

        return _bArray;
    }

    public static String analyzeCardData(String vEnterpriseName, String vManufacturerCode, String vCardDATA) {
        byte[] bArray = new byte[256];
        DecimalFormat df2 = new DecimalFormat(".00");
        MeterCardObject jcClass = new MeterCardObject();
        MsgError sMsgError = new MsgError();
        sMsgError.setCode("0");
        sMsgError.setMsg("操作成功");

        bArray = fillWithFF(bArray);

        String sbuil = "";

        // All 256 bytes are overwritten here, so vCardDATA needs 512 hex characters.
        bArray = HexStringToBytearray(bArray, vCardDATA, 0, 256);

        // Bytes 8–11 must equal 0x6D 0x29 0x27 0x04, the signature buildCardData writes. Any other
        // card yields code "1" and no decoded fields.
        if (bArray[8] == 109 && bArray[9] == 41 && bArray[10] == 39 && bArray[11] == 4) {
            jcClass.setCardType(String.valueOf((byte) ((bArray[12] ^ maskTable[0]) - 48) == 2 ? "用户卡" : "未知卡型"));
            jcClass.setCardKey("000000");
            String sDecrypStr = "";

            Integer i;
            // Each ECU digit byte is unmasked with XOR and reduced by 48 from its ASCII code, so a
            // stored '7' (55) yields 7. The seven digits are kept in card order.
            for (i = 0; i <= 6; ++i) {
                sDecrypStr = sDecrypStr + String.valueOf((byte) ((bArray[i + 13] ^ ecuMask[i]) - 48));
            }

            jcClass.setEcuId(sDecrypStr);
            if (bArray[46] == 74) {
                jcClass.setSfInsertedMeter("1");
            } else {
                jcClass.setSfInsertedMeter("0");
            }

            sDecrypStr = "";

            // Quantity digits at 72–78 are stored least significant first, so they are reversed
            // before parsing. For example, stored 0,0,4,4,0,0,0 becomes 0004400, that is 4400,
            // which divided by 100 formats as 44.00.
            for (i = 0; i <= 6; ++i) {
                sDecrypStr = sDecrypStr + String.valueOf((byte) ((bArray[i + 72] ^ maskTable[i + 26]) - 48));
            }

            Double q = Double.parseDouble((new StringBuffer(sDecrypStr)).reverse().toString());
            jcClass.setQl(df2.format(q / Double.valueOf(100)));

            sDecrypStr = "";

            // Bytes 68–71 hold four reversed digits of the order count. buildCardData stores the
            // count minus one, and the value is reported as read.
            for (i = 0; i <= 3; ++i) {
                sDecrypStr = sDecrypStr + String.valueOf((byte) ((bArray[i + 68] ^ maskTable[i + 22]) - 48));
            }

            Integer iOrder = Integer.parseInt((new StringBuffer(sDecrypStr)).reverse().toString());
            jcClass.setOrders(iOrder.toString());
            jcClass.setProtocolCode("NJZY1.0");

            // Bytes 144–155 are taken as single-byte characters to rebuild the 12-character order
            // ID.
            for (i = 0; i <= 11; ++i) {
                sbuil = sbuil + (char)bArray[i + 144];
            }

            jcClass.setOrderId(sbuil);
            jcClass.setError(sMsgError);
            String verifyInfo = "控制器号：" + jcClass.getEcuId() + " 气量：" + jcClass.getQl() + " 是否上表:" + jcClass.getSfInsertedMeter() + " 购气次数:" + jcClass.getOrders();
            jcClass.setCardInfoMsg(verifyInfo);
        } else {
            sMsgError.setCode("1");
            sMsgError.setMsg("未本公司卡");
            jcClass.setError(sMsgError);
        }

        return JsonHelper.convertObjectToString(jcClass);
    }

    /**
     * Parses vBuyInfo into a MeterCardObject, lays its fields into a 256-byte image and returns
     * the object as JSON with the image in writeCardData. ecuId needs at least seven digits, and
     * ql, orders and each ecuId character must be numeric, or the parsing calls throw.
     */
    public static String buildCardData(String vEnterpriseName, String vManufacturerCode, String vBuyInfo)
    {
        byte[] bArray = new byte[256];
        DecimalFormat df2=new DecimalFormat( ".00" );
        Random rd = new Random();
        // Bytes not written below keep random values from 0 to 254, since nextInt(255) excludes
        // 255.
        for(Integer i = 0; i <= 255; i++)
        {
            bArray[i] =(byte) (rd.nextInt(255)%256);
        }
        MeterCardObject jcClass = new MeterCardObject();
        jcClass = (MeterCardObject)JsonHelper.convertStringToObject(MeterCardObject.class, vBuyInfo);
        jcClass.setFactoryFlag(vEnterpriseName.toUpperCase());
        jcClass.setCompanyCode(StringHelper.rightStr("FFFFFF" + vManufacturerCode.toUpperCase(), 6));
        jcClass.setCardInfoMsg("");

        MsgError sMsgError = new MsgError();
        sMsgError.setCode("0");
        sMsgError.setMsg("操作成功");
        if ("".equals(jcClass.getOrders())) {
            jcClass.setOrders("0");
        }

        // Fixed header bytes. Bytes 8–11 are the signature analyzeCardData checks, and byte 79
        // lies just past the quantity field at 72–78, so that loop does not overwrite it.
        bArray = HexStringToBytearray(bArray, "A2131091", 0, 4);
        bArray = HexStringToBytearray(bArray, "8115", 6, 2);
        bArray = HexStringToBytearray(bArray, "6D29270464", 8, 5);
        bArray = HexStringToBytearray(bArray, "75", 79, 1);
        Integer i;
        for(i = 0; i <= 6; ++i) {
            // Addition binds tighter than XOR, so each digit becomes its ASCII code (digit + 0x30)
            // before masking.
            bArray[i + 13] =(byte) (Integer.parseInt(StringHelper.copy(jcClass.getEcuId(), i, 1)) +0x30 ^ ecuMask[i]);
        }

        bArray[46] = 75;

        // Quantity is scaled by 100, rounded, left-padded to seven digits and reversed. For
        // example, 44.0 gives 4400, then 0004400, then 0044000.
        String sDecrypStr = StringHelper.rightStr("0000000"+Long.valueOf(Math.round(Double.valueOf(jcClass.getQl())*Double.valueOf(100))).toString(),7);
        sDecrypStr = (new StringBuffer(sDecrypStr)).reverse().toString();
        for(i = 0; i <= 6; ++i) {
            bArray[i + 72] =(byte) (Integer.parseInt(StringHelper.copy(sDecrypStr,i, 1)) + 0x30 ^ maskTable[i + 26]);
        }
        // An empty or "0" order count becomes 1, so the stored count minus one is not negative for
        // these inputs.
        if (jcClass.getOrders().equals("0")) {
            jcClass.setOrders("1");
        }

        sDecrypStr = StringHelper.rightStr("0000" + Integer.valueOf(Integer.parseInt(jcClass.getOrders()) - 1).toString(), 4);
        sDecrypStr = (new StringBuffer(sDecrypStr)).reverse().toString();
        for(i = 0; i <= 3; ++i) {
            bArray[i + 68] =(byte) (Integer.parseInt(StringHelper.copy(sDecrypStr, i, 1)) + 0x30 ^ maskTable[i + 22]);
        }

        // The order ID is left-padded with '0' to 12 characters and stored as ASCII bytes at
        // 144–155.
        String orderId = StringHelper.rightStr("000000000000"+jcClass.getOrderId(), 12);
        orderId = StringHelper.AsciiToHexStr(orderId);
        bArray = HexStringToBytearray(bArray, orderId, 144, 12);
        jcClass.setWriteCardData(BytearrayToHexString(bArray, 0, 256));

        jcClass.setError(sMsgError);
        jcClass.setCardInfoMsg("");

        return JsonHelper.convertObjectToString(jcClass);
    }

    /**
     * Builds a sample card from a purchase record, then decodes a fixed card image, printing both
     * JSON results.
     */
    public static void main(String[] args) {
        String sBuyInfo = "{ 'ql':'44.0','protocolCode':'NJZY1.0',   'orders':'2','ecuId':'7654321','orderId':'AB1234567890'}";
        String sWR = meterCardData.buildCardData("NJZY", "FFFFFF", sBuyInfo);
        System.out.println("生成写卡数据：" + sWR);

        String sRD = "A21310919CEB81156D292704641A0967504D18649EA14195652C4E8A824CE9095BD62A79A58A3D71F030A1752AED4BB6A684A9F188CFA2C4926A0FD4D527B4E9931AB7A61C481E490F11177C4E661175B59C49AC94D0D6F50986719117FD6D3A4389C0229D11113138FE890E84337648DE3B3D7F4CE735971D7A252C50E7F08655CFD88BBEC6B32BADA884CADD87435F41423132333435363738393003FA4F66C3FC5DDE50B8866D9D55970A7102842B6874DA07EC7A1560324BCB807A3DAC18708F16A8EA9C4AF8C9A1C0F535110F116C95C66B50A45F9031EC9D0259225D894273CBD126B64496FA59A7689F3F3488159A4DAE8F7FC9ABE8204AE89B5BE394";
        String sRDR = meterCardData.analyzeCardData("NJZY", "FFFFFF", sRD);
        System.out.println("读卡数据分析：" + sRDR);
    }
}
