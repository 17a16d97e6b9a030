/*
 * Parses and builds hex-text frames for a 1.0 protocol headed by 2424 and a 2.0 protocol headed by
 * 2525, and builds CQRQ1.0 frames from fixed templates. CheckPacketRight takes the text stored by
 * setFPacket and trims it to the length its header declares. It then checks the CRC, fills the
 * address, control code, serial, sequence, AFN and data fields, and returns 0 or a negative error
 * code. BuildPacket goes the other way: it reads the same fields plus transWay and protocolCode
 * and writes the finished frame back into packet. Both methods share every field of one instance,
 * so values filled by a parse can feed a later build. All offsets are counted in hex characters,
 * two per byte.
 */
package com.quaremex.meterpacket;

import java.util.Date;

public class jzqPacket {
    /**
     * Set to V1 or V2 only by setFAddrCode; the parser writes addrCode directly and leaves this
     * untouched.
     */
    private String fver;

    private String statusPower;
    private String statusAttack;

    private String commandTitle;
    /**
     * Hex text of the address: a fixed 5 bytes in 1.0, addrCodeLen bytes in 2.0.
     */
    private String addrCode;

    /**
     * One-byte control code; A1, A2, B1 and B2 map to the four transWay names in both directions.
     */
    private String  ccode;
    private String serial;
    private String  seq;
    private String dataLen;
    private String crc;

    private String data;
    private String afn;
    private Integer dataCount;//数据单元的总数

    private Integer dataPerLen;//一个数据单元多少个字节。
    private String packet;//表示整个数据包
    /**
     * BuildPacket calls equals on this, so it must be non-null before a build.
     */
    private String transWay;
    /**
     * Byte count of the address, read from a 2.0 frame.
     */
    private Integer addrCodeLen;
    /**
     * One of CQCT1.0, CQCT2.0, CQCT2.0_LLJ or CQRQ1.0; chooses the branch in BuildPacket, and any
     * other value builds an empty packet.
     */
    private String protocolCode;
    private String companyCode;
    private String keyVer;
    /**
     * The size fields are byte widths used to compute 2.0 offsets; the parser sets them only when
     * it meets version byte 10, so they stay null otherwise.
     */
    private Integer addrCodeLenSize;
    private Integer addrCodeSize;
    private Integer packetHeadSize;
    private Integer packetLenSize;
    private Integer protocolVerSize;
    private Integer companyCodeSize;
    private Integer ccodeSize;
    private Integer serialSize;
    private Integer seqSize;
    private Integer keyVerSize;
    private Integer fafnSize; //AFN
    private Integer pnumSize; //包括pn的size
    private Integer fcrcSize;//crc校验的size
    private Integer footSize; //包尾的size


    /**
     * 请校验包是否完整
     */
    public Integer CheckPacketRight(){
        //校验包是否正确：包头、包长度，2.0协议还校验CRC
        int errorPosition = -1;
        // Returns 0 on success. Error codes: -1 for empty or too-short input, -2 when fewer
        // characters arrive than the length field declares, -3 for a CRC mismatch, -4 for a bad
        // 1.0 head or foot, -6 for a 1.0 address whose second byte is 32, -98 for a 2.0 version
        // byte other than 10, and -999 for any other head.
        this.packet = this.packet.toUpperCase().trim();
        if(this.packet.length() == 0) return errorPosition;

        String headString = StringHelper.left(this.packet, 4);
        if ("2525".equals(headString)){ //协议2.0
            protocolCode = "CQCT2.0";
            //先取2525开始的字符串
            int iSharIndex =this.packet.indexOf("2525");
            // The head check already matched at offset 0, so indexOf returns 0 and this keeps the
            // whole string.
            String string = this.packet.substring(iSharIndex, this.packet.length()-iSharIndex);
            StringBuilder lenStringBuilder = new StringBuilder();
            // The 2.0 length is little-endian in bytes 2 and 3 and counts the whole frame from
            // head to foot, e.g. 1B00 becomes 001B = 27 bytes = 54 characters.
            lenStringBuilder.append(StringHelper.copy(string, 6, 2));
            lenStringBuilder.append(StringHelper.copy(string, 4, 2));
            int packetLen = Integer.parseInt(lenStringBuilder.toString(), 16)*2; //得到数据包长度.

            // Too few characters returns -2; extra trailing characters are cut off below.
            if(string.length()<packetLen) { //包长度不够
                return errorPosition - 1;
            } else {

                String packetString = StringHelper.left(string, packetLen);
                this.packet = packetString;
                // The CRC is the two bytes just before the one-byte foot, characters length-6 to
                // length-2.
                this.crc = this.packet.substring(this.packet.length()-6,
                        this.packet.length()-2);
                String rightcrc = CRC.CalcCRC(this.packet, 3);
                if(!this.crc.equals(rightcrc)){
                    return -3;//CRC校验失败

                } else {
                    // Byte 4 (characters 8 and 9) is the version; only 10 is understood, and the
                    // sizes below describe its layout in bytes.
                    String pncrc = StringHelper.copy(packetString, 8, 2);//取协议版本字节
                    if("10".equals(pncrc)) {
                        addrCodeLenSize= 1;
                        addrCodeSize = 1;
                        packetHeadSize = 2;
                        packetLenSize = 2;
                        protocolVerSize =1;
                        companyCodeSize = 3;
                        ccodeSize = 1;
                        serialSize =4;
                        seqSize = 1;
                        keyVerSize = 1;
                        fafnSize=2; //AFN的Size。
                        pnumSize=1; //pn本身的size。
                        fcrcSize = 2; //CRC校验
                        footSize = 1; //尾巴

                        // skipLen covers head, length and version (5 bytes); each offset adds the
                        // widths of the earlier fields, and <<1 turns bytes into characters. With
                        // a 5-byte address: addrCode at 12, companyCode at 22, ccode at 28, serial
                        // at 30, seq at 38, keyVer at 40, afn at 42, unit count at 46, data at 48.
                        int skipLen = packetHeadSize+packetLenSize+protocolVerSize;
                        this.addrCodeLen = Integer.parseInt(StringHelper.copy(packetString, skipLen<<1, 2), 16); //地址的字节数
                        this.addrCode = StringHelper.copy(packetString, (skipLen+addrCodeSize)<<1, this.addrCodeLen<<1); //注意这是个字节数
                        this.companyCode = StringHelper.copy(packetString, (skipLen+addrCodeSize+addrCodeLen)<<1, 6); //注意这是个字节数
                        this.ccode = StringHelper.copy(packetString,(skipLen+addrCodeSize+this.addrCodeLen+companyCodeSize)<<1, 2); //注意这是个字节数
                        // A code outside these four leaves transWay with its previous value.
                        if(this.ccode.equals("A1")) {
                            setFTransWay("PC_SEND_GPRS");
                        } else if (this.ccode.equals("A2")) {
                            setFTransWay("PC_ANSWER_GPRS");
                        } else if (this.ccode.equals("B1")){
                            setFTransWay("GPRS_SEND_PC");
                        } else if (this.ccode.equals("B2")) {
                            setFTransWay("GPRS_ANSWER_PC");
                        }
                        this.serial = StringHelper.copy(packetString,(skipLen+addrCodeSize+this.addrCodeLen+companyCodeSize+ccodeSize)<<1, 8);
                        this.seq = StringHelper.copy(packetString,(skipLen+addrCodeSize+this.addrCodeLen+companyCodeSize+ccodeSize+serialSize)<<1, 2);
                        this.keyVer = StringHelper.copy(packetString,(skipLen+addrCodeSize+this.addrCodeLen+companyCodeSize+ccodeSize+serialSize+seqSize)<<1, 2);
                        this.afn = StringHelper.copy(packetString,(skipLen+addrCodeSize+this.addrCodeLen+companyCodeSize+ccodeSize+serialSize+seqSize+keyVerSize)<<1, 4);
                        this.dataCount= Integer.parseInt(StringHelper.copy(packetString,(skipLen+addrCodeSize+this.addrCodeLen+companyCodeSize+ccodeSize+serialSize+seqSize+keyVerSize+fafnSize)<<1, 2), 16);
                        // Zero units gives empty data. Otherwise data is read only when keyVer is
                        // 00, running from after the unit count up to the CRC and foot, so no
                        // per-unit size is needed. For any other keyVer the field keeps whatever
                        // value it had.
                        if(this.dataCount == 0x00){
                            this.data = "";
                        } else if("00".equals(this.keyVer)) {
                            int dataStart = (skipLen+addrCodeSize+this.addrCodeLen+companyCodeSize+ccodeSize+serialSize+seqSize+keyVerSize+fafnSize+pnumSize)<<1;
                            this.data = StringHelper.copy(packetString, dataStart, packetString.length()-dataStart-((fcrcSize+footSize)<<1));
                        }
                        // A second address byte of 33 marks the LLJ variant, which BuildPacket
                        // still builds with the 2.0 layout.
                        String subAddr = StringHelper.copy(this.addrCode, 2, 2);
                        if("33".equals(subAddr)){
                            this.protocolCode = "CQCT2.0_LLJ";
                        }
                        return 0;
                    } else {
                        return -98;
                    }
                }

            }

        } else if ("2424".equals(headString)){ //协议1.0
            this.protocolCode = "CQCT1.0";
            //先取2424开始的字符串
            int iSharIndex =this.packet.indexOf("2424");
            String string = this.packet.substring(iSharIndex, this.packet.length()-iSharIndex);
            // At least the fixed 15-byte header (30 characters) must be present before the length
            // field at characters 26 to 29 can be read.
            if(this.packet.length() < 30) return errorPosition;

            // The little-endian 1.0 length counts only the bytes after the 15-byte header,
            // excluding CRC and foot. dataInt adds 30 header characters and 6 for CRC and foot,
            // e.g. 4000 gives 0x0040 = 64 bytes, so 164 characters.
            String datalen1 = string.substring(28, 30);
            String datalen2 = string.substring(26, 28);
            String datalen0 = datalen1+datalen2;
            int dataInt =2*Integer.parseInt(datalen0, 16)+30+6; //整个包的字符数，一个字节占用了两个字符。
            if(string.length() < dataInt) return errorPosition-1;
            // Characters past the declared length are discarded.
            this.packet =  string.substring(0, dataInt);//获取了整个包数据长度。
            headString = this.packet.substring(0, 4);
            String footString = this.packet.substring(this.packet.length()-2, this.packet.length());
            if (headString.equals("2424") && footString.equals("23")) { //包头包尾正确后，获取各个字段。
                this.crc = this.packet.substring(this.packet.length()-6,this.packet.length()-2); //包中带的crc数值。
                String rightcrc = CRC.CalcCRC(this.packet, 3);
                if(!this.crc.equals(rightcrc)){
                    return -3;//CRC校验失败
                }
                // Fixed 1.0 layout: 5-byte address at character 4, ccode at 14, serial at 16 to
                // 23, seq at 24, length at 26 to 29.
                this.addrCode = StringHelper.copy(this.packet, 4, 10);
                this.ccode = StringHelper.copy(this.packet, 14, 2);
                if(this.ccode.equals("A1")) {
                    setFTransWay("PC_SEND_GPRS");
                } else if (this.ccode.equals("A2")) {
                    setFTransWay("PC_ANSWER_GPRS");
                } else if (this.ccode.equals("B1")){
                    setFTransWay("GPRS_SEND_PC");
                } else if (this.ccode.equals("B2")) {
                    setFTransWay("GPRS_ANSWER_PC");
                }
                this.serial = StringHelper.copy(this.packet, 16, 8);
                this.seq = StringHelper.copy(this.packet, 24, 2);
                new StringBuilder().append(StringHelper.copy(this.packet, 28, 2)).append( StringHelper.copy(this.packet, 26, 2));
                this.afn = StringHelper.copy(this.packet, 30, 4);
                // Unit size and unit count are one byte each, and data spans count times size
                // bytes, e.g. 2 units of 30 bytes give 120 characters starting at 38.
                this.dataPerLen = Integer.parseInt(StringHelper.copy(this.packet, 34, 2), 16); //字节的整数
                this.dataCount = Integer.parseInt(StringHelper.copy(this.packet, 36, 2), 16);
                this.data = StringHelper.copy(this.packet, 38, (this.dataCount * this.dataPerLen) << 1);
                // Address byte 32 clears protocolCode and returns -6 even though all fields were
                // already filled.
                String subAddr = StringHelper.copy(this.addrCode, 2, 2);
                if("32".equals(subAddr)) {
                    this.protocolCode = "";
                    return -6;
                }
                return 0;
            } else
                return -4;//关键参数不对

        }
        else
        {
            return -999;
        }

    }

    /**
     * Serialises the current fields into packet according to protocolCode. A transWay outside the
     * four names leaves ccode as it was.
     */
    public void BuildPacket() {
        if(this.transWay.equals("PC_SEND_GPRS")) this.ccode="A1";
        else if(this.transWay.equals("PC_ANSWER_GPRS")) this.ccode="A2";
        else if(this.transWay.equals("GPRS_SEND_PC")) this.ccode="B1";
        else if(this.transWay.equals("GPRS_ANSWER_PC")) this.ccode="B2";
        if("CQCT1.0".equals(this.protocolCode)){
            //生成1.0的报文
            String addr = "2424"+this.addrCode+ this.ccode+this.serial+this.seq;
            String afns = this.afn ;
            String dataCountS =  StringHelper.LeftPadCh(Integer.toHexString( this.dataPerLen), "0", 2);;
            String cSize = StringHelper.LeftPadCh(Integer.toHexString( this.dataCount), "0", 2);;
            // data is replaced by AFN, unit size, unit count and payload, so data must be set
            // again before any second build.
            this.data = afns+dataCountS+cSize+this.data;
            // Length is that prefixed payload in bytes as four hex digits, byte-swapped: 48
            // characters give 24 bytes, 0018, then 1800.
            String dataglen2 =  StringHelper.LeftPadCh(Integer.toHexString( this.data.length()/2), "0", 4);
            String len =StringHelper.copy(dataglen2,2,2)+ StringHelper.copy(dataglen2,0,2);
            // FFFF fills the CRC slot so the frame has its final length when CalcCRC runs; the
            // last 6 characters are then replaced by the CRC and foot 23.
            String packet = addr + len + this.data+"FFFF" +"23";
            String crc = CRC.CalcCRC(packet, 3);
            packet = packet.substring(0,packet.length()-6);
            packet += crc + "23";
            this.packet = packet.toUpperCase();
        } else if("CQCT2.0".equals(this.protocolCode) || "CQCT2.0_LLJ".equals(this.protocolCode)) {//构建新的协议
            // The address-length byte comes from addrCode's own length, so addrCode must hold an
            // even number of hex characters.
            String strAddrLen = StringHelper.LeftPadCh(Integer.toHexString(this.addrCode.length()/2), "0", 2);
            String dataCountS = StringHelper.LeftPadCh(Integer.toHexString(this.dataCount), "0", 2);
            //版本号之后、长度不参与的部分
            String body = "10" + strAddrLen + this.addrCode + this.companyCode + this.ccode + this.serial + this.seq
                    + this.keyVer + this.afn + dataCountS + this.data + "FFFF23";

            // The count covers the whole frame: head, the two length bytes (occupied by FFFF while
            // counting) and body. A 5-byte address with no data gives 23 + 4 = 27 bytes, 001B,
            // sent as 1B00.
            String packetLen = StringHelper.LeftPadCh(Integer.toHexString(("2525FFFF" + body).length()/2), "0", 4);
            packetLen =StringHelper.copy(packetLen,2,2)+ StringHelper.copy(packetLen,0,2);
            String packetWithLen = "2525" + packetLen + body;

            // The CRC is computed and spliced in the same way as for 1.0.
            String crc = CRC.CalcCRC(packetWithLen, 3);
            packetWithLen = packetWithLen.substring(0,packetWithLen.length()-6);
            packetWithLen += crc + "23";
            this.packet = packetWithLen.toUpperCase();
        } else if("CQRQ1.0".equals(this.protocolCode)) {
            this.packet = "";
            // The default body serves AFN 2004 and 2003; their templates contain the same text
            // after the address.
            String body = "1506130000000107000000" + this.addrCode;
            if("2004".equals(this.afn)) this.packet = "68FFFF200401010000"+this.addrCode+"150613000000010700"+"0000"+this.addrCode+"FFFF16";
            else if("2003".equals(this.afn)) {
                this.afn = "2003";
                this.packet = "68FFFF200301010000" + this.addrCode + "150613000000010700"  + "0000" + this.addrCode + "FFFF16";
            }
            else if("2041".equals(this.afn)) {
                this.afn = "2041";
                // The 2041 body carries the current local time as 14 digits, so its output differs
                // from call to call.
                String STime = StringHelper.date2Str(new Date(), "yyyyMMddHHmmss");
                body = "000000000000000C00" + this.addrCode + STime;
                this.packet = "68FFFF" + this.afn + "01010000" + this.addrCode + body + "FFFF16";
            }

            // Length is the byte count of the template frame, kept to four hex digits and swapped
            // to little-endian. For any AFN other than these three the template is empty, giving
            // 0000.
            String len = StringHelper.rightStr("0000"+Integer.toHexString(this.packet.length()/2), 4);
            // The final frame is the getSendBuf result over 68, length, AFN, 01010000, address and
            // body, rendered as hex, with foot 16 appended.
            String packet = Hex.bytesToHex(CRC_16.getSendBuf("68" + StringHelper.copy(len, 2, 2) + StringHelper.copy(len, 0, 2) + this.afn + "01010000" + this.addrCode + body));
            this.packet = packet+ "16";

        } else {
            this.packet = "";
        }

    }


    public String getFAFN()
    {

        return afn;
    }

    /**
     * The 2.0 size fields read back here are null until a parse meets version 10.
     */
    public Integer getFAFN_Size()
    {
        return fafnSize;
    }

    public String getFAddrCode()
    {

        return addrCode;
    }

    public Integer getFAddrCodeLen()
    {
        return addrCodeLen;
    }

    public Integer getFAddrCodeLen_Size()
    {
        return addrCodeLenSize;
    }

    public Integer getFAddrCode_Size()
    {
        return addrCodeSize;
    }

    public String getFCCode()
    {

        return ccode;
    }

    public Integer getFCCode_Size()
    {
        return ccodeSize;
    }

    public String getFCRC()
    {

        return crc;
    }

    public Integer getFCRC_size()
    {
        return fcrcSize;
    }

    public String getFCompanyCode()
    {

        return companyCode;
    }

    public Integer getFCompanyCode_Size()
    {
        return companyCodeSize;
    }

    public String getFData()
    {

        return data;
    }

    /**
     * dataLen is written only through setFDataLen; neither parse nor build touches it.
     */
    public String getFDataLen()
    {

        return dataLen;
    }

    public Integer getFData_count()
    {
        return dataCount;
    }

    public Integer getFData_per_len()
    {
        return dataPerLen;
    }

    public String getFKeyVer()
    {

        return keyVer;
    }

    public Integer getFKeyVer_Size()
    {
        return keyVerSize;
    }

    public Integer getFOOT_size()
    {
        return footSize;
    }

    public String getFPacket()
    {

        return packet;
    }

    public Integer getFPacketHEAD_Size()
    {
        return packetHeadSize;
    }

    public Integer getFPacketLen_Size()
    {
        return packetLenSize;
    }

    public String getFProtocolCode()
    {


        return protocolCode;
    }

    public Integer getFProtocolVer_Size()
    {
        return protocolVerSize;
    }

    public String getFSEQ()
    {

        return seq;
    }

    public Integer getFSEQ_Size()
    {
        return seqSize;
    }

    public String getFSer()
    {

        return serial;
    }

    public Integer getFSer_Size()
    {
        return serialSize;
    }

    public String getFTransWay()
    {

        return transWay;
    }
    public void setFTransWay(String value)
    {
        transWay = value;
    }
    public String getFVer()
    {

        return fver;
    }

    public Integer getPNum_Size()
    {
        return pnumSize;
    }

    public String getStatus_attack()
    {

        return statusAttack;
    }

    public String getStatus_power()
    {

        return statusPower;
    }

    public String getsCommandTitle()
    {

        return commandTitle;
    }

    public void setFAFN(String value)
    {
        afn = value;
    }

    public void setFAFN_Size(Integer value)
    {
        fafnSize = value;
    }

    /**
     * fver becomes V1 when the second address byte is 00, otherwise V2.
     */
    public void setFAddrCode(String value)
    {
        addrCode = value;

        //地址

        if (StringHelper.copy(addrCode,2, 2).equals("00"))
            fver =  "V1";
        else
            fver = "V2";
    }

    public void setFAddrCodeLen(Integer value)
    {
        addrCodeLen = value;
    }

    public void setFAddrCodeLen_Size(Integer value)
    {
        addrCodeLenSize = value;
    }

    public void setFAddrCode_Size(Integer value)
    {
        addrCodeSize = value;
    }

    public void setFCCode(String value)
    {
        ccode = value;
    }

    public void setFCCode_Size(Integer value)
    {
        ccodeSize = value;
    }

    public void setFCRC(String value)
    {
        crc = value;
    }

    public void setFCRC_size(Integer value)
    {
        fcrcSize = value;
    }

    public void setFCompanyCode(String value)
    {
        companyCode = value;
    }

    public void setFCompanyCode_Size(Integer value)
    {
        companyCodeSize = value;
    }

    public void setFData(String value)
    {
        data = value;
    }

    public void setFDataLen(String value)
    {
        dataLen = value;
    }

    public void setFData_count(Integer value)
    {
        dataCount = value;
    }

    public void setFData_per_len(Integer value)
    {
        dataPerLen = value;
    }

    public void setFKeyVer(String value)
    {
        keyVer = value;
    }

    public void setFKeyVer_Size(Integer value)
    {
        keyVerSize = value;
    }

    public void setFOOT_size(Integer value)
    {
        footSize = value;
    }

    /**
     * Input for CheckPacketRight; surrounding spaces and lowercase are accepted because the parser
     * trims and uppercases.
     */
    public void setFPacket(String value)
    {
        packet = value;
    }

    public void setFPacketHEAD_Size(Integer value)
    {
        packetHeadSize = value;
    }

    public void setFPacketLen_Size(Integer value)
    {
        packetLenSize = value;
    }

    public void setFProtocolCode(String value)
    {
        protocolCode = value;
    }

    public void setFProtocolVer_Size(Integer value)
    {
        protocolVerSize = value;
    }

    public void setFSEQ(String value)
    {
        seq = value;
    }

    public void setFSEQ_Size(Integer value)
    {
        seqSize = value;
    }

    public void setFSer(String value)
    {
        serial = value;
    }

    public void setFSer_Size(Integer value)
    {
        serialSize = value;
    }

    public void setFVer(String value)
    {
        fver = value;
    }

    public void setPNum_Size(Integer value)
    {
        pnumSize = value;
    }

    public void setStatus_attack(String value)
    {
        statusAttack = value;
    }

    public void setStatus_power(String value)
    {
        statusPower = value;
    }

    public void setsCommandTitle(String value)
    {
        commandTitle = value;
    }

    /**
     * Parses one sample 1.0 frame and prints the return code.
     */
    public static void main(String[] args) {
        jzqPacket jzqPacket = new jzqPacket();
        // Head 2424 selects 1.0, and length field 4000 gives 64 bytes, so the frame is its first
        // 164 characters: AFN 0021, 30-byte units, 2 units.
        jzqPacket.setFPacket("24240830140504B10003765500400000211E02140622174204F0F0F0F06800000376550407008010C00000F5018403A316140622174206F0F0F0F06800000376551907005AAF000080B70400033216D90123");
        Integer aa = jzqPacket.CheckPacketRight();
        System.out.println(aa);
    }
}
