/*
 * Talks to one remote host over HTTPS using signed JSON requests. An init GET returns an API key
 * secret and the server's clock, from which a local-to-server time offset is derived.
 * sendGeneralRESTRequest runs that init when no secret is held. It then signs each POST with a
 * checksum over the body, session cookie, server-adjusted timestamp and secret. Before accepting a
 * response it checks the status header and a response checksum, then stores the returned session
 * cookie and deserializes the body. The secret, offset and cookie are instance state shared by all
 * calls, and every failure surfaces as a PlatformSDKException carrying an ErrorType.
 */
package com.zenbevel.psdk.infrastructure.network;

import android.util.Base64;

import com.zenbevel.psdk.ErrorType;
import com.zenbevel.psdk.PlatformSDK;
import com.zenbevel.psdk.PlatformSDKException;
import com.zenbevel.psdk.infrastructure.JSONSerializer;
import com.zenbevel.psdk.infrastructure.Logger;
import com.zenbevel.psdk.infrastructure.StringUtils;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/** Class which provides secure (and optionally authenticated) communication with a remote endpoint. */
public class SecureRESTInterface {

   private static final String GENERAL_REQUEST_PROTOCOL = "https";
   private static final String AUTH_REQUEST_PROTOCOL = "https";

   private static final String JSON_CONTENT_TYPE = "application/json";

   //HTTP calls
   private static final String INIT_URL = "/rest/init";
   private static final String AUTH_URL = "/rest/auth";

   private static final String USERNAME = "username";
   private static final String PASSWORD = "password";

   //Header names
   private static final String CONTENT_TYPE_HEADER = "Content-Type";
   private static final String ACCEPT_HEADER = "Accept";
   private static final String API_KEY_NAME_HEADER = "Cda-Api-Key-Name";
   private static final String REQUEST_TIMESTAMP_HEADER = "Cda-Request-Timestamp";
   private static final String REQUEST_CHECKSUM_HEADER = "Cda-Request-Checksum";
   private static final String RESPONSE_CHECKSUM_HEADER = "Cda-Response-Checksum";
   private static final String SESSION_COOKIE_HEADER = "Cda-Session-Cookie";
   private static final String AUTH_STATUS_HEADER = "Cda-Auth-Status";
   private static final String BUILD_DATE_HEADER = "Cda-Build-Date";
   private static final String INSTALLATION_ID_HEADER = "Cda-Installation-Id";

   private static final int HTTP_CODE_BAD_REQUEST = 400;
   private static final int HTTP_CODE_SERVER_UNRESPONSIVE = 0;

   //Config
   private String apiKeyName;
   private String serverHostName;

   /**
    * Stays null until an init call fully succeeds; sendGeneralRESTRequest treats null as the
    * signal to run init first, and the value is appended to both request and response checksums.
    */
   private String apiKeySecret;
   /**
    * Local clock minus server clock in milliseconds, zero until init. For example, local 1,000,500
    * and server 1,000,000 give 500.
    */
   private long serverTimestampOffset = 0;

   /**
    * Overwritten after every verified response with whatever the server sent, so a response
    * without the cookie header sets it back to null and isAuthenticated turns false.
    */
   private String sessionCookie;
   private Object loggedInPrincipal;

   /**
    * No network I/O happens here; serverHostName is only the host, and the protocol and path are
    * added per request.
    */
   public SecureRESTInterface(String apiKeyName, String serverHostName) {
      this.apiKeyName = apiKeyName;
      this.serverHostName = serverHostName;
   }

   //Core communication infrastructure methods

   public void establishUnauthenticatedSession(long timeoutInMs) throws PlatformSDKException {

      // Init handshake: a GET to the init path carrying the API key name, whose response supplies
      // the secret and server time. It fails before any request when the detector reports no
      // connectivity.
      if(NetworkConnectivity.NONE.equals(NetworkConnectivityDetector.getInstance().getBestAvailableConnectivity())) {
         throw new PlatformSDKException("No network connection was detected.", ErrorType.NETWORK_CONNECTION_UNAVAILABLE);
      }
      
      //Set up headers for the request
      Map<String, String> headers = new HashMap<>();
      headers.put(API_KEY_NAME_HEADER, this.apiKeyName);
      headers.put(BUILD_DATE_HEADER, "");

      HTTPClient.ResponseData responseData = null;
      
      //1 - Hit the server's init URL and get timestamp offset and given API key secret
      String initRequestURL = AUTH_REQUEST_PROTOCOL + "://" + this.serverHostName + INIT_URL;

      try {
         responseData = HTTPClient.getInstance().get(initRequestURL, headers, timeoutInMs);
      }
      catch (HTTPClient.RequestTimeoutException e) {
         throw new PlatformSDKException("The request to " + initRequestURL + " timed out. ", ErrorType.NETWORK_CONNECTION_UNAVAILABLE);
      }

      // A null response means the server could not be reached, which is reported separately from a
      // timeout.
      if(responseData == null) {
         throw new PlatformSDKException("The request to " + initRequestURL + " could not reach the server.", ErrorType.SERVER_UNAVAILABLE);
      }

      Logger.write("Received " + responseData.statusCode + " response from " + INIT_URL);
      String responseStatusText = responseData.responseHeaders.get(AUTH_STATUS_HEADER);
      ReponseStatus responseStatus = null;
      try {
         // valueOf matches the header text exactly, case included, against the enum constant
         // names; a null header raises NullPointerException and unknown text raises
         // IllegalArgumentException.
         responseStatus = ReponseStatus.valueOf(responseStatusText);
      }
      catch (IllegalArgumentException | NullPointerException e) {
         //Missing or unknown status header is treated as an invalid response below
      }

      // Any status other than SUCCESS throws, whether it is a recognised failure carrying its own
      // message and ErrorType or an unrecognised one.
      if (!ReponseStatus.SUCCESS.equals(responseStatus)) {
         if (responseStatus == null) {
            responseStatus = ReponseStatus.FAILURE_INVALID_RESPONSE;
         }
         throw new PlatformSDKException("The request to " + initRequestURL + " failed. The error type is: "
                                              + responseStatus.getDetailMessage(), responseStatus.getSdkErrorType());
      }

      InitResponse initResponse = null;
      try {
         // Only a SUCCESS response reaches deserialization, and any parse failure is rewrapped as
         // SDK_INTERNAL_ERROR with the cause's class and message.
         initResponse = (InitResponse) JSONSerializer.getInstance().deserializeFromJSON(responseData.responseBody, InitResponse.class);
      }
      catch (Exception e) {
         throw new PlatformSDKException("Could not deserialize the response from " + INIT_URL + ": " +
                                              e.getClass().getCanonicalName() + ": " + e.getMessage(), ErrorType.SDK_INTERNAL_ERROR);
      }

      if (initResponse == null) {
         throw new PlatformSDKException("Got no response from " + INIT_URL, ErrorType.SDK_INTERNAL_ERROR);
      }

      // Both fields are assigned only after every check has passed, so a failed init leaves the
      // earlier secret and offset in place.
      this.apiKeySecret = initResponse.apiKeySecret;
      this.serverTimestampOffset = System.currentTimeMillis() - initResponse.serverTimestamp;
   }

   public boolean isAuthenticated() {
      // Authentication is judged solely by whether a session cookie is held; the secret is not
      // considered.
      return this.sessionCookie != null;
   }

   public void clearAuthenticationCredentials() {
      // Only the cookie is dropped, and the secret and clock offset are kept. The next signed
      // request therefore contributes an empty cookie to its checksum without repeating init.
      this.sessionCookie = null;
   }

   public void authenticateUserNameAndPassword(String username, String password, long timeoutInMs) throws PlatformSDKException {

      if(NetworkConnectivity.NONE.equals(NetworkConnectivityDetector.getInstance().getBestAvailableConnectivity())) {
         throw new PlatformSDKException("No network connection was detected.", ErrorType.NETWORK_CONNECTION_UNAVAILABLE);
      }

      PlatformSDK.barf("Not implemented.");
   }


   /* Signed REST call: POSTs the request body as JSON, verifies the checksum of the response
      and keeps the session cookie the server returns.
    */
   public Object sendGeneralRESTRequest(Object requestBody, String uri, Class responseClass, long timeoutInMs) throws PlatformSDKException {

      if(NetworkConnectivity.NONE.equals(NetworkConnectivityDetector.getInstance().getBestAvailableConnectivity())) {
         throw new PlatformSDKException("No network connection was detected.", ErrorType.NETWORK_CONNECTION_UNAVAILABLE);
      }

      //Init if necessary
      if(this.apiKeySecret == null) {
         // The init call's duration is subtracted from the caller's budget so init and the POST
         // share one timeout: 5000 ms with a 1200 ms init leaves 3800 ms for the POST.
         long startTime = System.currentTimeMillis();
         this.establishUnauthenticatedSession(timeoutInMs);
         long executionTimeOfInitCall = System.currentTimeMillis() - startTime;
         timeoutInMs -= executionTimeOfInitCall;
      }


      //Compute timestamp, checksum
      long timestamp = this.calculateServerTimestamp();
      // The body is serialized once, and this exact string is both hashed and posted, so the
      // server hashes the same characters.
      String requestBodyJson = JSONSerializer.getInstance().serializeToJSON(requestBody);
      // Checksum input order is body JSON, then the cookie or nothing, then the decimal timestamp,
      // then the secret. The server must concatenate in the same order for the signatures to
      // match.
      String requestChecksum = this.calculateChecksum(requestBodyJson + ((this.sessionCookie != null) ? this.sessionCookie : "") + timestamp + this.apiKeySecret);


      //Set up headers for the request
      Map<String, String> headers = new HashMap<>();
      headers.put(API_KEY_NAME_HEADER, this.apiKeyName);
      // The timestamp travels in a header because the server needs it to recompute the request
      // checksum.
      headers.put(REQUEST_TIMESTAMP_HEADER, Long.toString(timestamp));
      headers.put(REQUEST_CHECKSUM_HEADER, requestChecksum);


      //Make a POST request (with the request data in JSON format)
      String requestUrl = GENERAL_REQUEST_PROTOCOL + "://" + this.serverHostName + uri;

      HTTPClient.ResponseData responseData = null;

      try {
         responseData = HTTPClient.getInstance().post(requestUrl, requestBodyJson, headers, timeoutInMs);
      }
      catch (HTTPClient.RequestTimeoutException e) {
         throw new PlatformSDKException("The request to " + requestUrl + " timed out. ", ErrorType.NETWORK_CONNECTION_UNAVAILABLE);
      }

      if(responseData == null) {
         throw new PlatformSDKException("The request to " + requestUrl + " could not reach the server.", ErrorType.SERVER_UNAVAILABLE);
      }

      Logger.write("Received " + responseData.statusCode + " response from " + uri);
      // Status handling mirrors the init call: a missing, unknown or non-SUCCESS status header
      // throws before the body is examined.
      String responseStatusText = responseData.responseHeaders.get(AUTH_STATUS_HEADER);
      ReponseStatus responseStatus = null;
      try {
         responseStatus = ReponseStatus.valueOf(responseStatusText);
      }
      catch (IllegalArgumentException | NullPointerException e) {
         //Missing or unknown status header is treated as an invalid response below
      }

      if (!ReponseStatus.SUCCESS.equals(responseStatus)) {
         if (responseStatus == null) {
            responseStatus = ReponseStatus.FAILURE_INVALID_RESPONSE;
         }
         throw new PlatformSDKException("The request to " + requestUrl + " failed. The error type is: "
                                              + responseStatus.getDetailMessage(), responseStatus.getSdkErrorType());
      }


      //Verify response data contents
      String responseSessionCookie = responseData.responseHeaders.get(SESSION_COOKIE_HEADER);
      String responseChecksumFromServer = responseData.responseHeaders.get(RESPONSE_CHECKSUM_HEADER);

      // A missing or blank response checksum is rejected outright rather than compared.
      if(StringUtils.isBlank(responseChecksumFromServer)) {
         throw new PlatformSDKException(ReponseStatus.FAILURE_BAD_RESPONSE_CHECKSUM.getDetailMessage(), ReponseStatus.FAILURE_BAD_RESPONSE_CHECKSUM.getSdkErrorType());
      }

      // Unlike the request checksum, this one has no timestamp: body, cookie, then secret, with a
      // null body or cookie counting as empty.
      String responseChecksum = this.calculateChecksum(((responseData.responseBody != null) ? responseData.responseBody : "") +
                                                             ((responseSessionCookie != null) ? responseSessionCookie : "") +
                                                             this.apiKeySecret);

      if(!responseChecksumFromServer.equals(responseChecksum)) {
         throw new PlatformSDKException(ReponseStatus.FAILURE_BAD_RESPONSE_CHECKSUM.getDetailMessage(), ReponseStatus.FAILURE_BAD_RESPONSE_CHECKSUM.getSdkErrorType());
      }


      //Response data checksum looks good, so we can proceed
      this.sessionCookie = responseSessionCookie;


      //If the response type was passed in as null, just assume we want a Map
      Class responseObjectType = (responseClass != null) ? responseClass : Map.class;

      //De-serialize the JSON response from the server
      Object responseObject = null;
      try {
         // With a null responseClass the body is read into a Map, so callers receive generic
         // key-value data.
         responseObject = JSONSerializer.getInstance().deserializeFromJSON(responseData.responseBody, responseObjectType);
      }
      catch(Exception e) {
         throw new PlatformSDKException("There was a problem de-serializing the response from " + uri + ": " +
                                              e.getClass().getCanonicalName() + ": " + e.getMessage(), ErrorType.SDK_INTERNAL_ERROR);
      }

      return responseObject;
   }






   //INTERNAL SUPPORTING CLASSES

   public enum ReponseStatus {

      /**
       * Constant names double as the status header values the server sends. SUCCESS has no
       * ErrorType because it is never thrown.
       */
      SUCCESS("The REST request was successful.", null),
      FAILURE_INVALID_API_KEY("The app provided an invalid REST API key.", ErrorType.SDK_INTERNAL_ERROR),
      FAILURE_AUTHENTICATION_REQUIRED("This REST call cannot be used without authentication.", ErrorType.REMOTE_AUTHENTICATION_REQUIRED),
      FAILURE_BAD_CREDENTIALS("The user credentials provided were not accepted by the server.", ErrorType.AUTHENTICATION_FAILED),
      FAILURE_ACCESS_DENIED("The current user does not have sufficient permissions to access this REST call.", ErrorType.ACCESS_DENIED),
      FAILURE_INVALID_SESSION("The session data provided to the server was invalid or corrupted.", ErrorType.SDK_INTERNAL_ERROR),
      FAILURE_SERVER_UNAVAILABLE("No network connection could be detected, or the server was down.", ErrorType.SERVER_UNAVAILABLE),
      FAILURE_SERVER_ERROR("The server threw an exception, or is temporarily down.", ErrorType.SERVER_UNAVAILABLE),
      FAILURE_INVALID_RESPONSE("The response the server sent was not recognized, or was invalid.", ErrorType.SDK_INTERNAL_ERROR),
      FAILURE_BAD_RESPONSE_CHECKSUM("The server's response may have been corrupted or tampered with, and was discarded." , ErrorType.SDK_INTERNAL_ERROR),;

      private String detailMessage;
      private ErrorType sdkErrorType;

      private ReponseStatus(String detailMessage, ErrorType sdkErrorType) {
         this.detailMessage = detailMessage;
         this.sdkErrorType = sdkErrorType;
      }

      public String getDetailMessage() {
         return this.detailMessage;
      }

      public ErrorType getSdkErrorType() {
         return this.sdkErrorType;
      }
   }

   private static final class AuthResponse {
      public String sessionCookie;
      public Map<String, Object> principalData;
   }

   private static final class InitResponse {
      /**
       * Filled by JSONSerializer from the init body. serverTimestamp must be in the same
       * milliseconds-since-epoch scale as System.currentTimeMillis for the offset to be
       * meaningful.
       */
      public Long serverTimestamp;
      public String apiKeySecret;
   }

   private long calculateServerTimestamp() {
      // Maps local time onto the server clock: with offset 500, local 1,002,000 yields 1,001,500.
      return System.currentTimeMillis() - this.serverTimestampOffset;
   }

   private String calculateChecksum(String data) {

      String checksumString = null;

      try {
         // SHA-1 over the UTF-8 bytes gives a 20-byte digest. Base64 without line wrapping turns
         // it into 28 characters that fit in a single header value.
         MessageDigest md = MessageDigest.getInstance("SHA-1");
         byte[] dataAsBytes = data.getBytes("UTF-8");
         md.update(dataAsBytes, 0, dataAsBytes.length);
         byte[] digest = md.digest();
         checksumString = Base64.encodeToString(digest, Base64.NO_WRAP);
      }
      catch(Exception e) {
         PlatformSDK.barf(e);
      }

      return checksumString;
   }
}
