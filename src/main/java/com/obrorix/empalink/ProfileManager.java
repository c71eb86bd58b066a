/*
 * The profile bytes and the signature are stored as Base64 strings. Every read re-verifies the
 * pair with SHA-256 RSA before parsing the profile as UTF-8 JSON. All public queries go through
 * readProfile, so a missing, altered or mismatched profile or signature behaves exactly like
 * having no profile: hasValidProfile is false, getDevices gives null and there is no session
 * limit. saveProfile and saveSignature are separate writes, so until both have run the stored pair
 * can disagree and fail to verify.
 */
package com.obrorix.empalink;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;

/**
 * The SDK's licence: the configuration profile and its signature, as the API-key login returned
 * them, kept on the device. A profile counts only when its signature verifies under the
 * vendor's verification key; the private half of that key is nowhere in this project, so nothing
 * here can make a profile valid.
 */
public class ProfileManager {
    private static final String PREFERENCES = "empalink_profile";
    private static final String VERIFICATION_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0s7yRYLC5gIvaQCnaufVE7yl5YAKiLv17RR4hmZ82w7e6Pk96dQWfjYcznVHahIl5urSbrLKqBEHF/aSpBxcPguK9zeYNWPwpq1Mz7AdMff6A5rTV+Q5sQaOLq2YAcoxwaPYxaaLYnfEwthgkJYHrPMyKwz4gEiZMsE8OZEFV0fkVRmonn7tzUALoawxsNfdAQ1jIlN1Q6PJ/iFO8+PQZ2sQFWSG1k6+JlX2gddPfkpwYDByT2FsAynika2evuTzK7rIhrqVtvTWdt0kFCZHU9WL2KoYCD+mff4HJY541M4Tyc45g5Om9H0I2Su6/h5DibtcjoRaBArbrEpSwF5YIQIDAQAB";

    private final SharedPreferences preferences;

    public ProfileManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void setApiKey(String apiKey) {
        preferences.edit().putString("api_key", apiKey).apply();
    }

    public void saveProfile(byte[] profile) {
        // NO_WRAP keeps the Base64 on one line, and readProfile decodes it with the same flag.
        preferences.edit().putString("profile", Base64.encodeToString(profile, Base64.NO_WRAP)).apply();
    }

    public void saveSignature(byte[] signature) {
        preferences.edit().putString("signature", Base64.encodeToString(signature, Base64.NO_WRAP)).apply();
    }

    public boolean hasValidProfile() {
        // Runs the full signature check on every call; nothing is cached.
        return readProfile() != null;
    }

    /**
     * The device ids the profile allows, or null without a valid profile.
     */
    public HashSet<String> getDevices() {
        JSONObject profile = readProfile();
        if (profile == null) {
            return null;
        }
        HashSet<String> devices = new HashSet<>();
        JSONArray ids = profile.optJSONArray("devices");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            // Ids are lower-cased so that lookups ignore case; a profile without a devices array
            // gives an empty set, not null.
            devices.add(ids.optString(i).toLowerCase());
        }
        return devices;
    }

    /**
     * The longest session in seconds; negative for no limit, and without a valid profile.
     */
    public long getSessionLength() {
        JSONObject profile = readProfile();
        // A verified profile without session_length also gives -1, the same as no limit.
        return profile == null ? -1 : profile.optLong("session_length", -1);
    }

    private JSONObject readProfile() {
        String profile = preferences.getString("profile", null);
        String signature = preferences.getString("signature", null);
        if (profile == null || signature == null) {
            return null;
        }
        try {
            byte[] profileData = Base64.decode(profile, Base64.NO_WRAP);
            // The key is parsed from its X.509 encoding on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(VERIFICATION_KEY, Base64.NO_WRAP)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(profileData);
            // The signature covers the exact stored bytes, so the JSON is parsed only after the
            // signature verifies.
            if (!verifier.verify(Base64.decode(signature, Base64.NO_WRAP))) {
                return null;
            }
            return new JSONObject(new String(profileData, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
