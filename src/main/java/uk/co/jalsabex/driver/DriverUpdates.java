/*
 * Keeps the server's required-update policy in private SharedPreferences and fetches, checks and
 * caches the APK it names. check calls the update endpoint, and remember stores the parsed Release
 * unless its version code is below the stored minimum. saved reads the release back, and required
 * compares the minimum with this build's VERSION_CODE. prepare reuses or downloads the file,
 * checks its size and SHA-256 while streaming, then matches package, version and signers against
 * the installed app before the file is moved into the verified folder.
 */
package uk.co.jalsabex.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** Server-approved update policy: the server names and hashes an APK; its identity and signers are checked on the phone. */
final class DriverUpdates {
	/**
	 * Action the update page registers for in order to redraw and recheck.
	 */
	static final String ACTION = "uk.co.jalsabex.driver.UPDATE_POLICY";
	private static final String MIME = "application/vnd.android.package-archive";
	private static final String ORIGIN = BuildConfig.DRIVER_ORIGIN, STORE = "approved_driver_updates";
	/**
	 * Upper size limit of 256 MiB, i.e. 268,435,456 bytes.
	 */
	private static final long MAX_BYTES = 256L * 1024L * 1024L;

	record Release(int code, String name, String sha, long bytes, String path) {
		/**
		 * A requiredVersionCode of 0 yields null, meaning no update required; otherwise every
		 * field must be a JSON integer or string of the right form, or IOException. Example: code
		 * 42 with hash h requires path "/downloads/driver-app/42/h.apk" exactly.
		 */
		static Release parse(JSONObject value) throws Exception {
			final Object codeValue = value.get("requiredVersionCode");
			if (!(codeValue instanceof Integer) && !(codeValue instanceof Long)) throw new IOException("Unrecognised update version.");
			final long code = ((Number) codeValue).longValue();
			if (code == 0) return null;
			final Object bytesValue = value.opt("bytes");
			final String name = value.optString("versionName", ""), sha = value.optString("sha256", ""), path = value.optString("downloadPath", "");
			// Code 1 to 2,100,000,000 fits an int; the name starts with a letter or digit, up to
			// 64 chars; the hash is 64 lowercase hex; bytes run from 1 to MAX_BYTES.
			if (code < 1 || code > 2_100_000_000L || !(value.opt("versionName") instanceof String)
				|| !name.matches("[\\p{L}\\p{N}][\\p{L}\\p{N} .+_-]{0,63}")
				|| !sha.matches("[a-f0-9]{64}") || !(bytesValue instanceof Integer || bytesValue instanceof Long)
				|| ((Number) bytesValue).longValue() < 1 || ((Number) bytesValue).longValue() > MAX_BYTES
				|| !path.equals("/downloads/driver-app/" + code + "/" + sha + ".apk"))
				throw new IOException("FleetPortal did not return a valid approved update.");
			return new Release((int) code, name, sha, ((Number) bytesValue).longValue(), path);
		}
	}

	private static SharedPreferences store(Context context) {
		return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
	}

	static boolean required(Context context) {
		// Required only when the stored minimum exceeds VERSION_CODE, the value also sent in the
		// X-Driver-App-Version header.
		return store(context).getInt("minimum", 0) > BuildConfig.VERSION_CODE;
	}

	/**
	 * Becomes true after the first check whose reply was stored.
	 */
	static boolean checkedBefore(Context context) {
		return store(context).getBoolean("checked", false);
	}

	/**
	 * Returns null when the stored release is absent, fails to parse, or its code differs from the
	 * stored minimum.
	 */
	static Release saved(Context context) {
		final SharedPreferences values = store(context);
		try {
			final Release release = Release.parse(new JSONObject(values.getString("release", "")));
			return release != null && release.code() == values.getInt("minimum", 0) ? release : null;
		} catch (Exception ignored) { return null; }
	}

	/**
	 * Synchronized so reading and writing minimum and release happen as one step. A lower code is
	 * ignored, the same code with different fields throws, and a higher code replaces; commit
	 * reports failure synchronously.
	 */
	static synchronized void remember(Context context, JSONObject policy) throws Exception {
		final Release release = Release.parse(policy);
		if (release == null) return;
		final SharedPreferences values = store(context);
		final int current = values.getInt("minimum", 0);
		if (release.code() < current) return;
		final Release existing = saved(context);
		if (release.code() == current && existing != null) {
			if (!release.equals(existing)) throw new IOException("The approved update has changed identity.");
			return;
		}
		if (!values.edit().putInt("minimum", release.code()).putString("release", policy.toString()).commit())
			throw new IOException("The required update could not be saved on this phone.");
	}

	/**
	 * Clears stale cache files first, allows 4.5 s for the read, and passes a limit of 8,192 to
	 * DriverApi.read; a non-200 status throws.
	 */
	static void check(Context context, String origin) throws Exception {
		cleanupInstalled(context);
		final HttpURLConnection connection = connection(origin, "/api/driver-app/update", "application/json", 4_500);
		try {
			if (connection.getResponseCode() != 200) throw new IOException("Could not check for updates.");
			try (InputStream input = connection.getInputStream()) {
				remember(context, new JSONObject(new String(DriverApi.read(input, 8_192), StandardCharsets.UTF_8)));
				// The first successful check sets the checked flag once.
				if (!checkedBefore(context) && !store(context).edit().putBoolean("checked", true).commit())
					throw new IOException("The version check could not be saved on this phone.");
			}
		} finally { connection.disconnect(); }
	}

	private static void cleanupInstalled(Context context) {
		final File directory = new File(context.getCacheDir(), "driver-update");
		if (!directory.isDirectory()) return;
		final File[] staging = directory.listFiles((folder, name) -> name.startsWith("staging-") && name.endsWith(".apk"));
		// Staging files newer than 24 hours (86,400,000 ms) are kept because a download may still
		// be writing them. Verified files whose code is VERSION_CODE or less are deleted.
		final long cutoff = System.currentTimeMillis() - 86_400_000L;
		if (staging != null) for (File old : staging) if (old.lastModified() < cutoff) old.delete();
		final File[] verified = new File(directory, "verified").listFiles();
		if (verified == null) return;
		for (File old : verified) {
			final String name = old.getName();
			// Names not shaped like "<code>-<hash>.apk" are left alone; up to ten digits always
			// fits a long.
			if (!name.matches("[1-9][0-9]{0,9}-[a-f0-9]{64}\\.apk")) continue;
			if (Long.parseLong(name.substring(0, name.indexOf('-'))) <= BuildConfig.VERSION_CODE) old.delete();
		}
	}

	/**
	 * Accepts only the configured origin, follows no redirects, skips caches and asks for identity
	 * encoding; connect timeout is capped, e.g. 30,000 gives 9,000 connect and 30,000 read.
	 */
	private static HttpURLConnection connection(String origin, String path, String accept, int timeout) throws Exception {
		if (!ORIGIN.equals(origin)) throw new IOException("Unknown update server.");
		final HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setUseCaches(false);
		connection.setConnectTimeout(Math.min(timeout, 9_000)); connection.setReadTimeout(timeout);
		connection.setRequestProperty("Accept", accept);
		connection.setRequestProperty("Accept-Encoding", "identity");
		connection.setRequestProperty("Cache-Control", "no-cache");
		connection.setRequestProperty("X-Driver-App-Version", Integer.toString(BuildConfig.VERSION_CODE));
		return connection;
	}

	/**
	 * Hashes the stream as it reads, aborting once the total passes the expected size or the
	 * thread is interrupted; a null output only checks a cached file. It then needs exact length
	 * and digest, and syncs the written file to disk.
	 */
	private static void transfer(InputStream input, FileOutputStream output, Release expected) throws Exception {
		final MessageDigest digest = MessageDigest.getInstance("SHA-256");
		final byte[] buffer = new byte[32_768];
		long total = 0; int read;
		while ((read = input.read(buffer)) != -1) {
			if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
			if ((total += read) > expected.bytes()) throw new IOException("The update size could not be verified.");
			digest.update(buffer, 0, read);
			if (output != null) output.write(buffer, 0, read);
		}
		if (total != expected.bytes() || !DriverApi.hex(digest.digest()).equals(expected.sha()))
			throw new IOException("The downloaded update did not match the approved file.");
		if (output != null) output.getFD().sync();
	}

	/**
	 * Requires a non-empty signer array with no nulls; a set makes the comparison ignore order.
	 */
	private static Set<Signature> signers(PackageInfo info) throws IOException {
		final Signature[] signers = info == null || info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
		if (signers == null || signers.length == 0 || Arrays.asList(signers).contains(null))
			throw new IOException("The update signing certificate could not be verified.");
		return new HashSet<>(Arrays.asList(signers));
	}

	/**
	 * Package names must both equal the fixed name, archive code must equal the release code and
	 * exceed the installed one, versionName must match, and signer sets must be equal.
	 */
	static void verifyIdentity(PackageInfo installed, PackageInfo archive, Release expected) throws IOException {
		if (installed == null || archive == null || !"uk.co.jalsabex.driver".equals(installed.packageName)
			|| !installed.packageName.equals(archive.packageName) || archive.getLongVersionCode() != expected.code()
			|| archive.getLongVersionCode() <= installed.getLongVersionCode() || !expected.name().equals(archive.versionName)
			|| !signers(installed).equals(signers(archive)))
			throw new IOException("The approved Example Fleet app identity and version could not be verified.");
	}

	static void verifyArchive(Context context, File apk, Release expected) throws Exception {
		final PackageManager packages = context.getPackageManager();
		verifyIdentity(packages.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES), packages.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES), expected);
	}

	/**
	 * Requires the release to still be saved and required. A cached file named code-hash is
	 * rehashed and rechecked, and deleted on failure unless interrupted. Otherwise the file
	 * downloads to a staging file, is checked, the saved release is confirmed unchanged, and the
	 * file is moved into place.
	 */
	static File prepare(Context context, String origin, Release expected) throws Exception {
		if (expected == null || !expected.equals(saved(context)) || !required(context)) throw new IOException("Check the current approved update and try again.");
		final File directory = new File(context.getCacheDir(), "driver-update"), folder = new File(directory, "verified");
		if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Update storage is unavailable.");
		final File target = new File(folder, expected.code() + "-" + expected.sha() + ".apk");
		if (target.isFile()) try (InputStream input = new FileInputStream(target)) { transfer(input, null, expected); verifyArchive(context, target, expected); return target; }
			catch (Exception e) { if (Thread.currentThread().isInterrupted()) throw e; Files.deleteIfExists(target.toPath()); }
		final File temporary = File.createTempFile("staging-", ".apk", directory);
		try {
			final HttpURLConnection connection = connection(origin, expected.path(), MIME, 30_000);
			try {
				// Content-Length is -1 when unknown, and then only transfer checks the size.
				if (connection.getResponseCode() != 200 || (connection.getContentLengthLong() >= 0 && connection.getContentLengthLong() != expected.bytes()))
					throw new IOException("The approved update is unavailable. Check your connection and try again.");
				try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temporary)) { transfer(input, output, expected); }
			} finally { connection.disconnect(); }
			verifyArchive(context, temporary, expected);
			if (!expected.equals(saved(context))) throw new IOException("A newer update is now available.");
			// Both paths sit under the cache's driver-update folder, so the atomic move stays on
			// one file system; the finally delete is then a no-op.
			Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} finally { Files.deleteIfExists(temporary.toPath()); }
		return target;
	}
}
