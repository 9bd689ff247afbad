/*
 * Declares the phone-number operations: creating the parser, looking up country codes,
 * international prefixes and sample mobile numbers, formatting, validating and parsing numbers,
 * and building whole numbers from a PhoneNumber's parts. Validation comes in overload pairs: one
 * takes a whole number, the other an area code plus local number.
 */
package ws.cysano.im.JucoreAdp.PhoneNumberParser;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PhoneNumber;

public interface IPhoneNumberParserInstance 
{
	public boolean CreatePhoneParser();
	public String GetInternationalPrefix (short countryCode);
	public short GetCountryCode (String countryName);
    public String GetSampleMobileNumber (short countryCode);
    public String FormatToWholeNumber(short countryCode,String phoneNum);
    public String FormatNumberOnFly(short countryCode,String phoneNum);
    /**
     * Returns a raw long array, whereas the whole-number IsValidNumber overload below returns its
     * result wrapped in IsValidNumberReturnValue.
     */
    public long[] IsValidMobileNumber(short countryCode,String wholeNumber);
    public int IsValidMobileNumber(short countryCode,long areaCode,String localNumber);
    public IsValidNumberReturnValue IsValidNumber(short countryCode,String wholeNumber);
    public int IsValidNumber(short countryCode,long areaCode,String localNumber);
    public PhoneNumber ParseNumber(String wholeNumber,PhoneNumber phoneNumber,int flag);
    public String BuildWholeNumber(String strReadDefineFile,PhoneNumber phoneNumber,int differentFrom);
    public Vector<String> BuildWholeNumber(Vector<String> strNumbers,PhoneNumber phoneNumber);
}
