/*
 * Plain field holder for the device: brand, model, release and mPhoneImie.
 */
package api.pwrd.core.phone;

/**
 * What PhoneObject.getPhoneInfo tells of the device.
 */
public class PhoneInfo {
    public String mPhoneBrand;
    public String mPhoneModel;
    public String mPhoneRelease;
    public String mPhoneImie;
}
