/*
 * Fetches the collection returned by pois getMyPOIDeclaration and converts it with ABEPoiConverter
 * into a list of AbePoiEntity for the listener. The client is authenticated with CreditManager's
 * account credential.
 */
package com.jalvanex.abelib.request;

import abe.android.entity.ABEPoiConverter;
import abe.android.entity.AbePoiEntity;

import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.appspot.eileiquio.abe.Abe;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.util.List;

public class GetUserPoiAddedRequest extends RequestTask<List<AbePoiEntity>>{

	private static final String TAG = FixedHotspotRequest.class.toString();
	
	public GetUserPoiAddedRequest(RequestTaskListener<List<AbePoiEntity>> listener) {
		super(listener);
	}

	@Override
	public List<AbePoiEntity> doSpecificWork() throws IOException {
		ABELog.d(TAG, "doSpecificWork");

		Abe.Builder builder = new Abe.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), 
				CreditManager.getInstance().getAccountCredential());
		
		Abe service = builder.build();

		// No user id is passed, so the only user-specific input to this call is the account
		// credential attached to the client.
		return ABEPoiConverter.toListABEPoiEntity(service.pois().getMyPOIDeclaration().execute());
	}

}
