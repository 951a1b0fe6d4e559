/*
 * Copies point-of-interest data between the web-service model POIEntity and the local
 * AbePoiEntity, in both directions, and converts a whole collection into a local list. The two
 * single-item methods mirror each other over the same eighteen fields. A field added to either
 * type must be copied in both methods, or its value is lost when an entity goes out and comes
 * back.
 */
package abe.android.entity;

import com.appspot.eileiquio.abe.model.POIEntity;
import com.appspot.eileiquio.abe.model.POIEntityCollection;

import java.util.ArrayList;
import java.util.List;

public class ABEPoiConverter {
	/**
	 * to local entity
	 */
	public static AbePoiEntity toABEPoiEntity(POIEntity poi) {
		// Each value is taken as the getter returns it; nothing is defaulted or validated here.
		AbePoiEntity result = new AbePoiEntity();
		result.creationDate = poi.getCreationDate();
		result.latitude = poi.getLatitude();
		result.longitude = poi.getLongitude();
		result.idCreationUser = poi.getIdCreationUser();
		result.type = poi.getType();
		result.description = poi.getDescription();
		result.geohash = poi.getGeohash();
		result.road = poi.getRoad();
		result.town = poi.getTown();
		result.bearing = poi.getBearing();
		result.speed = poi.getSpeed();
		result.sens = poi.getSens();
		result.score = poi.getScore();
		result.nbMeeting = poi.getNbMeeting();
		result.nbPlus = poi.getNbPlus();
		result.nbMinus = poi.getNbMinus();
		result.state = poi.getState();
		result.frontOrBack = poi.getFrontOrBack();
		return result;
	}

	/**
	 * to web services entity
	 */
	public static POIEntity fromABEPoiEntity(AbePoiEntity abePOIEntity) {
		// Reads the local entity's public fields directly and passes each to the matching setter,
		// so only these eighteen values are set on the new POIEntity.
		POIEntity result = new POIEntity();
		result.setCreationDate(abePOIEntity.creationDate);
		result.setLatitude(abePOIEntity.latitude);
		result.setLongitude(abePOIEntity.longitude);
		result.setIdCreationUser(abePOIEntity.idCreationUser);
		result.setType(abePOIEntity.type);
		result.setDescription(abePOIEntity.description);
		result.setGeohash(abePOIEntity.geohash);
		result.setRoad(abePOIEntity.road);
		result.setTown(abePOIEntity.town);
		result.setBearing(abePOIEntity.bearing);
		result.setSpeed(abePOIEntity.speed);
		result.setSens(abePOIEntity.sens);
		result.setScore(abePOIEntity.score);
		result.setNbMeeting(abePOIEntity.nbMeeting);
		result.setNbPlus(abePOIEntity.nbPlus);
		result.setNbMinus(abePOIEntity.nbMinus);
		result.setState(abePOIEntity.state);
		result.setFrontOrBack(abePOIEntity.frontOrBack);
		return result;
	}

	public static List<AbePoiEntity> toListABEPoiEntity(POIEntityCollection input) {
		// A collection whose items are null gives an empty list rather than null, so callers can
		// iterate without a check. Items keep the order the service returned.
		List<POIEntity> list = input.getItems();
		List<AbePoiEntity> result = new ArrayList<AbePoiEntity>();
		if (list != null) {
			for (POIEntity poiEntity : list) {
				AbePoiEntity poi = toABEPoiEntity(poiEntity);
				result.add(poi);
			}
			return result;
		}
		return result;
	}
}
