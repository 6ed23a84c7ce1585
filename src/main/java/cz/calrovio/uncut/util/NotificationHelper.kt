/*
 * Turns profile refreshes and upload history into Android notifications by comparing each new
 * snapshot with counters kept in a private SharedPreferences file. initializeState seeds those
 * counters first. onProfileRefreshed then runs the view/download, achievement, credit, level and
 * quota checks; each one compares the profile with its stored value, may post a notification, and
 * stores the new value. checkExpirations keeps its own set of already-warned item ids in the same
 * file. Every notification goes through send, which checks the permission, opens MainActivity on
 * tap and uses a new id each time.
 */
package cz.calrovio.uncut.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import cz.calrovio.uncut.MainActivity
import cz.calrovio.uncut.data.model.UploadHistoryItem
import cz.calrovio.uncut.data.model.UserProfile
import java.util.concurrent.atomic.AtomicInteger

/**
 * A singleton, so the id counter and the stored state are shared by every caller in the process,
 * and the counter restarts at 1000 on each launch.
 */
object NotificationHelper {

    /**
     * These ids must match between createChannels and send, and changing one creates a new channel
     * rather than renaming the old one.
     */
    private const val CHANNEL_UPLOAD = "upload_events"
    private const val CHANNEL_ENGAGEMENT = "engagement"
    private const val CHANNEL_GAMIFICATION = "gamification"
    private const val CHANNEL_STORAGE = "storage"
    private const val CHANNEL_EXPIRATION = "expiration"

    /**
     * incrementAndGet increments before it returns, so the first id is 1001, and concurrent
     * callers still get distinct ids.
     */
    private val notifId = AtomicInteger(1000)

    private fun nextId() = notifId.incrementAndGet()

    // ── Channel setup ────────────────────────────────────────────────────────────

    fun createChannels(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists updates its name and description but keeps
        // any importance the user changed, so calling this again does no harm.
        listOf(
            NotificationChannel(CHANNEL_UPLOAD, "Nahrávání", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Upload dokončen"
            },
            NotificationChannel(CHANNEL_ENGAGEMENT, "Aktivita", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Zobrazení a stažení vašeho obsahu"
            },
            NotificationChannel(CHANNEL_GAMIFICATION, "Herní události", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Achievementy, kredity, level up"
            },
            NotificationChannel(CHANNEL_STORAGE, "Úložiště", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Varování o kapacitě úložiště"
            },
            NotificationChannel(CHANNEL_EXPIRATION, "Expirace", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Blížící se vypršení souborů"
            }
        ).forEach { manager.createNotificationChannel(it) }
    }

    // ── State persistence ────────────────────────────────────────────────────────

    private fun prefs(context: Context) =
        context.getSharedPreferences("notif_state", Context.MODE_PRIVATE)

    /** Seed baseline state from current profile so first fetch has no false-positive diffs. */
    fun initializeState(context: Context, profile: UserProfile) {
        // Example: a stored level of 3 is kept as it is, while credits are always overwritten, so
        // credits earned between sessions never produce a notification.
        val p = prefs(context)
        p.edit().apply {
            // The level is seeded while still 0, the counts while not stored yet, because a stored
            // 0 is a real baseline. Credits are always overwritten.
            if (p.getInt("lastLevel", 0) == 0)
                putInt("lastLevel", profile.level)
            if (!p.contains("lastViews"))
                putInt("lastViews", profile.totalViews)
            if (!p.contains("lastDownloads"))
                putInt("lastDownloads", profile.totalDownloads)
            if (!p.contains("lastAchievements")) {
                // A null achievement list counts as 0 unlocked.
                val count = profile.achievements?.count { it.unlockedAt != null } ?: 0
                putInt("lastAchievements", count)
            }
            putInt("lastCredits", profile.credits)
            apply()
        }
    }

    /** Clear all state. */
    fun resetState(context: Context) {
        // Removes every key, including quotaWarned and expirationNotified. Each check then treats
        // its value as unseeded, and the next refresh stores it again without notifying.
        prefs(context).edit().clear().apply()
    }

    /** Cancel all shown notifications. */
    fun clearAll(context: Context) {
        NotificationManagerCompat.from(context).cancelAll()
    }

    // ── Immediate notifications ──────────────────────────────────────────────────

    fun notifyUploadComplete(context: Context, title: String, fileType: String) {
        // Any unrecognized fileType falls back to the folder emoji.
        val emoji = when (fileType) { "video" -> "🎬"; "image" -> "🖼"; "gallery" -> "📸"; else -> "📁" }
        send(context, CHANNEL_UPLOAD, "$emoji Upload dokončen", "$title byl úspěšně nahrán")
    }

    // ── Periodic checks (called from onProfileRefreshed) ─────────────────────────

    private fun checkViewsAndDownloads(context: Context, profile: UserProfile) {
        val p = prefs(context)
        val lastViews = p.getInt("lastViews", 0)
        val lastDownloads = p.getInt("lastDownloads", 0)
        // Either difference can be negative if a total drops. Only a positive difference notifies,
        // and the lower total still becomes the new baseline.
        val newViews = profile.totalViews - lastViews
        val newDownloads = profile.totalDownloads - lastDownloads

        // Guard: no stored count means state was never seeded (data cleared) — re-seed without notifying
        if (newViews > 0 && p.contains("lastViews")) {
            // Example: stored 10, profile 13 gives newViews 3 and the plural message with 3.
            val msg = if (newViews == 1) "Někdo si prohlédl váš obsah"
                      else "Váš obsah si prohlédlo $newViews lidí"
            send(context, CHANNEL_ENGAGEMENT, "👁️ Nová zobrazení", msg)
        }
        if (newDownloads > 0 && p.contains("lastDownloads")) {
            val msg = if (newDownloads == 1) "Někdo si stáhnul váš soubor"
                      else "Váš obsah byl stažen ${newDownloads}×"
            send(context, CHANNEL_ENGAGEMENT, "⬇️ Nové stažení", msg)
        }

        // Written after notifying, so each increase is reported only once. If the keys were
        // missing, this also seeds them.
        p.edit()
            .putInt("lastViews", profile.totalViews)
            .putInt("lastDownloads", profile.totalDownloads)
            .apply()
    }

    private fun checkAchievements(context: Context, profile: UserProfile) {
        val p = prefs(context)
        val unlocked = profile.achievements?.count { it.unlockedAt != null } ?: 0
        val lastUnlocked = p.getInt("lastAchievements", 0)
        // Guard: no stored count means state was never seeded — re-seed without notifying
        if (unlocked > lastUnlocked && p.contains("lastAchievements")) {
            // Takes the latest unlockedAt. If several achievements were unlocked since the last
            // refresh, only one notification is shown.
            val newOne = profile.achievements
                ?.filter { it.unlockedAt != null }
                ?.sortedByDescending { it.unlockedAt }
                ?.firstOrNull()
            if (newOne != null) {
                send(context, CHANNEL_GAMIFICATION,
                    "🏆 Nový úspěch odemčen!",
                    "${newOne.name} — ${newOne.desc}")
            }
        }
        // Stored even when the count fell, so a later rise above the lower count notifies again.
        p.edit().putInt("lastAchievements", unlocked).apply()
    }

    private fun checkCredits(context: Context, profile: UserProfile) {
        val p = prefs(context)
        val lastCredits = p.getInt("lastCredits", 0)
        val gained = profile.credits - lastCredits
        // Guard: no stored credits means state was never seeded — re-seed without notifying
        if (gained > 0 && p.contains("lastCredits")) {
            send(context, CHANNEL_GAMIFICATION,
                "💰 Kredity získány",
                "+$gained kreditů! Celkem máte ${profile.credits}")
        }
        p.edit().putInt("lastCredits", profile.credits).apply()
    }

    private fun checkLevelUp(context: Context, profile: UserProfile) {
        val p = prefs(context)
        val lastLevel = p.getInt("lastLevel", 0)
        // Guard: lastLevel == 0 means state was never seeded — re-seed without notifying
        if (profile.level > lastLevel && lastLevel > 0) {
            send(context, CHANNEL_GAMIFICATION,
                "⭐ Level Up!",
                "Dosáhli jste levelu ${profile.level} — ${profile.title}")
        }
        p.edit().putInt("lastLevel", profile.level).apply()
    }

    private fun checkQuota(context: Context, profile: UserProfile) {
        // A zero or negative quota returns before dividing and leaves quotaWarned unchanged.
        if (profile.storageQuota <= 0L) return
        val ratio = profile.storageUsed.toDouble() / profile.storageQuota
        val p = prefs(context)
        val alreadyWarned = p.getBoolean("quotaWarned", false)
        // This is hysteresis: the warning fires above 85% and is re-armed only below 80%. Example:
        // 9 GB used of 10 GB gives 0.9, which shows "9.0 GB z 10 GB (90%)". At 0.82 the flag stays
        // set, and at 0.79 it clears.
        if (ratio > 0.85 && !alreadyWarned) {
            // 1_073_741_824 bytes is 2^30, so the figures shown are binary gigabytes.
            val usedGb = profile.storageUsed / 1_073_741_824.0
            val quotaGb = profile.storageQuota / 1_073_741_824.0
            send(context, CHANNEL_STORAGE,
                "💾 Úložiště se plní",
                "Využíváte ${String.format("%.1f", usedGb)} GB z ${String.format("%.0f", quotaGb)} GB (${(ratio * 100).toInt()}%)")
            p.edit().putBoolean("quotaWarned", true).apply()
        }
        if (ratio < 0.8 && alreadyWarned) {
            p.edit().putBoolean("quotaWarned", false).apply()
        }
    }

    // ── Expiration ───────────────────────────────────────────────────────────────

    fun checkExpirations(context: Context, items: List<UploadHistoryItem>) {
        val now = System.currentTimeMillis()
        // 48 hours in milliseconds.
        val warningMs = 48 * 3_600_000L
        val p = prefs(context)
        // Copied into a new mutable set, because the set returned by getStringSet must not be
        // modified in place.
        val alreadyNotified = p.getStringSet("expirationNotified", emptySet())
            .orEmpty().toMutableSet()
        for (item in items) {
            val diff = item.expiresAt - now
            // Skips items that have already expired (diff ≤ 0), items 48 hours or more away, and
            // ids that were already warned. Example: 30 h left gives hoursLeft 30, and integer
            // division 30/24 shows "1 den"; 20 h left shows "20 hodin".
            if (diff in 1..<warningMs && item.id !in alreadyNotified) {
                val hoursLeft = (diff / 3_600_000).toInt()
                val msg = if (hoursLeft > 24) "\"${item.title}\" vyprší za ${hoursLeft / 24} den"
                          else "\"${item.title}\" vyprší za $hoursLeft hodin"
                send(context, CHANNEL_EXPIRATION, "⏰ Soubor brzy vyprší", msg)
                alreadyNotified.add(item.id)
            }
        }
        // Prune entries for items that no longer exist
        alreadyNotified.retainAll(items.map { it.id }.toSet())
        p.edit().putStringSet("expirationNotified", alreadyNotified).apply()
    }

    // ── Entry point ──────────────────────────────────────────────────────────────

    /** Diffs the profile against stored state and notifies about changes. */
    fun onProfileRefreshed(context: Context, profile: UserProfile) {
        // Without permission it returns before any check runs, so the baselines stay old. Once
        // permission is granted, the whole change is reported as one difference.
        if (!hasPermission(context)) return
        // Always diff (don't re-seed here — initializeState handles first-run seeding)
        checkViewsAndDownloads(context, profile)
        // Each check reads and writes only its own keys, so their order does not matter.
        checkAchievements(context, profile)
        checkCredits(context, profile)
        checkLevelUp(context, profile)
        checkQuota(context, profile)
    }

    // ── Internal ─────────────────────────────────────────────────────────────────

    private fun hasPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    private fun send(context: Context, channel: String, title: String, body: String) {
        // Checked here as well, because notifyUploadComplete and checkExpirations call send
        // without going through onProfileRefreshed.
        if (!hasPermission(context)) return
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP brings an existing MainActivity to the front and removes the activities
            // above it, and NEW_TASK allows starting it from a non-activity context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with an equal intent means all notifications share one PendingIntent. An
        // explicit mutability flag is required when targeting Android 12 and later.
        val pending = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // A new id for every post means notifications stack instead of replacing one another.
        NotificationManagerCompat.from(context).notify(nextId(), notification)
    }
}
