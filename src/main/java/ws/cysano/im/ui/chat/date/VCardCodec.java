/*
 * Writes a contact as vCard-style text and reads such text back. exportVCard builds the
 * BEGIN/VERSION/photo/name/birthday/phone/email/END lines, encrypts them with LocalCrypto under
 * the given authority id, and writes them to the path from MsgFilePaths. importVCard decrypts a
 * file under the current user's id, hands each line to parseLine, and collects the results in a
 * new ContactDetails. The TEL and EMAIL parsers turn the TYPE strings back into the numeric codes
 * the export switches map from. A decoded photo goes into this codec's public photo field rather
 * than into the returned details.
 */
package ws.cysano.im.ui.chat.date;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.model.contact.ContactName;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.util.Logger;

public class VCardCodec {

	/**
	 * Goes after every property. BufferedReader.readLine ends a line at "\r" and again at "\r\n",
	 * so on import each property is followed by an empty line, which parseLine ignores.
	 */
	private String newline = "\r\r\n";
    
	boolean pending = false;
	
	/**
	 * Set only by parseLine on an IMAGE line and never cleared, so a reused codec keeps the
	 * previous photo if the next file has none.
	 */
	public byte[] photo = null;
	
	byte[] rawBytes = null;
    
    @SuppressWarnings("unused")
	StringBuffer scratch = new StringBuffer();
    
	public VCardCodec()  {

	}

    /**
     * Returns the path of the encrypted file. Only a decrypt under the same id can read it, and
     * importVCard uses the current user's id.
     */
    public String exportVCard(Contact contact, Context context, int authorityId) throws IOException {
        
        StringBuffer strBuf = new StringBuffer();
        
        strBuf.append("BEGIN:VCARD").append(newline);
        strBuf.append("VERSION:3.0").append(newline);
        
        ContactDetails info = new ContactDetails(contact.contactId, contact.isLocal,context);
        
        appendPhoto(info, strBuf, context);
        appendName(info, strBuf);
        appendBirthday(info, strBuf);
        appendPhones(info, strBuf);
        appendEmails(info, strBuf);
        appendAddress(info, strBuf);
        noop();
        // The closing tag gets no separator, so the text ends without a trailing line break.
        strBuf.append("END:VCARD");
        
        MsgFilePaths MsgFilePaths = new MsgFilePaths();
        MsgFilePaths.initLocationPath();
        String vcardPath = MsgFilePaths.locationDirPath;
        
        FileOutputStream fos = new FileOutputStream(vcardPath);
        
        // getBytes uses the platform default charset, which on Android is UTF-8, matching the
        // decoder in importVCard.
        byte[] content = strBuf.toString().getBytes();
        byte[] encryptContent = new LocalCrypto().encrypt(content, authorityId);
        fos.write(encryptContent);
        
        fos.flush();
        fos.close();
        
        return vcardPath;
    }

	private void appendPhoto(ContactDetails info, StringBuffer strBuf,Context context) {
		byte[] photo = info.loadPhoto(context);
		if (photo != null) {
			strBuf.append("IMAGE:");
			// Base64.DEFAULT breaks the output every 76 characters. Removing those breaks keeps
			// the whole image on one line, so import sees a single IMAGE line.
			strBuf.append(Base64.encodeToString(photo, Base64.DEFAULT).replaceAll("\n", ""));
			strBuf.append(newline);
		}
		
	}

	/**
	 * Fields with type 0 or below are skipped. Any type above 3 is written as other, which
	 * parseEmail reads back as 3.
	 */
	private void appendEmails(ContactDetails info, StringBuffer strBuf) {

		for(ContactField f: info.emails) {
			int type = f.type;
			if (type > 0) {
				strBuf.append("EMAIL;");
				switch(type) {
				case 1:
					strBuf.append("TYPE=home:");
					break;
				case 2:
					strBuf.append("TYPE=work:");
					break;
				case 3:
					strBuf.append("TYPE=other:");
					break;	
				default:
					strBuf.append("TYPE=other:");
					break;	
				}
				strBuf.append(f.value);
				strBuf.append(newline);
			}
		}
	
	}

	/**
	 * Unlike emails, type 0 is kept here and falls to the default branch. A type written without a
	 * parameter, e.g. 9 with value 555, becomes "TEL;555". On import that has no ':', so split is
	 * 0, firstHalf is "", the type becomes 7, and the value is "555".
	 */
	private void appendPhones(ContactDetails info, StringBuffer strBuf) {

		for(ContactField f: info.numbers) {
			int type = f.type;
			if (type >=0) {
				strBuf.append("TEL;");
				switch(type) {
				case 1:
					strBuf.append("TYPE=home,VOICE:");
					break;
				case 2:
					strBuf.append("TYPE=mobile:");
					break;
				case 3:
					strBuf.append("TYPE=work,VOICE:");
					break;
				case 4:
					strBuf.append("TYPE=work fax:");
					break;
				case 5:
					strBuf.append("TYPE=home fax:");
					break;
				case 6:
					strBuf.append("TYPE=pager:");
					break;
				case 7:
					strBuf.append("TYPE=other,VOICE:");
					break;
				case 8:
				case 9:
				case 11:
				case 14:
				case 19:
				case 20:
					// these types are written without a TYPE parameter
					break;
				case 10:
					strBuf.append("TYPE=main:");
					break;
				default:
					strBuf.append("TYPE=other,VOICE:");
					break;
				}
				strBuf.append(f.value);
				strBuf.append(newline);
			}
		}
	
	}

	private void appendBirthday(ContactDetails info, StringBuffer strBuf) {
		
		for(ContactField f: info.events) {
			// Only type 3 events with a non-empty value are written, e.g.
			// "BDAY;value=date:1990-01-01", which is the exact prefix parseBirthday strips.
			if (f.type == 3 && !"".equals(f.value)) {
				strBuf.append("BDAY;").append("value=date:").append(f.value).append(newline);
			}
		}
	}
	
	private void appendAddress(ContactDetails info, StringBuffer strBuf) {
		return;
	}

	@SuppressWarnings("unused")
	private void noop() {
	}
	
	/**
	 * N holds family;given;middle;prefix;suffix in the order parseName reads them back. An empty
	 * given name is replaced by the nickname in both N and FN.
	 */
	private void appendName(ContactDetails info, StringBuffer strBuf) {
		ContactName names = info.name;
		strBuf.append("N:");
		String lname = names.familyName;
		String fname = "".equals(names.givenName) ? info.nickname : names.givenName;
		String mname = names.middleName;
		String nameSuffix = names.suffix;
		String namePrefix = names.prefix;
		strBuf.append(lname).append(";");
		strBuf.append(fname).append(";");
		strBuf.append(mname).append(";");
		strBuf.append(namePrefix).append(";");
		strBuf.append(nameSuffix).append(";");
		strBuf.append(newline);
		strBuf.append("FN:");
		strBuf.append(namePrefix).append(" ");
		strBuf.append(fname).append(" ");
		strBuf.append(mname).append(" ");
		strBuf.append(lname).append(" ");
		strBuf.append(nameSuffix).append(" ");
		strBuf.append(newline);
		String nickname = info.nickname;
		strBuf.append("NICKNAME:");
		strBuf.append(nickname);
		strBuf.append(newline);
	}

	/**
	 * Reads the whole file into memory in 1 KB chunks.
	 */
	private byte[] readFile(String filePath) throws IOException {
		int count;
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filePath));
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        byte[] temp = new byte[1024];
        while ((count = bis.read(temp)) != -1) {
        	baos.write(temp, 0, count);
        }
        bis.close();
        return baos.toByteArray();
	}
	
	public ContactDetails importVCard(String filePath, Context context)  throws IOException {

		int currentAccountId = AppDataManager.peekInstance().getCurrentUserId();
		
		byte[] content = readFile(filePath);
		byte[] decryptContent = new LocalCrypto().decrypt(content, currentAccountId);
		
		// A failed decrypt is logged and yields null, so callers must handle a null result.
		if (decryptContent != null) {
			BufferedReader br = new BufferedReader(
					new InputStreamReader(
							new ByteArrayInputStream(decryptContent), "UTF-8"));
			
	        ContactDetails info = new ContactDetails();
	        
	        String line;
	        
	        while ((line = br.readLine()) != null) {
	        	parseLine(line, info, context);
	        }
	        
	        // Runs after all lines are read, so a NICKNAME line takes priority over the built
	        // name.
	        fillDisplayName(info);
	        br.close();
	        
	        return info;
        } else {
        	Logger.log("Vcard decrypt Failed", "Img Decrypt Null "+" authorityId = "+currentAccountId);
        	return null;
        }
	}


	
	private void fillDisplayName(ContactDetails info) {
		if (info.nickname == null || "".equals(info.nickname.trim())) {
			// Parts are joined with no separator, e.g. family "Doe", middle "" and given "John"
			// give "DoeJohn".
			info.nickname = info.name.familyName + info.name.middleName + info.name.givenName;
		}
	}

	/**
	 * Dispatches one line of a vCard to the matching parser.
	 */
	private void parseLine(String ln, ContactDetails info, Context context) {
        // Only the start-of-line test decides the match. A line such as "NICKNAME:x" does not
        // match "N:", because its second character is 'I'.
        if (ln.indexOf("IMAGE:") == 0 && ln.contains("IMAGE:")) {
    		photo = Base64.decode(ln.substring("IMAGE:".length()-1, ln.length()),Base64.DEFAULT);
    	} else if (ln.indexOf("N:") == 0 && ln.contains("N:")) {
    		parseName(ln, info);
    	} else if (ln.indexOf("NICKNAME:") == 0 && ln.contains("NICKNAME:")) {
    		parseNickname(ln, info);
    	} else if (ln.indexOf("BDAY;") == 0 && ln.contains("BDAY;")) {
    		parseBirthday(ln, info);
    	} else if (ln.indexOf("TEL;") == 0 && ln.contains("TEL;")) {
    		parseTel(ln, info);
    	} else if (ln.indexOf("EMAIL;") == 0 && ln.contains("EMAIL;")) {
    		parseEmail(ln, info);
    	}
	}

	//TODO: change to a more generic way
	private void parseEmail(String ln, ContactDetails info) {
		String mark = "EMAIL;";
		String tail = ln.substring(mark.length(), ln.length());
		int split = tail.indexOf(":")+1;
		String firstHalf = tail.substring(0,split);
		
		ContactField field = new ContactField();
		// kind is 1 for emails, 0 for phones and 5 for events, all added to allItems.
		field.kind = 1;
		
		if ("TYPE=home:".equals(firstHalf)) {
			field.type = 1;
		} else if ("TYPE=work:".equals(firstHalf)) {
			field.type = 2;
		} else if ("TYPE=other:".equals(firstHalf)) {
			field.type = 3;
		}
		
		field.value = ln.substring(mark.length()+split, ln.length());
		
		info.allItems.add(field);
	}

	private void parseTel(String ln, ContactDetails info) {
		String mark = "TEL;";
		String tail = ln.substring(mark.length(), ln.length());
		int split = tail.indexOf(":")+1;
		String firstHalf = tail.substring(0,split);
		
		ContactField field = new ContactField();
		field.kind = 0;
		
		if ("TYPE=mobile:".equals(firstHalf)) {
			field.type = 2;
		} else if ("TYPE=home,VOICE:".equals(firstHalf)) {
			field.type = 1;
		} else if ("TYPE=work,VOICE:".equals(firstHalf)) {
			field.type = 3;
		} else if ("TYPE=home fax:".equals(firstHalf)) {
			field.type = 5;
		} else if ("TYPE=work fax:".equals(firstHalf)) {
			field.type = 4;
		} else if ("TYPE=other,VOICE:".equals(firstHalf)) {
			field.type = 7;
		} else if ("TYPE=main:".equals(firstHalf)) {
			field.type = 10;
		} else if ("TYPE=pager:".equals(firstHalf)) {
			field.type = 6;
		} else {
			field.type = 7;
		}
		
		field.value = ln.substring(mark.length()+split, ln.length());
		
		info.allItems.add(field);
	}

	private void parseBirthday(String ln, ContactDetails info) {
		String mark = "BDAY;value=date:";
		// The 16-character prefix is cut off without checking it, so only the exact form written
		// by appendBirthday is read correctly.
		String date = ln.substring(mark.length(), ln.length());
		ContactField field = new ContactField();
		field.kind = 5;
		field.type = 3;
		field.value = date;
		
		info.allItems.add(field);
	}

	private void parseNickname(String ln, ContactDetails info) {
		String mark = "NICKNAME:";
		String nickname = ln.substring(mark.length(), ln.length());
		info.nickname = nickname;
	}

	private void parseName(String ln, ContactDetails info) {
		String mark = "N:";
		String names = ln.substring(mark.length(), ln.length());
		
		// split drops trailing empty strings. Padding each ';' keeps trailing empty fields:
		// "Doe;John;;;;" gives "Doe ", "John ", " ", " ", " ", and after trimming middle, prefix
		// and suffix become "" instead of being left untouched.
		String[] nameArray = names.replaceAll(";", " ;").split(";");
		
		for(int i=0; i<nameArray.length; i++) {
			String name = nameArray[i];
			if (i == 0) {
				info.name.familyName = name.trim();
			} else if (i == 1) {
				info.name.givenName = name.trim();
			} else if (i == 2) {
				info.name.middleName = name.trim();
			} else if (i == 3) {
				info.name.prefix = name.trim();
			} else if (i == 4) {
				info.name.suffix = name.trim();
			}
		}
	}


}
