/*
 * Models a phone number or account identity as a two-letter code plus a number string, written as
 * "cc#number". Static helpers parse that form and convert between arrays, lists, sets and sorted
 * strings. canonicalize() removes non-digits and applies per-country length and prefix rules,
 * rewriting the instance in place and throwing IllegalArgumentException for lengths it rejects.
 * The static CANONICALIZATION flag is shared by all instances and threads: when false,
 * canonicalize stops after lowercasing and validateNumber delegates to GlobalizedNumberFactory.
 * Type checks, validity checks and formatting go through the libphonenumber PhoneNumberUtil
 * singleton, with the code uppercased as a region.
 */
package mobi.normerio.lib.phone;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Both fields are public and several methods rewrite them in place, while equals and hashCode read
 * them, so an instance must not be changed while it is a key in a hash-based collection.
 */
public class GlobalizedNumber implements Serializable, Comparable<GlobalizedNumber> {

	private static final long serialVersionUID = 1L;

	/**
	 * Pseudo-country codes for non-telephone identities; each has exactly two characters, so each
	 * passes the constructor's length check.
	 */
	public static final String FB_COUNTRY_CODE = "fb";
	public static final String KEECHAT_COUNTRY_CODE = "kc";
	public static final String SDK_COUNTRY_CODE = "xy";
	public static final String VIDEOHOTLINK_COUNTRY_CODE = "v1";
	public static final String VOICEMESSENGER_COUNTRY_CODE = "v0";
	public static final String OFFICIAL_ACCOUNT_CODE = "oa";
	
	/**
	 * Volatile so that a change made on one thread is seen by canonicalize and validateNumber on
	 * every other thread.
	 */
	public static volatile boolean CANONICALIZATION = true;
	public static final int COUNTRY_CODE_LEN = 2;
	/**
	 * Compiled once and shared; only ASCII 0-9 survive, so "+1 (650) 555-0100" becomes
	 * "16505550100".
	 */
	private static final Pattern nonDigitPattern_ = Pattern.compile("[^0-9]");

	public String countryCode_;
	public String phoneNumber_;

	/**
	 * Lazily filled cache for the text after the colon, set only by getSubId; the constructors,
	 * clone and generateGeneric leave it null.
	 */
	public String subId_;
	
	private GlobalizedNumber() {
	}

	/**
	 * Only the code's length is checked here; the number is stored as given, possibly null, and
	 * the code keeps its case until canonicalize lowercases it.
	 */
	public GlobalizedNumber(String countryCode, String phoneNumber) {
	    if (countryCode == null || countryCode.length() != COUNTRY_CODE_LEN)
	        throw new IllegalArgumentException("Invalid countryCode:" + countryCode);
	    countryCode_ = countryCode;
		phoneNumber_ = phoneNumber;
	}

	/**
	 * Each element of gnums1 must have some equal element in gnums2, and elements of gnums2 are
	 * not consumed by a match; the arrays are also required to have equal lengths.
	 */
	public static boolean compareIgnoreOrder(GlobalizedNumber[] gnums1,
			GlobalizedNumber[] gnums2) {
		if (gnums1.length != gnums2.length)
			return false;
		// A null element in gnums1 makes equals throw NullPointerException, which the catch turns
		// into false; null arrays fail before the try and still throw.
		try {
			int count = 0;
			for (int i = 0; i < gnums1.length; i++) {
				GlobalizedNumber gnum1 = gnums1[i];
				for (int j = 0; j < gnums2.length; j++) {
					GlobalizedNumber gnum2 = gnums2[j];
					if (gnum1.equals(gnum2)) {
						count++;
						break;
					}
				}
			}
			return count == gnums1.length;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return canonicalized number, or "" if failed.
	 */
	public static String getGlobalizedNumber(String countryCode, String rawNumber) {
		// Any IllegalArgumentException from a bad code length, an empty number or a rejected
		// length becomes "". Example: ("us", "+1 650 555 0100") strips to 11 digits starting with
		// 1, drops the 1 and returns "us#6505550100".
		try {
			GlobalizedNumber gnum = new GlobalizedNumber(countryCode,
					rawNumber);
			gnum.canonicalize();
			return gnum.toString();
		} catch (IllegalArgumentException e) {
		}
		return "";
	}

	/**
	 * Determine phone number type based on Google's RegionCode based phone number library
	 */
	private PhoneNumberType getPhoneNumberType() {
		// Stays null when parsing fails; getPhoneNumberTypeString reports that case as "NULL".
		PhoneNumberType pt = null;
		final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			// libphonenumber expects uppercase region codes, while canonicalize stores the code in
			// lowercase.
			PhoneNumber number = phoneUtil.parse(phoneNumber_, countryCode_.toUpperCase(Locale.ENGLISH));
		    pt = phoneUtil.getNumberType(number);
		} catch (NumberParseException e) {
		}
		return pt;
	}
	
	/**
	 * Convert a integer country code to a String ISO 3166 Country code.
	 * ISO 3166 defined country codes are in lowercase
	 */
	public static String getRegionCode(int countryCode){
		// The library answers "ZZ" for a calling code it doesn't know; that answer and an empty
		// one both become null, and a known code such as 1 gives "us".
		String regionCode = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(countryCode);
		if (regionCode.length() == 0 || regionCode.equals("ZZ")) {
			return null;
		}
		else {
			return regionCode.toLowerCase(Locale.ENGLISH);
		}
	}
	
	/**
	 * Guess all possible region codes for a given phone number.
	 * 
	 * @return a {@link ArrayList} with guesses of the possible regions that could
	 * be valid for this phone number.
	 */
	public static ArrayList<String> guessCountryCode(String phoneNumber){
		// The loop visits every supported region, so one call does a possibility check and
		// possibly a full parse per region; the result can be empty or hold several regions.
		final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		ArrayList<String> possibleRegions = new ArrayList<String>();
		
		// Each region the number is valid for is added, lowercased. Parse failures are printed and
		// skipped.
		for(String regionCode: phoneUtil.getSupportedRegions()){
			
			try {
				// isPossibleNumber is a cheaper length check that filters regions before the full
				// parse and validation.
				if(phoneUtil.isPossibleNumber(phoneNumber, regionCode)){
					// Parse number and then see if its a valid number for this region
					PhoneNumber number = phoneUtil.parse(phoneNumber, regionCode);
					
					if(phoneUtil.isValidNumberForRegion(number, regionCode)){
						possibleRegions.add(regionCode.toLowerCase(Locale.ENGLISH));
					}
				}
			} catch (NumberParseException e) {
				e.printStackTrace();
			}
		}
		return possibleRegions;
	}
	
	/**
	 * Compares case-sensitively, unlike isSpecialCountryCode, so "KC" does not match here.
	 */
	public static boolean isKeeChatOrVariant(String countryCode) {
	    return countryCode.equals(KEECHAT_COUNTRY_CODE) ||
	            countryCode.equals(VOICEMESSENGER_COUNTRY_CODE);
	}

	static boolean isSpecialCountryCode(String cc) {
		return cc.equalsIgnoreCase(FB_COUNTRY_CODE) ||
		        cc.equalsIgnoreCase(KEECHAT_COUNTRY_CODE) ||
		        cc.equalsIgnoreCase(VIDEOHOTLINK_COUNTRY_CODE) ||
		        cc.equalsIgnoreCase(VOICEMESSENGER_COUNTRY_CODE) ||
		        cc.equalsIgnoreCase(SDK_COUNTRY_CODE) ||
	            cc.equalsIgnoreCase(OFFICIAL_ACCOUNT_CODE);
	}

	/**
	 * Codes other than the two handled first are parsed as regions; a parse failure leaves ret
	 * false.
	 */
	static boolean isValid(String cc, String number) {
		// special case: FB PSTNs are of arbitrary length
		// do only limited checks
		if (cc.equalsIgnoreCase(FB_COUNTRY_CODE) || cc.equalsIgnoreCase(OFFICIAL_ACCOUNT_CODE)) {
			return number.length() > 0;
		}
		boolean ret = false;
		final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			Phonenumber.PhoneNumber curPn = phoneUtil.parse(number,  cc.toUpperCase(Locale.ENGLISH));
			ret = phoneUtil.isValidNumber(curPn);
		} catch (NumberParseException e1) {
		}
		return ret;
	}

    public static List<GlobalizedNumber> listFromArray(GlobalizedNumber[] gns) {
    	// Arrays.asList returns a fixed-size list backed by the array, so writes through either
    	// show in the other and add or remove throw.
    	return Arrays.asList(gns);
    }

	public static GlobalizedNumber newGlobalizedNumber(String countryCode, String rawNumber) {
		// Unlike getGlobalizedNumber, a rejected code or number propagates as
		// IllegalArgumentException.
		GlobalizedNumber gnum = new GlobalizedNumber(countryCode, rawNumber);
		gnum.canonicalize();
		return gnum;
	}

    public static GlobalizedNumber newSdkGnum(String appId, String userId) {
        // Builds the "appId/userId" form that isValidSdkNumber, getAppId and getUserId split
        // again; canonicalize leaves SDK numbers unchanged.
        return new GlobalizedNumber(SDK_COUNTRY_CODE, appId + "/" + userId);
    }

    public static GlobalizedNumber newVideoHotLinkGnum(String appId) {
        return new GlobalizedNumber(VIDEOHOTLINK_COUNTRY_CODE, appId);
    }

    /**
     * Reads the output of sortedStringOf: brackets and every space are removed before splitting on
     * commas, e.g. "[kr#01012345678, us#6505550100]" gives two entries. "[]" leaves one empty
     * piece, and valueOf("") then throws StringIndexOutOfBoundsException.
     */
    public static List<GlobalizedNumber> parseSortedString(String sortedString) {
        sortedString = sortedString.replace("[", "");
    	sortedString = sortedString.replace("]", "");
        sortedString = sortedString.replace(" ", "");
    	String[] strings = sortedString.split(",");
    	List<GlobalizedNumber> list = new ArrayList<GlobalizedNumber>();
    	for (String s : strings) {
    		list.add(GlobalizedNumber.valueOf(s));
    	}
    	return list;
    }

    public static boolean sanityCheckCountryCode(String cc) {
        return cc != null && cc.length() == COUNTRY_CODE_LEN;
    }

    public static boolean sanityCheckNumber(String number) {
        return number != null && number.length() > 0;
    }

	public static Set<GlobalizedNumber> setFromArray(GlobalizedNumber[] gns) {
		// Duplicates are merged by equals, which is case-sensitive, so "US#1" and "us#1" both
		// stay.
		Set<GlobalizedNumber> gnset = new HashSet<GlobalizedNumber>();
		Collections.addAll(gnset, gns);
		return gnset;
	}

    /**
     * Sorting the "cc#number" strings orders by code then number, character by character;
     * Arrays.toString adds the brackets and ", " separators that parseSortedString removes.
     */
    public static String sortedStringOf(List<GlobalizedNumber> list) {
        String[] strings = new String[list.size()];
        int i = 0;
        for (GlobalizedNumber gnum : list) {
            strings[i++] = gnum.toString();
        }
        Arrays.sort(strings);
        return Arrays.toString(strings);
    }

    public static List<GlobalizedNumber> string2gnum(List<String> l) {
    	List<GlobalizedNumber> list = new ArrayList<GlobalizedNumber>();
    	for (String string : l) {
    		// Entries that throw anything, such as a missing '#' or too short a string, are
    		// silently dropped, so the result may be shorter than the input.
    		try {
    			list.add(valueOf(string));
    		} catch (Exception e) {
    		}
    	}
    	return list;
    }

    public static List<String> stringListFromArray(GlobalizedNumber[] gns) {
    	List<String> strings = new ArrayList<String>();
    	for (int i = 0; i < gns.length; ++i) {
            // Null slots are skipped, so the list may be shorter than the array.
            if (gns[i] == null)
                continue;
    		strings.add(gns[i].toString());
    	}
    	return strings;
    }

    public static Set<String> stringSetFromArray(GlobalizedNumber[] gns) {
        return new HashSet<String>(stringListFromArray(gns));
    }

    public static String stripNonDigit(String number) {
    	// Null or empty input throws IllegalArgumentException before matching; input with no
    	// digits returns "".
    	if (number == null || number.length() == 0) {
    		throw new IllegalArgumentException("Empty number in GlobalizedNumber");
		}
        return nonDigitPattern_.matcher(number).replaceAll("");
    }

    /**
     * Same contract as stripNonDigit, but Character.isDigit also accepts non-ASCII Unicode digits,
     * which the regex version removes.
     */
    static String stripNonDigitJavame(String number) {
        if (number == null || number.length() == 0) {
            throw new IllegalArgumentException("Empty number in GlobalizedNumber");
        }
        int i = 0;
        // The index advances only when a character is kept, because removing one shifts the next
        // character into position i.
        while (i < number.length()) {
            if (!Character.isDigit(number.charAt(i))) {
                number = number.substring(0, i) + number.substring(i + 1, number.length());
            } else {
                ++i;
            }
        }
        return number;
    }

    public static GlobalizedNumber[] unsorttedArrayFromList(List<GlobalizedNumber> gnlist) {
    	GlobalizedNumber[] gns = new GlobalizedNumber[gnlist.size()];
    	// The target array has exactly the list's size, so toArray fills it in place.
    	gnlist.toArray(gns);
    	return gns;
    }

    public static GlobalizedNumber[] unsorttedArrayFromSet(Set<GlobalizedNumber> gnset) {
    	GlobalizedNumber[] gns = new GlobalizedNumber[gnset.size()];
    	int i = 0;
    	// Null elements are skipped without advancing i, which leaves null slots at the end of the
    	// array.
    	for (GlobalizedNumber gn : gnset) {
            if (gn == null)
                continue;
            gns[i++] = gn;
    	}
    	return gns;
    }

    public static GlobalizedNumber[] unsorttedArrayFromStringList(List<String> gnlist) {
    	GlobalizedNumber[] gns = new GlobalizedNumber[gnlist.size()];
    	for (int i = 0; i < gnlist.size(); ++i) {
    		// Slot i always matches list index i; malformed strings make valueOf throw, which
    		// aborts the whole conversion.
    		GlobalizedNumber gn = GlobalizedNumber.valueOf(gnlist.get(i));
    		if (gn == null)
    		    continue;
    		gns[i] = gn;
    	}
        return gns;
    }
    
    public static GlobalizedNumber[] unsorttedArrayFromStringSet(Set<String> gnset) {
    	GlobalizedNumber[] gnums = new GlobalizedNumber[gnset.size()];
    	int i = 0;
    	// The order follows the set's iteration order; a malformed string throws out of the
    	// method.
    	for (String s: gnset) {
    	    GlobalizedNumber gn = GlobalizedNumber.valueOf(s);
    	    if (gn == null)
    	        continue;
    		gnums[i++] = gn;
    	}
    	return gnums;
    }

    /**
     * @return false if it's an broken number; otherwise true
     */
    public static boolean validateNumber(String CC, String gNumber) {
        // special case: FB PSTNs are of arbitrary length
        // do only limited checks
        if (CC.equalsIgnoreCase(FB_COUNTRY_CODE)) {
            return gNumber.length() > 0;
        }
        final String canonicalNumber;
        // With canonicalization off, the number counts as broken exactly when throwBrokenNumber
        // throws its factory exception.
        if (!CANONICALIZATION) {
            try {
                GlobalizedNumberFactory.throwBrokenNumber(CC, gNumber);
            } catch (GlobalizedNumberFactory.GlobalizedNumberFactoryException e) {
                return false;
            }
            return true;
        } else {
            canonicalNumber = GlobalizedNumber.stripNonDigit(gNumber);
        }
        // Length rules largely mirror canonicalize but rewrite nothing, and "ca" is checked
        // directly. Codes without a branch, including "gb" and the special codes, reach the final
        // else and pass; e.g. "us" with "(650) 555-0100" has 10 digits and passes.
        if (CC.equalsIgnoreCase("us") || CC.equalsIgnoreCase("ca")) {
            if (canonicalNumber.length() == 10 ||
                    (canonicalNumber.length() == 11 && canonicalNumber.charAt(0) == '1'))
                return true;
        }
        else if (CC.equalsIgnoreCase("kr")) {
            if ((canonicalNumber.length() == 10) ||
                    (canonicalNumber.length() == 11) ||
                    (canonicalNumber.length() == 12 && canonicalNumber.startsWith("82")))
                return true;
        }
        else if (CC.equalsIgnoreCase("jp")) {
            // "jp" has a rule only here; canonicalize leaves JP numbers untouched.
            if (canonicalNumber.length() == 11)
                return true;
        }
        else if (CC.equalsIgnoreCase("mx")) {
            if ((canonicalNumber.length() == 10) ||
                    (canonicalNumber.length() == 12 && canonicalNumber.startsWith("52")))
                return true;
        }
        else if (CC.equalsIgnoreCase("sg")) {
            if ((canonicalNumber.length() == 8) ||
                    (canonicalNumber.length() == 10 && canonicalNumber.startsWith("65")))
                return true;
        }
        else if (CC.equalsIgnoreCase("es")) {
            if ((canonicalNumber.length() == 9) ||
                    (canonicalNumber.length() == 11 && canonicalNumber.startsWith("34")))
                return true;
        }
        else if (CC.equalsIgnoreCase("it")) {
            if ((canonicalNumber.length() == 10 && canonicalNumber.startsWith("3")) ||
                    (canonicalNumber.length() == 12 && canonicalNumber.startsWith("393")))
                return true;
        }
        else if (CC.equalsIgnoreCase("in")) {
            if ((canonicalNumber.length() == 10) ||
                    (canonicalNumber.length() == 12 && canonicalNumber.startsWith("91")))
                return true;
        }
        else if (CC.equalsIgnoreCase("br")) {
            if ((canonicalNumber.length() == 10) ||
                    (canonicalNumber.length() == 8) ||
                    (canonicalNumber.length() == 12 && canonicalNumber.startsWith("55")))
                return true;
        }
        else if (CC.equalsIgnoreCase("sa")) {
            if (canonicalNumber.length() == 9 ||
                    (canonicalNumber.length() == 10 && canonicalNumber.startsWith("0")) ||
                    (canonicalNumber.length() == 12 && canonicalNumber.startsWith("966")))
                return true;
        }
        else if (CC.equalsIgnoreCase("cn")) {
            if (canonicalNumber.length() == 11 ||
                    (canonicalNumber.length() == 13 && canonicalNumber.startsWith("86")))
                return true;
        }
        else 
            return true;
        
        // Reached only when a listed country's length or prefix rule fails.
        return false;
    }

    /**
     * @return false if it's an broken number; otherwise true
     */
    public static boolean validateNumber(GlobalizedNumber gn) {
        // A null instance is treated as broken rather than throwing.
        if (gn == null)
            return false;
        return validateNumber(gn.countryCode_, gn.phoneNumber_);
    }

	public static GlobalizedNumber valueOf(String ccnumber) {
	    // Requires '#' at index 2; a shorter string throws StringIndexOutOfBoundsException, and
	    // the number part may itself contain '#'. No canonicalization is applied.
	    if (ccnumber.charAt(COUNTRY_CODE_LEN) != '#') {
	        throw new IllegalArgumentException("Invalid GlobalizedNumber:" + ccnumber);
	    }
		String cc = ccnumber.substring(0, COUNTRY_CODE_LEN);
		String number = ccnumber.substring(COUNTRY_CODE_LEN + 1);
		return new GlobalizedNumber(cc, number);
	}

    public static GlobalizedNumber valueOf(String refNumber, GlobalizedNumber ref) {
        // Completes a partial number from a reference. Example: ref "us#6505550100" with
        // "555-0199" gives "5550199", a 7-digit length US accepts; diff is 3, so "650" is
        // prepended to give "6505550199". A result longer than the reference throws.
        GlobalizedNumber gn = new GlobalizedNumber(ref.countryCode_, refNumber).canonicalize();
        // The "fb" test is case-sensitive on the reference's code, and KR numbers of ten or more
        // digits are taken as already complete.
        if (ref.countryCode_.equals(FB_COUNTRY_CODE) ||
                (ref.countryCode_.equalsIgnoreCase("kr") && gn.phoneNumber_.length() >= 10))
            return gn;

        int diff = ref.phoneNumber_.length() - gn.phoneNumber_.length(); 
        if (diff > 0) {
            gn.phoneNumber_ = ref.phoneNumber_.substring(0, diff) + gn.phoneNumber_;
        }
        if (diff < 0) {
            throw new IllegalArgumentException("Invalid number:" + refNumber);
        }
        return gn;
    }

    public GlobalizedNumber canonicalize() {
        // Do keep this case insensitive based
        countryCode_ = countryCode_.toLowerCase(Locale.ENGLISH); 
        if (countryCode_.equals(FB_COUNTRY_CODE))
            return this;
        if (!CANONICALIZATION)
            return this;
        // Only "fb", "kc" and "xy" return early; other special codes such as "oa", "v0" and "v1"
        // are reduced to digits and then reach the final return.
        if (isKeeChat()) return this;
        if (isSDK()) {
            return this;            
        }
        // Throws IllegalArgumentException on a null or empty number, like any rejected length
        // below.
        phoneNumber_ = GlobalizedNumber.stripNonDigit(phoneNumber_);
        // "ca" becomes "us" so that both share the same rules and Canadian numbers compare equal
        // to US ones.
        if (countryCode_.equals("ca")) {
            countryCode_ = "us";
        }
        if (countryCode_.equals("us") || countryCode_.equals("ca")) {
            // 10 or 7 digits are kept; 11 digits starting with 1 lose the 1, e.g. "16505550100"
            // becomes "6505550100".
            if (phoneNumber_.length() == 10 || phoneNumber_.length() == 7) {
            } else 
                if (phoneNumber_.length() == 11 && phoneNumber_.charAt(0) == '1') {
                    phoneNumber_ = phoneNumber_.substring(1);
            } else {
                throw new IllegalArgumentException("Invalid US/CA number:" + phoneNumber_);
            }
        }
        else if (countryCode_.equals("gb")) {
            if (phoneNumber_.length() < 10)
                throw new IllegalArgumentException("Invalid GB number:" + phoneNumber_);
            if (phoneNumber_.length() == 10)
                return this;
            // GB keeps the last 10 digits, so "447911123456" becomes "7911123456"; 11 digits with
            // a leading 0 also reduce to 10.
            phoneNumber_ = phoneNumber_.substring(phoneNumber_.length() - 10);
        }
        else if (countryCode_.equals("kr")) {
            if ((phoneNumber_.length() == 10) ||
                    (phoneNumber_.length() == 11))
                return this;
            if (phoneNumber_.length() == 12 && phoneNumber_.startsWith("82")) {
                // The country prefix becomes a trunk 0: "821012345678" becomes "01012345678", 11
                // digits, matching the accepted local form.
                phoneNumber_ = phoneNumber_.replaceFirst("82", "0");
                return this;
            }
            throw new IllegalArgumentException("Invalid KR number:" + phoneNumber_);
        }
        else if (countryCode_.equals("mx")) {
            if (phoneNumber_.length() == 10) 
                return this;
            if (phoneNumber_.length() == 12 && phoneNumber_.startsWith("52")) {
                // replaceFirst removes only the leading prefix here, because startsWith guarantees
                // it sits at the start: "525512345678" becomes "5512345678".
                phoneNumber_ = phoneNumber_.replaceFirst("52", "");
                return this;
            }
            throw new IllegalArgumentException("Invalid MX number:" + phoneNumber_);
        }
        else if (countryCode_.equals("sg")) {
            if (phoneNumber_.length() == 8)
                return this;
            if (phoneNumber_.length() == 10 && phoneNumber_.startsWith("65")) {
                phoneNumber_ = phoneNumber_.replaceFirst("65", "");
                return this;
            }
            throw new IllegalArgumentException("Invalid SG number:" + phoneNumber_);
        }
        else if (countryCode_.equals("es")) {
            if (phoneNumber_.length() == 9) 
                return this;
            if (phoneNumber_.length() == 11 && phoneNumber_.startsWith("34")) {
                phoneNumber_ = phoneNumber_.replaceFirst("34", "");
                return this;
            }
            throw new IllegalArgumentException("Invalid ES number:" + phoneNumber_);
        }
        else if (countryCode_.equals("it")) {
            if (phoneNumber_.length() == 10) 
                return this;
            if (phoneNumber_.length() == 12 && phoneNumber_.startsWith("39")) {
                phoneNumber_ = phoneNumber_.replaceFirst("39", "");
                return this;
            }
            throw new IllegalArgumentException("Invalid IT number:" + phoneNumber_);
        }
        else if (countryCode_.equals("in")) {
            if (phoneNumber_.length() == 10) 
                return this;
            if (phoneNumber_.length() == 12 && phoneNumber_.startsWith("91")) {
                phoneNumber_ = phoneNumber_.replaceFirst("91", "");
                return this;
            }
            throw new IllegalArgumentException("Invalid IN number:" + phoneNumber_);
        }
        else if (countryCode_.equals("br")) {
            if (phoneNumber_.length() == 10)
                return this;
            if (phoneNumber_.length() == 8) {
                // An 8-digit BR number gets area code 11 prepended to reach the 10-digit form.
                phoneNumber_ = "11" + phoneNumber_;
                return this;
            }
            if (phoneNumber_.length() == 12 && phoneNumber_.startsWith("55")) {
                phoneNumber_ = phoneNumber_.replaceFirst("55", "");
                return this;
            }
            throw new IllegalArgumentException("Invalid BR number:" + phoneNumber_);
        }
        else if (countryCode_.equals("sa")) {
            if (phoneNumber_.length() == 9) 
                return this;
            if (phoneNumber_.length() == 10 && phoneNumber_.startsWith("0")) {
                // SA stores nine digits: a 10-digit number drops its leading 0, and a 12-digit
                // "966" number drops that prefix.
                phoneNumber_ = phoneNumber_.replaceFirst("0", "");
                return this;
            }
            if (phoneNumber_.length() == 12 && phoneNumber_.startsWith("966")) {
                phoneNumber_ = phoneNumber_.replaceFirst("966", "");
                return this;
            }
            throw new IllegalArgumentException("Invalid SA number:" + phoneNumber_);
        }
        else if (countryCode_.equals("cn")) {
            if (phoneNumber_.length() == 11)
                return this;
            if (phoneNumber_.length() == 13 && phoneNumber_.startsWith("86")) {
                phoneNumber_ = phoneNumber_.replaceFirst("86", "");
                return this;
            }
            throw new IllegalArgumentException("Invalid CN number:" + phoneNumber_);
        }
        
        // Codes without a rule keep the digits-only number and the lowercase code.
        return this;
    }

	@Override
    public GlobalizedNumber clone() {
		// Goes through the public constructor, so the code must still be two characters; the
		// subId_ cache is not carried over and is recomputed when needed.
		return new GlobalizedNumber(countryCode_, phoneNumber_);
	}

    public int compareTo(GlobalizedNumber gnum) {
        // Ignores case in both fields, while equals is exact, so "US#1" and "us#1" compare as 0
        // but are not equal.
        int result = countryCode_.compareToIgnoreCase(gnum.countryCode_);
        if (result == 0) {
            result = phoneNumber_.compareToIgnoreCase(gnum.phoneNumber_);
        }
        return result;
    }

    @Override
    public boolean equals(Object o1) {
    	if (o1 instanceof GlobalizedNumber) {
    		GlobalizedNumber gn2 = (GlobalizedNumber) o1;
        	// Only the code and number matter; subId_ is a cache derived from the number.
        	if (countryCode_.equals(gn2.countryCode_) && phoneNumber_.equals(gn2.phoneNumber_)) {
        		return true;
        	}
    	}
        return false;
    }

    public GlobalizedNumber generalizeFbId() {
        // For "fb" numbers, cuts the number at the first colon in place; more than one colon
        // throws. Other codes are left unchanged.
        if (countryCode_.equals(FB_COUNTRY_CODE)) {
            String[] nums = phoneNumber_.split(":");
            if (nums.length > 2)
                throw new IllegalArgumentException("Invalid FB ID:" + phoneNumber_);
            phoneNumber_ = nums[0];
        }
        return this;
    }

    public GlobalizedNumber generateGeneric() {
        // Returns a new instance in either case, so the receiver is never changed; hasSubId throws
        // if the number has more than one colon.
        if (!hasSubId())
            return new GlobalizedNumber(countryCode_, phoneNumber_);
        return new GlobalizedNumber(countryCode_, getPhoneNumberNoSubId());
    }

    public String getAppId() {
        if (isSDK()) {
            // Returns null unless the code is "xy" and the number splits into exactly two pieces
            // at '/'; e.g. "app1/user9" gives "app1".
            if (isValidSdkNumber()) {
                String[] strings = phoneNumber_.split("\\/");
                return strings[0];
            }
        }
        return null;
    }

    public String getFormattedString() {
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            String cc = countryCode_.toUpperCase(Locale.ENGLISH);
            // Keeping the raw input lets formatInOriginalFormat follow the user's own punctuation;
            // if parsing fails, the stored number is returned unchanged.
            PhoneNumber pn = phoneUtil.parseAndKeepRawInput(phoneNumber_, cc);
            return phoneUtil.formatInOriginalFormat(pn, cc);
        } catch (NumberParseException e) {
            return phoneNumber_;
        }
    }

	public String getPhoneNumberNoSubId() {
		// A number without a colon comes back whole; one with two or more colons throws.
		String[] nums = phoneNumber_.split(":");
		if (nums.length > 2)
			throw new IllegalArgumentException("Invalid ID:" + phoneNumber_);
		String phoneNumber = nums[0];
		return phoneNumber;
	}

	public String getPhoneNumberTypeString() {
		PhoneNumberType pt = getPhoneNumberType();
		String pts = null;

		// A failed parse in getPhoneNumberType arrives here as null.
		if (pt == null)
		{
			pts = "NULL";
		}
		else {
		
			switch (pt) {
			case FIXED_LINE:
				pts = "FIXED_LINE";
				break;
			case MOBILE:
				pts = "MOBILE";
				break;
			case FIXED_LINE_OR_MOBILE:
				pts = "FIXED_LINE_OR_MOBILE";
				break;
			case TOLL_FREE:
				pts = "TOLL_FREE";
				break;
			case PREMIUM_RATE:
				pts = "PREMIUM_RATE";
				break;
			case SHARED_COST:
				pts = "SHARED_COST";
				break;
			case VOIP:
				pts = "VOIP";
				break;
			case PERSONAL_NUMBER:
				pts = "PERSONAL_NUMBER";
				break;
			case PAGER:
				pts = "PAGER";
				break;
			case UAN:
				pts = "UAN";
				break;
			case VOICEMAIL:
				pts = "VOICEMAIL";
				break;
			case UNKNOWN:
				pts = "UNKNOWN";
				break;
			// Covers enum values without a case above.
			default:
				pts = "DEFAULT";
				break;
			}
		}
		return pts;
	}

	public String getSubId() {
		// Returns "" when the number has no colon; otherwise caches the text after it, e.g.
		// "6505550100:2" gives "2".
		if (!hasSubId())
			return "";
		if (subId_ == null) {
			String[] nums = phoneNumber_.split(":");
			subId_ = nums[1];
		}
		return subId_;
	}

    public String getUserId() {
        // Non-SDK numbers return the whole number; SDK numbers return the part after '/', or null
        // when the split doesn't give two pieces.
        if (!isSDK())
            return phoneNumber_;
        if (!isValidSdkNumber())
            return null;
        String[] strings = phoneNumber_.split("\\/");
        return strings[1];
    }

    public boolean hasSubId() {
        // String.split drops trailing empty pieces, so "123:" has no sub id while "123:4" has one;
        // two or more colons throw.
        String[] nums = phoneNumber_.split(":");
        if (nums.length > 2)
            throw new IllegalArgumentException("Invalid ID:" + phoneNumber_);
        return nums.length == 2;
    }

    @Override
    public int hashCode() {
		// Combines the same two fields that equals compares, so equal instances always share a
		// hash.
		return countryCode_.hashCode() + phoneNumber_.hashCode();
	}

    public boolean isFb() {
        return countryCode_.equals(FB_COUNTRY_CODE);
    }

	public boolean isKeeChat() {
	    return countryCode_.equals(KEECHAT_COUNTRY_CODE);
	}

	public boolean isKeeChatOrVariant() {
	    return isKeeChatOrVariant(countryCode_);
	}

	public boolean isOfficialAccount() {
	    return countryCode_.equals(OFFICIAL_ACCOUNT_CODE);
	}
	
    public boolean isSDK() {
        return countryCode_.equals(SDK_COUNTRY_CODE);
    }

	public boolean isValid() {
		return isValid(countryCode_, phoneNumber_);
	}

    public boolean isValidSdkNumber() {
        String[] strings = phoneNumber_.split("\\/");
        // split never returns null; exactly two pieces are needed, and trailing empty pieces are
        // dropped, so "a/" fails while "/b" passes.
        if (strings != null && 2 == strings.length) {
            return true;
        }
        return false;
    }

	@Override
	public String toString() {
		// Produces the "cc#number" form that valueOf(String) parses back.
		return countryCode_ + "#" + phoneNumber_;
	}

}
