/*
 * Maps one recorded trip to a row of the Trips table through droidparts annotations, and builds
 * the title text and map points the UI shows for it. Status and both trip types are stored as int
 * ordinals and turned back into enum constants on read, so the order of the Status and
 * TripDetails.TripType constants must stay fixed once rows exist. The score record is loaded
 * lazily from ScoreManager by row id. The title methods read status, addresses and configuration
 * flags at call time, with formatTitle wrapping formatTitle2 and its private address helpers.
 */
package com.elnonex.view.models;

import com.google.android.gms.maps.model.LatLng;
import com.elnonex.commonlib.appmanagement.Conf;
import com.elnonex.postprocess.gen.TransportationType;
import com.elnonex.view.R;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.db.ScoreManager;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.tripcom.ScoreRec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name = "Trips")
public class Trip extends Entity {
    /**
     * Persisted through its ordinal in the status column; isPending and formatTitle2 compare
     * getStatus() with ordinal() values, so inserting or reordering constants changes how stored
     * rows are read.
     */
    public static enum Status {
        COMPLETED, ONGOING, INVALID, PROCESSING, PARTIAL, DELETED
    }

    /**
     * Unique text key of the trip; equals and hashCode use it alone, apart from the numeric row
     * id.
     */
    @Column(name = "tripId", unique = true)
    private String tripId;

    @Column(name = "startTime")
    private long startTime;

    @Column(name = "endTime", nullable = true)
    private long endTime;

    @Column(name = "startAddress", nullable = true)
    private String strtAddr;

    @Column(name = "endAddress", nullable = true)
    private String endAddr;

    @Column(name = "distance", nullable = true)
    private double distanceTravelled;

    @Column(name = "time", nullable = true)
    private long timeTravelled;

    @Column(name = "applicationNumber")
    private long applicationNumber;

    @Column(name = "timezone", nullable = true)
    private String timezone;

    @Column(name = "timezoneOffset", nullable = true)
    private long timezoneOffset;

    @Column(name = "status")
    private int status;

    @Column(name = "startLatitude", nullable = true)
    private double startLatitude;

    @Column(name = "startLongitude", nullable = true)
    private double startLongitude;

    @Column(name = "endLatitude", nullable = true)
    private double endLatitude;

    @Column(name = "endLongitude", nullable = true)
    private double endLongitude;

    @Column(name = "directions", nullable = true)
    private String directions;

    /**
     * formatTitle also reads a nonzero value here, cast to int, as a TransportationType ordinal in
     * debug mode.
     */
    @Column(name = "queued", nullable = true)
    private long queuedTime;

    @Column(name = "synced", nullable = true)
    private boolean synced;

    @Column(name = "isGpsEnabled", nullable = true)
    private Boolean isGpsEnabled;

    /**
     * Holds a TripDetails.TripType ordinal; an unset column reads as 0, which maps to NONE, the
     * first constant.
     */
    @Column(name = "userDefinedTripType", nullable = true)
    private int userDefinedTripType;

    /**
     * Same ordinal encoding as userDefinedTripType, written only through the TripType setter
     * below.
     */
    @Column(name = "detectedTripType", nullable = true)
    private int detectedTripType;

    @Column(name = "confidence", nullable = true)
    private Double confidence;

    @Column(name = "detectedMacAddress", nullable = true)
    private String detectedMacAddress;

    @Column(name = "expectedGPSPointCount", nullable = true)
    private int expectedGPSPointCount;

    private List<Event> events = new ArrayList<Event>();
    private ScoreRec scoreRec;
    private double score;

    public Trip() {
    }

    /**
     * Exposes the id inherited from Entity; getScoreRec skips its lookup while this is 0.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getStrtAddr() {
        return strtAddr;
    }

    public void setStrtAddr(String strtAddr) {
        this.strtAddr = strtAddr;
    }

    public String getEndAddr() {
        return endAddr;
    }

    public void setEndAddr(String endAddr) {
        this.endAddr = endAddr;
    }

    public double getDistanceTravelled() {
        return distanceTravelled;
    }

    public void setDistanceTravelled(double distanceTravelled) {
        this.distanceTravelled = distanceTravelled;
    }

    public long getTimeTravelled() {
        return timeTravelled;
    }

    public void setTimeTravelled(long timeTravelled) {
        this.timeTravelled = timeTravelled;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public long getApplicationNumber() {
        return applicationNumber;
    }

    public void setApplicationNumber(long applicationNumber) {
        this.applicationNumber = applicationNumber;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public long getTimezoneOffset() {
        return timezoneOffset;
    }

    public void setTimezoneOffset(long timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public double getStartLatitude() {
        return startLatitude;
    }

    public void setStartLatitude(double startLatitude) {
        this.startLatitude = startLatitude;
    }

    public double getStartLongitude() {
        return startLongitude;
    }

    public void setStartLongitude(double startLongitude) {
        this.startLongitude = startLongitude;
    }

    public double getEndLatitude() {
        return endLatitude;
    }

    public void setEndLatitude(double endLatitude) {
        this.endLatitude = endLatitude;
    }

    public double getEndLongitude() {
        return endLongitude;
    }

    public void setEndLongitude(double endLongitude) {
        this.endLongitude = endLongitude;
    }

    public String getDirections() {
        return directions;
    }

    public void setDirections(String directions) {
        this.directions = directions;
    }

    public long getQueuedTime() {
        return queuedTime;
    }

    public void setQueuedTime(long queuedTime) {
        this.queuedTime = queuedTime;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    /**
     * Loads the score record by row id on first call and caches it; while id is 0 nothing is
     * queried, and if the lookup yields null the query runs again on the next call.
     */
    public ScoreRec getScoreRec() {
        if (scoreRec == null && id != 0) {
            scoreRec = ScoreManager.get().getByTripId(id);
        }
        return scoreRec;
    }

    public void setScoreRec(ScoreRec scoreRec) {
        this.scoreRec = scoreRec;
    }

    /**
     * True only for ONGOING, compared by ordinal against the stored int.
     */
    public boolean isPending() {
        return getStatus() == Status.ONGOING.ordinal();
    }

    public Boolean getIsGpsEnabled() {
        return isGpsEnabled;
    }

    public void setIsGpsEnabled(Boolean isGpsEnabled) {
        this.isGpsEnabled = isGpsEnabled;
    }

    public TripDetails.TripType getUserDefinedTripType() {
        // Indexes values() with the stored ordinal, so a stored number outside 0 to 8 throws
        // ArrayIndexOutOfBoundsException; the same holds for getDetectedTripType.
        return TripDetails.TripType.values()[userDefinedTripType];
    }

    public void setUserDefinedTripType(TripDetails.TripType userDefinedTripType) {
        // Passing null throws NullPointerException at ordinal().
        this.userDefinedTripType = userDefinedTripType.ordinal();
    }

    public TripDetails.TripType getDetectedTripType() {
        return TripDetails.TripType.values()[detectedTripType];
    }

    public void setDetectedTripType(TripDetails.TripType detectedTripType) {
        this.detectedTripType = detectedTripType.ordinal();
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

    public int getExpectedGPSPointCount() {
        return expectedGPSPointCount;
    }

    public void setExpectedGPSPointCount(int expectedGPSPointCount) {
        this.expectedGPSPointCount = expectedGPSPointCount;
    }

    /**
     * Builds map points from the events, skipping any event whose latitude or longitude is exactly
     * -1 or 0; null or empty events give an immutable empty list, otherwise a new mutable list is
     * returned.
     */
    public List<LatLng> getLocations() {
        List<Event> events = getEvents();
        if (events != null && !events.isEmpty()) {
            List<LatLng> result = new ArrayList<LatLng>();
            for (Event event : events) {
                if (event.getLatitude() != -1 && event.getLongitude() != -1 &&
                        event.getLatitude() != 0 && event.getLongitude() != 0) {
                    result.add(new LatLng(event.getLatitude(), event.getLongitude()));
                }
            }
            return result;
        }
        return Collections.emptyList();
    }

    /**
     * Two trips are equal when their tripId strings are equal, whatever their row ids; hashCode
     * uses the same key, so hash sets and maps agree with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Trip)) {
            return false;
        }
        Trip trip = (Trip) o;
        return getTripId().equals(trip.getTripId());
    }

    @Override
    public int hashCode() {
        return getTripId().hashCode();
    }

    /**
     * Adds a prefix to formatTitle2: with sync status shown, "[S] " for synced trips only;
     * otherwise, in debug mode with a nonzero queued time, that value cast to int picks a
     * TransportationType whose name goes in brackets, e.g. 2 gives the name of the third constant.
     */
    public String formatTitle() {
        String result = formatTitle2();
        if (Conf.isShowSyncStatus()) {
            if (isSynced()) {
                result = "[S] " + result;
            }
        } else {
            if (TripManager.isDebug() && getQueuedTime() != 0) {
                TransportationType tt = TransportationType.values()[(int) getQueuedTime()];
                result = String.format("[%s] ", tt.name()) + result;
            }
        }
        return result;
    }

    /**
     * Returns the first matching case: a status label, then an empty string without a start
     * address, the start address alone without an end address, and otherwise a start-to-end phrase
     * built from the address parts.
     */
    public String formatTitle2() {
        String strtAddr = getStrtAddr();
        // ONGOING, PROCESSING and DELETED show a label followed by the start address, or by an
        // empty string when it is null; INVALID shows its label alone. All labels but DELETED come
        // from string resources through UIlib's application context.
        if (getStatus() == Status.ONGOING.ordinal()) {
            String st = UIlib.get().getApplicationContext().getString(R.string.text_ongoing);
            return String.format(Locale.ENGLISH, "%s: %s", st, strtAddr == null ? "" : strtAddr);
        }
        if (getStatus() == Status.PROCESSING.ordinal()) {
            String st = UIlib.get().getApplicationContext().getString(R.string.text_updating);
            return String.format(Locale.ENGLISH, "%s: %s", st, strtAddr == null ? "" : strtAddr);
        }
        if (getStatus() == Status.INVALID.ordinal()) {
            String st = UIlib.get().getApplicationContext().getString(R.string.text_invalid);
            return String.format(Locale.ENGLISH, "%s", st);
        }
        if (getStatus() == Status.DELETED.ordinal()) {
            String st = "DELETED";
            return String.format(Locale.ENGLISH, "%s: %s", st, strtAddr == null ? "" : strtAddr);
        }
        if (strtAddr == null) {
            return "";
        } else if (getEndAddr() == null) {
            return strtAddr;
        } else {
            // Only when both addresses contain commas are they cut down to their middle parts by
            // getPrettyAddress; otherwise both full strings are joined with " - ".
            if (strtAddr.contains(",") && getEndAddr().contains(",")) {
                List<String> s = getPrettyAddress(strtAddr);
                List<String> e = getPrettyAddress(getEndAddr());
                if (!s.isEmpty() && !e.isEmpty()) {
                    // Same first part, e.g. s=[a, b] and e=[a, b], gives just "a, b". Same last
                    // part, e.g. s=[a, x] and e=[c, x], gives "a - c, x": remove returns the
                    // shared part, which is written once at the end.
                    if (s.get(0).equals(e.get(0))) {
                        return join(s);
                    } else if (s.get(s.size() - 1).equals(e.get(e.size() - 1))) {
                        String end = s.remove(s.size() - 1);
                        e.remove(e.size() - 1);
                        return join(s) + " - " + join(e) + ", " + end;
                    } else {
                        // Only here, with neither the first nor the last part shared, does PARTIAL
                        // status put its label in front.
                        String prefix = getStatus() == Status.PARTIAL.ordinal()
                                ? UIlib.get().getApplicationContext().getString(R.string.text_partial) + " " : "";
                        return String.format(prefix + "%s - %s", join(s), join(e));
                    }
                } else {
                    // Reached when either list is empty, as for a two-part address "a, b" whose
                    // first and last parts are both removed; each side then drops only the text up
                    // to its first comma.
                    return String.format("%s - %s", getAddressWithoutStreet(strtAddr), getAddressWithoutStreet(getEndAddr()));
                }
            } else {
                return String.format("%s - %s", strtAddr, getEndAddr());
            }
        }
    }

    /**
     * Splits on commas and trims each part, then drops the first and last parts and keeps at most
     * the last two that remain. With four or more parts ending in "USA", the part before it first
     * loses a trailing five-digit number or a leading 5-4 digit code: "s, c, st 12345, USA"
     * becomes [s, c, st, USA], then [c, st], which is returned.
     */
    private static List<String> getPrettyAddress(String orgAddr) {
        List<String> result = new ArrayList<String>();
        for (String part : orgAddr.split(",")) {
            result.add(part.trim());
        }
        if (result.size() >= 4 && result.get(result.size() - 1).trim().equals("USA")) {
            String st = result.get(result.size() - 2);
            st = st.replaceAll("\\b\\d{5}$|^\\d{5}-\\d{4}\\b", "").trim();
            result.set(result.size() - 2, st);
        }
        result.remove(0);
        result.remove(result.size() - 1);
        if (result.size() > 2) {
            return new ArrayList<String>(result.subList(result.size() - 2, result.size()));
        } else {
            return result;
        }
    }

    /**
     * Returns the trimmed text after the first comma; a string with no comma, or one starting with
     * a comma, comes back unchanged.
     */
    private static String getAddressWithoutStreet(String address) {
        int pos = address.indexOf(',');
        if (pos > 0) {
            return address.substring(pos + 1, address.length()).trim();
        } else {
            return address;
        }
    }

    /**
     * Arrays.toString gives "[a, b]"; cutting the first character and a trailing ']' leaves "a,
     * b", and an empty list gives "".
     */
    private static String join(List<String> lst) {
        String st = Arrays.toString(lst.toArray(new String[lst.size()]));
        return st.substring(1).replaceAll("\\]$", "");
    }

    /**
     * Reads the scoreRec field directly rather than getScoreRec, so printing a trip never triggers
     * a score lookup and shows null until one has been loaded.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Trip{");
        sb.append("tripId='").append(tripId).append('\'');
        sb.append(", startTime=").append(startTime);
        sb.append(", endTime=").append(endTime);
        sb.append(", strtAddr='").append(strtAddr).append('\'');
        sb.append(", endAddr='").append(endAddr).append('\'');
        sb.append(", distanceTravelled=").append(distanceTravelled);
        sb.append(", timeTravelled=").append(timeTravelled);
        sb.append(", applicationNumber=").append(applicationNumber);
        sb.append(", timezone='").append(timezone).append('\'');
        sb.append(", timezoneOffset=").append(timezoneOffset);
        sb.append(", status=").append(status);
        sb.append(", startLatitude=").append(startLatitude);
        sb.append(", startLongitude=").append(startLongitude);
        sb.append(", endLatitude=").append(endLatitude);
        sb.append(", endLongitude=").append(endLongitude);
        sb.append(", directions='").append(directions).append('\'');
        sb.append(", score=").append(score);
        sb.append(", events=").append(events);
        sb.append(", scoreRec=").append(scoreRec);
        sb.append('}');
        return sb.toString();
    }
}
