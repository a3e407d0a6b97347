/*
 * Holds a usage log request body made of SDK info plus an optional event and an optional error,
 * with each part written under the JSON name in its Gson SerializedName annotation. The shorter
 * constructors pass null for the parts they leave out. Setters can replace any part after
 * construction. clone rebuilds the model from clones of the non-null parts, so the copy holds new
 * nested objects rather than the source's.
 */
package com.galratix.android.api.storeweb.log;

import com.google.gson.annotations.SerializedName;

public class DmmGamesSendUsageLogRequestModel
{
	  /**
	   * Constructs a new usage log request without event and error.
	   *
	   * @param sdkInfo sdk info
	   */
	  public DmmGamesSendUsageLogRequestModel(SdkInfo sdkInfo) {
	      this(sdkInfo, null, null);
	  }

	  /**
	   * Constructs a new usage log request without error.
	   *
	   * @param sdkInfo sdk info
	   * @param event event
	   */
	  public DmmGamesSendUsageLogRequestModel(SdkInfo sdkInfo, Event event) {
	      this(sdkInfo, event, null);
	  }

	  /**
	   * Constructs a new usage log request.
	   *
	   * @param sdkInfo sdk info
	   * @param event event（may be null）
	   * @param error error（may be null）
	   */
    public DmmGamesSendUsageLogRequestModel(SdkInfo sdkInfo, Event event, Error error) {
        this.sdkInfo = sdkInfo;
        this.event = event;
        this.error = error;
    }

	@SerializedName("sdk_info")
	private SdkInfo sdkInfo;

    @SerializedName("event")
	private Event event;

    @SerializedName("error")
	private Error error;

    public void setSdkInfo(SdkInfo sdkInfo){
    	this.sdkInfo = sdkInfo;
    }
    
    public void setEvent(Event event){
    	this.event = event;
    }
    
    public void setError(Error error){
    	this.error = error;
    }
    
    @Override
    public DmmGamesSendUsageLogRequestModel clone() {
    	// Each part is cloned only when present, so a model built without an event or error clones
    	// without a NullPointerException and its copy keeps those parts null.
    	SdkInfo cloneSdkInfo = null;
    	if(sdkInfo != null){
    		cloneSdkInfo = sdkInfo.clone();
    	}
    	Event cloneEvent = null;
    	if(event != null){
    		cloneEvent = event.clone();
    	}
    	Error cloneError = null;
    	if(error != null){
    		cloneError = error.clone();
    	}
      return new DmmGamesSendUsageLogRequestModel(cloneSdkInfo, cloneEvent, cloneError);
    }

    /**
     * All fields are final and set once in the constructor, so clone only has to build a new
     * instance from the same five values.
     */
    public static class SdkInfo {

      public SdkInfo(String type, String version, String appId, String userUuid, boolean isEmulator) {
        this.type = type;
        this.version = version;
        this.appId = appId;
        this.userUuid = userUuid;
        this.isEmulator = isEmulator;
      }

      @SerializedName("type")
      private final String type;

      /**
       * Serialized under the short JSON name ver, not version.
       */
      @SerializedName("ver")
      private final String version;

      @SerializedName("app_id")
      private final String appId;

      @SerializedName("user_uuid")
      private final String userUuid;

      @SerializedName("is_emulator")
      private final boolean isEmulator;

      @Override
      public SdkInfo clone() {
        return new SdkInfo(type, version, appId, userUuid, isEmulator);
      }
    }

    /**
     * The one-argument constructor delegates to the two-argument one with a null name.
     */
    public static class Event {

      public Event(String kind) {
        this(kind, null);
      }

      public Event(String kind, String name) {
        this.kind = kind;
        this.name = name;
      }

      @SerializedName("kind")
      private final String kind;

      @SerializedName("name")
      private final String name;

      @Override
      public Event clone() {
        return new Event(kind, name);
      }
    }

    /**
     * Every shorter constructor ends in the five-argument one, and any value it does not take
     * stays null; the boxed Integer fields are what allow a missing number or status.
     */
    public static class Error {

      public Error(String kind, String errorName) {
        // Arity picks the four-argument overload here, so this leaves errorNumber, httpStatus and
        // rawJson all null.
        this(kind, errorName, null, null);
      }

      public Error(String kind, String errorName, Integer errorNumber) {
        this(kind, errorName, errorNumber, null, null);
      }

      /**
       * The third argument here is an HTTP status, not an error number: it goes to httpStatus and
       * errorNumber stays null, unlike the three-argument form.
       */
      public Error(String kind, String errorName, Integer httpStatus, String rawJson) {
        this(kind, errorName, null, httpStatus, rawJson);
      }

      public Error(String kind, String errorName, Integer errorNumber, Integer httpStatus, String rawJson) {
        this.kind = kind;
        this.errorName = errorName;
        this.errorNumber = errorNumber;
        this.httpStatus = httpStatus;
        this.rawJson = rawJson;
      }

      @SerializedName("kind")
      private final String kind;

      @SerializedName("error_name")
      private final String errorName;

      @SerializedName("error_number")
      private final Integer errorNumber;

      @SerializedName("http_status")
      private final Integer httpStatus;

      @SerializedName("raw_json")
      private final String rawJson;

      @Override
      public Error clone() {
        return new Error(kind, errorName, errorNumber, httpStatus, rawJson);
      }
    }
}
