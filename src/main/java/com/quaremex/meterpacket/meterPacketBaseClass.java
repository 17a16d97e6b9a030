/*
 * Builds a 32-character upper-case hex parameter block from two "@"-separated lists of up to four
 * entries each. Each slot pairs a value from sJtValue with the same-position value from sJtName.
 * The first is encoded as a byte-swapped hex count of tenths and the second as four decimal digits
 * of hundredths. Unused or zero fields are marked FFFF, and unset hundredths fields are then
 * filled forward from earlier slots.
 */
package com.quaremex.meterpacket;

import java.math.BigDecimal;

public class meterPacketBaseClass {

    public meterPacketBaseClass() {
    }

    /**
     * sJtName must split into at least as many parts as sJtValue, or the indexing below throws.
     * Entries past the fourth are ignored, and missing ones keep "0".
     */
    public static String Calc_JtParams(String sJtName,String sJtValue)
    {
        String[] sSplit;
        Integer i;
        sSplit=sJtValue.split("@");
        String sShangBaoJtName="0";
        String sShangBaoJzqws="0";
        String sXiaZaiJtName="0";
        String sXiaZaiJzqws="0";

        String sYiLiuJtName_1="0";
        String sYiLiuJzqws_1="0";
        String sYiLiuJtName_2="0";
        String sYiLiuJzqws_2="0";
        for(i=0 ;i<=sSplit.length-1;i++)
        {
            switch ((int)i) {
                case 0:{
                    sShangBaoJtName=sSplit[i];
                    sShangBaoJzqws=sJtName.split("@")[i];
                    break;
                }
                case 1:{
                    sXiaZaiJtName=sSplit[i];
                    sXiaZaiJzqws=sJtName.split("@")[i];
                    break;
                }
                case 2:{
                    sYiLiuJtName_1=sSplit[i];
                    sYiLiuJzqws_1=sJtName.split("@")[i];
                    break;
                }
                case 3:{
                    sYiLiuJtName_2=sSplit[i];
                    sYiLiuJzqws_2=sJtName.split("@")[i];
                    break;
                }
            }
        }

        // A value of "0" or "999999" marks the slot as unused, and its name field becomes FFFF.
        // Fractional hundredths are truncated by intValue, so 3.25 gives 325 and then 0325.
        if ( "0".equals(sShangBaoJtName) || "999999".equals(sShangBaoJtName)) {
            sShangBaoJzqws = StringHelper.rightStr("0000"+ (new BigDecimal(sShangBaoJzqws)).multiply(new BigDecimal("100")).intValue(),4);
            sShangBaoJtName = "FFFF";
        } else {
            sShangBaoJzqws = StringHelper.rightStr("0000"+ (new BigDecimal(sShangBaoJzqws)).multiply(new BigDecimal("100")).intValue(),4);
            // 数值×10 转四位十六进制，低字节在前
            String sabuil = StringHelper.rightStr("0000" + Integer.toHexString((new BigDecimal(sShangBaoJtName)).multiply(new BigDecimal("10")).intValue()),4);
            // Swapping the two-character halves puts the low byte first. For example, 2.5 becomes
            // 25, hex 0019, then 1900.
            sShangBaoJtName = StringHelper.copy(sabuil, 2, 2) + StringHelper.copy(sabuil, 0, 2);
        }
        if ("0".equals(sXiaZaiJtName) || "999999".equals(sXiaZaiJtName)) {
            sXiaZaiJzqws = StringHelper.rightStr(("0000"+ (new BigDecimal(sXiaZaiJzqws)).multiply(new BigDecimal("100")).intValue()),4);
            sXiaZaiJtName = "FFFF";
        } else {
            sXiaZaiJzqws = StringHelper.rightStr("0000"+(new BigDecimal(sXiaZaiJzqws)).multiply(new BigDecimal("100")).intValue(),4);
            String sabuil = StringHelper.rightStr("0000" + Integer.toHexString((new BigDecimal(sXiaZaiJtName)).multiply(new BigDecimal("10")).intValue()),4);
            sXiaZaiJtName = StringHelper.copy(sabuil, 2, 2) + StringHelper.copy(sabuil, 0, 2);
        }
        if ("0".equals(sYiLiuJtName_1) || "999999".equals(sYiLiuJtName_1)) {
            sYiLiuJzqws_1 = StringHelper.rightStr("0000"+ (new BigDecimal(sYiLiuJzqws_1)).multiply(new BigDecimal("100")).intValue(),4);
            sYiLiuJtName_1 = "FFFF";
        } else {
            sYiLiuJzqws_1 = StringHelper .rightStr("0000"+(new BigDecimal(sYiLiuJzqws_1)).multiply(new BigDecimal("100")).intValue(),4);
            String sabuil = StringHelper.rightStr("0000"+Integer.toHexString((new BigDecimal(sYiLiuJtName_1)).multiply(new BigDecimal("10")).intValue()),4);
            sYiLiuJtName_1 = StringHelper.copy(sabuil, 2, 2) + StringHelper.copy(sabuil, 0, 2);
        }
        if ("0".equals(sYiLiuJtName_2) || "999999".equals(sYiLiuJtName_2)) {
            sYiLiuJzqws_2 = StringHelper .rightStr("0000"+(new BigDecimal(sYiLiuJzqws_2)).multiply(new BigDecimal("100")).intValue(),4);
            sYiLiuJtName_2 = "FFFF";
        } else {
            sYiLiuJzqws_2 = StringHelper .rightStr("0000"+(new BigDecimal(sYiLiuJzqws_2)).multiply(new BigDecimal("100")).intValue(),4);
            String sabuil = StringHelper.rightStr("0000" + Integer.toHexString((new BigDecimal(sYiLiuJtName_2)).multiply(new BigDecimal("10")).intValue()),4);
            sYiLiuJtName_2 = StringHelper.copy(sabuil, 2, 2) + StringHelper.copy(sabuil, 0, 2);
        }
        // A zero hundredths field is treated as unset and marked FFFF before the fill-forward
        // below.
        if ("0000".equals(sShangBaoJzqws)) {
            sShangBaoJzqws = "FFFF";
        }

        if ("0000".equals(sXiaZaiJzqws)) {
            sXiaZaiJzqws = "FFFF";
        }

        if ("0000".equals(sYiLiuJzqws_1)) {
            sYiLiuJzqws_1 = "FFFF";
        }

        if ("0000".equals(sYiLiuJzqws_2)) {
            sYiLiuJzqws_2 = "FFFF";
        }

        // If the second slot is unset, the second, third and fourth fields all copy the first. The
        // assignments pass the value along through sYiLiuJzqws_2, so their order matters.
        if ("FFFF".equals(sXiaZaiJzqws)) {
            sYiLiuJzqws_2 = sShangBaoJzqws;
            sXiaZaiJzqws = sYiLiuJzqws_2;
            sYiLiuJzqws_1 = sXiaZaiJzqws;
        }

        // If the third slot is unset, the third and fourth fields copy the second, which may
        // already hold the first slot's value.
        if ("FFFF".equals(sYiLiuJzqws_1)) {
            sYiLiuJzqws_2 = sXiaZaiJzqws;
            sYiLiuJzqws_1 = sYiLiuJzqws_2;
        }

        // If the fourth slot is unset, it copies the third; if every slot was FFFF, FFFF remains.
        if ("FFFF".equals(sYiLiuJzqws_2)) {
            sYiLiuJzqws_2 = sYiLiuJzqws_1;
        }
        String sJtParams="";
        // Each slot contributes its name field then its hundredths field, four hex characters
        // apiece. For example, value "0" with name "3.2" gives FFFF0320.
        sJtParams=sShangBaoJtName + sShangBaoJzqws + sXiaZaiJtName + sXiaZaiJzqws + sYiLiuJtName_1 + sYiLiuJzqws_1 + sYiLiuJtName_2 + sYiLiuJzqws_2;
        return sJtParams.toUpperCase();
    }
}
