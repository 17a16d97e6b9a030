package com.tormerix.zxing;

import com.tormerix.base.application.BaseActivity;

/** 扫码界面 (zxing): the scan screen that ScanService opens. */
public class MipcaActivityCapture extends BaseActivity {
}
