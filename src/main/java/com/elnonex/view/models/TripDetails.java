/*
 * Serializable bundle of a trip's classification: the GPS flag, user-chosen and detected TripType,
 * confidence and detected MAC address. TripType is also the enum whose ordinals Trip stores as
 * ints, so the order of its constants fixes how stored trip types are read back.
 */
package com.elnonex.view.models;

import com.elnonex.postprocess.gen.TransportationType;

import java.io.Serializable;

public class TripDetails implements Serializable {
    /**
     * Nine constants, so valid ordinals run from 0 to 8; NONE at 0 is what an unset stored value
     * maps to.
     */
    public static enum TripType {NONE, CAR, PASSENGER, SUBWAY, RAILWAY, BUS, BIKING, PLANE, HIDDEN}

    private Boolean isGspEnabled;
    private TripType userDefinedTripType;
    private TripType detectedTripType;
    private Double confidence;
    private String detectedMacAddress;

    public TripDetails() {
    }

    public TripDetails(Boolean isGspEnabled, TripType userDefinedTripType, TripType detectedTripType, Double confidence, String detectedMacAddress) {
        this.isGspEnabled = isGspEnabled;
        this.userDefinedTripType = userDefinedTripType;
        this.detectedTripType = detectedTripType;
        this.confidence = confidence;
        this.detectedMacAddress = detectedMacAddress;
    }

    public Boolean getIsGspEnabled() {
        return isGspEnabled;
    }

    public void setIsGspEnabled(Boolean isGspEnabled) {
        this.isGspEnabled = isGspEnabled;
    }

    public TripType getUserDefinedTripType() {
        return userDefinedTripType;
    }

    public void setUserDefinedTripType(TripType userDefinedTripType) {
        this.userDefinedTripType = userDefinedTripType;
    }

    public TripType getDetectedTripType() {
        return detectedTripType;
    }

    public void setDetectedTripType(TripType detectedTripType) {
        this.detectedTripType = detectedTripType;
    }

    public Double getConfidence() {
        return confidence;
    }

    public void setConfidence(Double confidence) {
        this.confidence = confidence;
    }

    public String getDetectedMacAddress() {
        return detectedMacAddress;
    }

    public void setDetectedMacAddress(String detectedMacAddress) {
        this.detectedMacAddress = detectedMacAddress;
    }

    /**
     * Converts by position, not by name: TransportationType constant n becomes TripType constant
     * n, so a TransportationType ordinal above 8 throws ArrayIndexOutOfBoundsException.
     */
    public void setDetectedTripType(TransportationType detectedTripType) {
        this.detectedTripType = TripType.values()[detectedTripType.ordinal()];
    }
}
