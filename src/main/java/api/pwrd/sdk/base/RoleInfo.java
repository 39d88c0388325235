/*
 * Parses the role JSON once in the constructor into public string fields.
 */
package api.pwrd.sdk.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The role the game reports, parsed from its JSON: zoneId, zoneName, roleName, roleId, lv.
 */
public class RoleInfo {
    public String zoneId;
    public String zoneName;
    public String roleName;
    public String roleId;
    public String lv;

    public RoleInfo(String json) {
        JSONObject object;
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            // Unparseable JSON yields an empty object, so no exception escapes: every field is
            // then empty and lv is "0".
            object = new JSONObject();
        }
        zoneId = object.optString("zoneId");
        zoneName = object.optString("zoneName");
        roleName = object.optString("roleName");
        roleId = object.optString("roleId");
        lv = object.optString("lv", "0");
    }
}
