package com.lanrilin.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanrilin.client.RequestCredentials;

public class User extends BaseModel {

    /**
     * The client credentials' token, which the server also uses as the user's id.
     */
    @JsonProperty("id")
    public String id;

    @JsonProperty("auth_token")
    public String authToken;

    @JsonProperty("auth_secret")
    public String authSecret;

    @JsonProperty("client_token")
    public String clientToken;

    @JsonProperty("client_secret")
    public String clientSecret;

    @JsonProperty("terms_accepted")
    public boolean termsAccepted;

    @JsonProperty("email")
    public String email;

    @JsonProperty("fb_id")
    public String fbId;

    @JsonProperty("pic")
    public String pic;

    @JsonProperty("bio")
    public UserBio bio;

    @JsonProperty("has_set_bio")
    public boolean hasSetBio;

    @JsonProperty("has_set_plan")
    public boolean hasSetPlan;

    /**
     * @return the full name, or the email for a user with no name
     */
    @JsonIgnore
    public String name() {
        String name = bio != null ? bio.fullName() : "";
        return name.length() > 0 ? name : (email != null ? email : "");
    }

    /**
     * @return the name the user chose to be called, else the full name
     */
    @JsonIgnore
    public String displayName() {
        return bio != null && bio.displayName != null && bio.displayName.length() > 0 ? bio.displayName : name();
    }

    /**
     * @return the OAuth credentials of a logged in user; null before login
     */
    @JsonIgnore
    public RequestCredentials getRequestCredentials() {
        return authToken == null ? null : new RequestCredentials(authToken, authSecret, clientToken, clientSecret);
    }
}
