/*
 * Read-only fee payment configuration: sign-in and sign-up id and secret pairs, a vanity string, a
 * bill generator URL and an environment name. With getters only, its fields are filled by
 * deserialization or reflection, and any absent value reads null.
 */
package com.rennonor.SchoolDiary.pojo;

public class FeesConfigData {
    private String signInId;
    private String signInSecret;
    private String signupId;
    private String signupSecret;
    private String vanity;
    private String billGeneratorURL;
    private String environment;

    public String getSignInId() { return signInId; }
    public String getSignInSecret() { return signInSecret; }
    public String getSignupId() { return signupId; }
    public String getSignupSecret() { return signupSecret; }
    public String getVanity() { return vanity; }
    public String getBillGeneratorURL() { return billGeneratorURL; }
    public String getEnvironment() { return environment; }
}
