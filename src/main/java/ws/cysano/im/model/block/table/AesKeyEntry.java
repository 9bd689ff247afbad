/*
 * Converts key records between KeyBackupEntry and a table row read from AESKey_field columns.
 * copyFromLegacy and toLegacy map key types both ways, legacy 0, 3 and 2 to 1, 2 and 4. They keep
 * the key's id in value, with valueFlag telling for type 1 whether it was an owner id.
 */
package ws.cysano.im.model.block.table;

import android.database.Cursor;

import ws.cysano.im.model.keybackup.KeyBackupEntry;

public class AesKeyEntry {
	public long value;
	public long altValue;
	public int keyType;
	public int valueFlag;
	public String keyData;
	public int status;

	public void copyFromLegacy(KeyBackupEntry entry) {
		applyKeyState(entry);
		applyKeyType(entry);
		keyData = entry.encodedData;
		status = entry.storageFlag;
	}

	/**
	 * Type 0 keeps ownerId when it is nonzero, with flag 1, else keyId with flag 0; other types
	 * copy ownerId into both value and altValue.
	 */
	private void applyKeyState(KeyBackupEntry entry) {
		if (entry.keyType == 0) {
			if (entry.ownerId != 0) {
				valueFlag = 1;
				value = entry.ownerId;
			} else {
				valueFlag = 0;
				value = entry.keyId;
			}
			altValue = 0;
		} else {
			valueFlag = 0;
			value = entry.ownerId;
			altValue = entry.ownerId;
		}
	}

	/**
	 * Any legacy type outside 0, 2 and 3 leaves keyType as it was.
	 */
	private void applyKeyType(KeyBackupEntry entry) {
		if (entry.keyType == 0) {
			keyType = 1;
		} else if (3 == entry.keyType) {
			keyType = 2;
		} else if (2 == entry.keyType) {
			keyType = 4;
		}
	}

	public void readFromCursor(Cursor c) {
		value = c.getLong(c.getColumnIndex("AESKey_field1"));
		keyType = c.getInt(c.getColumnIndex("AESKey_field2"));
		keyData = c.getString(c.getColumnIndex("AESKey_field3"));
		altValue = c.getLong(c.getColumnIndex("AESKey_field4"));
		valueFlag = c.getInt(c.getColumnIndex("AESKey_field5"));
		status = c.getInt(c.getColumnIndex("AESKey_field7"));
	}

	public KeyBackupEntry toLegacy() {
		KeyBackupEntry entry = new KeyBackupEntry();
		writeKeyType(entry);
		writeKeyData(entry);
		entry.encodedData = keyData;
		entry.storageFlag = status;
		return entry;
	}

	/**
	 * Types other than 1, 2 and 4 leave entry.keyType untouched.
	 */
	public void writeKeyType(KeyBackupEntry entry) {
		if (1 == keyType) {
			entry.keyType = 0;
		} else if (2 == keyType) {
			entry.keyType = 3;
		} else if (4 == keyType) {
			entry.keyType = 2;
		}
	}

	/**
	 * Round trip: legacy type 0 with ownerId 0 and keyId 9 gives value 9 and flag 0, which writes
	 * back keyId 9 and ownerId 0.
	 */
	public void writeKeyData(KeyBackupEntry entry) {
		if (1 == keyType) {
			if (1 == valueFlag) {
				entry.ownerId = value;
				entry.keyId = 0;
			} else {
				entry.keyId = value;
				entry.ownerId = 0;
			}
		} else {
			entry.ownerId = value;
			entry.keyId = value;
		}
	}
}
