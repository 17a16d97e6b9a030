/*
 * Holds version, app and transaction fields as public strings, all null by default, plus an int
 * type that defaults to 0. clearTransFields resets only the per-transaction fields, so the version
 * and app details carry over from one transaction to the next. toDelimitedString joins nine fields
 * with "##", and toString lists every field for logging.
 */
package com.tormerix.verify;

public class VerifyDataInfo {
    public int type = 0;
    public String apVersion   = null;
    public String sdkVersion  = null;
    public String appVersion  = null;
    public String appPackageName = null;
    public String appName = null;
    public String amt          = null;
    public String time         = null;
    public String cardType     = null;
    public String cardNo       = null;
    public String printStr = null;

    /**
     * type, apVersion, sdkVersion, appVersion, appPackageName and appName are kept.
     */
    public void clearTransFields() {
        amt          = null;
        time         = null;
        cardType     = null;
        cardNo       = null;
        printStr = null;
    }

    /**
     * type and printStr are left out, and null fields appear as the text "null"; for example,
     * apVersion "1" with everything else null gives
     * "1##null##null##null##null##null##null##null##null".
     */
    public String toDelimitedString () {
        // String.valueOf turns a null apVersion into "null" instead of failing.
        StringBuilder sb = new StringBuilder(String.valueOf(apVersion));
        sb.append("##").append(sdkVersion);
        sb.append("##").append(appVersion);
        sb.append("##").append(appPackageName);
        sb.append("##").append(appName);
        sb.append("##").append(amt);
        sb.append("##").append(time);
        sb.append("##").append(cardType);
        sb.append("##").append(cardNo);
        return sb.toString();
    }

    public String getPrintStr() {
        return printStr;
    }

    @Override
    public String toString () {
        StringBuilder sb = new StringBuilder("verifyData [");
        sb.append("type=").append(this.type);
        sb.append(", apVersion=").append(this.apVersion);
        sb.append(", sdkVersion=").append(this.sdkVersion);
        sb.append(", appVersion=").append(this.appVersion);
        sb.append(", appPackageName=").append(this.appPackageName);
        sb.append(", appName=").append(this.appName);
        sb.append(", amt=").append(this.amt);
        sb.append(", time=").append(this.time);
        sb.append(", cardType=").append(this.cardType);
        sb.append(", cardNo=").append(this.cardNo);
        sb.append(", printStr=").append(this.printStr);
        sb.append("]");
        return sb.toString();
    }
}
