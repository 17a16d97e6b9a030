/*
 * Holds a meter report as seven string fields that are set and read unchanged, with no parsing,
 * validation or unit handling; E2RecordParser returns one built by
 * ResponseDecoder.parseDetailReport. Each field stays null until its setter runs, and toString
 * renders the fields as labelled lines for display. The inherited value field is not part of that
 * text.
 */
package app.model.record;

/**
 * <p>
 * 燃气表的数据处理类
 */
public class MeterRecord extends BaseRecord {

    private String totalCharge;
    private String remainingCharge;
    private String lastChargeValue;
    private String meterTime;
    private String batteryVoltage;
    private String gateStatus;
    private String errorState;

    public String getTotalCharge() {
        return totalCharge;
    }

    public String getErrorState() {
        return errorState;
    }

    public String getLastChargeValue() {
        return lastChargeValue;
    }

    public String getMeterTime() {
        return meterTime;
    }

    public String getRemainingCharge() {
        return remainingCharge;
    }

    public String getGateStatus() {
        return gateStatus;
    }

    public String getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setTotalCharge(String totalCharge) {
        this.totalCharge = totalCharge;
    }

    public void setErrorState(String errorState) {
        this.errorState = errorState;
    }

    public void setLastChargeValue(String lastChargeValue) {
        this.lastChargeValue = lastChargeValue;
    }

    public void setMeterTime(String meterTime) {
        this.meterTime = meterTime;
    }

    public void setRemainingCharge(String remainingCharge) {
        this.remainingCharge = remainingCharge;
    }

    public void setGateStatus(String gateStatus) {
        this.gateStatus = gateStatus;
    }

    public void setBatteryVoltage(String batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    @Override
    public String toString() {
        // Labels are joined straight to values with no separator, and null fields print as the
        // word null; e.g. totalCharge "12.5" with remainingCharge unset gives
        // "累计气量12.5\n剩余气量null", and the last line has no trailing newline.
        return "累计气量" + totalCharge + "\n剩余气量" + remainingCharge + "\n末次充值气量" + lastChargeValue + "\n表具时间" + meterTime + "\n电池电压" + batteryVoltage + "\n阀门状态" + gateStatus + "\n表具错误" + errorState;
    }
}
