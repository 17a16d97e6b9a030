package com.tormerix.services;

import android.content.Context;

import com.tormerix.base.application.ParamChecker;

/** 打印服务: the printer that ServiceManager hands out, over the pos.printer pipeline. */
public class Printer extends ParamChecker {

    public Printer(Context context) {
        this.context = context;
    }
}
