/*
 * Builds requests for a remote REST service, grouped into pois, users and reputations collections.
 * Each collection method calls newRequest with an HTTP verb, a path template relative to the root
 * URL and service path, an optional JSON body and the type the answer is parsed into. Path
 * parameters are filled by set on the returned request, whose key must match the placeholder in
 * the template. Building a request sends nothing; the caller runs it. A client comes only from
 * Builder.build, which fixes the root URL and service path that every request shares.
 */
package com.appspot.eileiquio.abe;

import com.appspot.eileiquio.abe.model.Caillou;
import com.appspot.eileiquio.abe.model.POIEntity;
import com.appspot.eileiquio.abe.model.POIEntity4Update;
import com.appspot.eileiquio.abe.model.POIEntityCollection;
import com.appspot.eileiquio.abe.model.ResultCreatePOI;
import com.appspot.eileiquio.abe.model.UserEntity;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Service definition for Abe: the pois, users and reputations collections.
 */
public class Abe extends AbstractGoogleJsonClient {

  /** The default root URL of the service. */
  public static final String DEFAULT_ROOT_URL = "https://eileiquio.appspot.com/_ah/api/";

  /** The default service path of the service. */
  public static final String DEFAULT_SERVICE_PATH = "abe/v1/";

  /**
   * Package-private, so a client is made only through Builder.build.
   */
  Abe(Builder builder) {
    super(builder);
  }

  /** Creates a request of this service, initialized by the client's request initializer. */
  <T> AbeRequest<T> newRequest(String method, String uriTemplate, Object content,
      Class<T> responseClass) throws IOException {
    AbeRequest<T> request = new AbeRequest<T>(this, method, uriTemplate, content, responseClass) {};
    // initialize, from the library base class, applies the client's request initializer, so every
    // request built here gets the same client-wide settings before it is returned.
    initialize(request);
    return request;
  }

  /**
   * A new Pois object on each call; it holds no state of its own and only forwards to newRequest.
   */
  public Pois pois() {
    return new Pois();
  }

  /** The "pois" collection of methods. */
  public class Pois {

    /**
     * GET with no body; the answer is parsed into a POIEntityCollection.
     */
    public AbeRequest<POIEntityCollection> getAllFixed() throws IOException {
      return newRequest("GET", "pois/getAllFixed", null, POIEntityCollection.class);
    }

    public AbeRequest<POIEntityCollection> getAllTransient() throws IOException {
      return newRequest("GET", "pois/getAllTransient", null, POIEntityCollection.class);
    }

    public AbeRequest<POIEntityCollection> getAllProposed() throws IOException {
      return newRequest("GET", "pois/getAllProposed", null, POIEntityCollection.class);
    }

    public AbeRequest<POIEntityCollection> getAllProposedDelete() throws IOException {
      return newRequest("GET", "pois/getAllProposedDelete", null, POIEntityCollection.class);
    }

    public AbeRequest<POIEntityCollection> getMyPOIDeclaration() throws IOException {
      return newRequest("GET", "pois/getMyPOIDeclaration", null, POIEntityCollection.class);
    }

    /**
     * The entity is sent as the JSON body of the POST, and the answer is parsed into a
     * ResultCreatePOI.
     */
    public AbeRequest<ResultCreatePOI> create(POIEntity content) throws IOException {
      return newRequest("POST", "pois/create", content, ResultCreatePOI.class);
    }

    /**
     * Void as the response class: no object is parsed from the answer.
     */
    public AbeRequest<Void> update(POIEntity4Update content) throws IOException {
      return newRequest("POST", "pois/update", content, Void.class);
    }

    public AbeRequest<Void> delete(String geohash) throws IOException {
      // set fills the {geohash} slot of the path, so the geohash travels in the URL, not in a
      // body.
      return newRequest("POST", "pois/delete/{geohash}", null, Void.class).set("geohash", geohash);
    }

    public AbeRequest<Void> stick(String geohash) throws IOException {
      // Same shape as delete: a POST with no body and the geohash in the path.
      return newRequest("POST", "pois/stick/{geohash}", null, Void.class).set("geohash", geohash);
    }
  }

  public Users users() {
    return new Users();
  }

  /** The "users" collection of methods. */
  public class Users {

    public AbeRequest<UserEntity> get() throws IOException {
      // GET whose answer is parsed into a UserEntity.
      return newRequest("GET", "users/get", null, UserEntity.class);
    }

    public AbeRequest<Void> create() throws IOException {
      return newRequest("POST", "users/create", null, Void.class);
    }

    public AbeRequest<Void> changenickname(String nickname) throws IOException {
      // The nickname is a path segment, not a body field.
      return newRequest("POST", "users/changenickname/{nickname}", null, Void.class)
          .set("nickname", nickname);
    }

    public AbeRequest<Void> addKms(int km) throws IOException {
      // The int km is boxed by set and written into the {km} path slot.
      return newRequest("POST", "users/addKms/{km}", null, Void.class).set("km", km);
    }

    public AbeRequest<Void> caillou(Caillou content) throws IOException {
      // The Caillou goes as the JSON body.
      return newRequest("POST", "users/caillou", content, Void.class);
    }
  }

  public Reputations reputations() {
    return new Reputations();
  }

  /** The "reputations" collection of methods. */
  public class Reputations {

    public AbeRequest<Void> inc(String geohash) throws IOException {
      // The three reputation calls share one shape: a POST with only the geohash in the path and
      // nothing parsed from the answer.
      return newRequest("POST", "reputations/inc/{geohash}", null, Void.class)
          .set("geohash", geohash);
    }

    public AbeRequest<Void> plus(String geohash) throws IOException {
      return newRequest("POST", "reputations/plus/{geohash}", null, Void.class)
          .set("geohash", geohash);
    }

    public AbeRequest<Void> minus(String geohash) throws IOException {
      return newRequest("POST", "reputations/minus/{geohash}", null, Void.class)
          .set("geohash", geohash);
    }
  }

  /** Builder for {@link Abe}. */
  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    /** The Java system property "abe.root.url", when set, points the client at another server. */
    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // The root URL is DEFAULT_ROOT_URL unless the abe.root.url system property is set when the
      // builder is made. The final false turns off the library's legacy data wrapper for JSON
      // bodies.
      super(transport, jsonFactory, System.getProperty("abe.root.url", DEFAULT_ROOT_URL),
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer, false);
    }

    @Override
    public Abe build() {
      // Each call makes a new client from this builder's settings.
      return new Abe(this);
    }
  }
}
