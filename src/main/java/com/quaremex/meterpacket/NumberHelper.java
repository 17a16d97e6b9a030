/*
 * Static helpers for boxed-number arithmetic, formatting and parsing. add, sub, mul and dev choose
 * int, long, or BigDecimal-backed double or float arithmetic from the first operand's runtime
 * type. The typed wrappers pass each operand through ObjectHelper.convertEmptyToValue and fold any
 * varargs through those four methods, left to right. Formatting builds DecimalFormat patterns:
 * either a count of optional fraction digits, or a pattern sized to the value's own non-zero
 * fraction digits within six places. The parse methods round by formatting the number and reading
 * the text back. Comparison and ceilValue build on these, and divideScale is the only shared
 * state.
 */
package com.quaremex.meterpacket;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class NumberHelper {
    //设置除法保留小数位数
    private static int divideScale = 4;

    /**
     * Chooses the arithmetic from the runtime type of v1 alone and casts v2 to the same wrapper.
     * Mixed types such as Integer plus Long throw ClassCastException, and a null v2 throws
     * NullPointerException on unboxing. A null v1, or any other Number type such as Short or
     * BigDecimal, returns null. Int and long sums wrap silently on overflow.
     */
    public static Object add(Object v1, Object v2) {
        if (v1 instanceof Integer) {
            return ((Integer) v1).intValue() + ((Integer) v2).intValue();
        } else if (v1 instanceof Long) {
            return ((Long) v1).longValue() + ((Long) v2).longValue();
        } else if (v1 instanceof Double) {
            // Building each BigDecimal from Double.toString keeps the shortest decimal text of the
            // operand. So 0.1 + 0.2 sums to exactly 0.3 before converting back, rather than the
            // binary 0.30000000000000004.
            BigDecimal b1 = new BigDecimal(Double.toString(((Double) v1).doubleValue()));
            BigDecimal b2 = new BigDecimal(Double.toString(((Double) v2).doubleValue()));
            return b1.add(b2).doubleValue();
        } else if (v1 instanceof Float) {
            // Uses the same decimal-text route for floats, and floatValue narrows the sum back to
            // float precision.
            BigDecimal b1 = new BigDecimal(Float.toString(((Float) v1).floatValue()));
            BigDecimal b2 = new BigDecimal(Float.toString(((Float) v2).floatValue()));
            return b1.add(b2).floatValue();
        }
        return null;
    }

    /**
     * A plain two-argument call resolves to the fixed-arity add above, so this overload handles
     * the extra operands. It folds them left to right: add(1, 2, 3, 4) is ((1+2)+3)+4 = 10. An
     * explicit null array makes vx.length throw NullPointerException.
     */
    public static Object add(Object v1, Object v2, Object... vx){
        Object newV = add(v1,v2);
        if (vx.length > 0) {
            for (Object v3:vx) {
                newV = add(newV,v3);
            }
            return newV;
        }else {
            return newV;
        }
    }

    /**
     * Every operand, including each vararg, first goes through ObjectHelper.convertEmptyToValue
     * with 0 as the fallback, and is then summed through add in order. A null vx array is accepted
     * here and returns just v1 + v2.
     */
    public static Double addDouble(Double v1,Double v2,Double... vx){
        Double val = 0D;
        v1 = (Double) ObjectHelper.convertEmptyToValue(v1,val);
        v2 = (Double) ObjectHelper.convertEmptyToValue(v2,val);
        Double newV = (Double) add(v1,v2);

        if (vx != null && vx.length > 0) {
            for (Double v0 : vx) {
                v0 = (Double) ObjectHelper.convertEmptyToValue(v0,val);
                newV = (Double) add(newV,v0);
            }
            return newV;
        }else {
            return newV;
        }
    }

    /**
     * Float counterpart of addDouble, with the same fallback of 0 and left-to-right folding, and
     * decimal-text addition narrowed to float.
     */
    public static Float addFloat(Float v1,Float v2,Float... vx){
        Float val = 0F;
        v1 = (Float) ObjectHelper.convertEmptyToValue(v1,val);
        v2 = (Float) ObjectHelper.convertEmptyToValue(v2,val);
        Float newV = (Float) add(v1,v2);

        if (vx != null && vx.length > 0) {
            for (Float v0 : vx) {
                v0 = (Float) ObjectHelper.convertEmptyToValue(v0,val);
                newV = (Float) add(newV,v0);
            }
            return newV;
        }else {
            return newV;
        }
    }

    /**
     * Integer counterpart with a fallback of 0. Because add uses plain int arithmetic, a running
     * sum past Integer.MAX_VALUE wraps to a negative value.
     */
    public static Integer addInt(Integer v1,Integer v2,Integer... vx){
        Integer val = 0;
        v1 = (Integer) ObjectHelper.convertEmptyToValue(v1,val);
        v2 = (Integer) ObjectHelper.convertEmptyToValue(v2,val);
        Integer newV = (Integer) add(v1,v2);

        if (vx != null && vx.length > 0) {
            for (Integer v0 : vx) {
                v0 = (Integer) ObjectHelper.convertEmptyToValue(v0,val);
                newV = (Integer) add(newV,v0);
            }
            return newV;
        }else {
            return newV;
        }
    }

    /**
     * Long counterpart with a fallback of 0L. The long addition inside add also wraps on overflow.
     */
    public static Long addLong(Long v1,Long v2,Long... vx){
        Long val = 0L;
        v1 = (Long) ObjectHelper.convertEmptyToValue(v1,val);
        v2 = (Long) ObjectHelper.convertEmptyToValue(v2,val);
        Long newV = (Long) add(v1,v2);

        if (vx != null && vx.length > 0) {
            for (Long v0 : vx) {
                v0 = (Long) ObjectHelper.convertEmptyToValue(v0,val);
                newV = (Long) add(newV,v0);
            }
            return newV;
        }else {
            return newV;
        }
    }


    /**
     * Takes the ceiling of |val| * 10^fixed as a whole number, but looks only at the first sFixed
     * digits of its fraction. It then divides by 10^fixed and restores the sign, so negative
     * values round away from zero. Trace for 1.234, fixed 2, sFixed 1: ft = 100, val = 123.4, isFt
     * = 10, vl = 1234, rem = 4, vl becomes 1244, 1244 / 10 = 124, and 124 / 100 = 1.24. For 1.2304
     * the scaled value is 123.04; vl = 1230 and rem = 0, so the result stays 1.23.
     */
    public static Float ceilValue(Float val,int fixed,int sFixed){
        if (val == null){
            return val;
        }
        // Working on the magnitude makes the long truncation below behave the same for either
        // sign. sym puts the sign back at the end.
        float sym = val < 0 ? -1 : 1;                //绝对值，符号
        val = Math.abs(val);
        Float ft = (float) getBase10(fixed);                 //小数位运算
        val = (Float) mul(val, ft);
        Integer isFt = getBase10(sFixed);
        // Truncates val * 10^sFixed to a long, so fraction digits beyond the sFixed-th are dropped
        // before the remainder test.
        Long vl = Float.valueOf(val * isFt).longValue();

        Long rem = vl%isFt;
        // Adding one whole isFt and then long-dividing by isFt discards the remainder and raises
        // the whole part by one, which gives the ceiling. A zero remainder leaves the value as it
        // is.
        vl = rem > 0 ? vl+isFt : vl;

        // vl / isFt is long division. Multiplying by the float sym makes the argument a Float, so
        // dev takes its Float branch and divides by ft, rounding half up to divideScale digits.
        return (Float) dev(vl/isFt*sym,ft);
    }

    /**
     * Null or blank text gives null. Any other text is converted through parseFloat(Object), which
     * goes through parseNumber, before rounding.
     */
    public static Float ceilValue(String val,int fixed,int sFixed){
        if (val == null || "".equals(val.trim())) {
            return null;
        }
        return ceilValue(parseFloat(val),fixed,sFixed);
    }


    /**
     * Nulls count as zero. Both values are rendered by parseFormatStr, which rounds to six
     * decimals and drops trailing fraction zeros. So Integer 2 and Double 2.0 both become "2" and
     * compare equal, and so do 1.0000001 and 1.0.
     */
    public static boolean compSameValue(Number val1,Number val2){
        val1 = val1 == null ? 0 : val1;
        val2 = val2 == null ? 0 : val2;

        String str1 = parseFormatStr(val1);
        String str2 = parseFormatStr(val2);

        if (str1.equals(str2)) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * The String operand reaches parseFormatStr(Object), which converts it with parseNumber before
     * formatting. A null String counts as "0".
     */
    public static boolean compSameValue(Number val1,String val2){
        val1 = val1 == null ? 0 : val1;
        val2 = val2 == null ? "0" : val2;

        String str1 = parseFormatStr(val1);
        String str2 = parseFormatStr(val2);

        if (str1.equals(str2)) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * Both strings are converted with parseNumber inside parseFormatStr(Object) and compared by
     * their formatted text. Null strings count as "0".
     */
    public static boolean compSameValue(String val1,String val2){
        val1 = val1 == null ? "0" : val1;
        val2 = val2 == null ? "0" : val2;

        val1 = parseFormatStr(val1);
        val2 = parseFormatStr(val2);

        if (val1.equals(val2)) {
            return true;
        }else {
            return false;
        }
    }


    /**
     * Dispatches on v1's runtime type, as add does. Integer and Long division truncates toward
     * zero (7 / 2 = 3, -7 / 2 = -3) and throws ArithmeticException on a zero divisor. Double and
     * Float quotients are rounded half up to divideScale places, so 2.0 / 3.0 = 0.6667.
     * BigDecimal.divide also throws ArithmeticException on zero.
     */
    public static Object dev(Object v1, Object v2){
        if (v1 instanceof Integer) {
            return ((Integer) v1).intValue()/((Integer) v2).intValue();
        } else if (v1 instanceof Long) {
            return ((Long) v1).longValue()/((Long) v2).longValue();
        } else if (v1 instanceof Double) {
            BigDecimal b1 = new BigDecimal(Double.toString(((Double) v1).doubleValue()));
            BigDecimal b2 = new BigDecimal(Double.toString(((Double) v2).doubleValue()));
            return b1.divide(b2,divideScale, BigDecimal.ROUND_HALF_UP).doubleValue();
        } else if (v1 instanceof Float) {
            BigDecimal b1 = new BigDecimal(Float.toString(((Float) v1).floatValue()));
            BigDecimal b2 = new BigDecimal(Float.toString(((Float) v2).floatValue()));
            return b1.divide(b2,divideScale, BigDecimal.ROUND_HALF_UP).floatValue();
        }
        return null;
    }

    /**
     * The dividend falls back to 0, but each divisor falls back to 1, so an empty divisor leaves
     * the running quotient unchanged. Each step is rounded to divideScale places, so rounding
     * error builds up. devDouble(1.0, 3.0, 0.1) gives 0.3333 / 0.1 = 3.333, whereas 1.0 / 0.3
     * gives 3.3333.
     */
    public static Double devDouble(Double v1,Double v2,Double... vx){
        Double val = 0D;
        Double one = 1d;
        v1 = (Double) ObjectHelper.convertEmptyToValue(v1,val);
        v2 = (Double) ObjectHelper.convertEmptyToValue(v2,one);
        Double newV = (Double) dev(v1,v2);

        if (vx != null && vx.length > 0) {
            for (Double v0 : vx) {
                v0 = (Double) ObjectHelper.convertEmptyToValue(v0,one);
                newV = (Double) dev(newV,v0);
            }
            return newV;
        }else {
            return newV;
        }
    }

    /**
     * Float counterpart of devDouble: a fallback of 0 for the dividend and 1 for each divisor,
     * with every step rounded to divideScale digits at float precision.
     */
    public static Float devFloat(Float v1,Float v2,Float... vx){
        Float val = 0F;
        Float one = 1F;
        v1 = (Float) ObjectHelper.convertEmptyToValue(v1,val);
        v2 = (Float) ObjectHelper.convertEmptyToValue(v2,one);
        Float newV = (Float) dev(v1,v2);

        if (vx != null && vx.length > 0) {
            for (Float v0 : vx) {
                v0 = (Float) ObjectHelper.convertEmptyToValue(v0,one);
                newV = (Float) dev(newV,v0);
            }
            return newV;
        }else {
            return newV;
        }
    }

    /**
     * Integer counterpart, in which every step truncates: devInt(7, 2, 2) is (7/2)/2 = 3/2 = 1. A
     * zero divisor throws ArithmeticException.
     */
    public static Integer devInt(Integer v1,Integer v2,Integer... vx){
        Integer val = 0;
        Integer one = 1;
        v1 = (Integer) ObjectHelper.convertEmptyToValue(v1,val);
        v2 = (Integer) ObjectHelper.convertEmptyToValue(v2,one);
        Integer newV = (Integer) dev(v1,v2);

        if (vx != null && vx.length > 0) {
            for (Integer v0 : vx) {
                v0 = (Integer) ObjectHelper.convertEmptyToValue(v0,one);
                newV = (Integer) dev(newV,v0);
            }
            return newV;
        }else {
            return newV;
        }
    }

    /**
     * Long counterpart with the same fallbacks (0L for the dividend, 1L for each divisor) and
     * truncating long division.
     */
    public static Long devLong(Long v1,Long v2,Long... vx){
        Long val = 0L;
        Long one = 1L;
        v1 = (Long) ObjectHelper.convertEmptyToValue(v1,val);
        v2 = (Long) ObjectHelper.convertEmptyToValue(v2,one);
        Long newV = (Long) dev(v1,v2);

        if (vx != null && vx.length > 0) {
            for (Long v0 : vx) {
                v0 = (Long) ObjectHelper.convertEmptyToValue(v0,one);
                newV = (Long) dev(newV,v0);
            }
            return newV;
        }else {
            return newV;
        }
    }


    /**
     * 将数字按 ratio倍数扩大 exTime 次
     */
    public static Integer expandValue(Integer value,Integer ratio,Integer exTime){
        // Any null argument gives null. The loop multiplies exTime times, so value 5, ratio 10 and
        // exTime 3 give 5000. A negative exTime skips the loop and returns value unchanged. Large
        // results wrap on int overflow.
        if (value == null || ratio == null || exTime == null) {
            return null;
        }
        if (exTime == 0) {
            return value;
        }
        Integer ret = value;
        for(int i=0;i<exTime;i++){
            ret = ret * ratio;
        }
        return ret;
    }

    /**
     * 在字符串前填充 exTime 个 val
     */
    public static String expandValue(String value,String val,Integer exTime){
        // A null or blank filler (the check trims, so " " counts as blank), or a null or zero
        // exTime, returns value untouched, even when value is null. Past this check, a null value
        // starts as empty text.
        if (val == null || "".equals(val.trim()) || exTime == null || exTime == 0) {
            return value;
        }

        if (value == null) {
            value = "";
        }
        // Prepends val exTime times, so value "7", val "0" and exTime 2 give "007". A negative
        // exTime runs no iterations.
        for(int i=0;i<exTime;i++){
            value = val + value;
        }
        return value;
    }

    /**
     * Computes 10 to the power fixed by repeated multiplication. Zero or a negative fixed gives 1,
     * and a fixed of 10 or more overflows int.
     */
    public static int getBase10(int fixed){
        int ret = 1;
        for(int i=0;i<fixed;i++){
            ret = ret * 10;
        }
        return ret;
    }

    /**
     * Follows the same dispatch and casting rules as add. Multiplying decimal-text BigDecimals
     * makes 1.1 * 3.0 give 3.3 rather than the binary 3.3000000000000003.
     */
    public static Object mul(Object v1,Object v2){
        if (v1 instanceof Integer) {
            return ((Integer) v1).intValue()*((Integer) v2).intValue();
        } else if (v1 instanceof Long) {
            return ((Long) v1).longValue()*((Long) v2).longValue();
        } else if (v1 instanceof Double) {
            BigDecimal b1 = new BigDecimal(Double.toString(((Double) v1).doubleValue()));
            BigDecimal b2 = new BigDecimal(Double.toString(((Double) v2).doubleValue()));
            return b1.multiply(b2).doubleValue();
        } else if (v1 instanceof Float) {
            BigDecimal b1 = new BigDecimal(Float.toString(((Float) v1).floatValue()));
            BigDecimal b2 = new BigDecimal(Float.toString(((Float) v2).floatValue()));
            return b1.multiply(b2).floatValue();
        }
        return null;
    }

    /**
     * Two-argument calls bind to the fixed-arity mul, and this overload folds the remaining
     * operands in order: mul(2, 3, 4) = 24. An explicit null array throws NullPointerException at
     * vx.length.
     */
    public static Object mul(Object v1, Object v2, Object... vx){
        Object newV = mul(v1,v2);
        if (vx.length > 0) {
            for (Object v3:vx) {
                newV = mul(newV,v3);
            }
            return newV;
        }else {
            return newV;
        }
    }

    /**
     * Empty factors fall back to 0 here, not 1, so any empty factor makes the whole product 0. A
     * null vx array returns just v1 * v2.
     */
    public static Double mulDouble(Double v1,Double v2,Double... vx){
        Double val = 0D;
        v1 = (Double) ObjectHelper.convertEmptyToValue(v1,val);
        v2 = (Double) ObjectHelper.convertEmptyToValue(v2,val);
        Double newV = (Double) mul(v1,v2);

        if (vx != null && vx.length > 0) {
            for (Double v0 : vx) {
                v0 = (Double) ObjectHelper.convertEmptyToValue(v0,val);
                newV = (Double) mul(newV,v0);
            }
            return newV;
        }else {
            return newV;
        }
    }

    /**
     * Float counterpart of mulDouble, with a fallback of 0 and each product narrowed to float.
     */
    public static Float mulFloat(Float v1,Float v2,Float... vx){
        Float val = 0F;
        v1 = (Float) ObjectHelper.convertEmptyToValue(v1,val);
        v2 = (Float) ObjectHelper.convertEmptyToValue(v2,val);
        Float newV = (Float) mul(v1,v2);

        if (vx != null && vx.length > 0) {
            for (Float v0 : vx) {
                v0 = (Float) ObjectHelper.convertEmptyToValue(v0,val);
                newV = (Float) mul(newV,v0);
            }
            return newV;
        }else {
            return newV;
        }
    }

    /**
     * Integer counterpart with a fallback of 0. The int products inside mul wrap on overflow.
     */
    public static Integer mulInt(Integer v1,Integer v2,Integer... vx){
        Integer val = 0;
        v1 = (Integer) ObjectHelper.convertEmptyToValue(v1,val);
        v2 = (Integer) ObjectHelper.convertEmptyToValue(v2,val);
        Integer newV = (Integer) mul(v1,v2);

        if (vx != null && vx.length > 0) {
            for (Integer v0 : vx) {
                v0 = (Integer) ObjectHelper.convertEmptyToValue(v0,val);
                newV = (Integer) mul(newV,v0);
            }
            return newV;
        }else {
            return newV;
        }
    }

    /**
     * Long counterpart with a fallback of 0L. The long products also wrap on overflow.
     */
    public static Long mulLong(Long v1,Long v2,Long... vx){
        Long val = 0L;
        v1 = (Long) ObjectHelper.convertEmptyToValue(v1,val);
        v2 = (Long) ObjectHelper.convertEmptyToValue(v2,val);
        Long newV = (Long) mul(v1,v2);

        if (vx != null && vx.length > 0) {
            for (Long v0 : vx) {
                v0 = (Long) ObjectHelper.convertEmptyToValue(v0,val);
                newV = (Long) mul(newV,v0);
            }
            return newV;
        }else {
            return newV;
        }
    }

    /**
     * Formats with the pattern "0.##", so at most two fraction digits are shown and trailing zeros
     * are dropped: 3.456 gives "3.46", 3.5 gives "3.5", and 3 gives "3".
     */
    public static String parseCurrency(Number number) {
        String str = parseFormatStr(number,2);
        return str == null ? "0.00" : str;
    }

    /**
     * The Object form converts through parseNumber first, then formats with the same two-digit
     * pattern.
     */
    public static String parseCurrency(Object number) {
        String str = parseFormatStr(number,2);
        return str == null ? "0.00" : str;
    }

    /**
     * Uses divideScale fraction digits and a null fallback.
     */
    public static Double parseDouble(Number str){
        return parseDouble(str,divideScale);
    }

    public static Double parseDouble(Number str,Double obj){
        return parseDouble(str,divideScale,obj);
    }

    public static Double parseDouble(Number str,Integer fixed){
        return parseDouble(str,fixed,null);
    }

    /**
     * Rounds by formatting to at most fixed fraction digits and parsing the text back: 3.14159
     * with fixed 4 becomes "3.1416" and then 3.1416. A null number formats to an empty string, so
     * d stays null and obj is returned. Parse errors are printed and also fall back to obj.
     */
    public static Double parseDouble(Number str,Integer fixed,Double obj){
        Double d = null;
        try {
            String s = parseFormatStr(str,fixed);
            if (s != null && !"".equals(s.trim())) {
                d = Double.valueOf(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (d == null) {
            d = obj;
        }
        return d;
    }

    public static Double parseDouble(Object str){
        return parseDouble(str,divideScale);
    }

    public static Double parseDouble(Object str,Double obj){
        return parseDouble(str,divideScale,obj);
    }

    /**
     * The Object forms convert with parseNumber first. This fixed-only form returns null when no
     * value results.
     */
    public static Double parseDouble(Object str,Integer fixed){
        Number o = parseNumber(str);
        return parseDouble(o,fixed);
    }

    public static Double parseDouble(Object str,Integer fixed,Double obj){
        Number o = parseNumber(str);
        return parseDouble(o,fixed,obj);
    }

    public static Float parseFloat(Number str){
        return parseFloat(str,divideScale);
    }

    public static Float parseFloat(Number str,Float obj){
        return parseFloat(str,divideScale,obj);
    }

    public static Float parseFloat(Number str,Integer fixed){
        return parseFloat(str,fixed,null);
    }

    /**
     * Float counterpart of parseDouble: it formats to at most fixed fraction digits, reads the
     * text with Float.valueOf, and falls back to obj on empty text or failure.
     */
    public static Float parseFloat(Number str,Integer fixed,Float obj){
        Float d = null;
        try {
            String s = parseFormatStr(str,fixed);
            if (s != null && !"".equals(s.trim())) {
                d = Float.valueOf(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (d == null) {
            d = obj;
        }
        return d;
    }

    public static Float parseFloat(Object str){
        return parseFloat(str,divideScale);
    }

    public static Float parseFloat(Object str,Float obj){
        return parseFloat(str,divideScale,obj);
    }

    public static Float parseFloat(Object str,Integer fixed){
        Number o = parseNumber(str);
        return parseFloat(o,fixed);
    }

    public static Float parseFloat(Object str,Integer fixed,Float obj){
        Number o = parseNumber(str);
        return parseFloat(o,fixed,obj);
    }

    /**
     * A null number gives an empty string. Any other number is rounded to six decimals with
     * trailing fraction zeros removed, so 2.50 gives "2.5".
     */
    public static String parseFormatStr(Number obj) {
        return parseFormatValue(obj, "");
    }

    /**
     * Shows up to fixed fraction digits with trailing zeros dropped. Null gives an empty string.
     */
    public static String parseFormatStr(Number obj,Integer fixed) {
        return parseFormatValue(obj, fixed,"");
    }

    /**
     * Formats with an explicit DecimalFormat pattern. A null number or an invalid pattern gives an
     * empty string.
     */
    public static String parseFormatStr(Number obj,String format) {
        return parseFormatValue(obj, format,"");
    }

    /**
     * The Object overloads convert with parseNumber and then call the matching Number overload.
     */
    public static String parseFormatStr(Object obj) {
        Number n = parseNumber(obj);
        return parseFormatStr(n);
    }

    public static String parseFormatStr(Object obj,Integer fixed) {
        Number n = parseNumber(obj);
        return parseFormatStr(n,fixed);
    }

    public static String parseFormatStr(Object obj,String format) {
        Number n = parseNumber(obj);
        return parseFormatStr(n,format);
    }

    /**
     * Builds the pattern "0." followed by max(fixed, 1) '#' signs, so fixed 3 gives "0.###", and a
     * null, zero or negative fixed gives "0.#". The '0' keeps a leading zero, so 0.5 prints as
     * "0.5". Each '#' is an optional digit, so 1.2 with fixed 3 prints "1.2".
     */
    public static String parseFormatValue(Number obj,Integer fixed,String dft){
        String str = null;
        try {
            if (obj != null) {
                String  format = "#";
                if (fixed != null) {
                    for(int i=1;i<fixed;i++){
                        format += "#";
                    }
                }
                format = "0."+format;

                str = parseFormatStr(obj,format);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (str == null) {
            str = dft;
        }

        return str;
    }

    /**
     * Picks a pattern with exactly as many required fraction digits as the value has significant
     * ones within six places. It first renders 1.5 as "1.500000", counts five trailing zeros, and
     * keeps "0." plus one zero. That gives the pattern "0.0" and the output "1.5". A whole value
     * such as 2 renders as "2.000000"; all six digits are zero, so the pattern stays "0" and the
     * output is "2".
     */
    public static String parseFormatValue(Number obj,String dft){
        String str = null;
        try {
            if (obj != null) {
                String strDf = "#.000000";
                DecimalFormat df = new DecimalFormat(strDf);
                str = df.format(obj);
                String format = "0";
                // Takes the fraction text only when a point exists and is not the last character.
                if (str.contains(".") && str.length()-1 > str.lastIndexOf(".")) {
                    String strVal = str.substring(str.lastIndexOf(".")+1);
                    Integer len = strVal.length();
                    Integer i = 0;
                    String strAdd = expandValue("","0",len);
                    // Counts zeros from the end of the fraction. The len >= i+1 test stops the
                    // walk at the first digit when the whole fraction is zeros.
                    while(len >= i+1 && "0".equals(strVal.substring(len-i-1,len-i))) {
                        i++;
                    }

                    // strAdd holds len zeros. Dropping i of them leaves one required '0' for each
                    // significant fraction digit.
                    if (len > i) {
                        format = "0."+strAdd.substring(i);
                    }
                }

                str = parseFormatStr(obj,format);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (str == null) {
            str = dft;
        }

        return str;
    }

    /**
     * 按 format 将数字格式化为字符串
     */
    public static String parseFormatValue(Number str,String format,String dft) {
        // Creates a new DecimalFormat on each call, which rounds half even by default. A null
        // number, an invalid pattern or a formatting failure leaves ret null, so dft is returned.
        String ret = null;
        try {
            if (str != null) {
                DecimalFormat d = new DecimalFormat(format);
                ret = d.format(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ret == null) {
            ret = dft;
        }
        return ret;
    }


    /**
     * Converts with parseNumber, then calls the Number overload with the same fixed and dft.
     */
    public static String parseFormatValue(Object str,Integer fixed,String dft) {
        Number n = parseNumber(str);
        return parseFormatValue(n,fixed,dft);
    }

    /**
     * Unlike the three-argument form, this one takes no dft and gives an empty string when no text
     * results.
     */
    public static String parseFormatValue(Object str,String format) {
        Number n = parseNumber(str);
        return parseFormatStr(n,format);
    }

    public static String parseFormatValue(Object str,String format,String dft) {
        Number n = parseNumber(str);
        return parseFormatValue(n,format,dft);
    }

    public static Integer parseInt(Number str){
        return parseInt(str,null);
    }

    /**
     * Rounds to a whole number by formatting with the pattern "#", which rounds half even (2.5
     * gives "2", 3.5 gives "4"), and then parses the text. A value outside int range makes
     * Integer.parseInt throw; the error is printed and obj is returned, as it is for null input.
     */
    public static Integer parseInt(Number str,Integer obj){
        Integer d = null;
        try {
            if (str != null) {
                d = Integer.parseInt(parseFormatStr(str,"#"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (d == null) {
            d = obj;
        }
        return d;
    }

    public static Integer parseInt(Object str){
        return parseInt(str,null);
    }

    /**
     * Converts through parseNumber, then rounds as parseInt(Number, Integer) does.
     */
    public static Integer parseInt(Object str,Integer obj){
        Number n = parseNumber(str);
        return parseInt(n,obj);
    }

    public static Long parseLong(Number str){
        return parseLong(str,null);
    }

    /**
     * Long counterpart of parseInt: rounding through the pattern "#", then Long.parseLong, with
     * obj returned on null input or failure.
     */
    public static Long parseLong(Number str,Long obj){
        Long d = null;
        try {
            if (str != null) {
                d = Long.parseLong(parseFormatStr(str,"#"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (d == null) {
            d = obj;
        }
        return d;
    }

    /**
     * Converts through parseNumber, with a null fallback.
     */
    public static Long parseLong(Object str){
        Number n = parseNumber(str);
        return parseLong(n);
    }

    public static Long parseLong(Object str,Long obj){
        Number n = parseNumber(str);
        return parseLong(n,obj);
    }

    public static Number parseNumber(Object str) {
        return null;
    }

    /**
     * Allows at most two fraction digits and an optional integer digit, so 2.456 gives "2.46" and
     * 2.0 gives "2".
     */
    public static String parseToSimple(Number str){
        return parseFormatStr(str,"#.##");
    }

    /**
     * The Object form converts with parseNumber, then formats with the same "#.##" pattern.
     */
    public static String parseToSimple(Object str){
        return parseFormatStr(str,"#.##");
    }

    /**
     * Follows the same dispatch as add and computes v1 minus v2. Decimal-text BigDecimal
     * subtraction gives 0.3 - 0.1 = 0.2 instead of the binary 0.19999999999999998.
     */
    public static Object sub(Object v1,Object v2){
        if (v1 instanceof Integer) {
            return ((Integer) v1).intValue()-((Integer) v2).intValue();
        } else if (v1 instanceof Long) {
            return ((Long) v1).longValue()-((Long) v2).longValue();
        } else if (v1 instanceof Double) {
            BigDecimal b1 = new BigDecimal(Double.toString(((Double) v1).doubleValue()));
            BigDecimal b2 = new BigDecimal(Double.toString(((Double) v2).doubleValue()));
            return b1.subtract(b2).doubleValue();
        } else if (v1 instanceof Float) {
            BigDecimal b1 = new BigDecimal(Float.toString(((Float) v1).floatValue()));
            BigDecimal b2 = new BigDecimal(Float.toString(((Float) v2).floatValue()));
            return b1.subtract(b2).floatValue();
        }
        return null;
    }

    /**
     * Folds the subtractions left to right, so sub(10, 3, 2) is (10-3)-2 = 5. A plain two-argument
     * call resolves to the fixed-arity sub.
     */
    public static Object sub(Object v1, Object v2, Object... vx){
        Object newV = sub(v1,v2);
        if (vx.length > 0) {
            for (Object v3:vx) {
                newV = sub(newV,v3);
            }
            return newV;
        }else {
            return newV;
        }
    }

    /**
     * Empty operands fall back to 0 and are subtracted from v1 in order. A null vx array returns
     * just v1 - v2.
     */
    public static Double subDouble(Double v1,Double v2,Double... vx){
        Double val = 0D;
        v1 = (Double) ObjectHelper.convertEmptyToValue(v1,val);
        v2 = (Double) ObjectHelper.convertEmptyToValue(v2,val);
        Double newV = (Double) sub(v1,v2);

        if (vx != null && vx.length > 0) {
            for (Double v0 : vx) {
                v0 = (Double) ObjectHelper.convertEmptyToValue(v0,val);
                newV = (Double) sub(newV,v0);
            }
            return newV;
        }else {
            return newV;
        }
    }

    /**
     * Float counterpart of subDouble, with a fallback of 0 and each difference narrowed to float.
     */
    public static Float subFloat(Float v1,Float v2,Float... vx){
        Float val = 0F;
        v1 = (Float) ObjectHelper.convertEmptyToValue(v1,val);
        v2 = (Float) ObjectHelper.convertEmptyToValue(v2,val);
        Float newV = (Float) sub(v1,v2);

        if (vx != null && vx.length > 0) {
            for (Float v0 : vx) {
                v0 = (Float) ObjectHelper.convertEmptyToValue(v0,val);
                newV = (Float) sub(newV,v0);
            }
            return newV;
        }else {
            return newV;
        }
    }

    /**
     * Integer counterpart with a fallback of 0. The int differences wrap on overflow, so
     * Integer.MIN_VALUE minus 1 gives Integer.MAX_VALUE.
     */
    public static Integer subInt(Integer v1,Integer v2,Integer... vx){
        Integer val = 0;
        v1 = (Integer) ObjectHelper.convertEmptyToValue(v1,val);
        v2 = (Integer) ObjectHelper.convertEmptyToValue(v2,val);
        Integer newV = (Integer) sub(v1,v2);

        if (vx != null && vx.length > 0) {
            for (Integer v0 : vx) {
                v0 = (Integer) ObjectHelper.convertEmptyToValue(v0,val);
                newV = (Integer) sub(newV,v0);
            }
            return newV;
        }else {
            return newV;
        }
    }

    /**
     * Long counterpart with a fallback of 0L. The long differences also wrap on overflow.
     */
    public static Long subLong(Long v1,Long v2,Long... vx){
        Long val = 0L;
        v1 = (Long) ObjectHelper.convertEmptyToValue(v1,val);
        v2 = (Long) ObjectHelper.convertEmptyToValue(v2,val);
        Long newV = (Long) sub(v1,v2);

        if (vx != null && vx.length > 0) {
            for (Long v0 : vx) {
                v0 = (Long) ObjectHelper.convertEmptyToValue(v0,val);
                newV = (Long) sub(newV,v0);
            }
            return newV;
        }else {
            return newV;
        }
    }
}
