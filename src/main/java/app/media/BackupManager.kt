/*
 * Packs user data folders into a zip archive with the .smx extension, and restores such an archive
 * over the app's root folder. backup copies the chosen data into a temporary folder under rootDir,
 * zips it in the background and then offers to share the file. restoreBackup closes the shared
 * database before extraction and reopens it afterwards. unzipBackup checks every entry path before
 * anything is written. requestBackup and pickBackupFile are the user-facing entry points that
 * choose what to back up or which file to restore.
 */
package app.media

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import androidx.core.content.FileProvider
import app.account.AccountManager
import net.lingala.zip4j.ZipFile
import database.DatabaseSetup
import ir.zallemex.supermarket.ActivitySetting
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import net.lingala.zip4j.exception.ZipException
import tools.AppDialogs
import tools.AppUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object BackupManager {
    /**
     * Returns the object itself, so callers can write BackupManager.instance or call the object
     * directly.
     */
    val instance get() = this

	/**
	 * Walks dir recursively and writes each regular file as one zip entry. Each entry is named by
	 * its path with the first prefixLength characters removed, so entries are relative to the
	 * folder above the backup source.
	 */
	private fun addFilesToZip(stream: ZipOutputStream, dir: File, prefixLength: Int) {
		for (file in dir.listFiles()) {
			if (file.isDirectory) {
				// Skip folders of accounts flagged as marketer
				var skipDirectory = false
				// A folder is skipped if its name equals the user name of any account that is a
				// marketer; once skipDirectory is true, later accounts cannot clear it.
				for (account in AccountManager.getAccounts()) {
					if (file.name == account.userName && !skipDirectory) skipDirectory = account.isMarketer
				}

				if (!skipDirectory) {
					addFilesToZip(stream, file, prefixLength)
				}
			} else {
				val buffer = ByteArray(2048)
				val filePath = file.path
				// Example: if the source is /r/backup/user, the prefix is the length of /r/backup,
				// so /r/backup/user/bob/data.db becomes the entry /user/bob/data.db.
				val relativePath = filePath.substring(prefixLength)
				val inputStream = BufferedInputStream(FileInputStream(filePath), 2048)
				try {
					val zipEntry = ZipEntry(relativePath)
					// The file's modification time is kept in the entry, so extracted files keep
					// their original timestamps.
					zipEntry.time = file.lastModified()
					stream.putNextEntry(zipEntry)

					while (true) {
						val bytesRead = inputStream.read(buffer, 0, 2048)
						if (bytesRead == -1) break
						stream.write(buffer, 0, bytesRead)
					}
				} finally {
					inputStream.close()
				}
			}
		}
	}

	/**
	 * With userName set, only that account's data folder is backed up; with null, the whole
	 * dataRoot is. Auto mode shows no dialog, toast or share prompt, and writes into a folder for
	 * the current weekday.
	 */
	fun backup(activity: Activity, userName: String? = null, auto: Boolean = false) {
		if (!AppUtils.hasStoragePermission(activity)) return

		val progressDialog: Dialog? = if (auto) null else AppUtils.createLoadingDialog(activity)
		var success = false
		// Manual backups are named by account, or by "all" when no user is given, plus a
		// timestamp, for example bob_<timestamp>.smx.
		var outputFilePath = SupermarketApp.backupDir + (userName ?: "all") + "_" + AppUtils.getFileSafeTimestamp() + ".smx"

		if (auto) {
			val calendar = Calendar.getInstance()
			val dayNames = arrayOf("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "end_day")
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Tuesday (3) gives index 2,
			// which is "tuesday".
			val autoDir = SupermarketApp.backupDir + "auto/" + dayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1] + "/"
			outputFilePath = autoDir + "all_" + AppUtils.getFileSafeTimestamp() + ".smx"

			// Once a weekday folder holds more than two backups, clear it
			try {
				val dayDir = File(autoDir)
				dayDir.mkdirs()
				if (dayDir.isDirectory) {
					val existingFiles = dayDir.listFiles()
					// The check runs before the new archive is written, so a weekday folder fills
					// to three files and the next run empties it before adding one.
					if (existingFiles != null && existingFiles.size > 2) {
						for (file in existingFiles) {
							SupermarketApp.deleteFile(file)
						}
					}
				}
			} catch (e: Exception) {
				// Ignore cleanup errors
			}
		}

		// Ensure directories exist
		File(SupermarketApp.backupDir).mkdirs()
		File(SupermarketApp.rootDir).mkdirs()
		val tempBackupDir = File(SupermarketApp.rootDir + "backup/user/")
		tempBackupDir.mkdirs()
		// The temporary folder is emptied first, so copies from an earlier run cannot end up in
		// this archive.
		AppUtils.deleteRecursively(tempBackupDir)
		tempBackupDir.mkdirs()

		// Copy files to temp backup dir
		val sourceDir: File
		val targetDir: File
		// A single account is copied into user/<userName>/, so its folder name is kept inside the
		// archive; the full dataRoot is copied directly into user/.
		if (userName != null) {
			sourceDir = File(SupermarketApp.dataRoot + userName)
			targetDir = File(SupermarketApp.rootDir + "backup/user/" + userName + "/")
		} else {
			sourceDir = File(SupermarketApp.dataRoot)
			targetDir = File(SupermarketApp.rootDir + "backup/user/")
		}
		// The copy runs on the calling thread, before the background zip step starts.
		AppUtils.copyDirectory(sourceDir, targetDir)

		BackgroundThenUi(activity, {
			try {
				val outputStream = FileOutputStream(outputFilePath)
				val zipOutputStream = ZipOutputStream(BufferedOutputStream(outputStream))
				try {
					val srcFolder = File(SupermarketApp.rootDir + "backup/user/")
					// The parent of .../backup/user is .../backup, so entry names begin with the
					// separator followed by "user".
					val prefixLength = srcFolder.parent.length
					addFilesToZip(zipOutputStream, srcFolder, prefixLength)
				} finally {
					zipOutputStream.close()
				}
				success = true
				// The temporary copy is removed only after the archive is closed successfully; on
				// failure it stays until the next backup clears it.
				AppUtils.deleteRecursively(tempBackupDir)
			} catch (e: Exception) {
				if (!auto) {
					AppUtils.showToast(activity, activity.getString(R.string.backup_file_not_create) + "\n\n" + e.message)
				}
			}
		}, {
			AppUtils.dismissSafely(progressDialog)
			if (success) {
				// success is set in the background block and read here; the share prompt appears
				// only for manual backups whose file exists.
				if (!auto && File(outputFilePath).exists()) {
					offerShareFile(activity, File(outputFilePath))
				}
			} else {
				if (!auto) {
					AppUtils.showMessage(activity, R.string.check_write_permission)
				}
			}
		})
	}

	/**
	 * If file does not exist, the path is resolved from uri instead; the archive must end in .smx
	 * before the database is touched.
	 */
	fun restoreBackup(activity: Activity, file: File, uri: Uri?) {
		var backupFile = file

		// Try to resolve file from URI if direct file doesn't exist
		if (!backupFile.exists()) {
			try {
				backupFile = UriFileResolver.resolve(activity, uri)
			} catch (e: Exception) {
				// Keep original file reference
			}
		}

		// Check file extension
		val fileType = backupFile.getAbsolutePath().substring(backupFile.getAbsolutePath().lastIndexOf(".") + 1)
		// The text after the last dot is compared. A path with no dot yields the whole path, so it
		// fails this check.
		if (fileType != "smx") {
			// Show "invalid file" warning
			val title = activity.getString(R.string.accept)
			val message = activity.getString(R.string.this_file_is_not_smx)
			AppDialogs.showTwoButtonDialog(activity, title, message)
			return
		}

		val progressDialog = AppUtils.createLoadingDialog(activity)

		// The open database is closed and its references cleared before extraction starts.
		// DatabaseSetup.createDatabase opens it again whether extraction succeeds or not.
		if (SupermarketApp.database != null) {
			// The database is closed and both references cleared, so extraction can overwrite its
			// files and nothing uses the old handle meanwhile.
			SupermarketApp.database!!.close()
		}
		SupermarketApp.setDatabase(null)
		SupermarketApp.setDatabaseHelper(null)

		var success = false
		BackgroundThenUi(activity, {
			// Extraction goes into rootDir, where the archive's user/ and DB/ folders land.
			success = unzipBackup(activity, backupFile, File(SupermarketApp.rootDir))
		}, {
			AppUtils.dismissSafely(progressDialog)
			// The database is recreated after any outcome, because it was closed before extraction
			// started.
			DatabaseSetup.createDatabase(activity)
			if (success) {
				AppUtils.showMessage(activity, R.string.done_reboot)
			} else {
				AppUtils.showMessage(activity, R.string.file_read_error)
			}
		})
	}

	/**
	 * Opens a file chooser whose result comes back to the activity under
	 * ActivitySetting.imagePickRequestCode.
	 */
	fun pickBackupFile(activity: Activity) {
		val getFileIntent = Intent("android.intent.action.GET_CONTENT")
		getFileIntent.addCategory("android.intent.category.OPENABLE")
		getFileIntent.type = "*/*"

		var chooserIntent: Intent

		val samsungMyFilesIntent = Intent("com.sec.android.app.myfiles.PICK_DATA")
		samsungMyFilesIntent.addCategory("android.intent.category.DEFAULT")

		// If the vendor-specific pick action resolves, the chooser is built around it, with the
		// generic GET_CONTENT picker added as an extra choice; otherwise only GET_CONTENT is
		// offered.
		if (activity.packageManager.resolveActivity(samsungMyFilesIntent, 0) != null) {
			chooserIntent = Intent.createChooser(samsungMyFilesIntent, activity.getString(R.string.select_file_to_import))
			chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", arrayOf<Parcelable>(getFileIntent))
		} else {
			chooserIntent = Intent.createChooser(getFileIntent, activity.getString(R.string.select_file_to_import))
		}

		try {
			// If no activity can handle the chooser, a message is shown instead of crashing.
			activity.startActivityForResult(chooserIntent, ActivitySetting.imagePickRequestCode)
		} catch (e: ActivityNotFoundException) {
			AppUtils.showMessage(activity, R.string.application_notfound)
		}
	}

	/**
	 * Does nothing without storage permission. A user who is not logged in is offered login or
	 * sign-up instead of a backup.
	 */
	fun requestBackup(activity: Activity) {
		// Check storage permission
		if (!AppUtils.checkStoragePermission(activity)) return

		if (!AccountManager.isLoggedIn()) {
			val title = activity.getString(R.string.attention)
			val message = activity.getString(R.string.attention_want_signup_login)
			val yesText = activity.getString(R.string.YES)
			val noText = activity.getString(R.string.no)

			AppDialogs.showTwoButtonDialog(activity, title, message, yesText, noText, null, null) {
				AppDialogs.showLoginOrSignUpDialog(activity)
			}
		} else {
			// With fewer than two accounts, only the current user's data is backed up, without
			// asking.
			if (AccountManager.getAccountCount() < 2) {
				backup(activity, AccountManager.getUserName())
			} else {
				val title = activity.getString(R.string.backup_title)
				val message = activity.getString(R.string.backup_all_on_this_device)
				val yesText = activity.getString(R.string.just_this_referent)
				val noText = activity.getString(R.string.all_databases)
				// This Runnable backs up every account; the trailing lambda backs up only the
				// current user.
				val noCallback = Runnable { backup(activity) }

				AppDialogs.showTwoButtonDialog(activity, title, message, yesText, noText, noCallback, null, { backup(activity, AccountManager.getUserName()) })
			}
		}
	}

	/**
	 * Asks whether to send the archive and, if yes, shares it through FileProvider as a binary
	 * stream.
	 */
	fun offerShareFile(activity: Activity, file: File) {
		val title = activity.getString(R.string.send_file_by)
		var message = activity.getString(R.string.ask_shared_file)
		// The placeholder character in the resource string is replaced by the file name on its own
		// line.
		message = message.replace("\u066a", "<br>" + file.name + "<br>")
		val yesText = activity.getString(R.string.send)
		val noText = activity.getString(R.string.no)

		val yesCallback: Runnable = Runnable {
			if (file.exists()) {
				// The authority is the package name plus ".provider", and it must match a provider
				// declared under that name. The file is checked again because it may have been
				// removed while the dialog was open.
				val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", file)
				val shareIntent = Intent("android.intent.action.SEND")
				shareIntent.type = "application/octet-stream"
				shareIntent.putExtra("android.intent.extra.STREAM", uri)
				shareIntent.putExtra("android.intent.extra.SUBJECT", activity.getString(R.string.send_file_by))
				shareIntent.putExtra("android.intent.extra.TEXT", activity.getString(R.string.backup) + " " + AccountManager.getUserName())
				activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.send_file_by)))
			}
		}

		AppDialogs.showTwoButtonDialog(activity, title, message, yesText, noText, {}, null, yesCallback)
	}

	/**
	 * Throws ZipException if any entry, once resolved to a canonical path under baseDir, lands
	 * outside it. An entry that resolves to baseDir itself is allowed, and a name such as ../x is
	 * rejected.
	 */
	private fun checkEntryNames(zipFile: File, baseDir: File) {
		val base = baseDir.canonicalFile
		try {
			java.util.zip.ZipFile(zipFile).use { zip ->
				for (entry in zip.entries()) {
					val target = File(base, entry.name).canonicalFile
					// The separator is appended so that a sibling folder sharing the prefix, such
					// as base2, is not treated as inside base.
					if (target != base && !target.path.startsWith(base.path + File.separator)) {
						throw ZipException("Invalid entry: " + entry.name)
					}
				}
			}
		} catch (e: IOException) {
			// Read errors are rethrown as ZipException, so unzipBackup's single handler reports
			// them.
			throw ZipException(e.message)
		}
	}

	/**
	 * Returns true after extraction and database relocation, or false with a toast when any
	 * ZipException occurs. Entries are extracted into SupermarketApp.rootDir.
	 */
	fun unzipBackup(activity: Activity, zipFile: File?, outputDir: File?): Boolean {
		try {
			if (zipFile != null) {
				checkEntryNames(zipFile, File(SupermarketApp.rootDir))
			}
			val zipArchive = ZipFile(zipFile)
			// extractAll runs only after every entry name has passed checkEntryNames.
			zipArchive.extractAll(SupermarketApp.rootDir)

			val restoredDatabaseDir = File(SupermarketApp.rootDir + "DB/")
			val targetDatabaseDir = File(SupermarketApp.databasePath())

			// A restored DB folder is copied to the database path and then deleted from rootDir;
			// archives without it skip this step.
			if (restoredDatabaseDir.exists()) {
				AppUtils.copyDirectory(restoredDatabaseDir, targetDatabaseDir)
				restoredDatabaseDir.deleteRecursively()
			}
			return true
		} catch (e: ZipException) {
			AppUtils.showToast(activity, activity.getString(R.string.backup_file_not_read) + " - " + e.message)
			return false
		}
	}
}
