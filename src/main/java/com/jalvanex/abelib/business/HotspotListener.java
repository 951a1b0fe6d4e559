/*
 * Callbacks for a hotspot download: its start, the received POI entities, or a failure.
 */
package com.jalvanex.abelib.business;

import com.appspot.eileiquio.abe.model.POIEntity;

import java.util.Collection;

public  interface HotspotListener {
	
	public void onHotspotsObtained(Collection<POIEntity> hotspots);
	
	public void onErrorObtained() ;
	
	public void onStartDownloadHotspot();

}
