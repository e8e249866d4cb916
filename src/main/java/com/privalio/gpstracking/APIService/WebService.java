/*
 * Declares the Retrofit endpoints that MainApplication turns into a working service with one
 * shared client. api/session logs in, and the cookies it returns stay in that client's cookie jar
 * for every later call. Device and position lookups feed the device list. The report queries take
 * one device and a from/to period. The command endpoints list and send what a device accepts, and
 * the user update writes changes back to the server.
 */
package com.privalio.gpstracking.APIService;

import com.privalio.gpstracking.Model.Command;
import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;
import com.privalio.gpstracking.Model.Report.DeviceEvent;
import com.privalio.gpstracking.Model.Report.Route;
import com.privalio.gpstracking.Model.Report.Stops;
import com.privalio.gpstracking.Model.Report.Summary;
import com.privalio.gpstracking.Model.Report.Trip;
import com.privalio.gpstracking.Model.Server;
import com.privalio.gpstracking.Model.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The tracking server's REST API. Report periods are UTC times like 2020-01-31T14:05:00Z.
 */
public interface WebService {

    /**
     * Sends email and password as form fields rather than JSON, and returns the logged-in user
     * that MainApplication keeps.
     */
    @FormUrlEncoded
    @POST("api/session")
    Call<User> addSession(@Field("email") String email, @Field("password") String password);

    @GET("api/server")
    Call<Server> getServer();

    @GET("api/devices")
    Call<List<Device>> getDevices();

    /**
     * The device list passes each device's own positionId here to fetch that device's latest fix.
     */
    @GET("api/positions")
    Call<List<Position>> getPositions(@Query("deviceId") long deviceId, @Query("id") long positionId);

    @GET("api/reports/route")
    Call<List<Route>> getRoute(@Query("deviceId") long deviceId, @Query("from") String from, @Query("to") String to);

    @GET("api/reports/trips")
    Call<List<Trip>> getTrip(@Query("deviceId") long deviceId, @Query("from") String from, @Query("to") String to);

    @GET("api/reports/stops")
    Call<List<Stops>> getStops(@Query("deviceId") long deviceId, @Query("from") String from, @Query("to") String to);

    @GET("api/reports/summary")
    Call<List<Summary>> getSummary(@Query("deviceId") long deviceId, @Query("from") String from, @Query("to") String to);

    /**
     * Unlike the other reports, this one takes an array, and Retrofit repeats the deviceId query
     * parameter once for each element.
     */
    @GET("api/reports/events")
    Call<List<DeviceEvent>> getEvent(@Query("deviceId") long[] deviceIds, @Query("from") String from, @Query("to") String to);

    /**
     * The returned commands carry only the type names the device accepts; the send dialog shows
     * them as its choices.
     */
    @GET("api/commands/types")
    Call<List<Command>> getCommandTypes(@Query("deviceId") long deviceId);

    @POST("api/commands/send")
    Call<Command> sendCommand(@Body Command command);

    /**
     * The id goes into the path and the whole user goes in the body, so any field set on the user,
     * such as a new password, is sent.
     */
    @PUT("api/users/{id}")
    Call<User> updateUser(@Path("id") long id, @Body User user);
}
