package com.lannorio.sdk.base.entity;

/**
 * The switches the server sends at init; JsonBinder fills it through String setters. A pay way
 * switch is on unless the server sends "0" or "false".
 */
public class ControlInfo {
    private String charge_display_type = "";
    private boolean pc_charge_condition;
    private boolean charge_sdk_google_control = true;
    private boolean charge_sdk_third_control = true;
    private boolean charge_game_google_control = true;
    private boolean charge_game_third_control = true;

    private static boolean on(String value) {
        return !"0".equals(value) && !"false".equalsIgnoreCase(value);
    }

    public String getCharge_display_type() {
        return charge_display_type;
    }

    public void setCharge_display_type(String value) {
        charge_display_type = value;
    }

    public boolean getPc_charge_condition() {
        return pc_charge_condition;
    }

    public void setPc_charge_condition(String value) {
        pc_charge_condition = on(value);
    }

    public boolean getCharge_sdk_google_control() {
        return charge_sdk_google_control;
    }

    public void setCharge_sdk_google_control(String value) {
        charge_sdk_google_control = on(value);
    }

    public boolean getCharge_sdk_third_control() {
        return charge_sdk_third_control;
    }

    public void setCharge_sdk_third_control(String value) {
        charge_sdk_third_control = on(value);
    }

    public boolean getCharge_game_google_control() {
        return charge_game_google_control;
    }

    public void setCharge_game_google_control(String value) {
        charge_game_google_control = on(value);
    }

    public boolean getCharge_game_third_control() {
        return charge_game_third_control;
    }

    public void setCharge_game_third_control(String value) {
        charge_game_third_control = on(value);
    }
}
