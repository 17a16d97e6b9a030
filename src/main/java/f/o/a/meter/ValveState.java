/*
 * Valve states that CommandBuilder encodes and ResponseParser decodes from replies.
 */
package f.o.a.meter;

public enum ValveState {
    /**
     * 表上的阀门状态
     */
    VALVE_OPEN_QZ,
    VALVE_CLOSE_QZ,
    VALVE_EXIT,
    VALVE_ERROR,
}
