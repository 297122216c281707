package f.service

import android.app.Application
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.os.Build
import androidx.core.content.ContextCompat
import app.service.core.database.Profile
import app.service.core.util.ProfileCache
import app.service.core.util.ProtectedApplication
import base.proxy.core.preference.AppPrefs
import com.github.shadowsocks.bg.ProxyService
import com.github.shadowsocks.bg.TransproxyService
import com.github.shadowsocks.bg.VpnService
import com.github.shadowsocks.database.PrivateDatabase
import java.io.IOException
import java.sql.SQLException

object AppHelper {
	private var currentApp: Application? = null

	/**
	 * Must be assigned before any lazy property here is read. Assigning another application (Robolectric makes one
	 * for each test) makes applicationLazy afresh.
	 */
	var app: Application
		get() = currentApp ?: throw UninitializedPropertyAccessException("AppHelper.app has not been assigned")
		internal set(app) {
			currentApp = app
			applicationLazy = lazy { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) app else ProtectedApplication(app) }
		}
	val applicationInstance
		get() = applicationLazy.value
	val packageInfo get() = packageInfoLazy.value

	/**
	 * Below API 24 the plain application is used. From 24 it is wrapped in ProtectedApplication.
	 */
	lateinit var applicationLazy: Lazy<Context>
		private set

	private val packageInfoLazy = lazy {
		// API 28 added GET_SIGNING_CERTIFICATES in place of the deprecated GET_SIGNATURES.
		app.packageManager.getPackageInfo(
			app.packageName,
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
			else PackageManager.GET_SIGNATURES
		)!!
	}
	var pendingIntentFactory: ((Context) -> PendingIntent)? = null

	/**
	 * Returns the active profile and its UDP fallback profile, or null if there is no active profile.
	 *
	 * @throws IOException when the database can't be opened
	 */
	fun getActiveProfiles(): Pair<Profile, Profile?>? {
		// Cached profiles are used first when available
		if (encryptionLazy.value) {
			// A null cache falls through to the database lookup.
			val cached = ProfileCache.load()
			if (cached != null) {
				return cached
			}
		}
		// A missing id becomes 0.
		val profileId = AppPrefs.publicStore.getLong("profileId") ?: 0L
		val profile = try {
			PrivateDatabase.instance.profileDao().getById(profileId)
		} catch (ex: SQLiteCantOpenDatabaseException) {
			// An unopenable database is rethrown as IOException. Other SQL errors are logged and
			// treated as no profile.
			throw IOException(ex)
		} catch (ex: SQLException) {
			ex.printStackTrace()
			null
		} ?: return null
		// A failed fallback lookup leaves the fallback null but keeps the main profile.
		val fallback = profile.udpFallback?.let { udpFallback ->
			try {
				PrivateDatabase.instance.profileDao().getById(udpFallback.toLong())
			} catch (ex: SQLiteCantOpenDatabaseException) {
				throw IOException(ex)
			} catch (ex: SQLException) {
				ex.printStackTrace()
				null
			}
		}
		return Pair(profile, fallback)
	}

	private val encryptionLazy = lazy {
		// False below API 24 or when DevicePolicyManager is unavailable.
		Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
				ContextCompat.getSystemService(app, DevicePolicyManager::class.java)?.storageEncryptionStatus ==
				DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER
	}

	/**
	 * The service of the current mode. Any mode other than the three listed throws UnknownError.
	 */
	val serviceClass
		get() = when (AppPrefs.serviceMode()) {
			"proxy" -> ProxyService::class.java
			"vpn" -> VpnService::class.java
			"transproxy" -> TransproxyService::class.java
			else -> throw UnknownError()
		}

	fun startProxyService() = ContextCompat.startForegroundService(app, Intent(app, serviceClass))
}
