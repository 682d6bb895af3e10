/*
 * Static checks that a card's receipt for a DELETE or INSTALL command matches the objects the host
 * asked to change. Each method first makes the response pass checkOK, then rebuilds the exact byte
 * string the receipt should cover by joining LV-encoded AIDs and fields in a fixed order for each
 * command. It hands the response data field plus that string to a ReceiptVerifier. A false result
 * becomes a SecurityException, so callers learn of success only by the absence of an exception.
 * The Registry Update overloads all funnel into the seven-argument form, passing null for the
 * parts they lack.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.smartcard.globalplatform.ApplicationPrivilege;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;

/**
 * Utility class for verification of install/delete/load receipts
 */
public final class ReceiptUtils {
   
	/**
	 * Private constructor
	 */
	private ReceiptUtils() {
	}
   
	/**
	 * Verifies a DELETE receipt without related objects.
	 * 
	 * @param aid deleted AID
	 * @param response DELETE response
	 * @param verifier receipt verifier
	 */
	public static void verifyDeleteReceipt(final AID aid, final APDUResponse response, final ReceiptVerifier verifier) {
		// checkOK runs before any receipt work, so a failed status word is reported through its
		// own path and the verifier never sees the data of an unsuccessful response.
		response.checkOK();
                
        // Unlike the INSTALL variants, the expected data here is a single LV entry, built from the
        // AID's raw bytes rather than from the AID object.
        if (!verifier.verifyReceipt(response.getDataField(), TLV.lvEncode(aid.toByteArray()))) {
            throw new SecurityException("Invalid DELETE receipt");
        }
    }
    
	/**
	 * Verifies an INSTALL [for Load] receipt.
	 * 
	 * @param securityDomainAid security domain AID
	 * @param loadFileAid load file AID
	 * @param response INSTALL [for Load] response
	 * @param verifier receipt verifier
	 */
	public static void verifyInstallForLoadReceipt(final AID securityDomainAid, final AID loadFileAid, final APDUResponse response, final ReceiptVerifier verifier) {
		response.checkOK();
                
        Bytes param = new Bytes();       
        // Order matters: the verifier is given security domain then load file, and swapping the
        // two appends produces different bytes and a failed check.
        param.append(TLV.lvEncode(securityDomainAid));
        param.append(TLV.lvEncode(loadFileAid));
                
        if (!verifier.verifyReceipt(response.getDataField(), param.toByteArray())) {
            throw new SecurityException("Invalid INSTALL [for Load] receipt");
        }
    }
    
	/**
	 * Verifies an INSTALL [for Install] receipt.
	 * 
	 * @param securityDomainAid security domain AID
	 * @param loadFileAid load file AID
	 * @param response INSTALL [for Install] response
	 * @param verifier receipt verifier
	 */
	public static void verifyInstallForInstallReceipt(final AID securityDomainAid, final AID loadFileAid, final APDUResponse response, final ReceiptVerifier verifier) {
		response.checkOK();
                
        Bytes param = new Bytes();       
        // Builds the same two-entry sequence as the INSTALL [for Load] check, security domain
        // first and load file second.
        param.append(TLV.lvEncode(securityDomainAid));
        param.append(TLV.lvEncode(loadFileAid));
                
        if (!verifier.verifyReceipt(response.getDataField(), param.toByteArray())) {
            throw new SecurityException("Invalid for INSTALL [for Install] receipt");
        }
    }
        
	/**
	 * Verifies an INSTALL [for Install & Make Selectable] receipt.
	 * 
	 * @param securityDomainAid security domain AID
	 * @param loadFileAid load file AID
	 * @param response INSTALL [for Install & Make Selectable] response
	 * @param verifier receipt verifier
	 */
	public static void verifyInstallForInstallSelectableReceipt(final AID securityDomainAid, final AID loadFileAid, final APDUResponse response, final ReceiptVerifier verifier) {
		response.checkOK();
                
        Bytes param = new Bytes();
        // Again security domain then load file; only the exception text differs from the two
        // preceding methods.
        param.append(TLV.lvEncode(securityDomainAid));
        param.append(TLV.lvEncode(loadFileAid));
                
        if (!verifier.verifyReceipt(response.getDataField(), param.toByteArray())) {
            throw new SecurityException("Invalid for INSTALL [for Install & Make Selectable] receipt");
        }
    }    

	/**
	 * Verifies an INSTALL [for Make Selectable] receipt.
	 * 
	 * @param applicationAid application AID
	 * @param securityDomainAid security domain AID
	 * @param response INSTALL [for Make Selectable] response
	 * @param verifier receipt verifier	 
	 */
        public static void verifyInstallForMakeSelectableReceipt(final AID applicationAid, final AID securityDomainAid, final APDUResponse response, final ReceiptVerifier verifier) {
		response.checkOK();
                
        Bytes param = new Bytes();       
        // Here the application AID comes first and the security domain second, the reverse of the
        // load and install checks.
        param.append(TLV.lvEncode(applicationAid));
        param.append(TLV.lvEncode(securityDomainAid));
                
        if (!verifier.verifyReceipt(response.getDataField(), param.toByteArray())) {
            throw new SecurityException("Invalid for INSTALL [for Make Selectable] receipt");
        }
    } 

	/**
	 * Verifies an INSTALL [for Extradition] receipt.
	 * 
	 * @param applicationAid application AID
	 * @param securityDomainAid origin security domain AID
	 * @param destinationSecurityDomainAid destination security domain AID
	 * @param response INSTALL [for Extradition] response
	 * @param verifier receipt verifier	 
	 */
	public static void verifyInstallForExtraditionReceipt(final AID applicationAid, final AID securityDomainAid, final AID destinationSecurityDomainAid, final APDUResponse response, final ReceiptVerifier verifier) {
		response.checkOK();
                
        Bytes param = new Bytes();       
        // Three entries in the order destination security domain, application, origin security
        // domain; the destination is first even though it is the last AID parameter.
        param.append(TLV.lvEncode(destinationSecurityDomainAid));
        param.append(TLV.lvEncode(applicationAid));
        param.append(TLV.lvEncode(securityDomainAid));
                
        if (!verifier.verifyReceipt(response.getDataField(), param.toByteArray())) {
            throw new SecurityException("Invalid INSTALL [for Extradition] receipt");
        }
    }    

	/**
	 * Verifies an INSTALL [for Registry Update] receipt.
	 * 
	 * @param applicationAid application AID
	 * @param applications application privileges
	 * @param response INSTALL [for Registry Update] response
	 * @param verifier receipt verifier	 	 
	 */
	public static void verifyInstallForRegistryUpdateReceipt(final AID applicationAid, final ApplicationPrivilege[] applications, final APDUResponse response, final ReceiptVerifier verifier) {
            // Fills only the privileges slot; the three AIDs and the install parameters are passed
            // as null to the full overload.
            verifyInstallForRegistryUpdateReceipt(applicationAid, null, null, applications, null, response, verifier);
        }

	/**
	 * Verifies an INSTALL [for Registry Update] receipt.
	 * 
	 * @param applicationAid application AID
	 * @param installParams tag `EF` Install Parameters
	 * @param response INSTALL [for Registry Update] response
	 * @param verifier receipt verifier	 	 
	 */
	public static void verifyInstallForRegistryUpdateReceipt(final AID applicationAid, final InstallParameters installParams, final APDUResponse response, final ReceiptVerifier verifier) {
            // Fills only the install parameters slot; every AID and the privilege list go as null.
            verifyInstallForRegistryUpdateReceipt(applicationAid, null, null, null, installParams, response, verifier);
        }

	/**
	 * Verifies an INSTALL [for Registry Update] receipt.
	 * 
	 * @param applicationAid application AID
	 * @param securityDomainAid new security domain application AID
	 * @param privilegedApplicationAid privileged application AID
	 * @param response INSTALL [for Registry Update] response
	 * @param verifier receipt verifier	 	 
	 */
        public static void verifyInstallForRegistryUpdateReceipt(final AID applicationAid, final AID securityDomainAid, final AID privilegedApplicationAid, final APDUResponse response, final ReceiptVerifier verifier) {          
            // Supplies the three AIDs and leaves privileges and install parameters null.
            verifyInstallForRegistryUpdateReceipt(applicationAid, securityDomainAid, privilegedApplicationAid, null, null, response, verifier);
        }

	/**
	 * Verifies an INSTALL [for Registry Update] receipt.
	 * 
	 * @param applicationAid application AID
	 * @param securityDomainAid new security domain application AID
	 * @param privilegedApplicationAid privileged application AID
	 * @param applications application privileges
	 * @param installParams tag `EF` Install Parameters
	 * @param response INSTALL [for Registry Update] response
	 * @param verifier receipt verifier	 	 
	 */
	public static void verifyInstallForRegistryUpdateReceipt(final AID applicationAid, final AID securityDomainAid, final AID privilegedApplicationAid, final ApplicationPrivilege[] applications, final InstallParameters installParams, final APDUResponse response, final ReceiptVerifier verifier) {
            response.checkOK();

            Bytes param = new Bytes();       
            // The privileged application AID leads, followed by the application and the new
            // security domain, so the order differs from the parameter list.
            param.append(TLV.lvEncode(privilegedApplicationAid));
            param.append(TLV.lvEncode(applicationAid));
            param.append(TLV.lvEncode(securityDomainAid));           
            
            // A null or empty privilege array is written as the single byte 00, a zero-length
            // entry, instead of LV-encoding an encode result; for example, with no privileges the
            // sequence holds the three AID entries, then 00, then the install parameters.
            if( applications == null || applications.length <= 0 ) {
                param.append(new byte[] {0x00}); // zero length parameter
            } else {
                param.append(TLV.lvEncode(ApplicationPrivilege.encode(applications)));            
            }
            // Install parameters always take the last slot, also when the caller passed null.
            param.append(TLV.lvEncode(installParams));
            
            // The whole concatenation, not each field separately, is what the verifier checks
            // against the response data field.
            if (!verifier.verifyReceipt(response.getDataField(), param.toByteArray())) {
                throw new SecurityException("Invalid INSTALL [for Registy Update] receipt");
            }

        }

}
