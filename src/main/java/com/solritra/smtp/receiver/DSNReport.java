package com.solritra.smtp.receiver;

import com.solritra.common.logging.ComponentLoggerRegistry;
import com.solritra.smtp.protocol.AsciiString;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * This class parses the Delivery Status Report.
 *
 */
public class DSNReport
{
	/**
	 * Hashtable to hold the DSN fields.
	 */
	private Hashtable dsnfieldHashTable;

	/**
	 * DSN Action field value.
	 */
	public static final  String ACTION_FAILED	 		= "failed";
	public static final String ACTION_DELAYED			= "delayed";
	public static final String ACTION_DELIVERED			= "delivered";
	public static final String ACTION_RELAYED			= "relayed";
	public static final String ACTION_EXPANDED			= "expanded";
      
	/**
	 * Constructor
	 * @param contentStream InputStream
	 */
	public DSNReport(InputStream contentStream) {
        dsnfieldHashTable = new Hashtable();
		parseDSNFields(contentStream);
	}

	/**
	 * The method parses DSN Fields from the DSN attachment.
	 * It parses the report line by line and gets the dsn fields
	 * and the associated value, adds it to the hashtable.
	 */
	private void parseDSNFields(InputStream content)
	{

		// Parsing DSN Report content one line at a time
		try{
	        AsciiString buffer = new AsciiString(512);
	        int c1 = 0;

			// A line ends at CR or LF, or at the end of the stream. The byte after it is dropped if
			// it is also CR or LF, so CRLF counts as a single ending. Otherwise that byte starts the
			// next line.
			while( c1 != -1){
				c1 = content.read();
				if('\r' == c1 || '\n' == c1 || -1 == c1){
					int c2 = (-1 == c1) ? -1 : content.read();
					String dsnContent = buffer.toString();
					ComponentLoggerRegistry.getComponentLogger("MRVV").println("DSN Field -->" + dsnContent);

					// The split is at the first colon only. "Diagnostic-Code: smtp; 550 5.1.1:
					// unknown" keeps "smtp; 550 5.1.1: unknown" as its value. Lines with no colon
					// are skipped.
					int index =  dsnContent.indexOf(':');
					if (0 <= index){
						String field = dsnContent.substring(0, index);
						field = field.trim();
						String value = dsnContent.substring(index + 1);
						// If a field name repeats, for example in a report with several
						// recipients, the last value replaces the earlier ones.
						dsnfieldHashTable.put(field.toUpperCase(), value.trim());
					}
					buffer.clear();
					if( '\n' != c2 && '\r' != c2 && -1 != c2){
						buffer.append ((byte)c2);
					}
				}
				else{
					buffer.append ((byte)c1);
				}
			}
		}
		catch(IOException ex){
			// Fields parsed before the read error stay available.
			ComponentLoggerRegistry.getComponentLogger("MRVV").println(ex);

		}

	}

	/**
	 * The method returns the classCode. The classCode
	 * is the first character of the status field.
	 *
	 * @return int Class code as numeric value.
	 */
	public int getClassCode(){

		String statusCode = getStatus();
	    if(null == statusCode || statusCode.length() < 1) {
	        return -1;
	    }
	    
		// For "5.1.1" this returns 5. It returns -1 when there is no status.
		return Character.getNumericValue(statusCode.charAt(0));
	}
	
	public int getSubjectCode(){
	    
		String statusCode = getStatus();
	    if(null == statusCode || statusCode.length() < 3) {
	        return -1;
	    }
		// Index 2 is the character after the first dot, so "4.7.1" gives 7 and "5.10.1" gives 10.
		return getNumber(statusCode, 2);
	}

	public int getDetailCode(){
	    String statusCode = getStatus();
	    if(null == statusCode || statusCode.length() < 5) {
	        return -1;
	    }
		// The detail follows the second dot, so "5.1.10" gives 10 and "5.10.2" gives 2.
		int dot = statusCode.indexOf('.', 2);
		return (dot < 0) ? -1 : getNumber(statusCode, dot + 1);
	}

	/**
	 * The code of one to three digits (RFC 3463) that starts at index start, or -1 when no digit
	 * is there.
	 */
	private static int getNumber(String statusCode, int start){
		int end = start;
		while(end < statusCode.length() && end - start < 3 && Character.isDigit(statusCode.charAt(end))){
			end++;
		}
		return (end == start) ? -1 : Integer.parseInt(statusCode.substring(start, end));
	}

	public String getoriginalEnvelopeID(){
		return (String)dsnfieldHashTable.get(DSNFields.originalEnvelopeID);

	}

	public String getReportingMTA(){
		return (String)dsnfieldHashTable.get(DSNFields.reportingMTA);

	}

	public String getDSNGateway(){
		return (String)dsnfieldHashTable.get(DSNFields.dsnGateway);

	}

	public String getReceivedFromMTA(){
		return (String)dsnfieldHashTable.get(DSNFields.receivedFromMTA);

	}


	public String getArrivalDate(){
		return (String)dsnfieldHashTable.get(DSNFields.arrivalDate);

	}
	
	public String getOriginalRecipient(){
		return (String)dsnfieldHashTable.get(DSNFields.originalRecipient);

	}

	public String getFinalRecipient(){
		return (String)dsnfieldHashTable.get(DSNFields.finalRecipient);

	}

	public String getAction(){
		return (String)dsnfieldHashTable.get(DSNFields.action);

	}

	public String getStatus(){
		return (String)dsnfieldHashTable.get(DSNFields.status);

	}

	public String getRemoteMTA(){
		return (String)dsnfieldHashTable.get(DSNFields.remoteMTA);

	}

	public String getDiagnosticCode(){
		return (String)dsnfieldHashTable.get(DSNFields.diagnosticCode);

	}

	public String getLastAttemptDate(){
		return (String)dsnfieldHashTable.get(DSNFields.lastAttempt);

	}

	public String getWillRetryUntil(){
		return (String)dsnfieldHashTable.get(DSNFields.willRetryUntil);

	}



}
