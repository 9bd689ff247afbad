/*
 * Holds one black- or white-list entry, filled from a database cursor row, set field by field
 * through setters, or copied from another entry. Equality depends only on the specify phone number
 * and specify country code.
 */
package ws.cysano.im.model.virtual_number.blacklist.data;

import android.database.Cursor;

public class BlackWhiteListRecord {
	
	private int status;
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	private String specifyName;
	
	public String getSpecifyName() {
		return specifyName;
	}
	public void setSpecifyName(String specifyName) {
		this.specifyName = specifyName;
	}
	public String getSpecifyCountryCode() {
		return specifyCountryCode;
	}
	public void setSpecifyCountryCode(String specifyCountryCode) {
		this.specifyCountryCode = specifyCountryCode;
	}
	private String specifyCountryCode;
	
	private long recordId;
	public long getRecordId() {
		return recordId;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getSpecifyPhoneNumber() {
		return specifyPhoneNumber;
	}
	public void setSpecifyPhoneNumber(String specifyPhoneNumber) {
		this.specifyPhoneNumber = specifyPhoneNumber;
	}
	
	public int getListType() {
		return listType;
	}
	public void setListType(int listType) {
		this.listType = listType;
	}
	private String phoneNumber;
	private String specifyPhoneNumber;
	private int listType;
	/**
	 * Reads each field from the cursor's current row by column name, so the cursor must already
	 * sit on a row. Status is not read and stays 0.
	 */
	public BlackWhiteListRecord(Cursor cursor) {
		recordId = cursor.getLong(cursor.getColumnIndex("_id"));
		phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
		specifyPhoneNumber = cursor.getString(cursor.getColumnIndex("specify_phoneNumber"));
		listType = cursor.getInt(cursor.getColumnIndex("white_black_list_type"));
		specifyName = cursor.getString(cursor.getColumnIndex("specify_phoneNumber_name"));
		specifyCountryCode = cursor.getString(cursor.getColumnIndex("specify_countryCode"));
	}
	
	public BlackWhiteListRecord() {
	}
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		BlackWhiteListRecord other = (BlackWhiteListRecord) o;
		// Phone number, name, list type, record id and status take no part here. Two rows with
		// different ids but the same specify number and country code therefore compare equal.
		if (specifyPhoneNumber.equals(other.specifyPhoneNumber) && specifyCountryCode.equals(other.specifyCountryCode))
			return true;
		else
			return false;
	}
	/**
	 * Copies the number, name, country code and list type but not recordId or status, so the copy
	 * has recordId 0 and status 0.
	 */
	public BlackWhiteListRecord(BlackWhiteListRecord other) {
		this.phoneNumber = other.getPhoneNumber();
		this.specifyPhoneNumber = other.getSpecifyPhoneNumber();
		this.specifyName = other.getSpecifyName();
		this.specifyCountryCode = other.getSpecifyCountryCode();
		this.listType = other.getListType();
	}
}
