/*
 * Frames commands and unpacks responses for an encrypted link. buildSecureCommand wraps a hex
 * command in a 5A 5B header with two length bytes and adds a CRC16, which verifyMac checks on
 * frames that come back. encryptText gives 3DES ciphertext followed by a MAC made with
 * Config.macKey, and decryptResponse undoes this. It strips the 90 00 status, checks the 8-byte
 * MAC and then decrypts with Config.desKey. unwrapResponse only strips and checks the status word,
 * and it reports failures through the static Status fields.
 */
package app.apdu;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import app.apdu.ResponseParser.Status;
import app.card.reader.settings.config.Config;
import app.util.crypto.ByteUtil2;
import app.util.crypto.DesCipher;
import app.util.crypto.FileLogger;
import app.util.crypto.HexUtil;

/**
 * Secure channel framing: CRC16 check, 3DES encryption and MAC of the payload.
 */
public class SecureChannel {
    private static final String TAG = "";

    /**
     * Recomputes the CRC16 over all but the last two bytes and compares it with those two bytes
     * read in reverse, the order buildSecureCommand writes them in. A match returns the same input
     * array, and a mismatch returns null.
     */
    public static byte[] verifyMac(byte[] retData) {
        byte[] err = null;
        // the last two bytes carry the CRC16 of the rest, low byte first
        byte[] dataRsp = ByteUtil2.subBytes(retData, 0, retData.length - 2);
        byte[] mac = ByteUtil2.crc16(dataRsp);
        byte[] deviceMac = new byte[]{(retData[retData.length - 1]), (retData[retData.length - 2])};
        if (Arrays.equals(mac, deviceMac)) {
            return retData;
        } else {
            return err;
        }
    }

    /**
     * payload is hex text, so the logged length payload.length()/2 is the byte count. The MAC is
     * taken over the ciphertext, not the plain text, so decryptResponse can check it before it
     * decrypts.
     */
    public static byte[] encryptText(String payload) {
        String err;
        FileLogger.log(TAG, "安全通道加密之前数据长度: " + " " + payload.length() / 2);
        try {
            SecretKey secretKey = DesCipher.buildDesEdeKey(HexUtil.fromHex(Config.desKey));
            byte[] desCipherRet = DesCipher.encryptDesEde(HexUtil.fromHex(payload), secretKey);
            String cipher = HexUtil.toHex(desCipherRet);
            FileLogger.log(TAG, "" + cipher);
            byte[] cmdMac = DesCipher.encryptDesMac(desCipherRet, HexUtil.fromHex(Config.macKey));
            String cmdMacTag = HexUtil.toHex(cmdMac);
            FileLogger.log(TAG, "加密数据算出的MAC: " + " " + cmdMacTag);
            err = cipher + cmdMacTag;
        } catch (InvalidKeyException | NoSuchAlgorithmException | BadPaddingException |
                InvalidAlgorithmParameterException | InvalidKeySpecException | NoSuchPaddingException |
                IllegalBlockSizeException e) {
            err = null;
            e.printStackTrace();
        }
        // On success the bytes are the ciphertext followed at once by its MAC.
        return HexUtil.fromHex("" + err);
    }

    public static byte[] buildSecureCommand(String cmd) {
        byte[] cmdBuf;
        byte[] tag = new byte[]{(byte) 0x5A, (byte) 0x5B};
        // cmd is hex, and its first 8 characters (4 bytes) are left out of the payload count, so
        // cmd must have at least 8 characters or substring throws. Example: "F1020103AB" has a
        // one-byte payload, so len is 7.
        byte[] payload = HexUtil.fromHex(cmd.substring(8, cmd.length()));
        int len = payload.length == 0 ? 6 : payload.length + 4 + 2;
        // Keeps elements 2 and 3 of intToBytes(len); element 3 (lenByte[1]) becomes the frame's
        // first length byte.
        byte[] lenByte = ByteUtil2.subBytes(ByteUtil2.intToBytes(len), 2, 2);
        // The second length byte comes from (lenByte[0] & 0xf) - 128, for example -128 when
        // lenByte[0] is 0, keeping element 3 of its intToBytes.
        byte[] lenVer = ByteUtil2.subBytes(ByteUtil2.intToBytes((lenByte[0] & 0xf) - 128), 3, 1);
        tag = ByteUtil2.concat(tag, new byte[]{lenByte[1], lenVer[0]});
        // The frame so far is 5A 5B, the two length bytes, then the whole of cmd, including its
        // first four bytes.
        tag = ByteUtil2.concat(tag, HexUtil.fromHex(cmd));
        byte[] cmdmcCrc = ByteUtil2.crc16(tag);
        // The CRC covers everything from 5A onward and is added as cmdmcCrc[1] then cmdmcCrc[0].
        cmdBuf = ByteUtil2.concat(tag, new byte[]{cmdmcCrc[1], cmdmcCrc[0]});
        return cmdBuf;
    }

    /**
     * Success needs a trailing 90 00 status word. On null or empty input Status.message becomes
     * "0000"; on any other status word Status.message gets that word's hex. Both of these cases
     * return null.
     */
    public static byte[] unwrapResponse(byte[] responseData) {
        if (responseData == null || responseData.length == 0) {
            Status.message = "0000";
            return null;
        }
        byte[] sw12 = ByteUtil2.subBytes(responseData, responseData.length - 2, 2);
        if (!Arrays.equals(new byte[]{(byte) 0x90, (byte) 0x00}, sw12)) {
            Status.message = HexUtil.toHex(sw12);
            if (Arrays.equals(new byte[]{}, sw12)) {
                Status.code = ByteUtil2.readInt(
                        ByteUtil2.subBytes(responseData, responseData.length - 6, 4), 0);
            }
            FileLogger.log(TAG, "after tunnel unFind 9000:" + HexUtil.toHex(sw12));
            return null;
        }
        // Example: 01 02 90 00 yields 01 02.
        return ByteUtil2.subBytes(responseData, 0, responseData.length - 2);
    }

    /**
     * 解密Responses数据
     *
     * @param data Responses 全部数据
     */
    public static byte[] decryptResponse(byte[] data) {
        byte[] body;
        byte[] headerData = null;
        // data must not be null, since data.length is read here; an empty array gives null.
        if (data.length == 0) {
            return null;
        }
        byte[] footerData = ByteUtil2.subBytes(data, data.length - 2, 2);
        if (!Arrays.equals(new byte[]{(byte) 0x90, (byte) 0x00}, footerData)) {
            // When the status word is not 90 00, those two status bytes are returned in place of
            // decrypted data.
            return headerData = ByteUtil2.subBytes(data, data.length - 2, 2);
        }
        body = ByteUtil2.subBytes(data, 0, data.length - 2);
        // The body must end with an 8-byte MAC over the ciphertext before it, which is the layout
        // encryptText produces.
        byte[] desCipher = ByteUtil2.subBytes(body, 0, body.length - 8);
        byte[] cmdMacOfDesCipher = ByteUtil2.subBytes(body, body.length - 8, 8);
        try {
            // Decryption runs only if the recomputed MAC matches. A mismatch or a crypto exception
            // falls through to logging the body and returning null.
            byte[] cmdMac = DesCipher.encryptDesMac(desCipher, HexUtil.fromHex(Config.macKey));
            if (Arrays.equals(cmdMacOfDesCipher, cmdMac)) {
                SecretKey secretKey = DesCipher.buildDesEdeKey(HexUtil.fromHex(Config.desKey));
                byte[] rawData = DesCipher.decryptDesEde(desCipher, secretKey);
                String rawString = HexUtil.toHex(rawData);
                FileLogger.log(TAG, "get Response length:" + rawData.length);
                // Cuts the plaintext before the last "80" in its hex form and halves that
                // character index to get a byte count. Example: hex 0102038000 has its last 80 at
                // index 6, which keeps the 3 bytes 01 02 03.
                headerData = ByteUtil2.subBytes(rawData, 0, rawString.lastIndexOf("80") / 2);
                return headerData;
            }
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException |
                InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException |
                InvalidKeySpecException e) {
            e.printStackTrace();
        }
        FileLogger.log(TAG, "after tunnel :" + HexUtil.toHex(body));
        return null;
    }
}
