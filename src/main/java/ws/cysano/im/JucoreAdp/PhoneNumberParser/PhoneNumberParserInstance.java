/*
 * Implements the phone-number interface by forwarding each call to the adapter API object, fetched
 * afresh from the Jucore singleton on every call, and keeps no state of its own. Most methods pass
 * their arguments straight through and return the API's result unchanged. The whole-number
 * IsValidNumber reshapes the API's long array into an IsValidNumberReturnValue. The three
 * PhoneNumber-taking methods unpack the object's countryCode, areacode, localNumLen and
 * wholePhoneNum fields into separate arguments.
 */
package ws.cysano.im.JucoreAdp.PhoneNumberParser;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PhoneNumber;

public class PhoneNumberParserInstance implements IPhoneNumberParserInstance
{
	public boolean CreatePhoneParser()
	{
		return Jucore.getInstance().getJucoreAdpApi().CreatePhoneParser();
	}
	
	public String GetInternationalPrefix(short countryCode)
	{
		return Jucore.getInstance().getJucoreAdpApi().GetInternationalPrefix(countryCode);
	}
	public short GetCountryCode(String countryName)
	{
		return Jucore.getInstance().getJucoreAdpApi().GetCountryCode(countryName);
	}
	public String GetSampleMobileNumber (short countryCode)
	{
		return Jucore.getInstance().getJucoreAdpApi().GetSampleMobileNumber(countryCode);
	}
	public String FormatToWholeNumber(short countryCode,String phoneNum)
	{
		return  Jucore.getInstance().getJucoreAdpApi().FormatToWholeNumber(countryCode,phoneNum);
	}
	public String FormatNumberOnFly(short countryCode,String phoneNum)
	{
		return  Jucore.getInstance().getJucoreAdpApi().FormatNumberOnFly(countryCode,phoneNum);
	}
	public long[] IsValidMobileNumber(short countryCode,String wholeNumber)
	{
		return Jucore.getInstance().getJucoreAdpApi().IsValidMobileNumber(countryCode,wholeNumber);
	}
	
	public int IsValidMobileNumber(short countryCode,long areaCode,String localNumber)
	{
		return Jucore.getInstance().getJucoreAdpApi().IsValidMobileNumber(countryCode, areaCode, localNumber);
	}
	public IsValidNumberReturnValue IsValidNumber(short countryCode,String wholeNumber)
	{
        // The array is read by position: index 0 becomes the error code (narrowed to int) and
        // index 1 the area code. It must hold at least two elements, or indexing throws
        // ArrayIndexOutOfBoundsException. Example: {0, 21} yields errCode 0 and areaCode 21.
        long[] returnVal = Jucore.getInstance().getJucoreAdpApi().IsValidNumber(countryCode,wholeNumber);
        IsValidNumberReturnValue finalRet = new IsValidNumberReturnValue();
        
        finalRet.errCode = (int) returnVal[0];
        finalRet.areaCode = returnVal[1];
        
		return finalRet;
	}

	public int IsValidNumber(short countryCode,long areaCode,String localNumber)
	{
		return Jucore.getInstance().getJucoreAdpApi().IsValidNumber(countryCode, areaCode, localNumber);
	}
    public PhoneNumber ParseNumber(String wholeNumber,PhoneNumber phoneNumber,int flag)
    {
    	// phoneNumber must be non-null, since its fields are read here. The object itself is not
    	// handed on, so the PhoneNumber returned is whatever the API call builds.
    	return Jucore.getInstance().getJucoreAdpApi().ParseNumber(wholeNumber, phoneNumber.countryCode,
    			phoneNumber.areacode, phoneNumber.localNumLen,
    			phoneNumber.wholePhoneNum, flag);
    }
    public String BuildWholeNumber(String strReadDefineFile,PhoneNumber phoneNumber,int differentFrom)
    {
    	// differentFrom and strReadDefineFile go through untouched; only the PhoneNumber is split
    	// into its four fields.
    	return Jucore.getInstance().getJucoreAdpApi().BuildWholeNumber(strReadDefineFile, 
    			phoneNumber.countryCode, 
    			phoneNumber.areacode, 
    			phoneNumber.localNumLen, 
    			phoneNumber.wholePhoneNum,
    			differentFrom);
    }
    public Vector<String> BuildWholeNumber(Vector<String> strNumbers,PhoneNumber phoneNumber)
    {
    	// Maps onto the API's plural BuildWholeNumbers; strNumbers is passed as is and the
    	// returned vector comes from the API.
    	return Jucore.getInstance().getJucoreAdpApi().BuildWholeNumbers(strNumbers,
    			phoneNumber.countryCode,
    			phoneNumber.areacode,
    			phoneNumber.localNumLen,
    			phoneNumber.wholePhoneNum);
    }
}
