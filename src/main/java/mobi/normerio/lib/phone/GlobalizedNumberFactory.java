/*
 * Turns a country code plus a canonicalized phone number into region-aware forms and into
 * GlobalizedNumber instances by wrapping libphonenumber. Each public conversion first calls
 * throwBrokenNumber, then lower-cases the country code. If the code is special, the method skips
 * parsing and returns null, a hash, or an unparsed instance. Otherwise it parses with the
 * upper-cased code as the default region and formats or extracts from the parsed number.
 * Validation failures raise the checked GlobalizedNumberFactoryException, while parse failures are
 * rethrown as the unchecked IllegalArgumentException, so callers must handle both.
 */
package mobi.normerio.lib.phone;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * This class converts any phone number from any format and encoding into a region specific format. It is used to
 * create instances of GlobalizedNumbers. It provides a wrapper to the open source libphonenumber.
 */
public class GlobalizedNumberFactory {
  /**
   * Checked exception that throwBrokenNumber and valueOf(String) raise when the country code or
   * number fails the up-front checks.
   */
  public static class GlobalizedNumberFactoryException extends Exception {
    private static final long serialVersionUID = 1L;

    public GlobalizedNumberFactoryException(String message) {
      super(message);
    }
  }

  /**
   * Length of a country code; it is also the index where valueOf(String) expects the '#'
   * separator.
   */
  private static final int COUNTRY_CODE_LEN = 2;

  /**
   * Wraps the text in the Unicode LEFT-TO-RIGHT EMBEDDING and POP DIRECTIONAL FORMATTING marks, so
   * digits and '+' keep their order when shown inside right-to-left text.
   */
  public static String alwaysLeftToRight(String phone) {
    return String.format("\u202a%s\u202c", phone);
  }

  /**
   * Asks libphonenumber which region the parsed number belongs to, which may differ from the
   * default region used for parsing, and lower-cases it to match this class's convention.
   */
  private static String getCountryCode(Phonenumber.PhoneNumber parsed) {
    return PhoneNumberUtil.getInstance().getRegionCodeForNumber(parsed).toLowerCase(Locale.ENGLISH);
  }

  /**
   * Returns the region the number actually belongs to, or null for a special country code;
   * PhoneNumberFormatter compares this against the user's own country.
   */
  public static String getCountryCode(String myCountryCode, String canonicalizedPhone) throws GlobalizedNumberFactoryException {
    throwBrokenNumber(myCountryCode, canonicalizedPhone);

    // Lower-cased after validation so that isSpecialCountryCode sees one consistent case; parse is
    // later given the upper-case form that libphonenumber expects for region codes.
    myCountryCode = myCountryCode.toLowerCase(Locale.ENGLISH);

    if (isSpecialCountryCode(myCountryCode)) {
      // handle specially
      return null;
    } else {
      // actually do the conversion work
      PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
      try {
        Phonenumber.PhoneNumber parsed = phoneUtil.parse(canonicalizedPhone, myCountryCode.toUpperCase(Locale.ENGLISH));
        return getCountryCode(parsed);
      } catch (NumberParseException ex) {
        throw new IllegalArgumentException("canonicalizedCaller is not valid", ex);
      }
    }

  }

  /**
   * Public form of the international format, already wrapped in direction marks; a special country
   * code yields null, which is passed through without wrapping.
   */
  public static String getFormattedNumber(String myCountryCode, String canonicalizedPhone) throws GlobalizedNumberFactoryException {
    String raw = getFormattedNumberRaw(myCountryCode, canonicalizedPhone);
    return raw == null ? null : alwaysLeftToRight(raw);
  }

  // you probably need to use getFormattedNumber
  static String getFormattedNumberRaw(String myCountryCode, String canonicalizedPhone) throws GlobalizedNumberFactoryException {
    throwBrokenNumber(myCountryCode, canonicalizedPhone);

    myCountryCode = myCountryCode.toLowerCase(Locale.ENGLISH);

    if (isSpecialCountryCode(myCountryCode)) {
      // handle specially
      return null;
    } else {
      // actually do the conversion work
      PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
      try {
        Phonenumber.PhoneNumber parsed = phoneUtil.parse(canonicalizedPhone, myCountryCode.toUpperCase(Locale.ENGLISH));
        return phoneUtil.format(parsed, PhoneNumberFormat.INTERNATIONAL);
      } catch (NumberParseException ex) {
        throw new IllegalArgumentException("canonicalizedCaller is not valid", ex);
      }
    }

  }

  /**
   * Yields a numeric key for the number: for parsed numbers it is the E.164 digits, for special
   * country codes a hash of code plus number.
   */
  public static long getInternationalNumber(String myCountryCode, String canonicalizedPhone) throws GlobalizedNumberFactoryException {
    throwBrokenNumber(myCountryCode, canonicalizedPhone);

    myCountryCode = myCountryCode.toLowerCase(Locale.ENGLISH);

    if (isSpecialCountryCode(myCountryCode)) {
      // handle specially
      return string2longHash(myCountryCode + canonicalizedPhone);
    } else {
      // actually do the conversion work
      PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
      try {
        Phonenumber.PhoneNumber parsed = phoneUtil.parse(canonicalizedPhone, myCountryCode.toUpperCase(Locale.ENGLISH));
        String formattedNumber = phoneUtil.format(parsed, PhoneNumberFormat.E164);
        // E.164 output is '+' followed by digits only, so removing the '+' leaves a parseable
        // long, e.g. "+390612345678" becomes 390612345678.
        return Long.parseLong(formattedNumber.replace("+", ""));
      } catch (NumberParseException ex) {
        throw new IllegalArgumentException("canonicalizedCaller is not valid", ex);
      }
    }

  }

  // you probably need to use getFormattedNumber
  static String getNationalNumberRaw(String myCountryCode, String canonicalizedPhone) throws GlobalizedNumberFactoryException {
    // Same checks as the other conversions; the result uses the national layout, which
    // PhoneNumberFormatter shows when the number belongs to the user's own country.
    throwBrokenNumber(myCountryCode, canonicalizedPhone);

    myCountryCode = myCountryCode.toLowerCase(Locale.ENGLISH);

    if (isSpecialCountryCode(myCountryCode)) {
      // handle specially
      return null;
    } else {
      // actually do the conversion work
      PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
      try {
        Phonenumber.PhoneNumber parsed = phoneUtil.parse(canonicalizedPhone, myCountryCode.toUpperCase(Locale.ENGLISH));
        return phoneUtil.format(parsed, PhoneNumberFormat.NATIONAL);
      } catch (NumberParseException ex) {
        throw new IllegalArgumentException("canonicalizedCaller is not valid", ex);
      }
    }

  }

  /**
   * Delegates to GlobalizedNumber so this class and GlobalizedNumber apply the same test for which
   * codes skip parsing.
   */
  private static boolean isSpecialCountryCode(String countryCode) {
    return GlobalizedNumber.isSpecialCountryCode(countryCode);
  }

  public static boolean isValidNumber(String countryCode, String phone) {
    return GlobalizedNumber.isValid(countryCode, phone);
  }

  /**
   * For special codes the instance keeps the given code and number unparsed; otherwise it stores
   * the region found by parsing rather than the caller's code, so a number given with a foreign
   * prefix is re-homed.
   */
  public static GlobalizedNumber newInstance(String myCountryCode, String canonicalizedPhone) throws GlobalizedNumberFactoryException {
    throwBrokenNumber(myCountryCode, canonicalizedPhone);

    myCountryCode = myCountryCode.toLowerCase(Locale.ENGLISH);

    if (isSpecialCountryCode(myCountryCode)) {
      // handle specially by making a GlobalizedNumber from the static part only
      return new GlobalizedNumber(myCountryCode, canonicalizedPhone);
    } else {
      // actually do the conversion work
      PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
      try {
        Phonenumber.PhoneNumber parsed = phoneUtil.parse(canonicalizedPhone, myCountryCode.toUpperCase(Locale.ENGLISH));
        // The national significant number keeps a leading zero that belongs to the number (Italy).
        return new GlobalizedNumber(getCountryCode(parsed), phoneUtil.getNationalSignificantNumber(parsed));
      } catch (NumberParseException ex) {
        throw new IllegalArgumentException("canonicalizedCaller is not valid", ex);
      }
    }
  }

  private static String reverseString(String s) {
    return new StringBuilder(s).reverse().toString();
  }

  /**
   * Combines the string's hash with its reversed string's hash; the multiplication by
   * Integer.MAX_VALUE wraps in 32-bit int arithmetic, and the int is widened to long by
   * getInternationalNumber.
   */
  private static int string2longHash(String s) {
	return ((s.hashCode() * Integer.MAX_VALUE) + (reverseString(s).hashCode()));
  }

  /**
   * Precondition gate shared by every conversion: the code must be non-null and exactly two
   * characters, and, unless the code is special, the phone must be non-null and pass
   * GlobalizedNumber.isValid.
   */
  static void throwBrokenNumber(String countryCode, String phone) throws GlobalizedNumberFactoryException {
    if ((countryCode == null) || (countryCode.length() != COUNTRY_CODE_LEN)) throw new GlobalizedNumberFactoryException("Invalid countryCode:" + countryCode);

    // Special country codes skip both the null check and number validation, so their phone strings
    // are accepted as they are.
    if (!isSpecialCountryCode(countryCode)) {
      if (phone == null) throw new GlobalizedNumberFactoryException("Null phone");

      if (!isValidNumber(countryCode, phone)) throw new GlobalizedNumberFactoryException("Failed validation: " + countryCode + "#" + phone);
    }
  }

  // creates an instance without any validation
  public static GlobalizedNumber unverifiedInstance(String countryCode, String canonicalizedPhone) {
    // Builds a GlobalizedNumber with no length, null or validity checks, unlike newInstance.
    return new GlobalizedNumber(countryCode, canonicalizedPhone);
  }

  /**
   * Parses the "cc#number" text form, e.g. "it#0612345678" splits into "it" and "0612345678" and
   * then goes through newInstance; input shorter than three characters makes charAt throw
   * StringIndexOutOfBoundsException.
   */
  public static GlobalizedNumber valueOf(String gnumStr) throws GlobalizedNumberFactoryException {
    // do a little validation
    if (gnumStr.charAt(COUNTRY_CODE_LEN) == '#') {
      // split and parse it
      return newInstance(gnumStr.substring(0, COUNTRY_CODE_LEN), gnumStr.substring(COUNTRY_CODE_LEN + 1));
    } else {
      // bad format GlobalizedNumber
      throw new GlobalizedNumberFactoryException("Invalid GlobalizedNumber:" + gnumStr);
    }
  }

  // high-level switch-up method for getting a new GNumber with the contry code of an existing one
  public static GlobalizedNumber valueOf(String phone, GlobalizedNumber patternGnum) {
    // The pattern number must itself be valid before its country code is reused as the default
    // region for the new phone.
    if (!patternGnum.isValid()) {
      throw new IllegalArgumentException("canonicalizedCaller is not valid");
    }

    try {
      // Checked factory failures are turned into IllegalArgumentException, so this overload
      // declares no checked exception.
      return newInstance(patternGnum.countryCode_, phone);
    } catch (GlobalizedNumberFactoryException gfe) {
      throw new IllegalArgumentException("Could not create an GlobalizedNumber instance", gfe);
    }
  }
}
