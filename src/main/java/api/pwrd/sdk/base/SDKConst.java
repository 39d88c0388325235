/*
 * Holds shared SDK constants; SubmitInfoType names each kind of role report.
 */
package api.pwrd.sdk.base;

public class SDKConst {
    /** What a role report from the game is about. */
    public enum SubmitInfoType {
        CREATE_ROLE, LOGIN, ROLE_LEVEL_CHANGE, ROLE_VIP_LEVEL_CHANGE, RESOURCE_LOADED, FIRST_CHARGE
    }
}
