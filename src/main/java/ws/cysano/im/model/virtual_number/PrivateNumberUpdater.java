/*
 * Pushes the settings of one private phone number to the native virtual-number layer, reached
 * through Jucore. Each of the five methods copies every field of a PhoneBean into a fresh
 * PrivateNumberSettingParam, turning boolean flags into 1 or 0. It then replaces one to four of
 * those fields with its own arguments and makes a single PrivateNumberSetting call. The four
 * single-change methods log the outgoing values under the "pnset" tag and send with the fixed
 * arguments 4 and 3. The sync method also attaches a filter built from black and white lists and,
 * after a successful call, pushes call-policy flags through VirtualNumberHelper.
 */
package ws.cysano.im.model.virtual_number;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivateNumberSettingParam;
import ws.cysano.im.model.virtual_number.filter.FilterSettingBuilder;
import ws.cysano.im.model.virtual_number.blacklist.data.BlackWhiteListRecord;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.util.Logger;

/**
 * Keeps no fields, so each call builds its own setting object and one instance can serve any
 * number of calls.
 */
public class PrivateNumberUpdater implements PhoneNumberManager{
	
	@Override
	public boolean removePhoneNumber(int useVoicemail, PhoneBean phoneBean) {
		// The result reports only whether PrivateNumberSetting threw: it starts true, and only the
		// catch block sets it to false.
		boolean flag=true;
		PrivateNumberSettingParam setting= new PrivateNumberSettingParam();
		//设置号码用到的所有属性
		setting.phoneNumber = phoneBean.phoneNumber;
		setting.displayName = phoneBean.displayName;
		// Booleans become 1 or 0 for the native struct, so a bean with primaryFlag true sends 1
		// and one with false sends 0.
		setting.primaryFlag=phoneBean.primaryFlag?1:0;
		
		//号码设置属性
		setting.silentFlag = phoneBean.silentFlag?1:0;								//静默标志
		setting.suspendFlag = phoneBean.suspendFlag?1:0;								//挂起标志
		setting.callForwardFlag = phoneBean.callForwardFlag?1:0;								//呼叫转移标志
		setting.forwardNumber = phoneBean.forwardNumber;					//转移的号码
		setting.forwardCountryCode = phoneBean.forwardCountryCode; 									//转移号码的国家代码
		setting.forwardDestCode = phoneBean.forwardDestCode;									//目的代码
		// This is the only field here taken from an argument instead of the bean. A caller passing
		// 0 sends 0 even if phoneBean.useVoicemail differs, while every other field is resent
		// exactly as the bean holds it.
		setting.useVoicemail = useVoicemail;								//是否使用语音信箱
		setting.defaultGreetings = phoneBean.defaultGreetings;  								//语音信箱默认问候语
		setting.autoSMSReply = phoneBean.autoSMSReply;							//是否使用自动短信回复
		setting.voicemailId = phoneBean.voicemailId; 
		setting.autoSMSContent = phoneBean.autoSMSContent;//短信内容


		// Built after every assignment, so the log shows the values actually sent, including the
		// ones replaced by arguments.
		String message = "使用的号码--"+setting.phoneNumber+" 是否设置了转移"+setting.callForwardFlag
				+" 转移号码-"+setting.forwardNumber+" 是否使用了语音邮箱 "+setting.useVoicemail+
				"语音邮箱的路径url "+setting.voicemailId+" 设置的语音方式："+setting.defaultGreetings;

		Logger.log("pnset", message);		
		try {
			// All four single-change methods pass 4 and 3 unchanged. Any exception is printed and
			// turned into a false result instead of reaching the caller.
			Jucore.getInstance().getVirtualNumberInst().PrivateNumberSetting(4, 3, setting);
		} catch (Exception e) {
			flag=false;
			e.printStackTrace();
		}
		return flag;
	}

	@Override
	public boolean updatePhoneNumber(int defaultGreetings, String voicemailId, PhoneBean phoneBean) {
		boolean flag=true;
		PrivateNumberSettingParam setting= new PrivateNumberSettingParam();
		//设置号码用到的所有属性
		setting.phoneNumber = phoneBean.phoneNumber;
		setting.displayName = phoneBean.displayName;
		setting.primaryFlag=phoneBean.primaryFlag?1:0;
		
		//号码设置属性
		setting.silentFlag = phoneBean.silentFlag?1:0;								//静默标志
		setting.suspendFlag = phoneBean.suspendFlag?1:0;								//挂起标志
		setting.callForwardFlag = phoneBean.callForwardFlag?1:0;								//呼叫转移标志
		setting.forwardNumber = phoneBean.forwardNumber;					//转移的号码
		setting.forwardCountryCode = phoneBean.forwardCountryCode; 									//转移号码的国家代码
		setting.forwardDestCode = phoneBean.forwardDestCode;									//目的代码
		setting.useVoicemail = phoneBean.useVoicemail;								//是否使用语音信箱
		// Only the greeting choice and the voicemail id come from arguments here; every other
		// field is taken from the bean.
		setting.defaultGreetings = defaultGreetings;  							//语音信箱默认问候语
		setting.autoSMSReply = phoneBean.autoSMSReply;							//是否使用自动短信回复
		setting.voicemailId = voicemailId;
		setting.autoSMSContent = phoneBean.autoSMSContent;

		String message = "使用的号码--"+setting.phoneNumber+" 是否设置了转移"+setting.callForwardFlag
				+" 转移号码-"+setting.forwardNumber+" 是否使用了语音邮箱 "+setting.useVoicemail+
				"语音邮箱的路径url "+setting.voicemailId+" 设置的语音方式："+setting.defaultGreetings;

		Logger.log("pnset", message);
		try {
			Jucore.getInstance().getVirtualNumberInst().PrivateNumberSetting(4,3, setting);
		} catch (Exception e) {
			flag=false;
			e.printStackTrace();
		}
		return flag;
	}

	@Override
	public boolean setPhoneNumberEnabled(boolean isEnable, PhoneBean phoneBean) {
		boolean flag=true;
		PrivateNumberSettingParam setting= new PrivateNumberSettingParam();
		//设置号码用到的所有属性
		setting.phoneNumber = phoneBean.phoneNumber;
		setting.displayName = phoneBean.displayName;
		setting.primaryFlag=phoneBean.primaryFlag?1:0;
		
		//号码设置属性
		setting.silentFlag = phoneBean.silentFlag?1:0;								//静默标志
		setting.suspendFlag = phoneBean.suspendFlag?1:0;								//挂起标志
		// isEnable drives only the call-forward flag. With false the method sends 0, yet it still
		// sends the bean's forward number and codes.
		setting.callForwardFlag = isEnable?1:0;								//呼叫转移标志
		setting.forwardNumber = phoneBean.forwardNumber;					//转移的号码
		setting.forwardCountryCode = phoneBean.forwardCountryCode; 									//转移号码的国家代码
		setting.forwardDestCode = phoneBean.forwardDestCode;									//目的代码
		setting.useVoicemail = phoneBean.useVoicemail;								//是否使用语音信箱
		setting.defaultGreetings = phoneBean.defaultGreetings;  							//语音信箱默认问候语
		setting.autoSMSReply = phoneBean.autoSMSReply;							//是否使用自动短信回复
		setting.voicemailId = phoneBean.voicemailId;
		setting.autoSMSContent = phoneBean.autoSMSContent;

		String message = "使用的号码--"+setting.phoneNumber+" 是否设置了转移"+setting.callForwardFlag
				+" 转移号码-"+setting.forwardNumber+" 是否使用了语音邮箱 "+setting.useVoicemail+
				"语音邮箱的路径url "+setting.voicemailId+" 设置的语音方式："+setting.defaultGreetings;

		Logger.log("pnset", message);

		try {
			Jucore.getInstance().getVirtualNumberInst().PrivateNumberSetting(4,3, setting);
		} catch (Exception e) {
			flag=false;
			e.printStackTrace();
		}
		return flag;
	}

	@Override
	public boolean addPhoneNumber(int countryCode, int destCode,String forwardNumber, PhoneBean phoneBean) {
		boolean flag=true;
		
		PrivateNumberSettingParam setting= new PrivateNumberSettingParam();
		//设置号码用到的所有属性
		setting.phoneNumber = phoneBean.phoneNumber;
		setting.displayName = phoneBean.displayName;
		setting.primaryFlag=phoneBean.primaryFlag?1:0;
		//号码设置属性
		setting.silentFlag = phoneBean.silentFlag?1:0;								//静默标志
		setting.suspendFlag = phoneBean.suspendFlag?1:0;								//挂起标志
		// Forwarding is forced on (1) whatever phoneBean.callForwardFlag holds. The target number,
		// country code and destination code come from the arguments instead of the bean.
		setting.callForwardFlag = 1;								//呼叫转移标志
		setting.forwardNumber = forwardNumber;					//转移的号码
		setting.forwardCountryCode = countryCode; 									//转移号码的国家代码
		setting.forwardDestCode = destCode;									//目的代码
		setting.useVoicemail = phoneBean.useVoicemail;								//是否使用语音信箱
		setting.defaultGreetings = phoneBean.defaultGreetings;  	//语音信箱默认问候语
		setting.autoSMSReply = phoneBean.autoSMSReply;							//是否使用自动短信回复
		setting.voicemailId = phoneBean.voicemailId;
		setting.autoSMSContent = phoneBean.autoSMSContent;
		
		String message = "使用的号码--"+setting.phoneNumber+" 是否设置了转移"+setting.callForwardFlag
				+" 转移号码-"+setting.forwardNumber+" 是否使用了语音邮箱 "+setting.useVoicemail+
				"语音邮箱的路径url "+setting.voicemailId+" 设置的语音方式："+setting.defaultGreetings;

		Logger.log("pnset", message);
		
		try {
			Jucore.getInstance().getVirtualNumberInst().PrivateNumberSetting(4,3, setting);
		} catch (Exception e) {
			flag=false;
			e.printStackTrace();
		}
		return flag;
	}
	
	
	@Override
	public boolean syncPhoneNumbers(PhoneBean phoneBean,ArrayList<BlackWhiteListRecord> blackNumberList,ArrayList<BlackWhiteListRecord> whiteNumberList,int filterType,boolean fullUpdate) {
		boolean flag=true;
		
		PrivateNumberSettingParam setting= new PrivateNumberSettingParam();
		//设置号码用到的所有属性
		setting.phoneNumber = phoneBean.phoneNumber;
		setting.displayName = phoneBean.displayName;
		setting.primaryFlag=phoneBean.primaryFlag?1:0;
		
		//号码设置属性
		setting.silentFlag = phoneBean.silentFlag?1:0;								//静默标志
		setting.suspendFlag = phoneBean.suspendFlag?1:0;								//挂起标志
		setting.callForwardFlag = phoneBean.callForwardFlag?1:0;								//呼叫转移标志
		setting.forwardNumber = phoneBean.forwardNumber;					//转移的号码
		setting.forwardCountryCode = phoneBean.forwardCountryCode; 									//转移号码的国家代码
		setting.forwardDestCode = phoneBean.forwardDestCode;									//目的代码
		setting.useVoicemail = phoneBean.useVoicemail;								//是否使用语音信箱
		setting.defaultGreetings = phoneBean.defaultGreetings;  							//语音信箱默认问候语
		setting.autoSMSReply = phoneBean.autoSMSReply;							//是否使用自动短信回复
		setting.voicemailId = phoneBean.voicemailId;	//语音邮箱的voiceId
		setting.autoSMSContent = phoneBean.autoSMSContent;
		
		// The filter is rebuilt on each call from the bean, both lists and filterType, and stored
		// in filterSetting. The other four methods leave that field as a new
		// PrivateNumberSettingParam holds it.
		FilterSettingBuilder filterSettingBuilder=new FilterSettingBuilder();		
		setting.filterSetting =filterSettingBuilder.buildFilterJson(phoneBean,blackNumberList, whiteNumberList, filterType);	
		
		try {
			// Unlike the other methods, this call passes 0L and chooses 8 when fullUpdate is true,
			// else -1. No log line is written before it.
			Jucore.getInstance().getVirtualNumberInst().PrivateNumberSetting(0L,fullUpdate?8:-1, setting);
		} catch (Exception e) {
			flag=false;
			e.printStackTrace();
			// Returning here skips the call-policy step below, so policy flags are pushed only
			// after the setting call succeeds.
			return flag;
		}
		
		VirtualNumberHelper helper = new VirtualNumberHelper();
		// silentFlag goes in as isEnabled and suspendFlag as forwardToIM, with forwardToPhone
		// false and record true. The boolean this call returns is dropped, so the method's result
		// still reflects only the setting call.
		helper.checkCallPolicyFull(phoneBean.silentFlag, phoneBean.suspendFlag,false,true,phoneBean.phoneNumber);
		
		return flag;
	}
}
