package cn.com.lornelix;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SM2 side of the terminal's GM module: the key pairs it keeps by index (each made
 * the first time its index is used), encryption to an index's public key and decryption with its
 * private key (C1|C3|C2), its public key as X|Y, and signatures (r|s) with keys the caller holds.
 * SM2 itself is BouncyCastle's. Failures answer the shadow's CMD_ERROR.
 */
final class GmKeys {
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2);

    private final Map<Integer, AsymmetricCipherKeyPair> pairs = new HashMap<>();
    private final SecureRandom random;

    GmKeys(SecureRandom random) {
        this.random = random;
    }

    private AsymmetricCipherKeyPair pair(int index) {
        return pairs.computeIfAbsent(index, i -> {
            ECKeyPairGenerator generator = new ECKeyPairGenerator();
            generator.init(new ECKeyGenerationParameters(DOMAIN, random));
            return generator.generateKeyPair();
        });
    }

    private static int copy(byte[] result, byte[] out) {
        if (result.length > out.length) {
            return ShadowPosManager.CMD_ERROR;
        }
        System.arraycopy(result, 0, out, 0, result.length);
        return result.length;
    }

    /** Encrypts to, or decrypts with, key pair index; the answer is the byte count. */
    int crypt(int index, boolean encrypt, byte[] in, int len, byte[] out) {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        AsymmetricCipherKeyPair keys = pair(index);
        engine.init(encrypt, encrypt ? new ParametersWithRandom(keys.getPublic(), random) : keys.getPrivate());
        try {
            return copy(engine.processBlock(in, 0, len), out);
        } catch (InvalidCipherTextException e) {
            return ShadowPosManager.CMD_ERROR;
        }
    }

    int exportPublic(int index, byte[] out) {
        byte[] point = ((ECPublicKeyParameters) pair(index).getPublic()).getQ().getEncoded(false);
        return copy(Arrays.copyOfRange(point, 1, 65), out);
    }

    /** A user ID of null or none signs with SM2's default ID. */
    private static CipherParameters withId(CipherParameters key, byte[] id) {
        return id == null || id.length == 0 ? key : new ParametersWithID(key, id);
    }

    int sign(byte[] privateKey, byte[] id, byte[] in, int len, byte[] out) {
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        ECPrivateKeyParameters key = new ECPrivateKeyParameters(new BigInteger(1, privateKey), DOMAIN);
        signer.init(true, withId(new ParametersWithRandom(key, random), id));
        signer.update(in, 0, len);
        try {
            return copy(signer.generateSignature(), out);
        } catch (CryptoException e) {
            return ShadowPosManager.CMD_ERROR;
        }
    }

    /** 0 for a good signature; the public key is X|Y or 04|X|Y. */
    static int verify(byte[] publicKey, byte[] id, byte[] in, int len, byte[] signature) {
        byte[] point = publicKey;
        if (publicKey.length == 64) {
            point = new byte[65];
            point[0] = 4;
            System.arraycopy(publicKey, 0, point, 1, 64);
        }
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        try {
            signer.init(false, withId(new ECPublicKeyParameters(SM2.getCurve().decodePoint(point), DOMAIN), id));
        } catch (IllegalArgumentException e) {
            return ShadowPosManager.CMD_ERROR;
        }
        signer.update(in, 0, len);
        return signer.verifySignature(signature) ? 0 : ShadowPosManager.CMD_ERROR;
    }
}
