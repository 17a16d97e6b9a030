/*
 * Exposes a native reader library to Java as static methods, each returning an int produced by
 * native code. The static initializer loads the library when the class is first initialized,
 * before any of these methods can run. Most methods take a device handle icdev first, then
 * addresses, lengths and byte arrays handed to the native side; methods sharing a suffix such as
 * _1604b or _4442 form groups with parallel signatures. No method checks arguments in Java, so
 * array sizes and handle values reach native code exactly as given.
 */
package com.selreza.utils;

public class card {

	/**
	 * Starts at -1 and is not changed in this class; the native methods take icdev as a parameter
	 * instead of reading this field, so callers pass a handle themselves.
	 */
	public static int icdev = -1;

	// Loads the native reader library.
	static {
		// Resolves to libcard.so on Android; if loading fails, class initialization throws
		// UnsatisfiedLinkError and later uses of the class throw NoClassDefFoundError.
		System.loadLibrary("card");
	}
	
	/**
	 * Each native method binds by JNI name to Java_com_selreza_utils_card_ plus its name, with
	 * every underscore written as _1, so renaming the class, the package or any method breaks the
	 * link and throws UnsatisfiedLinkError at the first call.
	 */
	public static native int ic_init(int icdev,long com);

	public static native int ic_exit(int icdev);
	
	/**
	 * ic_init and reader_init take the port as a long com, unlike get_status, which takes an int
	 * comport and no icdev.
	 */
	public static native int reader_init(int icdev,long com); 

	public static native int reader_close(int icdev); 

	public static native int reader_checkcard(int icdev); 
	
	/**
	 * ser, resc, wesc, rsc, wsc, srd, swr and psnl appear for _1604b, _1604 and _102 with the same
	 * parameter lists, except that rsc_102 and wsc_102 take no length; clrpr exists only for
	 * _1604b and _102.
	 */
	public static native int ser_1604b(int icdev,int security,int addr,int length);

	public static native int clrpr_1604b(int icdev,int addr);

	/**
	 * resc takes length before addr, while wesc, rsc and wsc take addr before length; both are
	 * ints, so swapping them still compiles and passes the wrong values. srd and swr put pwr4
	 * first, then length before addr.
	 */
	public static native int resc_1604b(int icdev,int length,int addr,byte[] rlen_data);

	public static native int wesc_1604b(int icdev,int addr,int length,byte[] snd_data);
	
	
	public static native int rsc_1604b(int icdev,int addr,int length,byte[] rlen_data);

	public static native int wsc_1604b(int icdev,int addr,int length,byte[] snd_data);

	public static native int srd_1604b(int icdev,int pwr4,int length,int addr,byte[] rlen_data);

	public static native int swr_1604b(int icdev,int pwr4,int length,int addr,byte[] snd_data);

	public static native int psnl_1604b(int icdev);
	
	
	
	public static native int ser_1604(int icdev,int security,int addr,int length);

	public static native int resc_1604(int icdev,int length,int addr,byte[] rlen_data);

	public static native int wesc_1604(int icdev,int addr,int length,byte[] snd_data);
	
	
	public static native int rsc_1604(int icdev,int addr,int length,byte[] rlen_data);

	public static native int wsc_1604(int icdev,int addr,int length,byte[] snd_data);

	public static native int srd_1604(int icdev,int pwr4,int length,int addr,byte[] rlen_data);

	public static native int swr_1604(int icdev,int pwr4,int length,int addr,byte[] snd_data);

	public static native int psnl_1604(int icdev);
	
	
	public static native int ser_102(int icdev,int security,int addr,int length);

	public static native int clrpr_102(int icdev,int addr);

	public static native int resc_102(int icdev,int length,int addr,byte[] rlen_data);

	public static native int wesc_102(int icdev,int addr,int length,byte[] snd_data);
	
	
	public static native int rsc_102(int icdev,int addr,byte[] rlen_data);

	public static native int wsc_102(int icdev,int addr,byte[] snd_data);

	public static native int srd_102(int icdev,int pwr4,int length,int addr,byte[] rlen_data);

	public static native int swr_102(int icdev,int pwr4,int length,int addr,byte[] snd_data);

	public static native int psnl_102(int icdev);
	
	/**
	 * clrrd, cesc and csc exist for _1604b, _1604 and _102; cesc and csc take length before addr,
	 * and csc_102 alone takes only a length and an array.
	 */
	public static native int clrrd_1604b(int icdev,int addr);

	public static native int cesc_1604b(int icdev,int length, int addr, byte[] rlen_data);
	
	public static native int csc_1604b(int icdev,int length, int addr,byte[] rlen_data);
	

	public static native int clrrd_1604(int icdev,int addr);

	public static native int cesc_1604(int icdev,int length, int addr, byte[] rlen_data);
	
	public static native int csc_1604(int icdev,int length, int addr,byte[] rlen_data);

	public static native int clrrd_102(int icdev,int addr);

	public static native int cesc_102(int icdev,int length, int addr, byte[] rlen_data);

	public static native int csc_102(int icdev,int length, byte[] data);
	
	/**
	 * resct and rsct pass an int[] named length; Java arrays reach native code by reference, so
	 * any value stored there is visible to the caller afterwards. rsct_102 alone has no addr.
	 */
	public static native int resct_1604b(int icdev,int addr,  int[] length);

	public static native int rsct_1604b(int icdev,int addr, int[] length);
	
	public static native int resct_1604(int icdev,int addr,  int[] length);

	public static native int rsct_1604(int icdev,int addr, int[] length);
	
	public static native int resct_102(int icdev,int addr, int[] length);

	public static native int rsct_102(int icdev, int[] length);	

	public static native int fakefus_1604b(int icdev,int addr);

	public static native int fakefus_1604(int icdev,int addr);

	public static native int fakefus_102(int icdev,int addr);


	/**
	 * srd, swr, rsct, rsc, csc and wsc for _153 take pwr4, then length, then addr, the same order
	 * as srd_1604b; the config pair drops pwr4.
	 */
	public static native int reset_153(int icdev,int py,byte[] length);

	/**
	 * addr is a byte here, so an int must be cast and only -128 to 127 survive unchanged.
	 */
	public static native int swfus_153(int icdev,byte addr);

	public static native int swr_153(int icdev,int pwr4,int length,int addr,byte[] snd_data);

	public static native int srd_153(int icdev,int pwr4,int length,int addr,byte[] rlen_data);

	public static native int swrconfig_153(int icdev,int length,int addr,byte[] snd_data);

	public static native int srdconfig_153(int icdev,int length, int addr, byte[] rlen_data);

	public static native int rsct_153(int icdev,int pwr4,int length,int addr,byte[] rlen_data);

	public static native int rsc_153(int icdev,int pwr4,int length,int addr,byte[] snd_data);

	public static native int csc_153(int icdev,int pwr4,int length,int addr,byte[] rlen_data);

	public static native int wsc_153(int icdev,int pwr4,int length,int addr,byte[] snd_data);
	
	public static native int srfus_153(int icdev,int addr,byte[] rlen_data);

	public static native int wdcr_153(int icdev,int protectkey,byte[] code);

	public static native int rdcr_153(int icdev,int protectkey,byte[] code);

	public static native int init_auth_153(int icdev,int sotr,byte[] code);

	public static native int rautht_153(int icdev,int mode, byte[] code);

	public static native int wac_153(int icdev,int end,int length, byte[] code);

	public static native int rac_153(int icdev,int end,int length, byte[] code);

	public static native int psnl_153(int icdev);

	
	/**
	 * The _1608 calls order their ints differently, for example swr_1608 is (en, addrs, length)
	 * while wsc_1608 is (end, addrs, py); check each signature when calling.
	 */
	public static native int reset_1608(int icdev,int py,byte[] length);


	public static native int rac_1608(int icdev,int en,int py,byte[] length);

	public static native int wac_1608(int icdev,int de,int py,byte[] length);

	public static native int init_auth_1608(int icdev,int alg,byte[] length);

	public static native int wsc_1608(int icdev,int end,int addrs,int py,byte[] length);

	public static native int rsc_1608(int icdev,int de,int addrs,int py,byte[] length);

	public static native int swr_1608(int icdev,int en,int addrs,int length,byte[] data);

	public static native int srd_1608(int icdev,int de,int addrs,int length,byte[] data);

	/**
	 * callswr_1608 and callsrd_1608 have the same parameter lists as swr_1608 and srd_1608.
	 */
	public static native int callswr_1608(int icdev,int en,int addrs,int length,byte[] data);

	public static native int callsrd_1608(int icdev,int de,int addrs,int length,byte[] data);

	public static native int srdconfig_1608(int icdev,int max_count,int flash_flag,byte[] count);

	public static native int swrconfig_1608(int icdev,int max_count,int flash_flag ,byte[] count );

	public static native int rsct_1608(int icdev,int mode,int pwr4,int addr,byte[] data);

	public static native int csc_1608(int icdev,int mode,int pwr4,int addr,byte[] data);

	public static native int srfus_1608(int icdev,int pwr4,byte[] data);

	public static native int psnl_1608(int icdev);
	

	public static native int cpu_reset(int icdev,byte[] rlen_data);
 
	/**
	 * cpu_comres and cpu_protocol take an explicit sndlen, while sam_comres and sam_protocol take
	 * none and pass a samid instead.
	 */
	public static native int cpu_comres(int icdev, int sndlen, byte[] snd_data,byte[] rlen_data);

	public static native int cpu_protocol(int icdev,int sndlen,byte[] snd_data,byte[] rlen_data);

	/**
	 * samid is an int[] here, an int for sam_comres and sam_protocol, and a byte for sam_select,
	 * where a cast int keeps only its low eight bits.
	 */
	public static native int sam_reset(int icdev, int[] samid,byte[] rlen_data);

	public static native int sam_comres(int icdev,int samid,byte[] snd_data,byte[] rlen_data);
	
	public static native int sam_protocol(int icdev,int samid,byte[] snd_data,byte[] rlen_data);

	public static native int sam_select(int icdev,byte samid);

	public static native int gpio_read(int[] port_type,int[] port_value);
		
	public static native int gpio_write(int[] port_type,int[] port_value); 

    /**
     * Takes a comport number instead of icdev and passes status as an int[].
     */
    public static native int get_status(int comport,int[] status);			 

	public static native int chk_card(int icdev);

	public static native int chk_4442(int icdev);

	public static native int chk_4428(int icdev);

	public static native int chk_153(int icdev);

	public static native int chk_1608(int icdev);

	public static native int chk_24c01a(int icdev);

	public static native int chk_24c02(int icdev);

	public static native int chk_24c04(int icdev);

	public static native int chk_24c08(int icdev);

	public static native int chk_24c16(int icdev);

	public static native int chk_24c32(int icdev);

	public static native int chk_24c64(int icdev);

	public static native int chk_1604b(int icdev);

	public static native int chk_1604(int icdev);

	public static native int chk_102(int icdev);


	/**
	 * Authenticate and SetInit take only byte arrays: no icdev, port or length.
	 */
	public static native int Authenticate(byte[] key,byte[] psw);	

	public static native int SetInit(byte[] snr,byte[]data,byte[] guid);

	/**
	 * wsc and rsc for _4442 and _4428 take addrs and an array with no length, while their csc and
	 * srd take a length.
	 */
	public static native int wsc_4442(int icdev, int addrs, byte[] wdata);

	public static native int rsc_4442(int icdev, int addrs, byte[] rdata);

	public static native int csc_4442(int icdev, int len, byte[] data);

	public static native int srd_4442(int icdev, int addrs, int len, byte[] rdata);

	public static native int prd_4442(int icdev, int pwd, byte[] rdata);

	public static native int rsct_4442(int icdev, int[] result);

	public static native int wrwpb_4428(int icdev, int addr, int len, byte[] wdata);

	public static native int rdwpb_4428(int icdev, int addr, int len, byte[] rdata);

	public static native int pwr_4442(int icdev, int pwr, int len, byte[] pwrscr);

	public static native int wsc_4428(int icdev, int addrs, byte[] wdata);

	public static native int rsc_4428(int icdev, int addrs, byte[] rdata);

	public static native int csc_4428(int icdev, int len, byte[] data);

	public static native int srd_4428(int icdev, int addrs, int len, byte[] rdata);

	public static native int rsct_4428(int icdev, int[] result);

	public static native int pwr_4428(int icdev, int pwr, int len, byte[] pwrscr);

	/**
	 * Every 24c pair, swr_4442 and swr_4428 use (icdev, addrs, len, array), with addrs before len,
	 * unlike the pwr4 calls, which put length before addr.
	 */
	public static native int swr_24c02(int icdev, int addrs, int len, byte[] wdata);

	public static native int srd_24c02(int icdev, int addrs, int len, byte[] rdata);

	public static native int swr_24c01a(int icdev, int addrs, int len, byte[] wdata);

	public static native int srd_24c01a(int icdev, int addrs, int len, byte[] rdata);

	public static native int swr_24c04(int icdev, int addrs, int len, byte[] wdata);

	public static native int srd_24c04(int icdev, int addrs, int len, byte[] rdata);

	public static native int swr_24c08(int icdev, int addrs, int len, byte[] wdata);

	public static native int srd_24c08(int icdev, int addrs, int len, byte[] rdata);

	public static native int swr_24c16(int icdev, int addrs, int len, byte[] wdata);

	public static native int srd_24c16(int icdev, int addrs, int len, byte[] rdata);

	public static native int swr_24c32(int icdev, int addrs, int len, byte[] wdata);

	public static native int srd_24c32(int icdev, int addrs, int len, byte[] rdata);

	public static native int swr_24c64(int icdev, int addrs, int len, byte[] wdata);

	public static native int srd_24c64(int icdev, int addrs, int len, byte[] rdata);

	public static native int swr_4442(int icdev, int addrs, int len, byte[] wdata);

	public static native int swr_4428(int icdev, int addrs, int len, byte[] wdata);
}
