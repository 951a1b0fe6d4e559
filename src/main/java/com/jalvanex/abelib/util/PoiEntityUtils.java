/*
 * Maps integer hotspot type, direction and state codes to localized strings, drawables and alert
 * colours. Types fall into two groups. Codes 1, 4 and 6 are red and fixed, codes 0, 2 and 5 are
 * orange and temporary, and 3 and unknown codes belong to neither. The colour lookup drives
 * isHotspotRed and isHotspotOrange, which getMessageForHotspotType uses to choose its text.
 */
package com.jalvanex.abelib.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.jalvanex.abelib.R;

public class PoiEntityUtils {

	public final static int TYPE_MOBILE = 0;
	public final static int TYPE_SPEED = 1;
	public final static int TYPE_DANGER = 2;
	/**
	 * No switch here handles it, so it yields null text, a null drawable and white.
	 */
	public final static int TYPE_NOT_USED = 3;
	public final static int TYPE_LIGHT = 4;
	public final static int TYPE_TRAFFIC_JAM = 5;
	public final static int TYPE_SECTION = 6;
	
	/**
	 * Opaque ARGB values; isHotspotRed and isHotspotOrange compare colours against these exactly.
	 */
	public final static int RED_COLOR = 0xFFCC0000;
	public final static int ORANGE_COLOR = 0xFFff8800;

	/**
	 * Returns null for 3 and for any code outside 0–6, so callers must check before display.
	 */
	public static String getPoiEntityDescription(Context context, int type) {
		String desc = null;

		switch (type) {
		case TYPE_MOBILE:
			desc =  context.getResources().getString(
					R.string.danger_type_mobile);
			break;
		case TYPE_SPEED:
			desc = context.getResources().getString(
					R.string.danger_type_fixe);
			break;
		case TYPE_DANGER:
			desc = context.getResources().getString(
					R.string.danger_type_danger);
			break;
		case TYPE_LIGHT:
			desc = context.getResources().getString(
					R.string.danger_type_croisement);
			break;
		case TYPE_TRAFFIC_JAM:
			desc = context.getResources().getString(
					R.string.danger_type_traffic_jam);
			break;
		case TYPE_SECTION:
			desc = context.getResources().getString(
					R.string.danger_type_section);
			break;
		}
		return desc;
	}
	
	/**
	 * Handles only 0, 1 and 3; 2 and any other value give null.
	 */
	public static String getPoiEntityFlashDirection(Context context, int dir) {
		String desc = null;

		if (dir == 0) {
			desc =  context.getResources().getString(
					R.string.radar_front);
		} else if (dir == 1){
			desc = context.getResources().getString(
					R.string.radar_back);
		} else if (dir == 3){
			desc = context.getResources().getString(
					R.string.radar_direction_unknown);
		}

		
		return desc;
	}

	/**
	 * Uses the single-argument getDrawable, deprecated since API 22 in favour of a theme-aware
	 * overload.
	 */
	@SuppressWarnings("deprecation")
	public static Drawable getPoiEntityDrawable(Context context, int type) {
		Drawable desc = null;

		switch (type) {
		case TYPE_MOBILE:
			desc = context.getResources().getDrawable(
					R.drawable.edit_poi_type_mobile);
			break;
		case TYPE_SPEED:
			desc = context.getResources().getDrawable(
					R.drawable.edit_poi_type_fixe);
			break;
		case TYPE_DANGER:
			desc = context.getResources().getDrawable(
					R.drawable.edit_poi_type_alerte);
			break;
		case TYPE_LIGHT:
			desc = context.getResources().getDrawable(
					R.drawable.edit_poi_type_croisement);
			break;
		case TYPE_TRAFFIC_JAM:
			desc = context.getResources().getDrawable(
					R.drawable.edit_poi_type_bouchon);
			break;
		case TYPE_SECTION:
			desc = context.getResources().getDrawable(
					R.drawable.edit_poi_type_troncon);
			break;
		}
		return desc;
	}
	
	
	
	public static int getPoiEntityColor(int type) {

		// White is the fallback for 3 and unknown codes, which are therefore neither red nor
		// orange.
		int desc = Color.WHITE;
		switch (type) {
		case TYPE_MOBILE:
		case TYPE_DANGER:
		case TYPE_TRAFFIC_JAM:
			desc = ORANGE_COLOR;
			break;
		case TYPE_SPEED:
		case TYPE_LIGHT:
		case TYPE_SECTION:
			desc = RED_COLOR;
			break;
		}
		return desc;
	}
	
	
	public static String getPoiEntityText(Context context, int type) {

		// Returns null for unmatched types, unlike getMessageForHotspotType, which returns an
		// empty string.
		String desc = null;
		switch (type) {
		case TYPE_MOBILE:
		case TYPE_DANGER:
		case TYPE_TRAFFIC_JAM:
			desc = context.getResources().getString(
					R.string.danger_type_orange_message);
			break;
		case TYPE_SPEED:
		case TYPE_LIGHT:
		case TYPE_SECTION:
			desc = context.getResources().getString(
					R.string.danger_type_red_message);
			break;
		}
		return desc;
	}
	
	/**
	 * Same set as RED_COLOR in getPoiEntityColor; a new type must be added to both to stay
	 * consistent.
	 */
	public static boolean isFixedPoi(int type){
		
		if(type == TYPE_SPEED || type == TYPE_LIGHT || type == TYPE_SECTION){
			return true;
		
		}else{
			return false;
		}
		
	}
	
	/**
	 * Same set as ORANGE_COLOR in getPoiEntityColor.
	 */
	public static boolean isTemporaryPoi(int type){
		
		if(type == TYPE_MOBILE || type == TYPE_DANGER || type == TYPE_TRAFFIC_JAM){
			return true;
		
		}else{
			return false;
		}
		
	}
	
	/**
	 * States 0–5; any other value gives null.
	 */
	public static String getPoiEntityStateActionText(Context context,int state){
		
		String desc = null;
		
		switch(state){
		
		
		case 0:
			desc = context.getResources().getString(
					R.string.danger_state_action_fixed);
			break;
		case 1:
			desc = context.getResources().getString(
					R.string.danger_state_action_transient);
			break;
		case 2:
			desc = context.getResources().getString(
					R.string.danger_state_action_proposed);
			break;
		case 3:
			desc = context.getResources().getString(
					R.string.danger_state_action_proposed_delete);
			break;
		case 4:
			desc = context.getResources().getString(
					R.string.danger_state_action_delete);
			break;
		case 5:
			desc = context.getResources().getString(
					R.string.danger_state_action_update);
			break;
		}
		return desc;
	}
	
	
	
	/**
	 * Covers 0–4 only, so state 5 has action text but returns null here.
	 */
	public static String getPoiEntityStateText(Context context,int state){
		
		String desc = null;
		
		switch(state){
		
		
		case 0:
			desc = context.getResources().getString(
					R.string.danger_state_fixed);
			break;
		case 1:
			desc = context.getResources().getString(
					R.string.danger_state_transient);
			break;
		case 2:
			desc = context.getResources().getString(
					R.string.danger_state_proposed);
			break;
		case 3:
			desc = context.getResources().getString(
					R.string.danger_state_proposed_delete);
			break;
		case 4:
			desc = context.getResources().getString(
					R.string.danger_state_delete);
			break;
		}
		return desc;
	}
	
	/**
	 * Goes through getPoiEntityColor, so a new type counts as red only once that method maps it to
	 * RED_COLOR.
	 */
	public static boolean isHotspotRed(int hotspotType){
		
		int hotspotColor = PoiEntityUtils.getPoiEntityColor(hotspotType);
		if(hotspotColor == RED_COLOR){
			return true;
		}
		
		return false;
	}
	
	public static boolean isHotspotOrange(int hotspotType){
			
			int hotspotColor = PoiEntityUtils.getPoiEntityColor(hotspotType);
			if(hotspotColor == ORANGE_COLOR){
				return true;
			}
			
			return false;
	}
	
	/**
	 * Gives the same texts as getPoiEntityText for the six known types, chosen through the colour
	 * lookup.
	 */
	public static String getMessageForHotspotType(int hotspotType, Context context){
		
		String message;
		if(isHotspotRed(hotspotType)){
			message = context.getString(R.string.danger_type_red_message);
			
		}else if(isHotspotOrange(hotspotType)){
			message = context.getString(R.string.danger_type_orange_message);
		}else{
			// Unmatched types give an empty string rather than null, so callers can display the
			// result without a null check.
			message = new String();
			
		}
		
		return message;
		
	}
	

}
