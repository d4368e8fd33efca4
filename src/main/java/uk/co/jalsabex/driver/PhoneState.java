/*
 * Keeps the phone's driver registration as a JSON profile, sealed with AES-GCM under an Android
 * Keystore key and stored in shared preferences. It also keeps sealed copies of documents,
 * bulletins, rota frames and location fixes under a second key, and the renewal string under a
 * third key that needs biometric authentication. Most state-changing methods lock this instance
 * and then the shared static lock, re-read the profile, and check the driver and device the caller
 * names before they write. A caller still working for a replaced registration gets an exception or
 * a silent no-op instead of overwriting the new one. Login and erase queue the old device for
 * retirement, and flushRetirements later drains that queue through the API.
 */
package uk.co.jalsabex.driver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every profile change is re-read, changed and committed in one block, so the instance monitor and
 * the shared lock must both be held around that sequence.
 */
final class PhoneState {
    /**
     * Ninety days in milliseconds (7,776,000,000). The long literal keeps the product from
     * overflowing int. It caps both how long a verification stays valid offline and the default
     * renewal expiry.
     */
    private static final long OFFLINE_VALIDITY = 90L * 24 * 60 * 60 * 1000;
    /**
     * Keystore alias whose key seals the profile and every retirement proof. Deleting this key
     * makes all of them unreadable at once.
     */
    private static final String PROFILE_KEY = "TonkinDriverPrivate";
    /**
     * Keystore alias whose key seals cached files, location fixes, attendance drafts and rota
     * frames. wipeDocuments deletes this key.
     */
    private static final String CACHE_KEY = "TonkinDriverDocuments";
    /**
     * Keystore alias of the authentication-bound key that seals the renewal string for biometric
     * sign-in.
     */
    private static final String BIO_KEY = "TonkinDriverBiometric";
    /**
     * Package-visible and static, so every PhoneState instance, and any caller that synchronizes
     * on it, shares one critical section over the profile, the cache directory and the retirement
     * entries.
     */
    static final Object notificationLock = new Object();
    private final Context context;
    private final SharedPreferences prefs;
    private final DriverApi api;
    private final File directory;
    /**
     * Key prefix for retirements queued in the main preferences. The rest of the key is the device
     * id, and the value is that device's sealed push key.
     */
    private static final String RETIRE = "retire.";
    /**
     * Device id whose sealed push key is held under ACTIVE_PROOF. rememberRetirement reuses that
     * proof when this same device is replaced.
     */
    private static final String ACTIVE_DEVICE = "retirementDevice";
    private static final String ACTIVE_PROOF = "retirementProof";
    /**
     * Holds the id of the notification token check that applyTokenCheck is waiting for. It is
     * empty when no check is pending.
     */
    private static final String PUSH_CHECK = "notificationTokenCheck";
    /**
     * Memo for profile(): the last ciphertext string read from preferences and its decrypted text.
     * A write from another instance changes the stored string, which forces a fresh decrypt.
     */
    private String lastEncrypted = "";
    private String lastDecoded = "";

    /**
     * Uses a default DriverApi. The second constructor lets a caller supply its own, which only
     * flushRetirements uses.
     */
    PhoneState(Context context) { this(context, new DriverApi()); }
    PhoneState(Context context, DriverApi api) {
        this.api = api;
        // Keeps the application context so that long-lived use does not hold on to an activity.
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("driver", Context.MODE_PRIVATE);
        // Stored in the no-backup directory so documents stay off cloud backup.
        directory = new File(context.getNoBackupFilesDir(), "documents");
    }

    /**
     * load(null) is how the Android Keystore provider is initialised before aliases can be
     * queried.
     */
    private static KeyStore store() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }
    /**
     * Static and synchronized so two threads cannot both generate a key for the same alias. An
     * existing key is returned unchanged, so the biometric flag only matters on the call that
     * creates it.
     */
    private static synchronized SecretKey key(String alias, boolean biometric) throws Exception {
        KeyStore store = store();
        if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
        // A key bound to authentication can only be used by a cipher after the user authenticates.
        // Enrolling a new biometric permanently invalidates it, after which cipher initialisation
        // throws.
        if (biometric) builder.setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true);
        // From API level 30, a timeout of 0 means every use needs a fresh strong-biometric
        // authentication.
        if (biometric && Build.VERSION.SDK_INT >= 30) builder.setUserAuthenticationParameters(0,
                KeyProperties.AUTH_BIOMETRIC_STRONG);
        generator.init(builder.build());
        return generator.generateKey();
    }
    /**
     * Output layout is the Keystore-chosen IV followed by the ciphertext and its 16-byte tag. For
     * example, 100 plaintext bytes become 12 + 100 + 16 = 128 bytes. unseal, unsealDraft and
     * readFix all rely on this layout.
     */
    private static byte[] seal(String alias, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(alias, false));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(cipher.getIV());
        data.write(cipher.doFinal(plain));
        return data.toByteArray();
    }
    private static byte[] unseal(String alias, byte[] stored) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Reads the first 12 bytes as the IV and expects a 128-bit tag. Tampered data, or data
        // sealed under a key that has since been recreated, fails in doFinal with an exception.
        cipher.init(Cipher.DECRYPT_MODE, key(alias, false), new GCMParameterSpec(128, stored, 0, 12));
        return cipher.doFinal(stored, 12, stored.length - 12);
    }
    /**
     * NO_WRAP keeps the Base64 on one line, so stored strings round-trip exactly through
     * preferences.
     */
    private static String b64(byte[] data) { return Base64.encodeToString(data, Base64.NO_WRAP); }
    private static byte[] un64(String data) { return Base64.decode(data, Base64.NO_WRAP); }
    /**
     * Returns a freshly parsed object on every call, so callers can change it freely before
     * saving. Any failure yields an empty object: a missing value, a deleted key or bad JSON.
     * Callers treat an empty object as "no registration".
     */
    synchronized JSONObject profile() {
        try {
            String stored = prefs.getString("profile", "");
            // Decrypts only when the stored ciphertext differs from the one last decoded.
            if (!stored.equals(lastEncrypted)) {
                lastDecoded = stored.isEmpty() ? "" : new String(unseal(PROFILE_KEY, un64(stored)),
                        StandardCharsets.UTF_8);
                // Updated only after the decrypt succeeds, so a failed decrypt is retried on the
                // next call instead of being cached.
                lastEncrypted = stored;
            }
            return lastDecoded.isEmpty() ? new JSONObject() : new JSONObject(lastDecoded);
        } catch (Exception ignored) { return new JSONObject(); }
    }
    /**
     * Writes with commit instead of apply, so a failed write surfaces as an IOException before the
     * caller goes on.
     */
    private void save(JSONObject profile) throws Exception {
        if (!withProfile(profile).commit()) {
            throw new IOException("Could not save the phone registration.");
        }
    }
    /**
     * Returns the editor without committing, so callers can put other keys into the same atomic
     * commit.
     */
    private SharedPreferences.Editor withProfile(JSONObject profile) throws Exception {
        return prefs.edit().putString("profile", b64(seal(PROFILE_KEY,
                profile.toString().getBytes(StandardCharsets.UTF_8))));
    }
    /**
     * PBKDF2-HMAC-SHA256 with 120,000 iterations gives a 256-bit check value. The finally block
     * clears the password copy inside the spec even when key derivation throws.
     */
    private static byte[] derive(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 120_000, 256);
        try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); }
        finally { spec.clearPassword(); }
    }
    /**
     * Replaces the stored registration with a new one and resets all state that depends on it. The
     * password is kept only as a salted PBKDF2 check value for offline sign-in.
     */
    synchronized void login(JSONObject registration, String name, String password) throws Exception {
        // getString throws JSONException when a required field is absent, so a missing field is
        // rejected just as an empty one is.
        if (registration.optBoolean("changeRequired") || registration.getString("renewal").isEmpty() ||
                registration.getString("driver").isEmpty() || registration.getString("device").isEmpty() ||
                registration.getString("token").isEmpty() || registration.getString("pushKey").isEmpty()) {
            throw new IOException("Incomplete phone registration.");
        }
        // Read before the lock is taken, and compared again inside it at the device check, to
        // detect another instance that registered in between.
        JSONObject previous = profile();
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        long now = System.currentTimeMillis();
        // If the server sends no renewalExpiresAt, the renewal is given 90 days from now. Both
        // "verified" and "issued" start at the current time.
        JSONObject next = DriverApi.json("driver", registration.getString("driver"), "name", name,
                "device", registration.getString("device"), "pushKey", registration.getString("pushKey"),
                "renewal", registration.getString("renewal"),
                "renewalExpiresAt", registration.optLong("renewalExpiresAt", now + OFFLINE_VALIDITY),
                "salt", b64(salt),
                "check", b64(derive(password, salt)), "verified", now, "issued", now);
        // Copies profileCompleted only when it is a real boolean, so a missing or non-boolean
        // value never overwrites the stored one.
        if (registration.opt("profileCompleted") instanceof Boolean)
            next.put("profileCompleted", registration.getBoolean("profileCompleted"));
        synchronized (notificationLock) {
            // Compares the profile read before locking with a fresh read under the lock. A
            // different device means the registration changed meanwhile, so this login is
            // abandoned with 409.
            if (!previous.optString("device").equals(profile().optString("device")))
                throw new DriverApi.Failure(409, "Driver changed.");
            // Also applies on a first login, where the previous driver is empty. Any cached
            // documents and rota from another driver are wiped before the new profile is stored.
            if (!registration.getString("driver").equals(previous.optString("driver")))
                wipeDocuments();
            // The old biometric ciphertext and any pending token check belong to the previous
            // renewal, so they are dropped in the same commit as the new profile.
            SharedPreferences.Editor editor = withProfile(next).remove("bio").remove("iv")
                    .remove(PUSH_CHECK);
            // Queues the previous device for retirement. It then records the new device's proof,
            // all in one commit, before any side effects run.
            String retiredDevice = rememberRetirement(editor, previous);
            prepareRetirement(editor, next);
            if (!editor.commit()) throw new IOException("Could not save the phone registration.");
            if (!retiredDevice.isEmpty()) DriverBackgroundJobs.registrationChanged(context);
            // Attendance drafts are kept when the same device re-registers and cleared when the
            // device id changes.
            if (!previous.optString("device").equals(next.optString("device")))
                AttendanceDraftStore.clear(context);
            if (!retiredDevice.isEmpty()) DriverGpsService.retire(context, retiredDevice);
            // Runs last, after the new registration is committed, and also removes the biometric
            // key belonging to the previous renewal.
            dismissNotifications();
            deleteBiometricKey();
        }
    }
    /**
     * Applies a server confirmation to the stored registration. It refreshes "verified" and the
     * server-owned fields only while the profile still belongs to the same driver and device.
     */
    synchronized void verified(String driver, String device, JSONObject registration) throws Exception {
        synchronized (notificationLock) {
            JSONObject profile = profile();
            if (!driver.equals(profile.optString("driver")) ||
                    !device.equals(profile.optString("device")))
                throw new DriverApi.Failure(409, "Driver changed.");
            // A registration answer for another driver or device, with no token, or needing a
            // change, is reported as rejected rather than as a concurrent change.
            if (!driver.equals(registration.optString("driver")) ||
                    !device.equals(registration.optString("device")) ||
                    registration.optString("token").isEmpty() ||
                    registration.optBoolean("changeRequired"))
                throw new DriverApi.RegistrationRejected(driver, device);
            long now = System.currentTimeMillis();
            profile.put("verified", now);
            // Resets "issued" when it is missing or lies in the future, for example after the
            // phone clock was moved back.
            if (profile.optLong("issued") <= 0L || profile.optLong("issued") > now)
                profile.put("issued", now);
            if (registration.opt("profileCompleted") instanceof Boolean)
                profile.put("profileCompleted", registration.getBoolean("profileCompleted"));
            if (registration.optLong("renewalExpiresAt") > 0L)
                profile.put("renewalExpiresAt", registration.getLong("renewalExpiresAt"));
            // Checked after the server's expiry is applied. If the phone clock already lies past
            // that expiry, the profile is not saved and the user is told to check the clock.
            if (!recentlyVerified(profile))
                throw new DriverApi.Failure(409,
                        "Check your phone’s date and time, then try signing in again.");
            SharedPreferences.Editor editor = withProfile(profile);
            // Refreshes the active-device proof only when it is missing or names another device.
            // This avoids re-sealing the push key on every verification.
            if (!device.equals(prefs.getString(ACTIVE_DEVICE, "")) ||
                    !prefs.contains(ACTIVE_PROOF)) prepareRetirement(editor, profile);
            if (!editor.commit())
                throw new IOException("Could not save the phone registration.");
        }
    }
    /**
     * "issued" defaults to "verified", and the expiry defaults to issued plus 90 days. For
     * example, with verified = issued = now minus 10 days and no expiry, the result is true. A
     * verified time in the future, or one older than 90 days, gives false.
     */
    static boolean recentlyVerified(JSONObject profile) {
        long now = System.currentTimeMillis();
        long verified = profile.optLong("verified", 0L);
        long issued = profile.optLong("issued", verified);
        long expires = profile.optLong("renewalExpiresAt", issued + OFFLINE_VALIDITY);
        return verified > 0 && verified <= now && issued > 0 && issued <= now &&
                now - verified < OFFLINE_VALIDITY && now < expires;
    }
    /**
     * Records the contact-completion flag only from a revision at least as new as the stored one.
     * The stored revision defaults to -1, so revision 0 is accepted the first time.
     */
    synchronized void contactCompletion(String driver, String device, boolean completed,
                                        long revision) throws Exception {
        synchronized (notificationLock) {
            JSONObject profile = profile();
            if (driver.isEmpty() || !driver.equals(profile.optString("driver")) ||
                    device.isEmpty() || !device.equals(profile.optString("device")) ||
                    !recentlyVerified(profile)) throw new DriverApi.AccessChanged();
            // For example, with stored revision 5, revision 4 is ignored. Revision 5 with the same
            // flag causes no write, and revision 5 with a different flag or revision 6 is saved.
            if (revision < profile.optLong("contactRevision", -1))
                return;
            if (profile.opt("profileCompleted") instanceof Boolean &&
                    profile.getBoolean("profileCompleted") == completed &&
                    revision == profile.optLong("contactRevision", -1)) return;
            profile.put("profileCompleted", completed).put("contactRevision", revision);
            save(profile);
        }
    }
    /**
     * Record equality compares all four components, which lets gpsRejected tell whether the grant
     * it was given is still the current one.
     */
    record GpsGrant(String driver, String device, String key, long consentedAt) {}
    /**
     * Idempotent: once consent is 1, later calls keep the original consent time.
     */
    synchronized void acceptGps(String driver, String device) throws Exception {
        synchronized (notificationLock) {
            requireBulletinOwner(driver, device);
            JSONObject profile = profile();
            if (profile.optInt("gpsConsent") == 1)
                return;
            profile.put("gpsConsent", 1).put("gpsConsentedAt", System.currentTimeMillis());
            save(profile);
        }
    }
    synchronized void storeGps(String driver, String device, JSONObject registration)
            throws Exception {
        synchronized (notificationLock) {
            requireBulletinOwner(driver, device);
            JSONObject profile = profile();
            String gpsKey = registration.optString("key");
            // Consent must already be recorded. The device id must be 36 lowercase hex or hyphen
            // characters, and the key 16 to 256 URL-safe Base64 characters.
            if (profile.optInt("gpsConsent") != 1 ||
                    !device.equals(registration.optString("device")) ||
                    !device.matches("[a-f0-9-]{36}") ||
                    !gpsKey.matches("[A-Za-z0-9_-]{16,256}"))
                throw new IOException("The location registration could not be verified.");
            profile.put("gpsKey", gpsKey);
            save(profile);
        }
    }
    /**
     * Returns null unless the profile is recently verified and has consent, a consent time, a key,
     * a device and a driver.
     */
    synchronized GpsGrant gpsGrant() {
        JSONObject profile = profile();
        if (!recentlyVerified(profile) || profile.optInt("gpsConsent") != 1 ||
                profile.optLong("gpsConsentedAt") <= 0 ||
                profile.optString("gpsKey").isEmpty() ||
                profile.optString("device").isEmpty() ||
                profile.optString("driver").isEmpty()) return null;
        return new GpsGrant(profile.optString("driver"), profile.optString("device"),
                profile.optString("gpsKey"), profile.optLong("gpsConsentedAt"));
    }
    /**
     * Removes the key only if the grant passed in still equals the current one. A rejection that
     * arrives after consent or the key changed returns false and leaves the newer state alone.
     */
    synchronized boolean gpsRejected(GpsGrant grant) throws Exception {
        synchronized (notificationLock) {
            if (!grant.equals(gpsGrant()))
                return false;
            JSONObject profile = profile();
            profile.remove("gpsKey");
            save(profile);
            return true;
        }
    }
    synchronized void gpsPermissionLost() throws Exception {
        synchronized (notificationLock) {
            JSONObject profile = profile();
            // isNull is also true when the key is absent. In that case nothing is removed, not
            // even the consent fields.
            if (profile.isNull("gpsKey"))
                return;
            profile.remove("gpsConsent");
            profile.remove("gpsConsentedAt");
            profile.remove("gpsKey");
            save(profile);
            // The device id is read after the GPS fields are removed. It is still in the profile,
            // because only the GPS fields were taken out.
            DriverGpsService.retire(context, profile.optString("device"));
        }
    }
    /**
     * Location fixes use the cache key, so wipeDocuments also makes any stored fixes unreadable.
     */
    static byte[] protectFix(byte[] plain) throws Exception {
        return seal(CACHE_KEY, plain);
    }
    static byte[] readFix(byte[] protectedFix) throws Exception {
        return unseal(CACHE_KEY, protectedFix);
    }
    /**
     * Produces the same IV-then-ciphertext layout as seal, but writes into one presized buffer.
     * getOutputSize adds the 16-byte tag, and unsealDraft can use unseal on the result.
     */
    static byte[] sealDraft(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(CACHE_KEY, false));
        byte[] iv = cipher.getIV();
        byte[] protectedData = new byte[iv.length + cipher.getOutputSize(plain.length)];
        System.arraycopy(iv, 0, protectedData, 0, iv.length);
        cipher.doFinal(plain, 0, plain.length, protectedData, iv.length);
        return protectedData;
    }
    static byte[] unsealDraft(byte[] protectedData) throws Exception {
        return unseal(CACHE_KEY, protectedData);
    }
    /**
     * Compares in constant time with MessageDigest.isEqual. A missing check or salt field makes
     * getString throw instead of returning false.
     */
    synchronized boolean offlinePassword(String driverId, String password) throws Exception {
        JSONObject profile = profile();
        return !driverId.isEmpty() && driverId.equals(profile.optString("driver")) &&
                recentlyVerified(profile) &&
                MessageDigest.isEqual(un64(profile.getString("check")), derive(password,
                        un64(profile.getString("salt"))));
    }
    /**
     * True while a biometric ciphertext of the renewal is stored. It does not check that the key
     * still works.
     */
    boolean hasBiometric() { return prefs.contains("bio"); }
    /**
     * Marks or clears a pending biometric opt-in, but only while the given renewal is still the
     * stored one.
     */
    synchronized void biometricChoice(String renewal, boolean active) throws Exception {
        synchronized (notificationLock) {
            JSONObject profile = profile();
            if (renewal.isEmpty() || !renewal.equals(profile.optString("renewal")))
                throw new DriverApi.AccessChanged();
            if (active) profile.put("biometricPending", true); else profile.remove("biometricPending");
            save(profile);
        }
    }

    /**
     * Not synchronized: the cipher it returns must be authenticated by the user before its doFinal
     * is used. For encryption, existing biometric data and the key are removed first, so key()
     * normally creates a fresh key. Decryption reads the IV saved at enrollment.
     */
    Cipher biometricCipher(boolean encrypt) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (encrypt) {
            disableBiometric();
            cipher.init(Cipher.ENCRYPT_MODE, key(BIO_KEY, true));
        } else cipher.init(Cipher.DECRYPT_MODE, key(BIO_KEY, true),
                new GCMParameterSpec(128, un64(prefs.getString("iv", ""))));
        return cipher;
    }
    /**
     * Encrypts the renewal with the authenticated cipher and takes the plain renewal out of the
     * profile. Setting biometricRequired makes later sign-ins go through unlock.
     */
    synchronized void enroll(Cipher cipher, String renewal) throws Exception {
        synchronized (notificationLock) {
            JSONObject profile = profile();
            if (renewal.isEmpty() || !renewal.equals(profile.optString("renewal")))
                throw new IOException("This phone registration changed.");
            String encrypted = b64(cipher.doFinal(renewal.getBytes(StandardCharsets.UTF_8)));
            profile.remove("renewal");
            profile.remove("biometricPending");
            profile.put("biometricRequired", true);
            // Stores the ciphertext, its IV and the profile without the plain renewal in one
            // commit, so the renewal is never left readable in both forms.
            if (!withProfile(profile).putString("bio", encrypted).putString("iv",
                    b64(cipher.getIV())).commit()) throw new IOException("Could not save biometric sign-in.");
        }
    }
    /**
     * Returns the renewal decrypted with a cipher from biometricCipher(false) that the user has
     * authenticated.
     */
    String unlock(Cipher cipher) throws Exception {
        return new String(cipher.doFinal(un64(prefs.getString("bio", ""))), StandardCharsets.UTF_8);
    }
    /**
     * Deleting the key as well as the stored ciphertext means a copy of the old ciphertext can no
     * longer be decrypted.
     */
    void disableBiometric() {
        prefs.edit().remove("bio").remove("iv").commit();
        deleteBiometricKey();
    }
    private void deleteBiometricKey() { try { store().deleteEntry(BIO_KEY); } catch(Exception ignored) {}}
    /**
     * The id must be exactly 36 characters and the file part 36 to 64 characters, both lowercase
     * hex or hyphens. The result joins type, id and file with hyphens, for example "read-" + id +
     * "-" + digest.
     */
    static String fileKey(String type, String id, String file) {
        if (!id.matches("[a-f0-9-]{36}") || !file.matches("[a-f0-9-]{36,64}")) throw new IllegalArgumentException("Invalid document identifier.");
        return type + "-" + id + "-" + file;
    }
    private File file(String name) {
        // Only letters, digits and hyphens are allowed, so a name can never contain a path
        // separator or dot and always stays inside the cache directory.
        if (!name.matches("[a-zA-Z0-9-]+")) throw new IllegalArgumentException();
        return new File(directory, name);
    }
    /**
     * The caller's driver must equal the stored driver. An empty identity is refused even when no
     * profile is stored.
     */
    private void owner(String identity) throws IOException {
        if (identity.isEmpty() || !identity.equals(profile().optString("driver")))
            throw new IOException("Driver changed.");
    }
    /**
     * AtomicFile writes to a temporary file and renames it on finishWrite. A failed seal or write
     * calls failWrite, so a half-written file never replaces the old one.
     */
    synchronized void put(String identity, String name, byte[] data) throws Exception {
        synchronized (notificationLock) {
            owner(identity);
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Document storage unavailable.");
            AtomicFile destination = new AtomicFile(file(name));
            FileOutputStream output = destination.startWrite();
            try {
                output.write(seal(CACHE_KEY, data));
                destination.finishWrite(output);
            } catch (Exception e) { destination.failWrite(output); throw e; }
        }
    }
    synchronized byte[] get(String identity, String name) throws Exception {
        synchronized (notificationLock) {
            owner(identity);
            // Throws if the file is missing, or if it was sealed under a cache key that
            // wipeDocuments has since deleted.
            return unseal(CACHE_KEY, new AtomicFile(file(name)).readFully());
        }
    }
    /**
     * Returns the cached index, or an empty object on any error, including a driver mismatch or a
     * missing index.
     */
    synchronized JSONObject cached(String identity) {
        try { return new JSONObject(new String(get(identity, "index"), StandardCharsets.UTF_8)); }
        catch (Exception ignored) { return new JSONObject(); }
    }
    /**
     * Deletes every cached file whose name is not in keep, except the index, then rewrites the
     * index. A bulletin's "-proof" file must therefore also be in keep to survive.
     */
    synchronized void sync(String identity, JSONObject index, Set<String> keep) throws Exception {
        synchronized (notificationLock) {
            owner(identity);
            File[] files = directory.listFiles();
            if (files != null) for (File entry : files)
                if (!entry.getName().equals("index") && !keep.contains(entry.getName()))
                    new AtomicFile(entry).delete();
            put(identity, "index", index.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
    /**
     * Silently does nothing when the driver differs, so a stale caller cannot delete a new
     * driver's files.
     */
    synchronized void forget(String identity, String name) {
        synchronized (notificationLock) {
            if (identity.equals(profile().optString("driver"))) new AtomicFile(file(name)).delete();
        }
    }
    synchronized boolean has(String identity, String name) {
        synchronized (notificationLock) {
            return !identity.isEmpty() && identity.equals(profile().optString("driver")) &&
                    file(name).exists();
        }
    }
    /**
     * Shared guard for bulletin and GPS operations. It requires a non-empty driver and device that
     * match the profile, and a profile that is still recently verified.
     */
    private void requireBulletinOwner(String driver, String device) throws IOException {
        JSONObject profile = profile();
        if (driver.isEmpty() || device.isEmpty() ||
                !driver.equals(profile.optString("driver")) ||
                !device.equals(profile.optString("device")) ||
                !recentlyVerified(profile))
            throw new IOException("Driver changed.");
    }
    /**
     * Accepts the key only if some "bulletin" notice in the cached index yields it. The signed
     * variant of the key is used when that notice's signedAt is non-null, otherwise the unsigned
     * one.
     */
    private void requireListedBulletin(String driver, String key) throws IOException {
        JSONArray notices = cached(driver).optJSONArray("notices");
        if (notices != null) for (int i = 0; i < notices.length(); i++) {
            JSONObject notice = notices.optJSONObject(i);
            if (notice == null || !"bulletin".equals(notice.optString("kind"))) continue;
            if (key.equals(BulletinDocument.key(notice, !notice.isNull("signedAt"))))
                return;
        }
        throw new IOException("This bulletin is no longer available.");
    }
    /// Writes an encrypted copy of a listed bulletin for the current driver and
    /// device, plus a proof file that binds the copy to them.
    synchronized void storeBulletin(String driver, String device, String key,
                                    BulletinDocument document) throws Exception {
        // Both checks run before anything is written, so a bulletin missing from the cached index
        // is never stored.
        synchronized (notificationLock) {
            requireBulletinOwner(driver, device);
            requireListedBulletin(driver, key);
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("Document storage unavailable.");
            // Uses the same IV-then-ciphertext layout as seal, but streams the document instead of
            // sealing it in one block.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(CACHE_KEY, false));
            AtomicFile destination = new AtomicFile(file(key));
            FileOutputStream output = destination.startWrite();
            try {
                output.write(cipher.getIV());
                // Encrypts in 64 KiB chunks. For example, 150 KiB is processed as 64, 64 and 22
                // KiB. update can return null while it buffers, so only non-null output is
                // written.
                for (int offset = 0; offset < document.bytes.length;) {
                    int count = Math.min(64 * 1024, document.bytes.length - offset);
                    byte[] encrypted = cipher.update(document.bytes, offset, count);
                    if (encrypted != null) output.write(encrypted);
                    offset += count;
                }
                // doFinal emits any remaining bytes plus the 16-byte tag. The stored size is
                // therefore the PDF size plus 28.
                output.write(cipher.doFinal());
                destination.finishWrite(output);
            } catch (Exception e) {
                destination.failWrite(output);
                throw e;
            }
            // The proof is written after the bulletin. If writing it fails, the bulletin has no
            // proof and cachedBulletin asks the user to open it online first.
            JSONObject proof = DriverApi.json("driver", driver, "device", device, "key", key,
                    "hash", document.hash);
            put(driver, key + "-proof", proof.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
    /**
     * Decrypts a stored bulletin only after checking ownership, that the bulletin is still listed,
     * that the proof file exists, and that the proof names this driver, device and key.
     */
    synchronized BulletinDocument cachedBulletin(String driver, String device, String key,
                                                 String expectedHash) throws Exception {
        synchronized (notificationLock) {
            requireBulletinOwner(driver, device);
            requireListedBulletin(driver, key);
            if (!has(driver, key) || !has(driver, key + "-proof"))
                throw new IOException("Open this bulletin PDF online first.");
            JSONObject proof = new JSONObject(new String(get(driver, key + "-proof"),
                    StandardCharsets.UTF_8));
            if (!driver.equals(proof.optString("driver")) ||
                    !device.equals(proof.optString("device")) ||
                    !key.equals(proof.optString("key")))
                throw new IOException("Open this bulletin PDF online first.");
            String digest = proof.optString("hash");
            try (FileInputStream input = new AtomicFile(file(key)).openRead()) {
                // For example, a stored size of 1,000,028 bytes means a 1,000,000-byte PDF. A file
                // of 28 bytes or fewer cannot hold any content.
                long protectedSize = input.getChannel().size();
                // 12-byte IV plus 16-byte GCM tag around at most 48 MiB of PDF.
                if (protectedSize <= 28 || protectedSize > BulletinDocument.MAX_BYTES + 28L)
                    throw new IOException("The saved bulletin PDF is invalid.");
                byte[] iv = new byte[12];
                // The output buffer is sized exactly from the file size, so more decrypted bytes
                // than expected would overflow it with an exception.
                byte[] plain = new byte[(int) (protectedSize - 28)];
                byte[] encrypted = new byte[64 * 1024];
                new DataInputStream(input).readFully(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key(CACHE_KEY, false),
                        new GCMParameterSpec(128, iv));
                int position = 0;
                // Each update call returns how many plaintext bytes it placed at the given
                // position, which moves the write offset forward.
                for (int read; (read = input.read(encrypted)) != -1;)
                    position += cipher.update(encrypted, 0, read, plain, position);
                // doFinal checks the tag. The total written must equal the expected length, or the
                // file is treated as incomplete.
                if (position + cipher.doFinal(plain, position) != plain.length)
                    throw new IOException("The saved bulletin PDF is incomplete.");
                // Both the digest recorded in the proof and the hash the caller expects are handed
                // to BulletinDocument.checked.
                return BulletinDocument.checked(plain, digest, expectedHash);
            }
        }
    }
    /// Records a signature receipt in the cached bulletin index and removes the
    /// cached unsigned copy and its proof.
    synchronized void cacheSignedReceipt(String driver, String device, String id,
                                         String digest, JSONObject receipt) throws Exception {
        // Only the first notice matching both id and digest is updated. Missing receipt fields
        // throw before the index is rewritten. With no notices array, nothing happens.
        synchronized (notificationLock) {
            requireBulletinOwner(driver, device);
            JSONObject index = cached(driver);
            JSONArray notices = index.optJSONArray("notices");
            if (notices == null) return;
            for (int i = 0; i < notices.length(); i++) {
                JSONObject notice = notices.getJSONObject(i);
                if (!id.equals(notice.optString("id")) ||
                        !digest.equals(notice.optString("digest"))) continue;
                notice.put("signedAt", receipt.get("at"))
                        .put("signedSha256", receipt.get("signedSha256"))
                        .put("signedDeclaration", receipt.get("signedDeclaration"));
                put(driver, "index", index.toString().getBytes(StandardCharsets.UTF_8));
                // The unsigned copy and its proof are removed after the signed receipt is stored
                // in the index.
                forgetBulletin(driver, device, BulletinDocument.key(notice, false));
                return;
            }
        }
    }
    /**
     * Keeps one read record per key, holding the earliest opening. For example, a stored 10:00
     * opening is replaced by a 09:00 one but kept over an 11:00 or 10:00 one. Instant.parse throws
     * on a timestamp it cannot read.
     */
    synchronized void bulletinOpened(String driver, String device,
                                     BulletinOpen open) throws Exception {
        synchronized (notificationLock) {
            requireBulletinOwner(driver, device);
            JSONObject profile = profile();
            JSONObject reads = profile.optJSONObject("bulletinReads");
            if (reads == null) {
                reads = new JSONObject();
                profile.put("bulletinReads", reads);
            }
            String key = open.key();
            JSONObject existing = reads.optJSONObject(key);
            if (existing != null && !(Instant.parse(open.openedAt())
                    .isBefore(Instant.parse(existing.getString("openedAt")))))
                return;
            // The new body has no "settled" flag, so an earlier opening that replaces a settled
            // one becomes pending again.
            reads.put(key, open.body().put("id", open.id()).put("signed", open.signed()));
            save(profile);
        }
    }
    /**
     * Returns unsettled reads that still match the caller's current listings. Reads that no longer
     * match are removed from the profile.
     */
    synchronized List<BulletinOpen> pendingBulletinReads(String driver, String device,
                                          Map<String, BulletinListing> current,
                                          BooleanSupplier stillActive) throws Exception {
        synchronized (notificationLock) {
            // stillActive is checked before and after the scan. If it turns false, nothing is
            // saved and an empty list is returned.
            if (!stillActive.getAsBoolean()) return Collections.emptyList();
            requireBulletinOwner(driver, device);
            JSONObject profile = profile();
            JSONObject reads = profile.optJSONObject("bulletinReads");
            List<BulletinOpen> pending = new ArrayList<>();
            if (reads == null || reads.length() == 0) return pending;
            boolean changed = false;
            for (Iterator<String> keys = reads.keys(); keys.hasNext();) {
                JSONObject body = reads.getJSONObject(keys.next());
                BulletinOpen open = BulletinOpen.from(body);
                BulletinListing listing = current.get(open.id());
                // A read is dropped when its listing is gone or changed, or when the server's
                // readAt is not after the local opening. For example, a server read at 08:00
                // covers a 09:00 opening, but not a 07:00 one.
                if (!open.matches(listing) || open.coveredBy(listing)) {
                    keys.remove();
                    changed = true;
                } else if (!body.optBoolean("settled")) pending.add(open);
            }
            if (!stillActive.getAsBoolean()) return Collections.emptyList();
            if (changed) save(profile);
            return pending;
        }
    }
    /**
     * Marks a read as settled only if the stored body still equals the one passed in. An opening
     * that replaced it is never settled by an older result.
     */
    synchronized void settleBulletinRead(String driver, String device,
                                         BulletinOpen open) throws Exception {
        synchronized (notificationLock) {
            requireBulletinOwner(driver, device);
            JSONObject profile = profile();
            JSONObject reads = profile.optJSONObject("bulletinReads");
            JSONObject body = reads == null ? null : reads.optJSONObject(open.key());
            if (body == null || !open.equals(BulletinOpen.from(body)) ||
                    body.optBoolean("settled"))
                return;
            body.put("settled", true);
            save(profile);
        }
    }
    /**
     * Does nothing when the profile now belongs to another driver or device.
     */
    synchronized void forgetBulletin(String driver, String device, String key) {
        synchronized (notificationLock) {
            JSONObject profile = profile();
            if (!driver.equals(profile.optString("driver")) ||
                    !device.equals(profile.optString("device"))) return;
            forget(driver, key);
            forget(driver, key + "-proof");
        }
    }
    /**
     * Deleting the cache key makes anything still sealed with it unreadable, including fixes and
     * drafts stored elsewhere. The next seal then creates a new key.
     */
    private void wipeDocuments() {
        AttendanceDraftStore.clear(context);
        context.getSharedPreferences("driver_rota", Context.MODE_PRIVATE)
                .edit().clear().commit();
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) new AtomicFile(file).delete();
        // The wipe is best-effort: a failed key deletion is ignored.
        try { store().deleteEntry(CACHE_KEY); } catch (Exception ignored) {}
    }
    /**
     * Stores a rota entry sealed in a frame with driver, device and a sequence number. Day keys
     * are merged with the saved day, and month keys date by date.
     */
    synchronized void saveRota(String driver, String device, String key, JSONObject rota)
            throws Exception {
        synchronized (notificationLock) {
            JSONObject profile = profile();
            if (!driver.equals(profile.optString("driver")) || !device.equals(profile.optString("device"))) return;
            JSONObject existing = savedRota(driver, key);
            JSONObject stored = rota;
            if (key.startsWith("day:"))
                stored = AttendanceDay.preserveReceipt(rota, existing);
            else if (key.startsWith("month:") && existing != null) {
                JSONArray days = rota.optJSONArray("attendanceDays");
                JSONArray retained = existing.optJSONArray("attendanceDays");
                if (days != null && retained != null) {
                    // Previous days are indexed by date. If two entries share a date, the later
                    // one wins.
                    Map<String, JSONObject> previous = new HashMap<>();
                    for (int i = 0; i < retained.length(); i++) {
                        JSONObject day = retained.getJSONObject(i);
                        previous.put(day.optString("date"), day);
                    }
                    JSONArray combined = new JSONArray();
                    boolean changed = false;
                    for (int i = 0; i < days.length(); i++) {
                        JSONObject day = days.getJSONObject(i);
                        JSONObject value = AttendanceDay.preserveReceipt(
                                day, previous.get(day.optString("date")));
                        combined.put(value);
                        // Uses a reference comparison: a day counts as changed only when
                        // preserveReceipt returned an object other than the incoming one.
                        changed |= value != day;
                    }
                    if (changed) {
                        // Copies the rota through its JSON text, so the caller's object is not
                        // changed when merged days are put in.
                        stored = new JSONObject(rota.toString());
                        stored.put("attendanceDays", combined);
                    }
                }
            }
            SharedPreferences preferences =
                    context.getSharedPreferences("driver_rota", Context.MODE_PRIVATE);
            // A counter shared by every rota key. For example, with lastSave at 4 the new frame
            // gets order 5. offlineDay uses these orders to tell whether a day or month frame was
            // saved later.
            long order = preferences.getLong("lastSave", 0) + 1;
            JSONObject frame = DriverApi.json("driver", driver, "device", device,
                    "data", stored, "order", order);
            preferences.edit().putLong("lastSave", order).putString(key, b64(seal(CACHE_KEY,
                    frame.toString().getBytes(StandardCharsets.UTF_8)))).commit();
        }
    }
    synchronized JSONObject savedRota(String driver, String key) {
        JSONObject frame = savedRotaFrame(driver, key);
        return frame == null ? null : frame.optJSONObject("data");
    }
    /**
     * Chooses between the caller's fallback day and the saved day record, keeping the receipt from
     * the record not chosen. The fallback is returned unchanged when no matching saved day exists.
     */
    synchronized JSONObject offlineDay(String driver, JSONObject fallback) {
        synchronized (notificationLock) {
            String date = fallback.optString("date");
            // Only the length is checked. The first seven characters then form the month key.
            if (date.length() != 10)
                return fallback;
            JSONObject dayFrame = savedRotaFrame(driver, "day:" + date);
            JSONObject dayRecord = dayFrame == null ? null : dayFrame.optJSONObject("data");
            if (dayRecord == null || !date.equals(dayRecord.optString("date")))
                return fallback;
            JSONObject monthFrame = savedRotaFrame(driver, "month:" + date.substring(0, 7));
            // For example, with day order 3 and month order 7, the month data is newer, so the
            // fallback is chosen, provided it carries rotaVerified.
            boolean monthNewer = fallback.has("rotaVerified") && monthFrame != null &&
                    monthFrame.optLong("order") > dayFrame.optLong("order");
            // When neither frame carries an order, optLong gives 0, and the higher revision
            // decides instead.
            boolean legacy = dayFrame.optLong("order") == 0 &&
                    (monthFrame == null || monthFrame.optLong("order") == 0) &&
                    fallback.optInt("revision") > dayRecord.optInt("revision");
            JSONObject result = monthNewer || legacy ? fallback : dayRecord;
            try {
                // A JSON failure while merging returns the chosen record without the other one's
                // receipt.
                return AttendanceDay.preserveReceipt(result, result == dayRecord ? fallback : dayRecord);
            } catch (JSONException ignored) {
                return result;
            }
        }
    }
    /**
     * Returns null unless the profile's driver matches and is recently verified, and the frame
     * names that driver and the profile's device. A failure to decrypt or parse also gives null.
     */
    private JSONObject savedRotaFrame(String driver, String key) {
        synchronized (notificationLock) {
            try {
                JSONObject profile = profile();
                if (!driver.equals(profile.optString("driver")) ||
                        !recentlyVerified(profile)) return null;
                String stored = context.getSharedPreferences("driver_rota", Context.MODE_PRIVATE)
                        .getString(key, "");
                if (stored.isEmpty()) return null;
                JSONObject frame = new JSONObject(new String(unseal(CACHE_KEY,
                        un64(stored)), StandardCharsets.UTF_8));
                if (!driver.equals(frame.optString("driver"))) return null;
                boolean sameDevice = profile.optString("device")
                        .equals(frame.optString("device"));
                return sameDevice ? frame : null;
            } catch (Exception ignored) { return null; }
        }
    }
    /**
     * Gives each day one stable request id. A second call for the same day returns the stored
     * request, even when its revision differs.
     */
    synchronized JSONObject attendanceRequest(String driver, String device, String day,
                                              int revision) throws Exception {
        synchronized (notificationLock) {
        JSONObject profile = profile();
        if (!driver.equals(profile.optString("driver")) ||
                !device.equals(profile.optString("device")))
            throw new DriverApi.Failure(409, "Driver changed.");
        JSONObject requests = profile.optJSONObject("attendanceRequests");
        if (requests == null) {
            requests = new JSONObject();
            profile.put("attendanceRequests", requests);
        }
        JSONObject existing = requests.optJSONObject(day);
        if (existing != null) return existing;
        JSONObject request = DriverApi.json("id", UUID.randomUUID().toString(),
                "revision", revision);
        requests.put(day, request);
        save(profile);
        return request;
        }
    }
    /**
     * Removes the day's request only when the received id matches it, so a reply to an older
     * request leaves a newer one in place.
     */
    synchronized void attendanceReceived(String driver, String device, String day,
                                         String id) throws Exception {
        synchronized (notificationLock) {
        JSONObject profile = profile();
        JSONObject requests = profile.optJSONObject("attendanceRequests");
        if (driver.equals(profile.optString("driver")) &&
                device.equals(profile.optString("device")) && requests != null &&
                requests.optJSONObject(day) != null &&
                id.equals(requests.optJSONObject(day).optString("id"))) {
            requests.remove(day);
            save(profile);
        }
        }
    }
    /**
     * Erases the registration without queueing a retirement, but only when it still belongs to the
     * given driver and device.
     */
    synchronized boolean rejectSession(String driver, String device) {
        synchronized (notificationLock) {
            JSONObject profile = profile();
            if (!driver.equals(profile.optString("driver")) ||
                    !device.equals(profile.optString("device"))) return false;
            eraseRegistration(false);
            return true;
        }
    }
    private void dismissNotifications() {
        context.getSystemService(NotificationManager.class).cancelAll();
        // apply writes the cleared notification preferences asynchronously.
        context.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().clear().apply();
    }

    synchronized void clear() {
        synchronized (notificationLock) {
            eraseRegistration(true);
        }
    }
    /**
     * When the profile holds no device, the active-device entry is used instead.
     * registrationMayRemain decides whether the old device is queued for retirement and background
     * jobs are told.
     */
    private void eraseRegistration(boolean registrationMayRemain) {
        JSONObject profile = profile();
        String device = profile.optString("device",
                prefs.getString(ACTIVE_DEVICE, ""));
        SharedPreferences.Editor editor = prefs.edit().remove("profile").remove("bio").remove("iv")
                .remove(ACTIVE_DEVICE).remove(ACTIVE_PROOF).remove(PUSH_CHECK);
        if (registrationMayRemain) try { rememberRetirement(editor, profile); } catch (Exception ignored) {}
        // If the commit fails, the profile key is deleted instead, so the leftover ciphertext can
        // no longer be decrypted and profile() returns an empty object.
        if (!editor.commit()) try { store().deleteEntry(PROFILE_KEY); } catch (Exception ignored) {}
        if (registrationMayRemain && !device.isEmpty())
            DriverBackgroundJobs.registrationChanged(context);
        deleteBiometricKey();
        // Resets the memo, so an identical ciphertext written later is decrypted again rather than
        // served from memory.
        lastEncrypted = "";
        lastDecoded = "";
        DriverGpsService.retire(context, device);
        wipeDocuments();
        dismissNotifications();
    }
    private SharedPreferences retirements() {
        return context.getSharedPreferences("driver_retirements", Context.MODE_PRIVATE);
    }
    /**
     * Records the device and its sealed push key as the active proof. With no push key, nothing is
     * recorded. A missing device makes getString throw.
     */
    private void prepareRetirement(SharedPreferences.Editor editor, JSONObject profile) throws Exception {
        String pushKey = profile.optString("pushKey");
        if (pushKey.isEmpty()) return;
        editor.putString(ACTIVE_DEVICE, profile.getString("device"))
                .putString(ACTIVE_PROOF, b64(seal(PROFILE_KEY,
                        pushKey.getBytes(StandardCharsets.UTF_8))));
    }
    /**
     * Queues the profile's device under the retirement prefix. If it is the active device, the
     * stored proof is reused. Otherwise its push key is sealed afresh, and with no push key
     * nothing is queued. The device id is still returned in that case.
     */
    private String rememberRetirement(SharedPreferences.Editor editor, JSONObject profile) throws Exception {
        String activeDevice = prefs.getString(ACTIVE_DEVICE, "");
        String device = profile.optString("device", activeDevice);
        if (device.isEmpty()) return "";
        if (device.equals(activeDevice) && prefs.contains(ACTIVE_PROOF)) {
            editor.putString(RETIRE + device, prefs.getString(ACTIVE_PROOF, ""));
            return device;
        }
        String pushKey = profile.optString("pushKey");
        if (!pushKey.isEmpty())
            editor.putString(RETIRE + device, b64(seal(PROFILE_KEY,
                    pushKey.getBytes(StandardCharsets.UTF_8))));
        return device;
    }
    /**
     * Looks for prefixed entries in the main preferences and any entry in the separate retirement
     * file.
     */
    boolean hasRetirements() {
        for (String key : prefs.getAll().keySet())
            if (key.startsWith(RETIRE)) return true;
        return !retirements().getAll().isEmpty();
    }
    /** Returns whether every queued retirement has been removed. */
    boolean flushRetirements() {
        // The non-short-circuit & drains both stores even when the first one is left incomplete.
        return flushRetirements(prefs, RETIRE) & flushRetirements(retirements(), "");
    }
    /**
     * An empty prefix matches every key, which is how the separate retirement file is drained.
     */
    private boolean flushRetirements(SharedPreferences drainedPrefs, String prefix) {
        boolean complete = true;
        for (var entry : drainedPrefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith(prefix)) continue;
            try {
                String device = entry.getKey().substring(prefix.length());
                String pushKey = new String(unseal(PROFILE_KEY, un64((String) entry.getValue())),
                        StandardCharsets.UTF_8);
                JSONObject result = api.call("retire", null, DriverApi.json("device", device,
                        "key", pushKey));
                // Remove the entry only once the server has accepted the retirement.
                if (Boolean.TRUE.equals(result.opt("ok")) &&
                        drainedPrefs.edit().remove(entry.getKey()).commit()) continue;
            } catch (DriverApi.Failure failure) {
                // A 401 answer also removes the entry. Any other failure keeps it for a later pass
                // and marks the result incomplete.
                if (failure.status == 401 && drainedPrefs.edit()
                        .remove(entry.getKey()).commit()) continue;
            } catch (Exception ignored) {}
            complete = false;
        }
        return complete;
    }
    /** Returns the pending notification token check, or an empty string. */
    String pendingTokenCheck() {
        return prefs.getString(PUSH_CHECK, "");
    }
    /** Records a new token check id while a phone registration is stored. */
    synchronized String markTokenCheck() throws IOException {
        synchronized (notificationLock) {
            // Without a stored registration, no check is recorded and an empty id is returned.
            if (!prefs.contains("profile")) return "";
            String check = UUID.randomUUID().toString();
            if (!prefs.edit().putString(PUSH_CHECK, check).commit())
                throw new IOException("Could not save the notification retry.");
            return check;  // Return the committed value without another prefs read.
        }
    }
    /** Queues the push preference when the given check still matches the pending one. */
    synchronized void applyTokenCheck(String requested, boolean enabled, String acceptedToken)
            throws Exception {
        synchronized (notificationLock) {
            // An empty id, or one that is no longer the pending check, is ignored.
            if (requested.isEmpty() || !requested.equals(pendingTokenCheck())) return;
            JSONObject profile = profile();
            if (profile.optString("device").isEmpty() ||
                    profile.optString("pushKey").isEmpty())
                throw new IOException("The phone registration is unavailable.");
            // The check is cleared only after the push work is queued. If queuing throws, the same
            // check can be applied again.
            queuePush(profile.getString("driver"), profile.getString("device"),
                    enabled, acceptedToken);
            if (!prefs.edit().remove(PUSH_CHECK).commit())
                throw new IOException("Could not save the notification preference.");
        }
    }
    /** Atomically captures a notification toggle and the token it relates to. */
    synchronized boolean queuePush(String driver, String device, boolean enabled,
                                   String acceptedToken) throws Exception {
        // Returns true when matching work is already queued or new work is queued. It returns
        // false when the registration does not match, or the wanted state is already synced.
        synchronized (notificationLock) {
            JSONObject profile = profile();
            // An empty profile while ciphertext is stored means decryption failed. This is
            // reported as an error instead of being treated as "not registered".
            if (profile.length() == 0 && prefs.contains("profile"))
                throw new IOException("The phone registration is unavailable.");
            if (device.isEmpty() || !device.equals(profile.optString("device")) ||
                    !driver.equals(profile.optString("driver")) ||
                    profile.optString("pushKey").isEmpty()) return false;
            String token = enabled ? acceptedToken : "";
            JSONObject pending = profile.optJSONObject("pushWork");
            // A null token matches any stored token. For example, queued work (enabled, "A") and a
            // request (enabled, "A") return true without writing.
            if (pending != null && pending.optBoolean("enabled") == enabled &&
                    (token == null || token.equals(pending.optString("token"))))
                return true;
            if (pending == null && profile.has("pushEnabled") &&
                    profile.optBoolean("pushEnabled") == enabled &&
                    (token == null || token.equals(profile.optString("pushSynced")))) return false;
            // Each piece of work gets a new id, so settlePush from a worker that read older work
            // no longer matches.
            profile.put("pushWork", DriverApi.json("id", UUID.randomUUID().toString(),
                    "enabled", enabled, "token", token));
            save(profile);
            return true;
        }
    }
    /**
     * A snapshot of the queued work, or null when nothing is queued or the registration lacks a
     * device or push key.
     */
    synchronized PushWork pushWork() {
        synchronized (notificationLock) {
            JSONObject profile = profile();
            JSONObject pending = profile.optJSONObject("pushWork");
            if (pending == null || profile.optString("device").isEmpty() ||
                    profile.optString("pushKey").isEmpty()) return null;
            return new PushWork(profile.optString("driver"), profile.optString("device"),
                    profile.optString("pushKey"), pending.optString("id"),
                    pending.optBoolean("enabled"), pending.optString("token"));
        }
    }

    record BulletinOpen(String id, String digest, String documentSha256, String openedAt,
                        boolean signed) {
        /**
         * Built with fileKey, so an id or digest outside its allowed pattern throws
         * IllegalArgumentException.
         */
        String key() { return fileKey("read", id, digest); }
        JSONObject body() throws JSONException {
            return DriverApi.json("digest", digest, "documentSha256", documentSha256, "openedAt", openedAt);
        }
        boolean coveredBy(BulletinListing listing) {
            // An empty or unparsable readAt never covers the opening.
            if (listing.readAt().isEmpty()) return false;
            try { return !Instant.parse(listing.readAt()).isAfter(Instant.parse(openedAt)); }
            catch (DateTimeParseException ignored) { return false; }
        }
        /**
         * A signed opening needs a signed listing. An empty expected hash accepts any document
         * hash, and hashes are compared ignoring case.
         */
        boolean matches(BulletinListing listing) {
            if (listing == null || !digest.equals(listing.digest()) ||
                    (signed && !listing.signed())) return false;
            String expected = signed ? listing.signedHash() : listing.unsignedHash();
            return expected.isEmpty() || documentSha256.equalsIgnoreCase(expected);
        }
        /**
         * signed defaults to false when absent. The other fields are required and throw if
         * missing.
         */
        static BulletinOpen from(JSONObject body) throws JSONException {
            return new BulletinOpen(body.getString("id"), body.getString("digest"),
                    body.getString("documentSha256"), body.getString("openedAt"),
                    body.optBoolean("signed"));
        }
    }
    record BulletinListing(String digest, String unsignedHash, String signedHash, boolean signed,
                           String readAt) {
        /**
         * A null or absent readAt becomes an empty string, which coveredBy treats as not read.
         */
        static BulletinListing from(JSONObject notice) {
            return new BulletinListing(notice.optString("digest"),
                    BulletinDocument.advertised(notice, false),
                    BulletinDocument.advertised(notice, true),
                    !notice.isNull("signedAt"),
                    notice.isNull("readAt") ? "" : notice.optString("readAt"));
        }
    }

    /**
     * revision carries the id of the pushWork entry this snapshot came from.
     */
    record PushWork(String driver, String device, String key, String revision, boolean enabled,
                    String token) {}

    /**
     * Clears the work only if it is still the current one. A null applied drops the work without
     * recording a synced state.
     */
    synchronized void settlePush(PushWork work, String applied) throws Exception {
        synchronized (notificationLock) {
            if (!work.equals(pushWork())) return;
            JSONObject profile = profile();
            profile.remove("pushWork");
            if (applied != null)
                profile.put("pushEnabled", work.enabled()).put("pushSynced", applied);
            save(profile);
        }
    }
}
