/*
 * Command whose five string arguments are set through named setters and encoded by
 * CommandBuilder.buildReadCommand when build is called, so build must follow the setters.
 */
package app.protocol.command;

import f.o.a.meter.CommandBuilder;

public class CardCommand extends ProtocolMessage {

    private String argA;
    private String argB;
    private String argC;
    private String argD;
    private String argE;

    public CardCommand() {
        super(0, "zhongran_protocol");
    }

    /**
     * Arguments go in field order argA to argE, which by setter is date, time, new random, last
     * random number, then mac2; any argument never set is passed as null.
     */
    public void build() {
        setData(CommandBuilder.buildReadCommand(argA, argB, argC, argD, argE));
    }

    public void setLastRandomNo(String argD) {
        this.argD = argD;
    }

    public void setTime(String argB) {
        this.argB = argB;
    }

    public void setMac2(String argE) {
        this.argE = argE;
    }

    public void setNewRandom(String argC) {
        this.argC = argC;
    }

    public void setDate(String argA) {
        this.argA = argA;
    }
}
