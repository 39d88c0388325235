/*
 * Derives deterministic values by MD5-hashing fixed text wrapped around the input, so the same
 * input always gives the same token or id. It also tests a country code against a fixed set of
 * codes.
 */
package mobi.normerio.lib.auth;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import mobi.normerio.lib.hash.MD5;

public class DeterministicAuth {

    /**
     * Lowercase two-letter codes; contains is case-sensitive, so "AE" does not match.
     */
    private static final Set<String> clientFreePassCountries =
            new HashSet<String>(Arrays.asList("om", "ae", "qa", "sa", "kw", "bh", "eg", "iq", "jo", "lb", "ye"));


    public static String calculateAuthToken(String userId) {
        // Gives 32 lowercase hex digits; a null userId is concatenated as the text "null".
        return MD5.hash("auth" + userId + "token");
    }


    public static String calculateTransactionId(String type, String srcId) {
        // Each known type wraps srcId in its own prefix and suffix and upper-cases the hex digest;
        // any other type, null included, returns null.
        if ("TMC".equals(type)) {
            return MD5.hash(String.format("TMC_SALT_PREFIX_%s_TMC_SALT_SUFFIX", srcId)).toUpperCase();
        }
        if ("UC".equals(type)) {
            return MD5.hash(String.format("UC_SALT_PREFIX_%s_UC_SALT_SUFFIX", srcId)).toUpperCase();
        }
        if ("UM".equals(type)) {
            return MD5.hash(String.format("UM_SALT_PREFIX_%s_UM_SALT_SUFFIX", srcId)).toUpperCase();
        }
        if ("P2P".equals(type)) {
            return MD5.hash(String.format("P2P_SALT_PREFIX_%s_P2P_SALT_SUFFIX", srcId)).toUpperCase();
        }
        return null;
    }

    public static boolean isFreePass(String countryCode) {
        // Expects "code#rest", e.g. "ae#971" passes on "ae"; "ae" or "ae#" split to one part and
        // give false. A null countryCode throws NullPointerException.
        String[] countries = countryCode.split("#");
        if (countries != null && countries.length == 2) {
            return clientFreePassCountries.contains(countries[0]);
        }
        return false;
    }
}
