/*
 * Describes one request to the cloud service and carries its result back: the HTTP method, how the
 * base address is chosen, how parameters are encoded, the expected response type, the priority and
 * what to do with no connection. A request crosses process boundaries as an Android Parcelable,
 * with its response text gzip-compressed while it is written. It can also be flattened to a
 * '|'-separated string and rebuilt from it. Subclasses survive both round trips only by class
 * name, through CreateParcelAs. Ids come from one static counter shared by all instances. equals
 * and hashCode use only the fields that identify a request, never the result fields.
 */
package com.peltenor.service.parcel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.peltenor.service.AuthLevel;
import com.peltenor.service.prefs.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestParcel implements Parcelable, Cloneable {

    /**
     * Only declared here; no code in this class compares resendCount against it.
     */
    public static final int MAX_RESEND_COUNT = 20;

    /**
     * Every enum below is stored by ordinal in both the Parcel and the packed string, so
     * reordering or inserting constants changes how already-stored parcels are read back.
     */
    public enum Type {Get, Post, Put, Delete}
    public enum DomainType {Base, Appcurl, OperationAsURL}
    public enum ParamsType {Get, Rest, PostJSONBody, PostNameValuePair}
    public enum Priority {Normal, High}
    public enum NoConnectionReaction {Reject, Enqueue, Resend}
    public enum ResponseType {PlainText, JSON, XML, Binary, UUEencode}
    public enum ResultCode {Success, Fail}
    public enum Direction {toCloud, toApplication}

    /**
     * Shared by all instances and changed only while holding the RequestParcel.class lock, in the
     * four-argument constructor and in clone; the first id handed out is 1.
     */
    private static Integer parcelCounter =  0;


        protected int id;
        protected String parcelClassName;
        protected String fullClassName;
        protected DomainType domainType;
        protected Type type;
        protected ParamsType paramsType;
        protected ResponseType responseType;
        protected String operation;
        protected String application;
        protected Priority priority;
        protected NoConnectionReaction noConnectionReaction;
        protected  int retryLimit;
        /**
         * Raw map whose keys and values are cast to String when written or encoded, so only String
         * entries may be stored.
         */
        protected Map parameters;
        protected JSONObject jsonParameters;
        protected String response;
        protected byte[] compressedResponse; // result of Gzip compression
        protected JSONObject responseJSON;
        protected ResultCode resultCode;
        protected PeltenorCloudError errorCode;
        protected String contentType;
        protected boolean fileParcel;
        protected String localFilePath;
        protected String remoteFilePath;
        protected long startPosition;
        /**
         * Epoch milliseconds, stamped by setReponse on every call.
         */
        protected long responseReceived;
        protected String userTag;
        /**
         * Filled lazily by getAffectedParcels from computeAffectedParcels.
         */
        protected String affectedParcels;

        /**
         * Only ever incremented here; it is restored from a Parcel or a packed string but never
         * reset.
         */
        private int resendCount;

    /**
     * Leaves id at 0 and both class names null. CreateParcelAs instantiates through this public
     * no-argument constructor, so every subclass needs one too.
     */
    public RequestParcel(){
        resendCount = 0;
        domainType = DomainType.Base;
        type = Type.Get;
        paramsType = ParamsType.PostNameValuePair;
        responseType = ResponseType.PlainText;
        priority = Priority.Normal;
        noConnectionReaction = NoConnectionReaction.Reject;
        retryLimit = 0;
        parameters = new HashMap();
        resultCode = ResultCode.Success;
        errorCode = PeltenorCloudError.NoError;
        fileParcel = false;
    }

    /**
     * The id is taken under the class lock so that two threads never get the same number.
     */
    public RequestParcel(String application, Type type, ParamsType paramsType, ResponseType responseType) {
        this();
        synchronized (RequestParcel.class){
            try {
                id = ++parcelCounter;
            } catch (Exception e){
                id = parcelCounter = 0;
            }
        }

        this.application = application;
        this.type = type;
        this.paramsType = paramsType;
        this.responseType = responseType;
        // Recorded from the runtime class, so a subclass keeps its own name; CreateParcelAs later
        // uses fullClassName to rebuild that subclass.
        parcelClassName = this.getClass().getSimpleName();
        fullClassName = this.getClass().getName();
    }

    /**
     * Reads the '|'-separated form produced by toString; text fields come back through unpack.
     * Reading stops after userTag, so responseReceived and affectedParcels keep their defaults.
     */
    public RequestParcel(String packedParcel){
        this();

        try {
            int fieldx = 0;
            // '|' is a regex metacharacter and must be escaped; pack guarantees that no text field
            // contains a literal '|', so each field is exactly one array element.
            String[] fields = packedParcel.split("\\|");

            resendCount = Integer.parseInt(fields[fieldx++]);
            id = Integer.parseInt(fields[fieldx++]);
            parcelClassName = unpack(fields[fieldx++]);
            fullClassName = unpack(fields[fieldx++]);
            // An out-of-range ordinal or a short array throws, and the catch below keeps the
            // fields read so far with constructor defaults for the rest.
            domainType = DomainType.values()[Integer.parseInt(fields[fieldx++])];
            type = Type.values()[Integer.parseInt(fields[fieldx++])];
            paramsType = ParamsType.values()[Integer.parseInt(fields[fieldx++])];
            responseType = ResponseType.values()[Integer.parseInt(fields[fieldx++])];
            operation = unpack(fields[fieldx++]);
            application = unpack(fields[fieldx++]);
            priority = Priority.values()[Integer.parseInt(fields[fieldx++])];
            noConnectionReaction = NoConnectionReaction.values()[Integer.parseInt(fields[fieldx++])];

            parameters.clear();
            // The count is followed by alternating key and value fields, so a count of 2 consumes
            // the next four fields.
            int paramCount = Integer.parseInt(fields[fieldx++]);
            for(int i=0; i<paramCount; ++i){
                String key = unpack(fields[fieldx++]);
                String value = unpack(fields[fieldx++]);
                parameters.put(key, value);
            }
            resultCode = ResultCode.values()[Integer.parseInt(fields[fieldx++])];
            response = unpack(fields[fieldx++]);

            errorCode = PeltenorCloudError.values()[Integer.parseInt(fields[fieldx++])];
            String jsonParamStr = unpack(fields[fieldx++]);
            // A null or empty field leaves jsonParameters null rather than an empty object.
            if (jsonParamStr != null && jsonParamStr.length() > 0)
                jsonParameters = new JSONObject(jsonParamStr);
            // Left null on purpose; getReponseJSON parses it from response when first asked.
            responseJSON = null;

            fileParcel = Integer.parseInt(fields[fieldx++]) > 0;
            contentType = unpack(fields[fieldx++]);
            localFilePath = unpack(fields[fieldx++]);
            remoteFilePath = unpack(fields[fieldx++]);
            startPosition = Long.parseLong(fields[fieldx++]);
            userTag = unpack(fields[fieldx++]);
        } catch (JSONException e) {
            // Neither catch rethrows, so a malformed string still yields an object, only partly
            // filled.
            Log.d("RequestParcel."+parcelClassName, "RequestParcel(Parcel)", e);
        } catch(Exception e){
            Log.d("RequestParcel."+parcelClassName, "RequestParcel(Parcel)", e);
        }

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * mirrored on the other.
     */
    public RequestParcel( Parcel in ) {
    	// standard values when parsing fails
        this();

        try {
            resendCount = in.readInt();
            id = in.readInt();
            parcelClassName = in.readString();
            fullClassName = in.readString();
            domainType = DomainType.values()[in.readInt()];
            type = Type.values()[in.readInt()];
            paramsType = ParamsType.values()[in.readInt()];
            responseType = ResponseType.values()[in.readInt()];
            operation = in.readString();
            application = in.readString();
            priority = Priority.values()[in.readInt()];
            noConnectionReaction = NoConnectionReaction.values()[in.readInt()];

            parameters.clear();
            int pc = in.readInt();
            for(int i=0; i<pc; ++i){
                String key = in.readString();
            	String value = in.readString();
            	parameters.put(key, value);
            }
            resultCode = ResultCode.values()[in.readInt()];
            // A length of 0 means no response was written; the writer sends 0 whenever
            // compressedResponse is null.
            int bytesCount = in.readInt();
            if(bytesCount == 0){
            	response = null;
            	compressedResponse = null;
            }else{
                // readByteArray fills an array whose length must match the one the writer used,
                // hence the length read just before.
                compressedResponse = new byte[bytesCount];
            	in.readByteArray(compressedResponse);
            }
            errorCode = PeltenorCloudError.values()[in.readInt()];
            String jsonParamStr = in.readString();
            if (jsonParamStr != null && jsonParamStr.length() > 0)
            	jsonParameters = new JSONObject(jsonParamStr);
            responseJSON = null;
            
            fileParcel = in.readInt() > 0;
            contentType = in.readString();
            localFilePath = in.readString();
            remoteFilePath = in.readString();
            startPosition = in.readLong();
            userTag = in.readString();
            responseReceived = in.readLong();
            affectedParcels = in.readString();
            // Turns the received bytes back into response text and clears compressedResponse, so a
            // freshly read object is uncompressed.
            decomress();
        } catch (JSONException e) {
            Log.d("RequestParcel."+parcelClassName, "RequestParcel(Parcel)", e);
		} catch(Exception e){
            Log.d("RequestParcel."+parcelClassName, "RequestParcel(Parcel)", e);
        }
    }

    /**
     * Copies the identifying and request fields; parameters is assigned by reference, so both
     * objects then share one map. jsonParameters, compressedResponse and affectedParcels are not
     * copied.
     */
    public void CopyFromParcel(RequestParcel parcel){
    	try {
    		resendCount = parcel.resendCount;
    		id = parcel.id;
    		parcelClassName = parcel.parcelClassName;
    		fullClassName = parcel.fullClassName;
    		domainType = parcel.domainType;
    		type = parcel.type;
    		paramsType = parcel.paramsType;
    		responseType = parcel.responseType;
    		operation = parcel.operation;
    		application = parcel.application;
    		priority = parcel.priority;
    		noConnectionReaction = parcel.noConnectionReaction;
    		parameters = parcel.parameters;
            setResultCode(parcel.resultCode, parcel.errorCode);
    		fileParcel = parcel.fileParcel;
    		contentType = parcel.contentType;
    		localFilePath = parcel.localFilePath;
    		remoteFilePath = parcel.remoteFilePath;
    		startPosition = parcel.startPosition;
    		userTag = parcel.userTag;
            // setReponse stamps the current time as the receive time rather than copying it, and
            // parses JSON again when responseType is JSON.
            setReponse(parcel.response);
		} catch(Exception e){
            Log.d("RequestParcel."+parcelClassName, "CopyFromParcel(Parcel)", e);
        }
    }

    /**
     * CREATOR always builds a plain RequestParcel; this rebuilds the subclass named by
     * fullClassName and copies the fields into it. On any failure the argument itself is returned
     * unchanged.
     */
    public static RequestParcel CreateParcelAs(RequestParcel parcel){
    	try {
    		RequestParcel nparcel = (RequestParcel) Class.forName(parcel.getFullClassName()).newInstance();
    		nparcel.CopyFromParcel(parcel);
    		parcel = nparcel;
		} catch (ClassNotFoundException e) {
            Log.d("RequestParcel." + parcel.parcelClassName, "CreateParcelAs(Parcel)", e);
		} catch (InstantiationException e) {
            Log.d("RequestParcel." + parcel.parcelClassName, "CreateParcelAs(Parcel)", e);
		} catch (IllegalAccessException e) {
            Log.d("RequestParcel." + parcel.parcelClassName, "CreateParcelAs(Parcel)", e);
		} catch(Exception e){
            Log.d("RequestParcel."+parcel.parcelClassName, "CreateParcelAs(Parcel)", e);
        }
    	return parcel;
    }
    
    public String getParcelClassName(){
        return parcelClassName;
    }

    public String getFullClassName(){
        return fullClassName;
    }

    public void setDomainType(DomainType domainType){
        this.domainType = domainType;
    }

    public DomainType getDomainType(){
        return domainType;
    }

    public void setType(Type type){
        this.type = type;
    }

    public Type getType(){
        return this.type;
    }

    public void setParamsType(ParamsType paramsType){
        this.paramsType = paramsType;
    }

    public ParamsType getParamsType(){
        return paramsType;
    }

    public void setResponseType(ResponseType responseType){
        this.responseType = responseType;
    }

    public ResponseType getResponseType(){
        return responseType;
    }

    @Override
    public boolean equals(Object o) {
        boolean b;
        // Anything that is not a RequestParcel falls back to Object identity.
        if(o == null || !(o instanceof RequestParcel)){
            b = super.equals(o);
        }else {
            RequestParcel p = (RequestParcel)o;
            // The hash comparison comes first as a cheap shortcut; the field checks guard against
            // two different strings colliding on the same hash.
            b = hashCode() == p.hashCode()
                    && getType().equals(p.getType())
                    && getDomainType().equals(p.getDomainType())
                    && getParamsType().equals(p.getParamsType())
                    && TextUtils.equals(getFullClassName(), p.getFullClassName())
                    && TextUtils.equals(getOperation(), p.getOperation())
                    && getParametersAsGet().equals(p.getParametersAsGet())
                    && TextUtils.equals(getUserTag(), p.getUserTag())
                    && TextUtils.equals(getJSONParameters() == null ? null : getJSONParameters().toString(), p.getJSONParameters() == null ? null : p.getJSONParameters().toString());
        }
        return b;
    }

    @Override
    public int hashCode() {
        // Built from the same fields that equals compares, so equal parcels hash alike. Because
        // getParametersAsGet already starts with '?', operation "items" with a=1 yields
        // "items??a=1", and with no parameters just "items?". These fields are mutable, so
        // changing them while the parcel sits in a hash set or map misplaces it.
        StringBuilder sb = new StringBuilder()
                .append(getType().toString()).append('|')
                .append(getDomainType().toString()).append('|')
                .append(getParamsType().toString()).append('|')
                .append(getFullClassName()).append('|')
                .append(getOperation()).append('?')
                .append(getParametersAsGet())
                ;
        if(getUserTag() != null)sb.append("|").append(getUserTag());
        if(getJSONParameters() != null)sb.append("|").append(getJSONParameters().toString());

        return sb.toString().hashCode();
    }

    public String getOperation(){
        return operation;
    }

    public void setOperation(String operation){
        this.operation = operation;
    }

    public void setApplication(String application){
        this.application = application;
    }

    public String getApplication(){
        return application;
    }

    public Priority getPriority() {
        return priority;
    }
    
    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public NoConnectionReaction getNoConnectionReaction() {
        return noConnectionReaction;
    }
    
    public void setNoConnectionReaction(NoConnectionReaction noConnectionReaction) {
        this.noConnectionReaction = noConnectionReaction;
    }
    
    public void addParameter(String key, String value){
        parameters.put(key, value);
    }

    public String getParameter(String key){
        // Returns null both for a missing key and for a key mapped to null.
        return parameters.containsKey(key) ? (String)parameters.get(key) : null;
    }

    public void setJSONParameters(JSONObject jsonParameters){
        this.jsonParameters = jsonParameters;
    }

    public JSONObject getJSONParameters(){
        return this.jsonParameters;
    }
    
    /**
     * The separator goes before every entry except the first, which relies on the prefix being one
     * character. With prefix '?', map {a=1, b="x y"} gives "?a=1&b=x+y". A key that already
     * contains the equality char is written alone, URL-encoded, with no value; for REST its '='
     * becomes '/', so key "user=5" gives "/user%2F5". Any other key is appended unencoded. A
     * failure is logged and whatever was built so far is returned.
     */
    private String encodeParameters(char pcharPrefix, char fieldSeparator, char equalityCharacter, boolean replaceKeys){
        StringBuilder sb = new StringBuilder(""+pcharPrefix);
        String equalityChar = ""+equalityCharacter;
        try {
            for (Object o : parameters.entrySet()) {
                Map.Entry<String, String> entry = (Map.Entry<String,String>) o;

                if (sb.length() > 1) sb.append(fieldSeparator);
                if(entry.getKey() != null && entry.getKey().contains(equalityChar))
                    sb.append(URLEncoder.encode(replaceKeys ? entry.getKey().replace(equalityCharacter, fieldSeparator) : entry.getKey(), "UTF-8"));
                else
                    sb.append(entry.getKey()).append(equalityCharacter).append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            Log.d("RequestParcel."+parcelClassName, "getParametersAs", e);
        }
        // Returns an empty string when nothing was appended after the prefix.
        return sb.length()>1 ? sb.toString() : "";
    }

    
    /**
     * Resulting string starts from '?' char, or is empty when there are no parameters
     */
    public String getParametersAsGet(){
        return encodeParameters('?', '&', '=', false);
    }

    public String getParametersAsRest(){
        return encodeParameters('/', '/', '=', true);
    }

    /**
     * Appends one pair per map entry to the caller's list and returns the count added;
     * jsonParameters is ignored here.
     */
    public int insertPostParameters(List pairs){
        int i=0;
        for (Object key : parameters.keySet()) {
            pairs.add(
                    new BasicNameValuePair(
                            (String) key,
                            (String) parameters.get(key)));
            ++i;
        }
        return i;
    }

    public JSONObject getParametersAsJSON(){
    	try {
            // jsonParameters takes precedence when set. Otherwise a fresh object is built on every
            // call, so edits to it never reach parameters.
            if(jsonParameters == null){
                JSONObject json = new JSONObject();
                for (Object key : parameters.keySet()) {
                    json.put(
                            (String)key,
                            parameters.get(key));
                }
                return json;
            }else{
                return jsonParameters;
            }
        } catch (JSONException e) {
            // passed on to the caller without being declared
            throw sneakyThrow(e);
        }
    }

    public ResultCode getResultCode(){
        return resultCode;
    }
    
    public PeltenorCloudError getErrorCode(){
    	return errorCode;
    }

    /**
     * Derives the error code: Success gives NoError and any other result gives UnknownServerError.
     * Use the two-argument form to keep a specific error.
     */
    public void setResultCode(ResultCode resultCode){
        this.resultCode = resultCode;
    	switch(resultCode){
	    	case Success: errorCode = PeltenorCloudError.NoError; break;
	    	default: errorCode = PeltenorCloudError.UnknownServerError;
    	}
    }

    public void setResultCode(ResultCode resultCode, PeltenorCloudError errorCode){
        this.resultCode = resultCode;
    	this.errorCode = errorCode;
    }

    public String getErrorCodeMessage(Context appContext){
    	// A resource id of 0 means there is no message, so the fixed fallback text is used.
    	return errorCode == null || errorCode.getStringResource()==0 ? "Unknown error" : appContext.getString(errorCode.getStringResource());
    }

    /**
     * Stamps the receive time on every call, null included, and drops the parsed JSON of an earlier
     * response. For JSON responses the text is parsed right away, so format errors are logged on
     * arrival.
     */
    public void setReponse(String response) {
        this.response = response;
        responseJSON = null;
        setResponseReceived(System.currentTimeMillis());
        if(ResponseType.JSON.equals(getResponseType()) && !TextUtils.isEmpty(this.response))
            getReponseJSON();
    }

    public void setReponse(InputStream inputStream) throws IOException {
        setReponse(AppUtils.streamToString(inputStream, "\n"));
    }

    public String getReponse() {
        return this.response;
    }

    /**
     * Parses lazily and caches the result; setReponse and comress() clear the cache. A top-level
     * array is wrapped as {"result": [...]} so callers always get an object. On a parse error the
     * error is logged and null is returned if nothing was cached.
     */
    public JSONObject getReponseJSON(){
        // A null or empty response returns the cached value, or null when nothing is cached.
        if(responseJSON == null && !TextUtils.isEmpty(response))
            try {
                if(response.startsWith("[")){
                    JSONArray ja = new JSONArray(response);
                    responseJSON = new JSONObject();
                    responseJSON.put("result", ja);
                } else {
                    responseJSON = new JSONObject(response);
                }

            } catch (JSONException e){
                Log.e("RequestParcel", "JSON format error", e);
            } catch (Exception e){
                Log.e("RequestParcel", "JSON parsing error", e);
            }
        return responseJSON;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the clone shares the parameters map and the
        // JSON objects with this parcel; only the id is fresh.
        RequestParcel newParcel = (RequestParcel) super.clone();
        synchronized (RequestParcel.class){
            newParcel.id = ++parcelCounter;
        }
        return newParcel;
    }

    public void incrementResendCount(){
        ++resendCount;
    }

    public int getResendCount(){
        return resendCount;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public String getRemoteFilePath() {
        return remoteFilePath;
    }

    public void setRemoteFilePath(String remoteFilePath) {
        this.remoteFilePath = remoteFilePath;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public boolean isFileParcel() {
        return fileParcel;
    }

    public String getUserTag() {
        return userTag;
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public long getResponseReceived(){
        return this.responseReceived;
    }

    public void setResponseReceived(long responseReceived){
        this.responseReceived = responseReceived;
    }

    public byte[] getCompressedResponse() {
        return compressedResponse;
    }
    public void setCompressedResponse(byte [] compressedResponse) {
        this.compressedResponse = compressedResponse;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	try {
            // Compression is done in place, so after writing this object holds only the gzip bytes
            // and getReponse returns null until decomress is called. An empty response is not
            // compressed and is written as length 0.
            if(!isCompressed())
                comress();

            dest.writeInt(resendCount);
            dest.writeInt(id);
            dest.writeString(parcelClassName);
            dest.writeString(fullClassName);
            dest.writeInt(domainType.ordinal());
            dest.writeInt(type.ordinal());
            dest.writeInt(paramsType.ordinal());
            dest.writeInt(responseType.ordinal());
            dest.writeString(operation);
            dest.writeString(application);
            dest.writeInt(priority.ordinal());
            dest.writeInt(noConnectionReaction.ordinal());

            dest.writeInt(parameters.size());
            for(Object key : parameters.keySet()){
                dest.writeString((String) key);
                dest.writeString((String)parameters.get(key));
            }
            dest.writeInt(resultCode.ordinal());
            // The response text itself is never written, only this length-prefixed compressed
            // form.
            dest.writeInt(compressedResponse==null ? 0 : compressedResponse.length);
            if(compressedResponse!=null)dest.writeByteArray(compressedResponse);
            dest.writeInt(errorCode.ordinal());
            dest.writeString(jsonParameters!=null ? jsonParameters.toString() : null);
            dest.writeInt(fileParcel ? 1 : 0);
            dest.writeString(contentType);
            dest.writeString(localFilePath);
            dest.writeString(remoteFilePath);
            dest.writeLong(startPosition);
            dest.writeString(userTag);
            dest.writeLong(responseReceived);
            // Goes through the getter so affectedParcels is computed before it is written.
            dest.writeString(getAffectedParcels());
        } catch(Exception e){
            // A failure is only logged, leaving in dest whatever was written so far.
            Log.d("RequestParcel." + parcelClassName, "writeToParcel(Parcel)", e);
        }
    }

    /**
     * Produces the packed form read by RequestParcel(String). The response is decompressed only
     * while formatting and compressed again afterwards, so the object's compressed state is
     * unchanged. Text fields go through pack, so a null or a '|' inside a value survives.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        boolean compressedBak = isCompressed();
        if(compressedBak)decomress();

        sb
                .append(resendCount).append('|')
                .append(id).append('|')
                .append(pack(parcelClassName)).append('|')
                .append(pack(fullClassName)).append('|')
                .append(domainType.ordinal()).append('|')
                .append(type.ordinal()).append('|')
                .append(paramsType.ordinal()).append('|')
                .append(responseType.ordinal()).append('|')
                .append(pack(operation)).append('|')
                .append(pack(application)).append('|')
                .append(priority.ordinal()).append('|')
                .append(noConnectionReaction.ordinal()).append('|')

                .append(parameters.size()).append('|');
        for(Object key : parameters.keySet()){
            sb.append(pack((String) key)).append('|');
            sb.append(pack((String)parameters.get(key))).append('|');
        }
        sb
                .append(resultCode.ordinal()).append('|')
                .append(pack(response)).append('|')
                .append(errorCode.ordinal()).append('|')
                .append(pack(jsonParameters!=null ? jsonParameters.toString() : null)).append('|')
                .append(fileParcel ? 1 : 0).append('|')
                .append(pack(contentType)).append('|')
                .append(pack(localFilePath)).append('|')
                .append(pack(remoteFilePath)).append('|')
                .append(startPosition).append('|')
                .append(pack(userTag)).append('|')
                .append(new Date(responseReceived).toString()).append('|')
                .append(affectedParcels)
                ;

        if(compressedBak)
            comress();

        return sb.toString();
    }

    /**
     * One text field of the packed form: URL-encoded, so it holds no '|', and "~" for null, which
     * URLEncoder never writes.
     */
    private static String pack(String value) {
        try {
            // For example, "a b|c" is packed as "a+b%7Cc", and unpack decodes '+' back to a space.
            return value == null ? "~" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String unpack(String field) throws UnsupportedEncodingException {
        return "~".equals(field) ? null : URLDecoder.decode(field, "UTF-8");
    }

    public boolean isCompressed(){
        // Compressed means only that the byte array is present; response is null in that state
        // after comress.
        return compressedResponse != null;
    }

    public void comress() {
        // A null or empty response is left as is, so isCompressed stays false.
        if(!TextUtils.isEmpty(response)){
            try{
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                GZIPOutputStream gos = new GZIPOutputStream(bos);
                gos.write(response.getBytes("UTF-8"));
                // The stream must be closed before toByteArray so that the gzip trailer is flushed
                // into bos.
                gos.close();
                compressedResponse = bos.toByteArray();
                // Text and parsed JSON are dropped so that only the compressed copy remains.
                response = null;
                responseJSON = null;
            } catch (Exception e){
                Log.d("RequestParcel." + parcelClassName, "comress()", e);
            }
        }
    }

    public void decomress(){
        if(compressedResponse != null){
            try{
                InputStream bis = new GZIPInputStream(new ByteArrayInputStream(compressedResponse));
                // If decoding throws, compressedResponse is kept and the object stays compressed.
                response = AppUtils.streamToString(bis, "\n");
                // Reparses right away for JSON responses so format errors are logged at this
                // point.
                if(ResponseType.JSON.equals(getResponseType()) && !TextUtils.isEmpty(response))
                    getReponseJSON();
                compressedResponse = null;
            } catch (Exception e){
                Log.d("RequestParcel."+parcelClassName, "decompress()", e);
            }
        }
    }

    /**
     * Hook for subclasses. The base empty string counts as unset in getAffectedParcels, so it is
     * recomputed on every call.
     */
    protected String computeAffectedParcels(){
        return "";
    }

    public String getAffectedParcels(){
        // Only a non-empty result is effectively cached.
        if(TextUtils.isEmpty(affectedParcels))
            affectedParcels = computeAffectedParcels();
        return affectedParcels;
    }

    public AuthLevel getAuthLevel(){
        // Post, Put and Delete need app authentication; Get needs none.
        return Type.Post.equals(getType()) || Type.Put.equals(getType()) || Type.Delete.equals(getType()) ?  AuthLevel.AppAuth : AuthLevel.None;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Always creates the base class; callers use CreateParcelAs when the subclass matters.
     */
    public static final Parcelable.Creator<RequestParcel> CREATOR = new Parcelable.Creator<RequestParcel>() {
        public RequestParcel createFromParcel( Parcel in ) {
            return new RequestParcel( in );
        }

        public RequestParcel[] newArray( int size ) {
            return new RequestParcel[size];
        }
    };

}
