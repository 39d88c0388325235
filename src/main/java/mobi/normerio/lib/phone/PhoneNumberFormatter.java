package mobi.normerio.lib.phone;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import mobi.normerio.lib.phone.GlobalizedNumberFactory.GlobalizedNumberFactoryException;

/**
 * Formats numbers for display relative to the user's own country. Results are cached under
 * "country#number" keys.
 */
public class PhoneNumberFormatter
{
  private ConcurrentHashMap<String, String> lazyFormattedNumbers = new ConcurrentHashMap<String, String>();
  private final String myCountry;

  /**
   * Converts encoded phone number into a region specific format. Format is cached to avoid costly parsing.
   * @param myCountryCode User's country code
   */
  public PhoneNumberFormatter(String myCountryCode)
  {
    myCountry = myCountryCode == null ? null : myCountryCode.toLowerCase(Locale.ENGLISH);
  }

  /**
   * Checks whether the phone number passes validation and can be formatted.
   * @param defaultCountryCode Country code of initial number
   * @param canonicalizedNumber Canonicalized number
   * @return true if the number is valid, false otherwise
   */
  public static boolean checkNumberValidity(String defaultCountryCode, String canonicalizedNumber)
  {
    // Only the checked exception maps to false. A number that passes validation but fails parsing
    // still throws IllegalArgumentException.
    try
    {
      GlobalizedNumberFactory.getFormattedNumber(defaultCountryCode, canonicalizedNumber);
      return true;
    }
    catch (GlobalizedNumberFactoryException gfe)
    {
      return false;
    }
  }

  /**
   * Numbers in the user's own country get the national form, others the international form.
   * Neither result is wrapped by alwaysLeftToRight.
   */
  private String validateAndFormat(String defaultCountry, String canonicalizedNumber) throws GlobalizedNumberFactoryException
  {
    // match the initial perspective and get a formatted number
    String formattedNum = lazyFormattedNumbers.get(defaultCountry + "#" + canonicalizedNumber);
    if (null == formattedNum)
    {
      // no cache, format it and hold onto it.
      String countryCode = GlobalizedNumberFactory.getCountryCode(defaultCountry, canonicalizedNumber);
      if (myCountry.equals(countryCode))
      {
        formattedNum = GlobalizedNumberFactory.getNationalNumberRaw(defaultCountry, canonicalizedNumber);
      }
      else
      {
        formattedNum = GlobalizedNumberFactory.getFormattedNumberRaw(defaultCountry, canonicalizedNumber);
      }
      // Special country codes have no formatted form: they are shown as given.
      if (formattedNum == null) formattedNum = canonicalizedNumber;
      // This key must match the lookup above, or cached entries are never found.
      lazyFormattedNumbers.put(defaultCountry + "#" + canonicalizedNumber, formattedNum);
    }
    return formattedNum;
  }

  /**
   * Never throws the checked exception. On failure the input is returned unchanged and cached
   * under its own key, so later calls return it without validating again.
   */
  public String format(String defaultCountry, String canonicalizedNumber)
  {
    try
    {
      canonicalizedNumber = validateAndFormat(defaultCountry, canonicalizedNumber);
    }
    catch (GlobalizedNumberFactoryException gfe)
    {
      lazyFormattedNumbers.put(defaultCountry + "#" + canonicalizedNumber, canonicalizedNumber);
    }
    return canonicalizedNumber;
  }
}
