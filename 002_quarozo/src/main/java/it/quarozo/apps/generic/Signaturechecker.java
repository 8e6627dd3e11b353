/*
 * Looks up an attachment by the id decoded from the request and, for .ziw attachments, turns it
 * back into raw bytes through a temporary file. It then parses the bytes as a signed object and
 * writes the signers' certificates as plain text. The text starts with a "<SignatureChecker>" tag,
 * and the certificates are separated by "<certboundary/>" lines.
 */
package it.quarozo.apps.generic;

import it.quarozo.application.IResponseContext;
import it.quarozo.apps.generic.utils.GenericUtils;
import it.quarozo.apps.generic.utils.security.Signature;
import it.quarozo.apps.generic.utils.security.SignerData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;

import javax.xml.transform.TransformerConfigurationException;

/**
 * Entry point for SignatureChecker calls.
 */
public class Signaturechecker extends Response {

	public Signaturechecker(Request _rq, IResponseContext _ctx) throws IOException, TransformerConfigurationException, SQLException, InterruptedException {
		super(_rq, _ctx);
	}

	public void send() throws Exception{

		String theId = Attach.decodeId(rq, this);
		byte [] b = GenericUtils.getAttach(theId, rq.connessione);

		// i file .ziw vengono prima decodificati su disco
		if(theId.endsWith(".ziw")){
			// ziwData2Disk returns the path of a decoded temporary file, or null when decoding
			// fails, which aborts the response.
			String tempFileName = Attach.ziwData2Disk(b);
			if( tempFileName == null )
				throw new Exception("ziw decode error");
			File file = new File(tempFileName);
			b = new byte[(int)file.length()];
			FileInputStream fileData = new FileInputStream(file);
			fileData.read(b);
			fileData.close();
			// The temporary file is removed once its bytes are in b, so from here on the decoded
			// content lives only in memory.
			file.delete();
		}

		Signature signature = new Signature(b);
		OutputStream outputStream = getOutputStream();
		List list = signature.getSignersData();
		StringBuffer result = new StringBuffer();
		for(int i = 0; i < list.size(); i++){
			SignerData signerData = (SignerData)list.get(i);
	        if(i > 0){
	        	// A boundary goes before every certificate but the first: three signers give two
	        	// boundary lines.
	        	result.append("<certboundary/>" + '\n'); 
	        }
	    
	        result.append( signerData.getCertificate() );
		}
	    
	    setContentType( "text/plain");
	    String out = result.toString();
	    log.info("certificate data:\n"+out);
	    // ISO-8859-1 maps each char of the text to a single byte.
	    outputStream.write(("<SignatureChecker>"+out).getBytes("ISO-8859-1"));
	    outputStream.flush();
	    outputStream.close();
	}
}
