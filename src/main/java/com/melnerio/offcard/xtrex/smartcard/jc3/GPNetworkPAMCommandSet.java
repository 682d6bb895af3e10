/*
 * Sends GlobalPlatform card content management requests to a remote service over HTTP. The load
 * and delete calls both go through sendGpRequest, which wraps the caller's TLV in a versioned
 * envelope, and then through sendHttpRequest, which POSTs the encoded bytes to the issuer path.
 * The issuerId and version fields are only set by configure, so configure must run before any
 * request is sent.
 */
package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.CommandSet;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.net.http.HTTPClientSession;
import com.melnerio.offcard.trex.net.http.HTTPRequest;
import com.melnerio.offcard.trex.net.http.HTTPResponse;
import com.melnerio.offcard.trex.net.http.HeaderFieldName;
import com.melnerio.offcard.trex.net.http.Method;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;
import com.melnerio.offcard.xtrex.util.StringUtil;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;

public class GPNetworkPAMCommandSet extends JC3CommandSet implements Configurable {

  private static final String DEFAULT_ISSUER_ID = "/gp_cardmanager";
  
  /**
   * Media type sent as the Content-Type header of every request.
   */
  private static String CONTENT_TYPE_GPNF = "application/vnd.globalplatform.card-content-mgt;version=2.0";

  private ConfigSection commandSetConfiguration;
  private String issuerId;
  private String version;

  public GPNetworkPAMCommandSet() {
  }

  public JC3ApplicationManager createApplicationManager() {
    JC3ApplicationManager applicationManager = createDataManager(JC3ApplicationManager.class);
    return applicationManager;
  }
  
  /**
   * Produces the same envelope as delete, so the operation is told apart only by what the caller
   * puts in data.
   */
  public HTTPResponse load(HTTPClientSession session, TLV data) {
    return sendGpRequest(session, data);  	
  }

  public HTTPResponse delete(HTTPClientSession session, TLV data) {
    return sendGpRequest(session, data);
  }
  
  // request TLV (0x61) holds the version (0x80) followed by the request data (0xA1)
  private HTTPResponse sendGpRequest(HTTPClientSession session, TLV data) {  	
    TLV version = new TLV(128, this.version, new TLV.Type[] { TLV.Type.BER_TLV });
    TLV requestData = new TLV(161, data, new TLV.Type[] { TLV.Type.BER_TLV });
    // The add call appends requestData after version inside the outer 0x61 TLV, and toByteArray
    // then encodes the whole tree for the request body.
    TLV request = new TLV(97, version, new TLV.Type[] { TLV.Type.BER_TLV }).add(requestData);
    return sendHttpRequest(session, request.toByteArray());
  }

  /**
  * Utility method to send a raw HTTP request
  *
  * @param session HTTP session used for the transmission
  * @param httpData HTTP data to be sent
  * @return HTTPResponse from remote service
  */
  private HTTPResponse sendHttpRequest(HTTPClientSession session, byte[] httpData) {
    // The session is connected on first use, so callers may pass one that is not yet connected.
    if (!session.isConnected()) {
      session.connect();
    }

    // log the request data in one line
    LogUtil.logInfo("-->" + " " + StringUtil.toHexString(httpData, 2));

    String issuer = this.issuerId;
    // The request path is the configured issuer id, or "/gp_cardmanager" when the configuration
    // has no IssuerId value.
    HTTPRequest request = new HTTPRequest(Method.POST, issuer);
    request.addHeader(new BasicHeader(HeaderFieldName.HOST.toString(), session.getHostName()));
    request.addHeader(new BasicHeader("X-Admin-Protocol", "globalplatform-remote-admin/2.0"));
    request.addHeader(new BasicHeader(HeaderFieldName.CONTENT_TYPE.toString(), CONTENT_TYPE_GPNF));
    // The length is the encoded byte count; for example, a 20-byte envelope gives the header value
    // "20".
    request.addHeader(new BasicHeader(HeaderFieldName.CONTENT_LENGTH.toString(), Long.toString(httpData.length)));
    request.setEntity(new ByteArrayEntity(httpData));

    return session.transmit(request);
  }

  @NotLogged
  @Override
  public void configure(ConfigSection section, Configuration configuration) {
    // Reads the section named "CommandSet/GPNetworkPAMCommandSet" from the configuration.
    commandSetConfiguration = configuration.getSection(CommandSet.class.getSimpleName() + '/' + GPNetworkPAMCommandSet.class.getSimpleName());
    issuerId = commandSetConfiguration.getValue("IssuerId", DEFAULT_ISSUER_ID);
    // The version string goes into the 0x80 tag of every envelope and defaults to "1".
    version = commandSetConfiguration.getValue("version", "1");
  }
}
