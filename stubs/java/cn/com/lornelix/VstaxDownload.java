package cn.com.lornelix;

/**
 * Stand-in for the terminal SDK's download descriptor, the parameter type of
 * PosManager.downloadFile. Nothing builds one.
 */
public class VstaxDownload {
}
