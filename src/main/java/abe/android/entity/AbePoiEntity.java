package abe.android.entity;

import java.io.Serializable;

/**
 * The local POI. It travels in Bundles and intents (Serializable) and is stored in the preferences
 * as JSON with Gson. The first fields mirror the web-service POIEntity (see ABEPoiConverter); the
 * last ones are local alert and list state, kept in the stored JSON but never sent to the server.
 */
public class AbePoiEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	public Long creationDate;
	public Double latitude;
	public Double longitude;
	public String idCreationUser;
	// A new entity (the POI form's) reads as type 0 and flash direction 0, the form's first entries,
	// with no rating, thanks or contests yet.
	public Integer type = 0;
	public String description;
	public String geohash;
	public String road;
	public String town;
	public String bearing;
	public String speed;
	public String sens;
	public Integer score = 0;
	public Integer nbMeeting;
	public Integer nbPlus = 0;
	public Integer nbMinus = 0;
	public Integer state;
	public Integer frontOrBack = 0;

	// Local state
	private long lastUpdateTime;
	private int countTimesDepassed;
	private float lastAlertDistance;
	private boolean isAlertAlreadyRepeat;

	public AbePoiEntity() {
	}

	public String getBearing() {
		return bearing;
	}

	public void setBearing(String bearing) {
		this.bearing = bearing;
	}

	public Long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Long creationDate) {
		this.creationDate = creationDate;
	}

	public Integer getFrontOrBack() {
		return frontOrBack;
	}

	public void setFrontOrBack(Integer frontOrBack) {
		this.frontOrBack = frontOrBack;
	}

	public String getGeohash() {
		return geohash;
	}

	public void setGeohash(String geohash) {
		this.geohash = geohash;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Integer getNbMinus() {
		return nbMinus;
	}

	public Integer getNbPlus() {
		return nbPlus;
	}

	public String getRoad() {
		return road;
	}

	public void setRoad(String road) {
		this.road = road;
	}

	public Integer getScore() {
		return score;
	}

	public String getSens() {
		return sens;
	}

	public void setSens(String sens) {
		this.sens = sens;
	}

	public String getSpeed() {
		return speed;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public String getTown() {
		return town;
	}

	public void setTown(String town) {
		this.town = town;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public int getCountTimesDepassed() {
		return countTimesDepassed;
	}

	public void setCountTimesDepassed(int countTimesDepassed) {
		this.countTimesDepassed = countTimesDepassed;
	}

	public float getLastAlertDistance() {
		return lastAlertDistance;
	}

	public void setLastAlertDistance(float lastAlertDistance) {
		this.lastAlertDistance = lastAlertDistance;
	}

	public boolean isIsAlertAlreadyRepeat() {
		return isAlertAlreadyRepeat;
	}

	public void setIsAlertAlreadyRepeat(boolean isAlertAlreadyRepeat) {
		this.isAlertAlreadyRepeat = isAlertAlreadyRepeat;
	}
}
