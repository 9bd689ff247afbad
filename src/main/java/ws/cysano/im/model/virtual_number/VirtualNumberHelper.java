package ws.cysano.im.model.virtual_number;

import android.content.Context;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPhoneNumber;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.ContactChecker;
import ws.cysano.im.model.virtual_number.flag.PrivateNumberFlagSync;
import ws.cysano.im.model.virtual_number.media.VoicemailHelper;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;

public class VirtualNumberHelper {
	
	public PSTNPhoneNumber toPstnNumber(String phoneNumber,String countryCode){
		String normalNumber = normalizeNumber(phoneNumber);
		// The five-character minimum applies after normalizing, so "+1 23-4" becomes "1234" and
		// yields null.
		if(normalNumber.length()<5){
			return null;
		}
		PSTNPhoneNumber pstnNumber=new PSTNPhoneNumber();
		ParsedNumber parsedNumber=parseNumber(normalNumber);
		//country code: given one, else parsed one, else the network's
		if(!StringUtil.isEmpty(countryCode)){
			pstnNumber.countryCode=countryCode;
		}else if(parsedNumber!=null&&!StringUtil.isEmpty(parsedNumber.countryCode)&&!parsedNumber.countryCode.equals("0")){
			pstnNumber.countryCode=parsedNumber.countryCode;
		}else{
			pstnNumber.countryCode=PhoneUtil.getNetworkCountry(AppDataManager.peekInstance().getContext()).phoneCode;
		}
		// The dest code always equals the country code here.
		pstnNumber.destCode=pstnNumber.countryCode;
		//remaining number after the country code
		if(parsedNumber!=null&&!StringUtil.isEmpty(parsedNumber.areaCode)){
			pstnNumber.remainNum=parsedNumber.areaCode+parsedNumber.localNumber;
		}else{
			// Without a parsed area code, this drops the chosen country code only when the number
			// starts with it. For example, "12125551234" with code "1" leaves "2125551234".
			if(normalNumber.startsWith(pstnNumber.countryCode)){
				pstnNumber.remainNum=normalNumber.substring(pstnNumber.countryCode.length());
			}else{
				pstnNumber.remainNum=normalNumber;
			}
		}
		pstnNumber.enum_pstn_phone_type=2;
		
		return pstnNumber;
	}
	
	
	public String getFormattedNumber(String phoneNumber){
		ParsedNumber parsedNumber=parseNumber(phoneNumber);
		if(parsedNumber==null){
			return null;
		}
		// The parts "1", "212" and "5551234" give "1212|5551234", where the bar separates the
		// local number from the prefix.
		return parsedNumber.countryCode+parsedNumber.areaCode+"|"+parsedNumber.localNumber;
	}
	
	public String getPlainNumber(String phoneNumber){
		ParsedNumber parsedNumber=parseNumber(phoneNumber);
		if(parsedNumber==null){
			return null;
		}
		// This is the same concatenation without the bar, for example "12125551234".
		return parsedNumber.countryCode+parsedNumber.areaCode+parsedNumber.localNumber;
	}
	
	/**
	 * Returns the country code of the number as a string.
	 * 
	 * @param phoneNumber
	 * @return the country code, or null if the number can't be parsed
	 */
	public String getCountryCode(String phoneNumber){
		ParsedNumber parsedNumber=parseNumber(phoneNumber);
		if(parsedNumber==null){
			return null;
		}
		return parsedNumber.countryCode;
	}
	
	/**
	 * Splits the number into country code, area code and local number.
	 * 
	 * @param phoneNumber
	 * @return the parts, or null if the number is empty or invalid
	 */
	ParsedNumber parseNumber(String phoneNumber){
		if(StringUtil.isEmpty(phoneNumber)){
			return null;
		}
		
		ParsedNumber parsedNumber=new ParsedNumber();
		short countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(phoneNumber);
		// A zero from the parser means no country code was recognised.
		if(countryCode == 0){
			return null;
		}
		String countryCodeStr=String.valueOf(countryCode);
		parsedNumber.countryCode=countryCodeStr;
		//number without the country code
		String numberAfterRemovingCountryCode = phoneNumber.substring(countryCodeStr.length());	
		// Special regions are checked with IsValidNumber and all others with IsValidMobileNumber.
		// A nonzero error from either rejects the whole number.
		if(PhoneNumberUtils.isSpecialRegion(Integer.valueOf(countryCodeStr))){
			IsValidNumberReturnValue validNumberReturnValue = Jucore.getInstance().getPhoneNumberParser().IsValidNumber((short)Short.valueOf(countryCodeStr), numberAfterRemovingCountryCode);
			if(validNumberReturnValue == null || validNumberReturnValue.errCode !=0){
				return null;
			}
			
			String areaCode=String.valueOf((int)validNumberReturnValue.areaCode);
			parsedNumber.areaCode=areaCode;
			//number without the area code
			String numberAfterRemovingAreaCode=numberAfterRemovingCountryCode.substring(areaCode.length());
			// Returns early with localNumber still null when the area code uses up the rest of the
			// number.
			if(StringUtil.isEmpty(numberAfterRemovingAreaCode)){
				return parsedNumber;
			}
			parsedNumber.localNumber=numberAfterRemovingAreaCode;
		}else{
			//[0] is the error code, [1] the area code
			long[] areaCodeAndPhoneNumber = Jucore.getInstance().getPhoneNumberParser().IsValidMobileNumber(countryCode, numberAfterRemovingCountryCode);
			if(areaCodeAndPhoneNumber[0] !=0){	
				return null;
			}
			String areaCode=String.valueOf((int)areaCodeAndPhoneNumber[1]); 
			parsedNumber.areaCode=areaCode;
			//number without the area code
			String numberAfterRemovingAreaCode=numberAfterRemovingCountryCode.substring(areaCode.length());
			if(StringUtil.isEmpty(numberAfterRemovingAreaCode)){
				return parsedNumber;
			}
			parsedNumber.localNumber=numberAfterRemovingAreaCode;
		}
		return parsedNumber;
	}
	
	/**
	 * Fields stay null unless parseNumber sets them.
	 */
	class ParsedNumber{
		public String countryCode;
		public String areaCode;
		public String localNumber;
	}
	
	/**
	 * Looks up the user id stored for the number and checks the number against it.
	 * @param number
	 * @return false for an empty number
	 */
	public boolean isMatchedNumber(String number) {
		if(StringUtil.isEmpty(number)){
			return false;
		}
		
		String userId = PrivateNumberTableOperation.findUserIdByPhoneNumber(number);
		
		return PrivateNumberTableOperation.resetGetNumberTime(userId,number);
	}
	
	/**
	 * Notifies the secretary once per number when voicemail is not enabled for it,
	 * and once per number when the caller is not a contact.
	 * 
	 * @param phoneNumber
	 * @param imContactNumber
	 * @param context
	 */
	public void handleIncomingCall(String phoneNumber,
			String imContactNumber,Context context){
		VoicemailHelper voicemail = new VoicemailHelper();
		if(!voicemail.isVoicemailEnabled(imContactNumber)){
			// The preference holds every notified number appended with no separator, and
			// membership is a substring test on that text. The notification is sent before the
			// number is recorded.
			String number111 = PreferenceKeys.getString2("SecretaryVoiceMailAfterImcomingCall",
					context);
			if(!number111.contains(imContactNumber)){
				SecretaryNotifier.sendNotice(111,imContactNumber);
				number111 = number111+imContactNumber;
				PreferenceKeys.putString2("SecretaryVoiceMailAfterImcomingCall",
						number111, context);
			}			
		}

		
		// The contact check uses phoneNumber, but the once-only record is keyed by
		// imContactNumber, as in the voicemail branch.
		if(!ContactChecker.hasContact(phoneNumber)){
			String number112 = PreferenceKeys.getString2("SecretaryCallBlockAfterImcomingCall",
					context);
			if(!number112.contains(imContactNumber)){
				SecretaryNotifier.sendNotice(112,imContactNumber);
				number112 = number112+imContactNumber;
				PreferenceKeys.putString2("SecretaryCallBlockAfterImcomingCall",
						number112, context);
			}			
		}
	}
	
	/**
	 * Syncs the two flags of the number.
	 * 
	 * @param isEnabled
	 * @param fullFilter
	 * @param number
	 * @return the result of the sync
	 */
	public boolean checkCallPolicy(boolean isEnabled,boolean fullFilter,String number){
		PrivateNumberFlagSync sync = new PrivateNumberFlagSync();
		return sync.setPrivateNumberFlag(isEnabled, fullFilter, number);
	}
	
	/**
	 * Like checkCallPolicy, with the forward and record flags as well.
	 * 
	 * @param isEnabled
	 * @param forwardToIM
	 * @param forwardToPhone
	 * @param record
	 * @param phoneNumber
	 * @return the result of the sync
	 */
	public boolean checkCallPolicyFull(boolean isEnabled,boolean forwardToIM,boolean forwardToPhone,boolean record,String phoneNumber){
		PrivateNumberFlagSync sync = new PrivateNumberFlagSync();
		return sync.setPrivateNumberFlagToPgs(isEnabled, forwardToIM,forwardToPhone,record, phoneNumber);
	}
	
	/**
	 * Whether a user id is stored for the number.
	 * 
	 * @param phoneNumber
	 * @return false for numbers of two digits or less
	 */
	public boolean isUsableNumber(String phoneNumber) {
		// phoneNumber must not be null, because its length is read before any other check.
		if(phoneNumber.length() <= 2){
			return false;
		}
		
		String userId=PrivateNumberTableOperation.findUserIdByPhoneNumber(phoneNumber);
		if(StringUtil.isEmpty(userId)){
			return false;
		}else{
			return true;
		}
	}


	
	/**
	 * Returns the country code parsed from the number. If none is found,
	 * numbers starting with 86 get 86 unless they are 11 digits starting with 1;
	 * everything else gets 1.
	 * @param number
	 * @return
	 **/
	public short resolveCountryCode(String number){
		short countryCode=Jucore.getInstance().getPhoneNumberParser().GetCountryCode(number);

		if(countryCode==0){
			countryCode=Jucore.getInstance().getPhoneNumberParser().GetCountryCode(number);
		}

		// Examples when the parser finds nothing: "13812345678" gives 1, "8610123" gives 86, and
		// "441234" gives 1.
		if (countryCode==0){
			if(number.startsWith("1")&&11==number.length()){
				countryCode=1;
			}else if(number.startsWith("86")){
				countryCode=86;
			}else{
				countryCode=1;
			}
		}
		return countryCode;
	}
	
	/**
	 * Removes spaces and the characters + - ( ) * # p P.
	 * @param number
	 * @return an empty string for an empty number
	 */
	public String normalizeNumber(String number) {
		if(StringUtil.isEmpty(number)){
			return "";
		}
		
		// Only these characters are removed and all others pass through. For example, "+1 (212)
		// 555-1234" becomes "12125551234".
		return number.replace(" ", "")
		.replace("+", "")
		.replace("-", "")
		.replace("(", "")
		.replace(")", "")
		.replace("*", "")
		.replace("#", "")
		.replace("p","")
		.replace("P", "");
	}
	
	
}
