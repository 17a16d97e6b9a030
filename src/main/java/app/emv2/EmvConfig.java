package app.emv2;

/**
 * The default kernel parameters that EmvConfigLoader loads: one TLV hex string per application
 * (AID, version, action codes, limits) and per CA public key. The applications are the UnionPay
 * debit, credit, quasi-credit and electronic cash AIDs; no CA public key ships by default (they are
 * loaded with CardService2.updateRID).
 */
public class EmvConfig {
    private static final String AID_PARAMS = "DF0101009F08020030DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000"
            + "DF150400000000DF160199DF170199DF14039F3704DF180101DF1906000000100000DF2006000000100000DF2106000000100000";

    public static String[] aidConfigs = {
            "9F0608A000000333010101" + AID_PARAMS,
            "9F0608A000000333010102" + AID_PARAMS,
            "9F0608A000000333010103" + AID_PARAMS,
            "9F0608A000000333010106" + AID_PARAMS,
    };

    public static String[] capkData = {};
}
