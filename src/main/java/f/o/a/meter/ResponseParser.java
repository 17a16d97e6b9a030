/*
 * Turns meter reply frames into record objects. Each parser returns null for a null or empty
 * frame, gets the data area from FrameCodec, and checks the flag byte at offset 8. An error flag
 * (0xC1 for some replies, 0xC4 for others) makes data[0] an error code translated by errorMessage;
 * otherwise fields are sliced at fixed offsets. Any exception, including a data area too short for
 * those offsets, is caught and stored on the record as error text rather than rethrown.
 */
package f.o.a.meter;

import android.util.Log;

import app.util.frame.FrameCodec;
import app.model.record.AckRecord;
import app.model.record.CodeRecord;
import app.model.record.MeterRecord;
import app.model.record.PairRecord;
import app.model.record.TransactionRecord;

public class ResponseParser {
    /**
     * 解析从蓝牙传递过来的数据 流并返回有意义的值
     */
    public static TransactionRecord parseStatus(byte[] frames) {
        if (frames == null || frames.length == 0) {
            return null;
        }
        TransactionRecord transactionRecord = new TransactionRecord();
        try {
            byte[] data = FrameCodec.stripFrame(frames);
            // Offset 8 is where buildFrame writes the send flag; 0xC1 here marks an error reply.
            if (frames[8] == (byte) 0xC1) {
                transactionRecord.setValue(errorMessage(data[0]));
                return transactionRecord;
            }
            Log.d("aaa", ByteUtils2.toSpacedHex(data));
            int start, length = -1;
            //4字节剩余金额，单位：0.01元
            start = 0;
            length = 4;
            byte[] bytes = new byte[length];
            System.arraycopy(data, start, bytes, 0, bytes.length);
            // The balance is read big-endian through hex text: 00 00 27 10 gives "00002710", then
            // 10000, then 100.0 after dividing by 100.
            double intValue = ByteUtils2.hexToInt(ByteUtils2.toHex(bytes));
            transactionRecord.setBalance(intValue / 100);
            //2字节序号
            start = 4;
            length = 2;
            byte[] bytes1 = new byte[length];
            System.arraycopy(data, start, bytes1, 0, bytes1.length);
            // The remaining fields are kept as lowercase hex strings rather than numbers. Reading
            // all of them needs a data area of at least 44 bytes.
            transactionRecord.setSerialNo(ByteUtils2.toHex(bytes1));
            //1字节密钥版本号
            start = 6;
            length = 1;
            byte[] bytes2 = new byte[length];
            System.arraycopy(data, start, bytes2, 0, bytes2.length);
            // A single-byte field becomes two hex characters, so 0x0A gives "0a".
            transactionRecord.setKeyVersion(ByteUtils2.toHex(bytes2));

            //1字节算法标识
            start = 7;
            length = 1;
            byte[] bytes3 = new byte[length];
            System.arraycopy(data, start, bytes3, 0, bytes3.length);
            transactionRecord.setAlgorithmId(ByteUtils2.toHex(bytes3));

            //4字节伪随机数R1
            start = 8;
            length = 4;
            byte[] bytes4 = new byte[length];
            System.arraycopy(data, start, bytes4, 0, bytes4.length);
            transactionRecord.setRandom1(ByteUtils2.toHex(bytes4));
            //4字节MAC
            start = 12;
            length = 4;
            byte[] bytes5 = new byte[length];
            System.arraycopy(data, start, bytes5, 0, bytes5.length);
            transactionRecord.setMac1(ByteUtils2.toHex(bytes5));
            //8字节加密因子
            start = 16;
            length = 8;
            byte[] bytes6 = new byte[length];
            System.arraycopy(data, start, bytes6, 0, bytes6.length);
            transactionRecord.setEsamFactor(ByteUtils2.toHex(bytes6));
            //6字节设备号

            start = 24;
            length = 6;
            byte[] bytes7 = new byte[length];
            System.arraycopy(data, start, bytes7, 0, bytes7.length);
            // The device and user numbers stay as hex digits, 12 and 16 characters long.
            transactionRecord.setTerminalNo(ByteUtils2.toHex(bytes7));
            //8字节用户编号
            start = 30;
            length = 8;
            byte[] bytes8 = new byte[length];
            System.arraycopy(data, start, bytes8, 0, bytes8.length);
            transactionRecord.setUserNo(ByteUtils2.toHex(bytes8));
            //6字节伪随机数R2
            start = 38;
            length = 6;
            byte[] bytes9 = new byte[length];
            System.arraycopy(data, start, bytes9, 0, bytes9.length);
            transactionRecord.setRandom2(ByteUtils2.toHex(bytes9));
        } catch (Exception ex) {
            transactionRecord.setValue("解析出错！" + ex.getMessage());
            return transactionRecord;
        }
        return transactionRecord;
    }

    /**
     * 读循环区
     */
    public static CodeRecord parseFlowReading(byte[] frames) {
        if (frames == null || frames.length == 0) {
            return null;
        }
        CodeRecord codeRecord = new CodeRecord();
        try {
            byte[] data = FrameCodec.stripFrame(frames);
            // This reply also uses 0xC1 for errors, and only the first four data bytes are read
            // otherwise.
            if (frames[8] == (byte) 0xC1) {
                codeRecord.setValue(errorMessage(data[0]));
                return codeRecord;
            }
            Log.d("aaa", ByteUtils2.toSpacedHex(data));
            int length = 4;
            byte[] bytes11 = new byte[length];
            System.arraycopy(data, 0, bytes11, 0, bytes11.length);
            // Unlike parseStatus, these bytes are low byte first, so they are reversed before
            // readInt: 10 27 00 00 gives 10000 and the code "100.0".
            bytes11 = ByteUtils2.reverse(bytes11);
            codeRecord.setCode(String.valueOf(ByteUtils2.readInt(bytes11, 0) / 100f));

            return codeRecord;
        } catch (Exception ex) {
            codeRecord.setValue("解析出错！" + ex.getMessage());
            return codeRecord;
        }
    }

    /**
     * 返回阀门状态
     */
    public static AckRecord parseValveStatus(byte[] frames) {
        if (frames == null || frames.length == 0) {
            return null;
        }
        AckRecord valveRecord = new AckRecord();
        try {
            byte[] data = FrameCodec.stripFrame(frames);
            // Valve replies signal errors with 0xC4 rather than 0xC1.
            if (frames[8] == (byte) 0xC4) {
                valveRecord.setValue(errorMessage(data[0]));
                return valveRecord;
            }
            // The whole data area is compared as hex, so a payload longer than one byte matches no
            // case and takes the default. An empty area makes toHex return null, the string switch
            // throws, and the catch records error text.
            String value = ByteUtils2.toHex(data);
            String status = "";
            int stateIndex;
            switch (value) {
                case "07":
                    stateIndex = 0;
                    break;
                case "06":
                    stateIndex = 1;
                    break;
                case "05":
                    // -1 matches no case in the second switch, so a 05 reply ends in VALVE_ERROR.
                    stateIndex = -1;
                    break;
                default:
                    stateIndex = 2;//退出
                    break;
            }


            // The second switch sets both the display text and the ValveState on the record.
            switch (stateIndex) {
                case 0:
                    status = "阀门强关";
                    valveRecord.acceptDeviceInfo(ValveState.VALVE_CLOSE_QZ);
                    break;
                case 1:
                    status = "阀门强开";
                    valveRecord.acceptDeviceInfo(ValveState.VALVE_OPEN_QZ);
                    break;
                case 2:
                    status = "退出强制成功";
                    valveRecord.acceptDeviceInfo(ValveState.VALVE_EXIT);
                    break;
                default:
                    status = "异常";
                    valveRecord.acceptDeviceInfo(ValveState.VALVE_ERROR);
                    break;
            }
            valveRecord.acceptString("阀门状态：" + status);

        } catch (Exception ex) {
            valveRecord.setValue("解析出错！" + ex.getMessage());
            return valveRecord;
        }
        return valveRecord;
    }

    /**
     * 返回详细上报信息
     */
    public static MeterRecord parseDetailReport(byte[] frames) {
        if (frames == null || frames.length == 0) {
            return null;
        }
        MeterRecord entity = new MeterRecord();
        try {
            // This parser and parseBalance read the data area through unpackFrame instead of
            // stripFrame.
            byte[] data = FrameCodec.unpackFrame(frames);
            if (frames[8] == (byte) 0xC4) {
                entity.setValue(errorMessage(data[0]));
                return entity;
            }

            int start, length = -1;
            //4字节累计购买金额 单位0.01元
            start = 0;
            length = 4;
            byte[] bytes = new byte[length];
            System.arraycopy(data, start, bytes, 0, bytes.length);
            // Amounts in this report are low byte first: each is reversed, read as an int and
            // divided by 100 as a float, so 10 27 00 00 becomes "100.0".
            bytes = ByteUtils2.reverse(bytes);
            entity.setTotalCharge(String.valueOf(ByteUtils2.readInt(bytes, 0) / 100f));

            //4字节剩余金额 单位0.01元
            start = 4;
            length = 4;
            byte[] bytes1 = new byte[length];
            System.arraycopy(data, start, bytes1, 0, bytes1.length);
            bytes1 = ByteUtils2.reverse(bytes1);
            entity.setRemainingCharge(String.valueOf(ByteUtils2.readInt(bytes1, 0) / 100f));

            //4字节上次购买金额 单位0.01元
            start = 8;
            length = 4;
            byte[] bytes2 = new byte[length];
            System.arraycopy(data, start, bytes2, 0, bytes2.length);
            bytes2 = ByteUtils2.reverse(bytes2);
            entity.setLastChargeValue(String.valueOf(ByteUtils2.readInt(bytes2, 0) / 100f));

            //6字节表时钟
            start = 12;
            length = 6;
            byte[] bytes3 = new byte[length];
            System.arraycopy(data, start, bytes3, 0, bytes3.length);
            // The clock bytes are BCD, so their hex digits are already the decimal digits. The six
            // spaced pairs become year (prefixed with 20), month, day, hour, minute and second.
            String time = ByteUtils2.toSpacedHex(bytes3);
            String[] split = time.split(" ");
            entity.setMeterTime("20" + split[0] + "年" + split[1] + "月" + split[2] + "日" + split[3]
                    + "时" + split[4] + "分" + split[5] + "秒");

            //2字节电池电压 单位0.01V
            start = 18;
            length = 2;
            byte[] bytesInt = new byte[length];
            System.arraycopy(data, start, bytesInt, 0, bytesInt.length);
            // The voltage is two bytes, low byte first: 2C 01 reversed gives "012c", which is 300,
            // then 3.0.
            bytesInt = ByteUtils2.reverse(bytesInt);
            entity.setBatteryVoltage(String.valueOf(ByteUtils2.hexToInt(ByteUtils2.toHex(bytesInt)) / 100f));
            //1字节阀门状态
            start = 20;
            length = 1;
            byte[] bytes4 = new byte[length];
            System.arraycopy(data, start, bytes4, 0, bytes4.length);
            // Codes 00 to 07 map to stateIndex 1 to 8 and then to labels, leaving 0 for any code
            // outside that range.
            String value1 = ByteUtils2.toHex(bytes4);
            int stateIndex;
            switch (value1) {
                case "00":
                    stateIndex = 1;
                    break;
                case "01":
                    stateIndex = 2;
                    break;
                case "02":
                    stateIndex = 3;
                    break;
                case "03":
                    stateIndex = 4;
                    break;
                case "04":
                    stateIndex = 5;
                    break;
                case "05":
                    stateIndex = 6;
                    break;
                case "06":
                    stateIndex = 7;
                    break;
                case "07":
                    stateIndex = 8;
                    break;
                default:
                    stateIndex = 0;
                    break;
            }

            // 未知状态时保留原始十六进制值
            String gateState = value1;
            switch (stateIndex) {
                case 1:
                    gateState = "无";
                    break;
                case 2:
                    gateState = "开阀";
                    break;
                case 3:
                    gateState = "开阀中";
                    break;
                case 4:
                    gateState = "关阀";
                    break;
                case 5:
                    gateState = "关阀中";
                    break;
                case 6:
                    gateState = "异常";
                    break;
                case 7:
                    gateState = "阀门强开";
                    break;
                case 8:
                    gateState = "阀门强关";
                    break;
                default:
                    break;
            }
            entity.setGateStatus(gateState);

            //1字节表计状态
            start = 21;
            length = 1;
            byte[] bytes5 = new byte[length];
            System.arraycopy(data, start, bytes5, 0, bytes5.length);
            // Only codes 01 to 04 set an error state; any other value, including 00, leaves it
            // unset. This is the last field read, so the report needs at least 22 data bytes.
            switch (bytes5[0]) {
                case 0x01:
                    entity.setErrorState("阀门故障");

                    break;
                case 0x02:
                    entity.setErrorState("漏气");
                    break;
                case 0x03:
                    entity.setErrorState("磁干扰");
                    break;
                case 0x04:
                    entity.setErrorState("存储故障");
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            entity.setValue("解析出错！" + ex.getMessage());
            return entity;
        }
        return entity;
    }

    /**
     * 解析8字节与6字节两段数据
     */
    public static PairRecord parseBalance(byte[] frames) {
        if (frames == null || frames.length == 0) {
            return null;
        }
        PairRecord pairRecord = new PairRecord();
        try {
            byte[] data = FrameCodec.unpackFrame(frames);
            if (frames[8] == (byte) 0xC1) {
                pairRecord.setValue(errorMessage(data[0]));
                return pairRecord;
            }
            int start, length = 8;
            byte[] firstBytes = new byte[length];
            // Both parts stay as hex text with no number conversion, and together they need 14
            // data bytes.
            System.arraycopy(data, 0, firstBytes, 0, firstBytes.length);
            pairRecord.setFirstValue(ByteUtils2.toHex(firstBytes));

            start = 8;
            length = 6;
            byte[] secondBytes = new byte[length];
            System.arraycopy(data, start, secondBytes, 0, secondBytes.length);
            pairRecord.setSecondValue(ByteUtils2.toHex(secondBytes));

        } catch (Exception ex) {
            pairRecord.setValue("解析出错！" + ex.getMessage());
            return pairRecord;
        }
        return pairRecord;
    }

    /**
     * 错误提示信息
     */
    private static String errorMessage(byte code) {
        String value;
        // Codes 01 to 08 have fixed texts. Any other byte, including those above 0x7F, which are
        // negative as Java bytes, gives the unknown-error text.
        switch (code) {
            case 0x01:
                value = "指令错误";
                break;
            case 0x02:
                value = "数据内容错误";
                break;
            case 0x03:
                value = "MAC错误";
                break;
            case 0x04:
                value = "充值量错误";
                break;
            case 0x05:
                value = "随机数错误";
                break;
            case 0x06:
                value = "表具未开户";
                break;
            case 0x07:
                value = "充值量过大";
                break;
            case 0x08:
                value = "ESAM操作失败";
                break;
            default:
                value = "未知错误";
                break;
        }
        return value;
    }
}
