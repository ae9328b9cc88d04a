/*
 * Retrofit interface declaring the trip server's REST calls relative to ENDPOINT. Each call
 * answers with the generic CallResponse wrapper from the models package, not the client
 * CallResponse. Most calls pass the application number as a query parameter, and two POSTs also
 * send a JSON body.
 */
package com.elnonex.client;

import com.elnonex.view.geo.GoogleMapServices;
import com.elnonex.view.models.ParkingSpot;
import com.elnonex.view.models.Trip;
import com.elnonex.view.models.TripDetails;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface RideMarksService {

    String ENDPOINT = "https://api.tripdata.example/rest";

    @GET("/trips")
    public com.elnonex.view.models.CallResponse<List<Trip>> getTrips(@Query("applicationNumber") Long applicationNumber,
                                             @Query("from") Integer from, @Query("to") Integer to);

    /**
     * Asks for parking spots around lat and lon, limited by distance and time.
     */
    @GET("/parking_spots")
    public com.elnonex.view.models.CallResponse<List<ParkingSpot>> getParkingSpots(@Query("applicationNumber") Long applicationNumber,
                                                           @Query("lat") Double lat,
                                                           @Query("lon") Double lon,
                                                           @Query("distance") Double distance,
                                                           @Query("time") Integer time);

    /**
     * Despite the parameter name, the value is sent as the id query parameter.
     */
    @POST("/remove_trip")
    public com.elnonex.view.models.CallResponse<Boolean> removeTrip(@Query("id") String applicationNumber);

    /**
     * Same path as removeTrip, but selects the trip by application number and start time.
     */
    @POST("/remove_trip")
    public com.elnonex.view.models.CallResponse<Boolean> removeTripByTimestamp(@Query("applicationNumber") Long applicationNumber,
                                                       @Query("start") Long start);

    /**
     * Sends the directions object as the request body along with the trip start time and time zone
     * fields.
     */
    @POST("/update_trip_params")
    public com.elnonex.view.models.CallResponse<Boolean> updateTripParams(@Query("applicationNumber") Long applicationNumber,
                                                  @Query("tripStartTime") Long tripStartTime,
                                                  @Query("timeZone") String timeZone,
                                                  @Query("timeZoneOffset") Long timeZoneOffset,
                                                  @Body GoogleMapServices.Direction directions);
    /**
     * Sends the TripDetails object as the body for the trip identified by application number and
     * start time.
     */
    @POST("/update_trip_info")
    public com.elnonex.view.models.CallResponse<Boolean> updateTripInfo(@Query("applicationNumber") Long applicationNumber,
                                                  @Query("tripStartTime") Long tripStartTime,
                                                  @Body TripDetails pathLength);

}
