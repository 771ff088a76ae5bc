/*
 * Declares the app's HTTP calls as a Retrofit interface: Retrofit generates the implementation,
 * and each method turns its arguments into one request and decodes the reply into the declared
 * type. Except for getDirections, every call posts to the relative path mobileservice, and the
 * server operation is chosen either by a "method" form field the caller passes or by a method
 * query parameter fixed in the path. Most calls send form-encoded fields; a few send a Gson
 * JsonObject body or a multipart upload. Results come back as an RxJava Observable or Single, a
 * Retrofit Call, or through a Kotlin Continuation, so the registered call adapters and converters
 * decide how each one is consumed and decoded. The interface holds no state, and many calls share
 * the same Action, ScreenId, ScreenType, EntityId and SubAction group of fields.
 */
package app.remote.api;

import com.google.gson.JsonObject;
import com.taltator.flitrack.vts.models.BranchItem;
import com.taltator.flitrack.vts.models.CompanyItem;
import com.taltator.flitrack.vts.models.DefaultItem;
import com.taltator.flitrack.vts.models.DigitalPortDetailItemNew;
import com.taltator.flitrack.vts.models.DigitalPortSummaryItem;
import com.taltator.flitrack.vts.models.DriverBean;
import com.taltator.flitrack.vts.models.EstimatedFuelDetailModel;
import com.taltator.flitrack.vts.models.EstimatedFuelSummaryModel;
import com.taltator.flitrack.vts.models.ExpiryVehicleItem;
import com.taltator.flitrack.vts.models.FindNearbyVehicleModel;
import com.taltator.flitrack.vts.models.FuelGraphData;
import com.taltator.flitrack.vts.models.GeofenceDataBean;
import com.taltator.flitrack.vts.models.GeofenceTripSummaryModel;
import com.taltator.flitrack.vts.models.GroupItem;
import com.taltator.flitrack.vts.models.HistoryBean;
import com.taltator.flitrack.vts.models.LiveTrackingItem;
import com.taltator.flitrack.vts.models.LiveTrackingVehicleFind;
import com.taltator.flitrack.vts.models.LoginDetail;
import com.taltator.flitrack.vts.models.MachineItems;
import com.taltator.flitrack.vts.models.ParkedObjectBean;
import com.taltator.flitrack.vts.models.ParkingObjectBean;
import com.taltator.flitrack.vts.models.PatrolManReportExceptionFilterItem;
import com.taltator.flitrack.vts.models.PatrolManReportItem;
import com.taltator.flitrack.vts.models.PoiBean;
import com.taltator.flitrack.vts.models.ProjectFilterItem;
import com.taltator.flitrack.vts.models.RailwayEmployeeDetailItem;
import com.taltator.flitrack.vts.models.RailwayEmployeeSummaryItem;
import com.taltator.flitrack.vts.models.ShareLocationItem;
import com.taltator.flitrack.vts.models.StatusCommandBean;
import com.taltator.flitrack.vts.models.StopReportDetailItem;
import com.taltator.flitrack.vts.models.StoppageSummaryItem;
import com.taltator.flitrack.vts.models.TemperatureDetailItem;
import com.taltator.flitrack.vts.models.TemperatureDetailSummaryItem;
import com.taltator.flitrack.vts.models.TemperatureSummaryItem;
import com.taltator.flitrack.vts.models.TimeZoneBean;
import com.taltator.flitrack.vts.models.TooltipItem;
import com.taltator.flitrack.vts.models.TravelSummaryItem;
import com.taltator.flitrack.vts.models.TripWisePlaybackItem;
import com.taltator.flitrack.vts.models.VehicleItem;
import com.taltator.flitrack.vts.models.VehicleServiceBean;
import com.taltator.flitrack.vts.models.WayPointItem;
import com.taltator.flitrack.vts.reports.announcement.AnnouncementItem;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;

import kotlin.coroutines.Continuation;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Retrofit.create builds a proxy from these declarations, and each invocation produces a fresh
 * request. ApiResponse and ApiResult are not imported, so they come from this package. Form keys
 * are sent exactly as written, and their casing differs between methods: "UserId", "userId",
 * "userid" and "user_id" all appear. Copying a parameter list from one method to another can
 * therefore change the keys the server receives.
 */
public interface ApiService {

    /**
     * Sends seventeen form fields. Null String arguments are left out of the body by Retrofit,
     * while the primitives insert_fcm, islicence and EntityId are always sent, as "true"/"false"
     * and as decimal text. The Observable is cold: the POST goes out on subscribe, and again for
     * every later subscription. It emits one ApiResponse wrapping a list of LoginDetail. A non-2xx
     * reply arrives as an error, not as an item.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<LoginDetail>>> login(
            @Field("method") String method,
            @Field("UserName") String username,
            @Field("Password") String password,
            @Field("FCMKEY") String fcmkey,
            @Field("MobileIMEI") String mobileIMEI,
            @Field("version") String version,
            @Field("package") String packageName,
            @Field("devicetype") String deviceType,
            @Field("insert_fcm") boolean insertFCM,
            @Field("islicence") boolean isLicence,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction,
            @Field("project_id") String projectId,
            @Field("mobile_info") String mobileInfo
    );

    /**
     * A retrofit2.Call does nothing until execute() or enqueue() is called, and it can run only
     * once, so a repeat needs clone(). A non-2xx reply does not throw here;
     * Response.isSuccessful() is false instead. Unlike getVehicleStatus, this call carries no
     * Action or Screen fields.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> getVehicleStatusCount(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("status") String status,
            @Field("temperature") boolean temperature
    );

    /**
     * Uses the same four leading keys as getVehicleStatusCount plus the shared Action group. It
     * returns an Observable instead of a Call, so it runs on subscription. The "method" string
     * decides what the server returns, and that reply is decoded into ApiResult.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResult> getVehicleStatus(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("status") String status,
            @Field("temperature") boolean temperature,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction
    );

    /**
     * UserId is an int here, so it is always sent, unlike the String user ids elsewhere, which
     * drop out when null. The Single emits exactly one ApiResponse or one error. isDefault is sent
     * under the key "Default".
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Single<ApiResponse<ArrayList<DriverBean>>> getDrivers(
            @Field("method") String method,
            @Field("UserId") int userId,
            @Field("Default") boolean isDefault
    );

    /**
     * Sends the same nine keys as getVehicleStatus but decodes the reply as a list of
     * FindNearbyVehicleModel. The declared generic type has to match the JSON that the passed
     * method string makes the server return, or Gson fails when decoding.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<FindNearbyVehicleModel>>> findNearbyVehicles(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("status") String status,
            @Field("temperature") boolean temperature,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction
    );

    /**
     * The "For" value comes from forType, since "for" is a Java keyword and can't be a parameter
     * name. The reply is a list of HistoryBean, delivered once through a Single.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Single<ApiResponse<ArrayList<HistoryBean>>> getVehicleHistory(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("VehicleId") String vehicleId,
            @Field("For") String forType
    );

    /**
     * The user key is "userId" here but "UserId" in getBranches. Each method must keep the exact
     * casing its server operation reads.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<CompanyItem>>> getCompanies(
            @Field("method") String method,
            @Field("userId") String userId,
            @Field("reseller_id") String resellerId
    );

    /**
     * Returns the branches for the given CompanyId as BranchItem rows. A null companyId is omitted
     * from the body instead of being sent empty.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<BranchItem>>> getBranches(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("CompanyId") String companyId
    );

    /**
     * Mixes three key styles in one request: "userId", "CompanyId" and "branchId". Passing null
     * for branchId drops that key entirely.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<GroupItem>>> getGroups(
            @Field("method") String method,
            @Field("userId") String userId,
            @Field("CompanyId") String companyId,
            @Field("branchId") String branchId
    );

    /**
     * Every key here is snake_case, unlike the camel-case keys that getGroups uses for the same
     * ids. All four filters are Strings, so any of them can be left out by passing null.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<VehicleItem>>> getVehicles(
            @Field("method") String method,
            @Field("user_id") String userId,
            @Field("company_id") String companyId,
            @Field("group_id") String groupId,
            @Field("branch_id") String branchId
    );

    /**
     * company, group, vehicle and branch are sent as plain strings. EntityId is a String in this
     * method, not the int used by most others, so a null entityId omits the key. The key set is
     * identical to assignVehicleToGroup; only the method string and the return type differ.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<LiveTrackingItem>>> getLiveTrackingByFilter(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("company") String company,
            @Field("group") String group,
            @Field("vehicle") String vehicle,
            @Field("branch") String branch,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") String entityId,
            @Field("SubAction") String subAction
    );

    /**
     * Both vehicleId and range are primitive ints, so they are always present. A zero is sent as
     * "0" and does not drop out.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<LiveTrackingItem>>> getLiveTrackingData(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("vehicleId") int vehicleId,
            @Field("range") int range
    );

    /**
     * A two-field call: the method name and the activation key. The reply is decoded as the
     * untyped ApiResult wrapper.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResult> activateAccount(
            @Field("method") String method,
            @Field("activationkey") String activationkey
    );

    /**
     * The method is fixed in the query string, so the caller supplies only the JSON body. The
     * registered converter serialises the JsonObject and sets the request content type. The reply
     * payload is itself an untyped JsonObject.
     */
    @POST("mobileservice?method=sendCommand")
    Observable<ApiResponse<JsonObject>> sendCommand(@Body JsonObject fields);

    /**
     * Besides the user and vehicle, it sends AppName, call_from and mobile_info. Any of these left
     * null is omitted from the request.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<TooltipItem>>> getTooltipSettings(
            @Field("method") String method,
            @Field("userid") String userId,
            @Field("vehicleId") String vehicleId,
            @Field("AppName") String appName,
            @Field("call_from") String callFrom,
            @Field("mobile_info") String mobileInfo
    );

    /**
     * Both flags are primitive booleans. Each request therefore sets both tooltip settings, and
     * there is no way to update one and leave the other untouched.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResult> updateBatteryTooltip(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("BatteryPercentageTooltip") boolean batteryPercentageTooltip,
            @Field("BatteryVoltageTooltip") boolean batteryVoltageTooltip
    );

    /**
     * Sends exactly the same keys as getVehicleStatus, but as a Call. It runs only when executed
     * or enqueued, and a failed HTTP status shows up in the Response rather than as an exception.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> getVehicleStatusDetails(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("status") String status,
            @Field("temperature") boolean temperature,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction
    );

    /**
     * Datetime is a long sent as its decimal digits. The call adds no unit or time-zone marker, so
     * the server reads whatever scale the caller passes.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> addVehicleInformation(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("VehicleId") int vehicleId,
            @Field("Datetime") long datetime,
            @Field("Information") String information
    );

    /**
     * Uses lowercase "userid" and a String vehicleId. The Single delivers one ApiResult or an
     * error.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Single<ApiResult> getVehicleAppStatus(
            @Field("method") String method,
            @Field("userid") String userId,
            @Field("vehicleId") String vehicleId,
            @Field("AppName") String appName
    );

    /**
     * Same as the getVehicleStatus fields with AppName inserted before the Action group. Arguments
     * bind by position, so adding AppName moves every later argument one place to the right.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> updateVehicleStatusApp(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("status") String status,
            @Field("temperature") boolean temperature,
            @Field("AppName") String appName,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction
    );

    /**
     * Declared the way Kotlin exposes a suspend function: it returns Object and takes a trailing,
     * unannotated Continuation. Retrofit treats such a method as suspending and reads the body
     * type from the Continuation's type argument, here ApiResponse<JsonObject>. The Continuation
     * must stay last and carry no annotation, or Retrofit rejects the method when parsing it.
     * "VehicleNumber" and "vehicle_name" are filled from two separate parameters, vehicleNumber
     * and vehicleName, so swapping them at a call site swaps the values. The port payload key
     * here is "portdata"; updateVehicle sends "port_data".
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Object createVehicle(
            @Field("method") String method,
            @Field("resellerId") String resellerId,
            @Field("companyId") int companyId,
            @Field("companyName") String companyName,
            @Field("branchId") int branchId,
            @Field("branchName") String branchName,
            @Field("SelectedUserId") int selectedUserId,
            @Field("LoginId") String loginId,
            @Field("Pwd") String pwd,
            @Field("MobileNumber") String mobileNumber,
            @Field("ThemeId") int themeId,
            @Field("UserGroupId") int userGroupId,
            @Field("VehicleNumber") String vehicleNumber,
            @Field("vehicle_name") String vehicleName,
            @Field("VehicleModelId") int vehicleModelId,
            @Field("SimNumber") String simNumber,
            @Field("ImeiNo") String imeiNo,
            @Field("DeviceModelId") int deviceModelId,
            @Field("UserName") String userName,
            @Field("ExpiryDate") String expiryDate,
            @Field("portdata") String portData,
            @Field("TimeZone") String timezone,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction,
            Continuation<? super ApiResponse<JsonObject>> continuation
    );

    /**
     * data_interval_temp sits between EntityId and SubAction in the parameter list. Callers pass
     * arguments by position, so the order here matters even though the keys themselves are
     * unordered.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<TemperatureDetailSummaryItem>>> getTemperatureDetailSummary(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("ObjectId") String objectId,
            @Field("PortId") int portId,
            @Field("FromDate") String fromDate,
            @Field("ToDate") String toDate,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("data_interval_temp") int dataIntervalTemp,
            @Field("SubAction") String subAction
    );

    /**
     * ProjectId and ObjectId are Strings, so a null for either leaves that filter out of the
     * request.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<TemperatureSummaryItem>>> getTemperatureSummary(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("FromDate") String fromDate,
            @Field("ToDate") String toDate,
            @Field("ProjectId") String projectId,
            @Field("ObjectId") String objectId,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction
    );


    /**
     * Sends the same eleven keys as getLiveTrackingByFilter, with the String EntityId. The passed
     * method string is what makes the server treat the request as an assignment.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> assignVehicleToGroup(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("company") String company,
            @Field("group") String group,
            @Field("vehicle") String vehicle,
            @Field("branch") String branch,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") String entityId,
            @Field("SubAction") String subAction
    );

    /**
     * Every id here is a String, where createVehicle uses ints, so a null id omits its key instead
     * of sending a number. deleted_document_ids and update_document_data are opaque strings that
     * the caller serialises beforehand. isGpsModelChange is a primitive and is always sent.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> updateVehicle(
            @Field("method") String method,
            @Field("vehicle_number") String vehicleNumber,
            @Field("vehicle_name") String vehicleName,
            @Field("resellerId") String resellerId,
            @Field("userId") String userId,
            @Field("gpsDeviceId") String gpsDeviceId,
            @Field("companyId") String companyId,
            @Field("locationId") String locationId,
            @Field("deviceName") String deviceName,
            @Field("simNumber") String simNumber,
            @Field("imeiNo") String imeiNo,
            @Field("deviceModelId") String deviceModelId,
            @Field("vehicleId") String vehicleId,
            @Field("userName") String userName,
            @Field("port_data") String portData,
            @Field("TimeZone") String timezone,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") String entityId,
            @Field("SubAction") String subAction,
            @Field("deleted_document_ids") String deletedDocs,
            @Field("update_document_data") String updateDocs,
            @Field("GpsModelId") String modelId,
            @Field("isGpsModelChange") boolean isGpsModelChange
    );

    /**
     * The method is fixed in the path, and the parameters travel as a JSON body. The reply is a
     * list of DefaultItem.
     */
    @POST("mobileservice?method=getDocumentType")
    Observable<ApiResponse<ArrayList<DefaultItem>>> getDocumentTypes(@Body JsonObject parameters);

    /**
     * The filters go in the JSON body. The reply is decoded as a list of ExpiryVehicleItem.
     */
    @POST("mobileservice?method=getExpireVehicleData")
    Observable<ApiResponse<ArrayList<ExpiryVehicleItem>>> getExpiringVehicles(@Body JsonObject parameters);

    @Multipart
    @POST("mobileservice?method=uploadMiniImage")
    Object uploadMiniImage(
            @Part("vehicle_id") int vehicleId,
            @Part("company_id") int companyId,
            @Part("document_type_id") int docTypeId,
            @Part("upload_file_name") RequestBody uploadFileName,
            @Part("path") RequestBody path,
            @Part("userdate_format") RequestBody dateFormat,
            @Part("issue_date") RequestBody issueDate,
            @Part("expiry_date") RequestBody expiryDate,
            @Part("document_name") RequestBody docName,
            @Part("project_id") RequestBody projectId,
            @Part MultipartBody.Part file,
            Continuation<? super ApiResponse<JsonObject>> continuation
    );

    /**
     * A suspend-style call that resumes with a list of EstimatedFuelSummaryModel. From Kotlin a
     * non-2xx reply is thrown as an exception. based_on is passed through as text.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Object getEstimatedFuelSummary(
            @Field("method") String method,
            @Field("user_id") String userId,
            @Field("from_date") String fromDate,
            @Field("to_date") String toDate,
            @Field("company_id") String companyId,
            @Field("branch_id") String branchId,
            @Field("based_on") String basedOn,
            Continuation<? super ApiResponse<ArrayList<EstimatedFuelSummaryModel>>> continuation
    );

    /**
     * A suspend-style call with the usual Action group. vehicleId and EntityId are ints, so both
     * are always sent.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Object getStopReportDetails(
            @Field("method") String method,
            @Field("userId") String userId,
            @Field("vehicleId") int vehicleId,
            @Field("fromDate") String fromDate,
            @Field("toDate") String toDate,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction,
            Continuation<? super ApiResponse<ArrayList<StopReportDetailItem>>> continuation
    );

    /**
     * Carries exactly the same keys as getStopReport. Only the method string passed by the caller
     * separates an export from a fetch, and both return a Call that must be executed.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> exportStopReport(
            @Field("method") String method,
            @Field("userId") String userId,
            @Field("vehicleId") int vehicleId,
            @Field("fromDate") String fromDate,
            @Field("toDate") String toDate,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction
    );

    /**
     * Its parameter list mirrors exportStopReport. A change to one of these two methods normally
     * needs the same change in the other.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> getStopReport(
            @Field("method") String method,
            @Field("userId") String userId,
            @Field("vehicleId") int vehicleId,
            @Field("fromDate") String fromDate,
            @Field("toDate") String toDate,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction
    );

    /**
     * Sends only the user and the Action group. The reply is decoded as a list of
     * LiveTrackingVehicleFind.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<LiveTrackingVehicleFind>>> findLiveTrackingVehicles(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction
    );

    /**
     * Takes only reseller_id. The result comes back as the untyped ApiResult.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> getResellerCompanies(
            @Field("method") String method,
            @Field("reseller_id") String resellerId
    );

    /**
     * Same two keys as getResellerCompanies. The server tells the two apart only by the method
     * string.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> getResellerInfo(
            @Field("method") String method,
            @Field("reseller_id") String resellerId
    );

    /**
     * company_id is a primitive int, so it is always sent, and zero goes out as "0".
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> getCompanyDetails(
            @Field("method") String method,
            @Field("company_id") int companyId
    );

    /**
     * Mixes a String reseller_id with int company and branch ids. Only the reseller id can be left
     * out by passing null.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> getBranchDetails(
            @Field("method") String method,
            @Field("reseller_id") String resellerId,
            @Field("company_id") int companyId,
            @Field("branch_id") int branchId
    );

    /**
     * A suspend-style call whose rows are raw JsonObjects with no fixed model. Callers must read
     * each field by name.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Object getUserList(
            @Field("method") String method,
            @Field("user_id") String userId,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction,
            Continuation<? super ApiResponse<ArrayList<JsonObject>>> continuation
    );

    /**
     * The user and reseller ids are both Strings. The reply is decoded as ApiResult.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> getUserResellerInfo(
            @Field("method") String method,
            @Field("userId") String userId,
            @Field("reseller_id") String resellerId
    );

    /**
     * FromDate and ToDate are longs here, where most reports send date Strings, so the caller must
     * pass numeric values.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<MachineItems>>> getMachineList(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("FromDate") long fromDate,
            @Field("ToDate") long toDate,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction
    );

    /**
     * VehicleId comes before UserId in this parameter list, the reverse of most methods.
     * Positional arguments must follow that order.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<FuelGraphData>>> getFuelGraph(
            @Field("method") String method,
            @Field("VehicleId") int vehicleId,
            @Field("UserId") String userId,
            @Field("FromDate") String fromDate,
            @Field("ToDate") String toDate,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction
    );

    /**
     * UserId is an int, and ProjectId is the last parameter, placed after the Action group. The
     * Single emits the list of DigitalPortSummaryItem once.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Single<ApiResponse<ArrayList<DigitalPortSummaryItem>>> getDigitalPortSummary(
            @Field("method") String method,
            @Field("UserId") int userId,
            @Field("fromDate") String fromDate,
            @Field("toDate") String toDate,
            @Field("vehicleId") String vehicleId,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction,
            @Field("ProjectId") String projectId
    );

    /**
     * The vehicle key is snake_case "vehicle_id" while the date keys are camel-case. PropertyId
     * selects the port whose details are returned.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Single<ApiResponse<ArrayList<DigitalPortDetailItemNew>>> getDigitalPortDetails(
            @Field("method") String method,
            @Field("UserId") int userId,
            @Field("vehicle_id") String vehicleId,
            @Field("PropertyId") String propertyId,
            @Field("fromDate") String fromDate,
            @Field("toDate") String toDate,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction,
            @Field("ProjectId") String projectId
    );

    /**
     * SubAction comes before EntityId here, reversing the usual order. A call written by copying
     * another method's argument order would swap the two values.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<ParkingObjectBean>>> getParkingObjects(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("SubAction") String subAction,
            @Field("EntityId") String entityId
    );

    /**
     * Data is passed through as one opaque string. SubAction again comes before EntityId, and
     * mobile_info is last.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<ParkedObjectBean>>> getParkedObjects(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("Data") String data,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("SubAction") String subAction,
            @Field("EntityId") String entityId,
            @Field("mobile_info") String mobileInfo
    );

    /**
     * SubAction comes before the int EntityId. Callers must follow this order, not the one in
     * getStopReportDetails.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<RailwayEmployeeDetailItem>>> getRailwayEmployeeDetails(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("VehicleId") int vehicleId,
            @Field("FromDate") String fromDate,
            @Field("ToDate") String toDate,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("SubAction") String subAction,
            @Field("EntityId") int entityId
    );

    /**
     * The last parameter fills EntityId and is always sent, because it is an int.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<RailwayEmployeeSummaryItem>>> getRailwayEmployeeSummary(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("FromDate") String fromDate,
            @Field("ToDate") String toDate,
            @Field("company_id") String companyId,
            @Field("branch_id") String branchId,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("SubAction") String subAction,
            @Field("EntityId") int vehicleId
    );

    /**
     * Sends the user and reseller ids with the Action group. The Observable emits one ApiResult.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResult> assignResellerUser(
            @Field("method") String method,
            @Field("user_id") String userId,
            @Field("reseller_id") String resellerId,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction
    );

    /**
     * Sends the old and new password together as form fields in a single request. EntityId is a
     * String here.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> changePassword(
            @Field("method") String method,
            @Field("user_id") String userId,
            @Field("user_name") String userName,
            @Field("old_password") String oldPassword,
            @Field("new_password") String newPassword,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") String entityId,
            @Field("SubAction") String subAction
    );

    /**
     * speed, no_of_trip and actual_km are sent as text, so any numeric formatting is up to the
     * caller. ExceptionalFilterValue comes second, right after UserId.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<PatrolManReportItem>>> getPatrolManReport(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("ExceptionalFilterValue") String exceptionalFilterValue,
            @Field("FromDate") String fromDate,
            @Field("company_id") String companyId,
            @Field("branch_id") String branchId,
            @Field("speed") String speed,
            @Field("no_of_trip") String noOfTrip,
            @Field("actual_km") String actualKm,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("SubAction") String subAction,
            @Field("EntityId") int entityId
    );

    /**
     * Same keys as getTemperatureDetailSummary without data_interval_temp. The reply is decoded as
     * a list of TemperatureDetailItem.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<TemperatureDetailItem>>> getTemperatureDetails(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("ObjectId") String objectId,
            @Field("PortId") int portId,
            @Field("FromDate") String fromDate,
            @Field("ToDate") String toDate,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction
    );

    /**
     * Needs only the method string and UserId. The reply is a list of VehicleServiceBean.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<VehicleServiceBean>>> getVehicleServices(
            @Field("method") String method,
            @Field("UserId") String userId
    );

    /**
     * Like updateBatteryTooltip, both flags are primitives and always sent, so each request sets
     * both map settings.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResult> updateMapDisplaySettings(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("ShowGeofence") boolean showGeofence,
            @Field("ShowLabel") boolean showLabel
    );

    /**
     * The int VehicleId is always sent. The reply is decoded as ApiResult.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> getVehicleUserDetails(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("VehicleId") int vehicleId
    );

    /**
     * device_model_id is a String here, while createVehicle sends the model id as an int.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> getDeviceModelDetails(
            @Field("method") String method,
            @Field("device_model_id") String deviceModelId
    );

    /**
     * callFrom sits between groupId and branchId in the parameter list. The suspend call resumes
     * with a list of StoppageSummaryItem.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Object getStoppageSummary(
            @Field("method") String method,
            @Field("userId") String userId,
            @Field("fromDate") String fromDate,
            @Field("toDate") String toDate,
            @Field("vehicleId") String vehicleId,
            @Field("companyId") String companyId,
            @Field("groupId") String groupId,
            @Field("callFrom") String callFrom,
            @Field("branchId") String branchId,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction,
            Continuation<? super ApiResponse<ArrayList<StoppageSummaryItem>>> continuation
    );

    /**
     * Sends no user id, only the device identifiers, AppName, the token and the Action group.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> registerDeviceToken(
            @Field("method") String method,
            @Field("MobileIMEI") String mobileIMEI,
            @Field("AppName") String appName,
            @Field("FCMKEY") String fcmkey,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction
    );



    /**
     * Carries only the user and the Action group. The method string decides what the server
     * records.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> recordUserAction(
            @Field("method") String method,
            @Field("userId") String userId,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction
    );

    /**
     * DataFor tells the server which user data to return. The untyped ApiResult leaves the parsing
     * to the caller.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> getUserDataFor(
            @Field("method") String method,
            @Field("userId") String userId,
            @Field("DataFor") String dataFor,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction
    );

    /**
     * A generic setter: field names the user attribute and value is its new text. Both are
     * Strings, so a null value drops the key instead of clearing anything.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> updateUserField(
            @Field("method") String method,
            @Field("userid") String userId,
            @Field("field") String field,
            @Field("value") String value,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") String entityId,
            @Field("SubAction") String subAction
    );

    /**
     * Sends only a date range with the Action group. The requested report type comes from the
     * method string.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> requestReport(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("fromDate") String fromDate,
            @Field("toDate") String toDate,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction
    );

    /**
     * A suspend-style call with an int vehicle_id and snake_case date keys. It resumes with a list
     * of EstimatedFuelDetailModel.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Object getEstimatedFuelDetails(
            @Field("method") String method,
            @Field("user_id") String userId,
            @Field("vehicle_id") int vehicleId,
            @Field("from_date") String fromDate,
            @Field("to_date") String toDate,
            Continuation<? super ApiResponse<ArrayList<EstimatedFuelDetailModel>>> continuation
    );

    /**
     * vehicleId is a String, so several ids or a null can be passed through as text, depending on
     * what the server accepts.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> exportVehicleData(
            @Field("method") String method,
            @Field("userId") String userId,
            @Field("fromDate") String fromDate,
            @Field("toDate") String toDate,
            @Field("vehicleId") String vehicleId,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction
    );

    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<TimeZoneBean>>> getTimeZoneList(
            @Field("method") String method
    );

    /**
     * Same request as getTimeZoneList, but a Single emits exactly one value or an error, where the
     * Observable would also signal completion.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Single<ApiResponse<ArrayList<TimeZoneBean>>> getTimeZones(
            @Field("method") String method
    );

    /**
     * The method is fixed in the query string while the other parameters go as form fields, so the
     * caller passes no method name. The from and to times are longs sent as decimal digits.
     */
    @FormUrlEncoded
    @POST("mobileservice?method=getReplay")
    Observable<ApiResponse<TripWisePlaybackItem>> getTripReplay(
            @Field("user_id") int userId,
            @Field("vehicle_id") int vehicleId,
            @Field("project_id") int projectId,
            @Field("from_date_time") long fromDate,
            @Field("to_date_time") long toDate,
            @Field("advance_tracking") String advanceTracking
    );

    /**
     * SubAction comes before EntityId, as in getParkingObjects. The reply is a list of
     * GeofenceTripSummaryModel.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<GeofenceTripSummaryModel>>> getGeofenceTripSummary(
            @Field("method") String method,
            @Field("user_id") String userId,
            @Field("from_date") String fromDate,
            @Field("to_date") String toDate,
            @Field("vehicle_id") String vehicleId,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("SubAction") String subAction,
            @Field("EntityId") int entityId
    );

    /**
     * Company, branch and group filters are Strings, so a null for any of them leaves that filter
     * out.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<TravelSummaryItem>>> getTravelSummary(
            @Field("method") String method,
            @Field("userId") String userId,
            @Field("fromDate") String fromDate,
            @Field("toDate") String toDate,
            @Field("companyId") String companyId,
            @Field("branchId") String branchId,
            @Field("groupId") String groupId,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction
    );

    /**
     * Sends only the user and the Action group. The reply is decoded as a list of
     * GeofenceDataBean.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<GeofenceDataBean>>> getGeofences(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("Action") String action,
            @Field("ScreenId") String screenId,
            @Field("ScreenType") String screenType,
            @Field("EntityId") int entityId,
            @Field("SubAction") String subAction
    );


    /**
     * The method is in the query string and the inputs go as a JSON body. The Observable emits one
     * ApiResponse wrapping a JsonObject.
     */
    @POST("mobileservice?method=forgotPassword")
    Observable<ApiResponse<JsonObject>> forgotPassword(
            @Body JsonObject parameters
    );

    /**
     * A suspend-style JSON-body call. The Continuation must stay the last parameter and carry no
     * annotation for Retrofit to accept it.
     */
    @POST("mobileservice?method=getUserCustomization")
    Object getUserCustomization(
            @Body JsonObject parameters,
            Continuation<? super ApiResponse<JsonObject>> continuation
    );

    /**
     * The body is a JsonObject. The call resumes with a list of AnnouncementItem decoded from the
     * reply.
     */
    @POST("mobileservice?method=getAnnouncementData")
    Object getAnnouncementData(
            @Body JsonObject parameters,
            Continuation<? super ApiResponse<ArrayList<AnnouncementItem>>> continuation
    );

    /**
     * Posts the JsonObject built by the caller as the request body. The call resumes with the raw
     * JsonObject payload.
     */
    @POST("mobileservice?method=saveUserCustomization")
    Object saveUserCustomization(
            @Body JsonObject parameters,
            Continuation<? super ApiResponse<JsonObject>> continuation
    );

    /**
     * Unlike most lookups, the payload here is a single StatusCommandBean, not a list.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Single<ApiResponse<StatusCommandBean>> getVehicleStatusCommand(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("VehicleId") String vehicleId,
            @Field("mobile_info") String mobileInfo
    );

    /**
     * Sends only the method name. The payload is one PatrolManReportExceptionFilterItem, not a
     * list.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<PatrolManReportExceptionFilterItem>> getPatrolManExceptionFilter(
            @Field("method") String method
    );

    /**
     * The reply is a list of ProjectFilterItem for the given user_id.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<ProjectFilterItem>>> getProjectFilters(
            @Field("method") String method,
            @Field("user_id") String userId
    );

    /**
     * Latitude, Longitude and Range are boxed types, so passing null omits that key, where a
     * primitive would have sent 0. For example, a call with a null range sends only the
     * coordinates.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<PoiBean>>> getNearbyPois(
            @Field("method") String method,
            @Field("UserId") String userId,
            @Field("Latitude") Double latitude,
            @Field("Longitude") Double longitude,
            @Field("Range") Integer range
    );

    /**
     * A JSON-body suspend call that resumes with a single ShareLocationItem.
     */
    @POST("mobileservice?method=sendLocationOfMultipleVehicle")
    Object sendLocationOfMultipleVehicle(
            @Body JsonObject parameters,
            Continuation<? super ApiResponse<ShareLocationItem>> continuation
    );

    /**
     * The only GET here. It targets the relative path "json" and decodes the reply straight into
     * WayPointItem, without an ApiResponse wrapper. Retrofit appends the six query parameters in
     * declaration order, skips any that are null, and sends the key in the query string.
     */
    @GET("json")
    Observable<WayPointItem> getDirections(@Query("origin") String origin,
                          @Query("destination") String destination,
                          @Query("sensor") String sensor,
                          @Query("mode") String mode,
                          @Query("alternatives") String alternative,
                          @Query("key") String key);

}
