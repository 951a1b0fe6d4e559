package com.appspot.eileiquio.abe.model;

/**
 * Model definition for JsonMap.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Abe.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class JsonMap extends com.google.api.client.json.GenericJson {

  @Override
  public JsonMap set(String fieldName, Object value) {
    // With no declared fields, every key read from the JSON lands in the underlying map and is
    // reached by name through get and set.
    return (JsonMap) super.set(fieldName, value);
  }

  @Override
  public JsonMap clone() {
    return (JsonMap) super.clone();
  }

}
