/*
 * Builds the byte frames sent to the meter. Each public builder puts a four-hex-digit command
 * code, a send flag and a meter code in a map, encodes any payload, and passes both to buildFrame.
 * buildFrame lays out the common header, length, current BCD time, code, payload, checksum and end
 * byte. Builders catch exceptions, and a failure inside buildFrame leaves them returning null, so
 * callers must check the result.
 */
package f.o.a.meter;

import android.util.Log;

import app.model.wrapper.DeviceInfoWrapper;

import java.util.HashMap;
import java.util.Map;

public class CommandBuilder {
    /**
     * 构建A002指令
     */
    public static byte[] buildValueCommand(double value) {
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("dataOrder", "A002");
        dataMap.put("sendOrAccept", "1");
        dataMap.put("meterCode", "");

        try {
            //   以分为单位

            int intVale = (int) Math.round(value * 100);

            // The amount is rounded to whole cents and written as four big-endian bytes: 12.34
            // becomes 1234, hex "4d2", padded to "000004d2", giving 00 00 04 D2.
            String hex = Integer.toHexString(intVale);
            String padLeft = ByteUtils2.padLeft(hex, 8);
            byte[] bytes = ByteUtils2.hexToBytes(padLeft);

            return buildFrame(bytes, dataMap);
        } catch (Exception ex) {
            ex.getMessage();
        }
        return null;
    }


    /**
     * 读循环区
     */
    public static byte[] buildReadCommand(String totalCharge, String cycleNo, String remainingValue,
                                          String refundNo, String userNo) {
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("dataOrder", "A003");
        dataMap.put("sendOrAccept", "1");
        dataMap.put("meterCode", "");

        try {
            //4字节总金额+3字节循环数+4字节剩余金额+6字节退款序号+6字节用户号
            byte[] body = new byte[23];
            // Each string is read as decimal digits packed as BCD into a fixed slot: total at 0–3,
            // cycle 4–6, remaining 7–10, refund number 11–16, user 17–22. For example, a remaining
            // amount of "1234" becomes 00 00 12 34.
            System.arraycopy(toBcd4(totalCharge), 0, body, 0, 4);
            System.arraycopy(toBcd3(cycleNo), 0, body, 4, 3);
            System.arraycopy(toBcd4(remainingValue), 0, body, 7, 4);
            System.arraycopy(toBcd6(refundNo), 0, body, 11, 6);
            System.arraycopy(toBcd6(userNo), 0, body, 17, 6);
            return buildFrame(body, dataMap);
        } catch (Exception ex) {
            ex.getMessage();
        }
        return null;
    }


    /**
     * 构建公共帧
     *
     * @param data    数据区
     * @param dataMap 数据域标识、发送标志、表号
     */
    public static byte[] buildFrame(byte[] data, Map<String, String> dataMap) throws Exception {
        int dataLen = 0;
        int len;                       //帧总长度
        if (data != null) {
            dataLen = data.length;
        }
        // Twenty-three fixed bytes surround the payload: 0x68, six meter-code bytes, 0x68, flag,
        // two length bytes, six time bytes, 0x03, two code bytes, 0x00, then checksum and 0x16. A
        // 4-byte payload gives a 27-byte frame.
        len = 23 + dataLen;
        byte[] frames = new byte[len];
        int index = 0;                 //存放数组下标
        // 68,帧起始
        index = ByteUtils2.writeByte(frames, (byte) 0x68, index);
        // 表号，6字节，反序存放
        String padLeft = ByteUtils2.padLeft(dataMap.get("meterCode"), 12);
        // The meter code is left-padded to 12 hex digits and stored byte-reversed. A null code
        // throws from padLeft and propagates to the caller.
        byte[] meterCode = new byte[6];
        if (ByteUtils2.isNotEmpty(padLeft)) {
            meterCode = ByteUtils2.reverse(ByteUtils2.hexToBytes(padLeft));
        }
        index = ByteUtils2.appendBytes(meterCode, frames, index, meterCode.length);
        // 68
        index = ByteUtils2.writeByte(frames, (byte) 0x68, index);
        // 发送标志
        byte sendOrAccept = ByteUtils2.hexToBytes(ByteUtils2.padLeft(dataMap.get("sendOrAccept"), 2))[0];
        // The flag is padded to two hex digits and becomes one byte, so "1" gives 0x01 and "4"
        // gives 0x04.
        index = ByteUtils2.writeByte(frames, sendOrAccept, index);
        // 长度，2字节，低位在前
        byte[] cmd;
        // Counts the 10 bytes from the time through the 0x00 marker plus the payload, so a 4-byte
        // payload gives 14, stored as 0E 00. FrameExtractor adds 13 to this value to recover the
        // frame size.
        int value = dataLen + 10;
        byte[] result = new byte[2];
        result[0] = (byte) (value % 256);
        result[1] = (byte) (value / 256);
        cmd = result;
        index = ByteUtils2.appendBytes(cmd, frames, index, cmd.length);
        // 当前时间，BCD码
        byte[] time = ByteUtils2.currentTimeBcd();
        index = ByteUtils2.appendBytes(time, frames, index, time.length);
        index = ByteUtils2.writeByte(frames, (byte) 0x03, index);
        // 数据域标识:2个字节
        byte[] dataOrder = ByteUtils2.reverse(ByteUtils2.hexToBytes(dataMap.get("dataOrder")));
        // The code must be exactly four hex digits because the fixed size reserves two bytes for
        // it. It is stored low byte first, so "A002" becomes 02 A0.
        index = ByteUtils2.appendBytes(dataOrder, frames, index, dataOrder.length);
        index = ByteUtils2.writeByte(frames, (byte) 0x00, index);

        //数据区：N字节
        if (data != null) {
            index = ByteUtils2.appendBytes(data, frames, index, dataLen);
        }
        //校验码：1字节，对校验码之前的全部字节累加求和后，取其最低字节。
        byte[] temp = new byte[len - 2];
        // After the payload the index equals len-2, so the checksum covers every byte before its
        // own slot and is written there, followed by 0x16.
        System.arraycopy(frames, 0, temp, 0, len - 2);
        byte check = ByteUtils2.checksum(temp);
        index = ByteUtils2.writeByte(frames, check, index);
        // 帧结束:1字节，固定:16H
        index = ByteUtils2.writeByte(frames, (byte) 0x16, index);
        return frames;
    }

    public static byte[] toBcd3(String str) {
        // Pads to 6 digits and keeps the first 3 packed bytes, so "12" becomes 00 00 12. Input
        // longer than 6 digits keeps only its leading bytes.
        byte[] dataBytes = ByteUtils2.parseHexBytes(ByteUtils2.padLeft(str, 6));
        byte[] bytes = new byte[3];
        bytes[0] = dataBytes[0];
        bytes[1] = dataBytes[1];
        bytes[2] = dataBytes[2];
        return bytes;
    }

    public static byte[] toBcd4(String str) {
        // Same as toBcd3 but with 8 digits and 4 bytes; "1234" becomes 00 00 12 34.
        byte[] dataBytes = ByteUtils2.parseHexBytes(ByteUtils2.padLeft(str, 8));
        byte[] bytes = new byte[4];
        bytes[0] = dataBytes[0];
        bytes[1] = dataBytes[1];
        bytes[2] = dataBytes[2];
        bytes[3] = dataBytes[3];
        return bytes;
    }

    public static byte[] toBcd6(String str) {
        // Same scheme with 12 digits and 6 bytes.
        byte[] dataBytes = ByteUtils2.parseHexBytes(ByteUtils2.padLeft(str, 12));
        byte[] bytes = new byte[6];
        bytes[0] = dataBytes[0];
        bytes[1] = dataBytes[1];
        bytes[2] = dataBytes[2];
        bytes[3] = dataBytes[3];
        bytes[4] = dataBytes[4];
        bytes[5] = dataBytes[5];
        return bytes;
    }

    /**
     * 构建阀门控制指令
     */
    public static byte[] buildValveCommand(DeviceInfoWrapper deviceInfoWrapper) {
        try {
            // VALVE_OPEN_QZ, VALVE_CLOSE_QZ and VALVE_EXIT map to 0xAA, 0x55 and 0x99, and any
            // other state leaves the payload 0x00. A null wrapper or state throws inside the try,
            // which gives null.
            int value = 0;
            ValveState valveState = deviceInfoWrapper.getDeviceInfo();
            switch (valveState) {
                case VALVE_OPEN_QZ:
                    value = 0xAA;
                    break;
                case VALVE_CLOSE_QZ:
                    value = 0x55;
                    break;
                case VALVE_EXIT:
                    value = 0x99;
                    break;
                default:
                    break;
            }
            Map<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("dataOrder", "A005");
            dataMap.put("sendOrAccept", "4");
            dataMap.put("meterCode", "");
            byte[] data = new byte[1];
            data[0] = (byte) value;
            return buildFrame(data, dataMap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 构建抄表请求
     *
     * @return payload为空，dataOrder为A011
     */
    public static byte[] buildMeterReadRequest() {
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("dataOrder", "A011");
        dataMap.put("sendOrAccept", "4");
        dataMap.put("meterCode", "");
        byte[] msg = null;
        try {
            // With no payload the frame is the bare 23 bytes and its length field is 10.
            msg = buildFrame(null, dataMap);
            System.out.println(ByteUtils2.toSpacedHex(msg));

            Log.d("抄表发送", ByteUtils2.toSpacedHex(msg));
        } catch (Exception e) {
            e.getMessage();
        }
        return msg;
    }


    /**
     * Builds the same empty-payload frame as buildMeterReadRequest but with code A001 and flag
     * 0x01; msg stays null if buildFrame throws.
     */
    public static byte[] buildUserQueryCommand() {
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("dataOrder", "A001");
        dataMap.put("sendOrAccept", "1");
        dataMap.put("meterCode", "");

        byte[] msg = null;
        try {
            msg = buildFrame(null, dataMap);
            System.out.println(ByteUtils2.toSpacedHex(msg));

            Log.d("读用户号发送", ByteUtils2.toSpacedHex(msg));
        } catch (Exception e) {
            e.getMessage();
        }
        return msg;
    }

}
