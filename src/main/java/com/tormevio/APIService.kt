/*
 * Declares the Retrofit endpoints of the applicant web service, each mapping one POST path under
 * applicant_webservice to a typed response. Every method returns an unexecuted Call that the
 * caller enqueues or executes; ApiUtils creates the implementation against the base URL. All
 * methods except selfAudit send form-encoded fields, while selfAudit sends a multipart body with
 * an image part.
 */
package com.tormevio

import com.tormevio.dataclass.GetOmdRegDetailResponse
import com.tormevio.dataclass.OmdApplicationResponse
import com.tormevio.dataclass.RegistrationResponse
import com.tormevio.dataclass.ResponseClass
import com.tormevio.dataclass.TotalRegistrationResponse
import com.tormevio.dataclass.ViewEmiReponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface APIService {


    /**
     * Sends the registration number and password as form fields; Retrofit leaves out a field whose
     * value is null instead of sending it empty.
     */
    @FormUrlEncoded
    @POST("applicant_webservice/login_check")
    fun loginCheck (
        @Field("registration_number")          number: String?,
        @Field("registration_password")       password: String?
    ): Call<RegistrationResponse>


    @FormUrlEncoded
    @POST("applicant_webservice/view_emi")
    fun viewEmi (
        @Field("omd_id") omdId: String?
    ): Call<ViewEmiReponse>

    @FormUrlEncoded
    @POST("applicant_webservice/totalRegistration")
    fun totalRegistration (
        @Field("string")         string: String?
    ): Call<TotalRegistrationResponse>

    @FormUrlEncoded
    @POST("applicant_webservice/getRegOmdDetail")
    fun getDetailsOfOmdReg (
        @Field("string")       string: String?
    ): Call<GetOmdRegDetailResponse>


    /**
     * Fetches the records for one registration by its r_id, the value Login stores under that key
     * after a successful login check.
     */
    @FormUrlEncoded
    @POST("applicant_webservice/getOmdDetails")
    fun getOmdDetails (
        @Field("r_id")  regId: String?,
    ): Call<OmdApplicationResponse>


    /**
     * Location values travel as strings, so the caller formats latitude and longitude before the
     * call.
     */
    @FormUrlEncoded
    @POST("applicant_webservice/put_location")
    fun putLocation (
        @Field("omd_id")        omdId: String?,
        @Field("latitude")      lat: String?,
        @Field("longitude")     longitude: String?,
        @Field("address")       address: String?,
    ): Call<ResponseClass>

    /**
     * The image part is unnamed because MultipartBody.Part carries its own form-data name and file
     * name; the other parts are plain RequestBody values named by the annotation.
     */
    @Multipart
    @POST("applicant_webservice/selfAudit")
    fun selfAudit(
        @Part imageName: MultipartBody.Part?,
        @Part("registrationNumber") registrationNumber: RequestBody?,
        @Part("latitude") latitude: RequestBody?,
        @Part("longitude") longitude: RequestBody?,
        @Part("omdUniqueId") omdUniqueId: RequestBody?,
        @Part("emiId") emiId: RequestBody?,
    ): Call<ResponseClass>

    @FormUrlEncoded
    @POST("applicant_webservice/verifyQrCode")
    fun verifyQrCode(
        @Field("qrCode") qrCode: String?
    ): Call<ResponseClass>

    /**
     * Unlike the others, the response type is nullable, so a call can complete with a null body.
     */
    @FormUrlEncoded
    @POST("applicant_webservice/sms_send")
    fun sendSms(
        @Field("mobile") mobile: String?,
        @Field("message") message: String?
    ):  Call<ResponseClass?>

}
