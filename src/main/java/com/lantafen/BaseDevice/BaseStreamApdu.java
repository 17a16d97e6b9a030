package com.lantafen.BaseDevice;

import com.lantafen.BasePBOC.CardException;
import com.sollanex.tkb.btjar.utils.CardErrorUtil;

/**
 * APDU scripts of the CPU-card schemes run on an IDevices through this base.
 */
public class BaseStreamApdu {

    protected int waitTime = 3000;

    protected IDevices dev;

    public BaseStreamApdu(IDevices dev) {
        this.dev = dev;
    }

    /**
     * Sends one command.
     *
     * @return the reply data followed by its 4-character status word
     * @throws CardException with the status word as error code when there is no reply or the
     *                       status is not 9000
     */
    protected String sendApdu(String apduHex, int wait, boolean flag) throws CardException {
        String recv = dev.SendApdu(apduHex, wait, flag);
        if (recv == null || recv.length() < 4) {
            throw new CardException("-1", CardErrorUtil.getErrorMsg("-1"), apduHex, recv);
        }
        String sw = recv.substring(recv.length() - 4).toUpperCase();
        if (!"9000".equals(sw)) {
            throw new CardException(sw, CardErrorUtil.getErrorMsg(sw), apduHex, recv);
        }
        return recv;
    }
}
