/*
 * A mutable holder for five string parameters, settable through the constructor or setters, with a
 * quoted key=value text form.
 */
package cn.com.lornelix;

public class RfCardConfig {
    public RfCardConfig(){

    }

    public RfCardConfig(String RF_PARA_1,
                        String RF_PARA_2,
                        String RF_PARA_3,
                        String RF_TYPEB_X,
                        String RF_TYPEB_Y) {
        this.RF_PARA_1 = RF_PARA_1;
        this.RF_PARA_2 = RF_PARA_2;
        this.RF_PARA_3 = RF_PARA_3;
        this.RF_TYPEB_X = RF_TYPEB_X;
        this.RF_TYPEB_Y = RF_TYPEB_Y;
    }

    private String RF_PARA_1;
    private String RF_PARA_2;
    private String RF_PARA_3;
    private String RF_TYPEB_X;
    private String RF_TYPEB_Y;

    public String getRF_PARA_1() {
        return RF_PARA_1;
    }

    public String getRF_PARA_2() {
        return RF_PARA_2;
    }

    public String getRF_PARA_3() {
        return RF_PARA_3;
    }

    public String getRF_TYPEB_X() {
        return RF_TYPEB_X;
    }

    public String getRF_TYPEB_Y() {
        return RF_TYPEB_Y;
    }

    public void setRF_PARA_1(String RF_PARA_1) {
        this.RF_PARA_1 = RF_PARA_1;
    }

    public void setRF_PARA_2(String RF_PARA_2) {
        this.RF_PARA_2 = RF_PARA_2;
    }

    public void setRF_PARA_3(String RF_PARA_3) {
        this.RF_PARA_3 = RF_PARA_3;
    }

    public void setRF_TYPEB_X(String RF_TYPEB_X) {
        this.RF_TYPEB_X = RF_TYPEB_X;
    }

    public void setRF_TYPEB_Y(String RF_TYPEB_Y) {
        this.RF_TYPEB_Y = RF_TYPEB_Y;
    }

    /**
     * Produces RF_PARA_1="a"RF_PARA_2="b" and so on, with no separator between pairs; an unset
     * field prints as null inside the quotes.
     */
    @Override
    public String toString() {
        return
                "RF_PARA_1=\"" + RF_PARA_1 +
                "\"RF_PARA_2=\"" + RF_PARA_2 +
                "\"RF_PARA_3=\"" + RF_PARA_3 +
                "\"RF_TYPEB_X=\"" + RF_TYPEB_X +
                "\"RF_TYPEB_Y=\"" + RF_TYPEB_Y +
                "\"";
    }
}
