/*
 * Produces a device identifier. An LDID found in the V1 jsb.sqlite storage is returned as is,
 * after the login records are updated. Otherwise the ID is built from the hardware serial and the
 * Android ID, each used only if it passes its checks. If neither passes, a random UUID kept in an
 * app file is used. The chosen text becomes a name-based UUID, which is then hashed to 32
 * lowercase hex digits.
 */
package jp.co.seldalia.KamihimeBrowser.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.math.BigInteger
import java.security.MessageDigest
import java.util.UUID
import org.cocos2dx.lib.Cocos2dxLocalStorage

class DeviceIdFactory {
    private val EMULATOR_ANDROID_ID = "9774d56d682e549c"
    private val BAD_SERIAL_PATTERNS = arrayOf("1234567", "abcdef", "dead00beef")

    fun makeDeviceId(context: Context): String {
        // get device's uniq id from "jsb.sqlite", used by app V1
        initV1DataLoader(context)
        val ldid = getV1LoginData()
        if (ldid != null) {
            // The login record is updated whenever an LDID exists. The DMM login record is updated
            // only when a DMMLoginToken is also stored.
            KHStorageManager.updateLoginRecode(context);
            if (getV1DMMTokenData() != null) {
                KHStorageManager.updateDmmLoginRecode(context);
            }
            destoryV1DataLoader()
            return ldid
        }
        destoryV1DataLoader()

        var deviceId = ""
        val serial =  Build.SERIAL
        // For example, "ABCDEF12" lowercases to text containing "abcdef", so it is rejected.
        if (!TextUtils.isEmpty(serial) && "unknown" != serial && !isBadSerial(serial)) {
            deviceId += serial
        }

        // （2）Android ID(isBadDeviceId(ANDROID_ID)で判定する)
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        // The Android ID must differ from EMULATOR_ANDROID_ID, must not consist only of zeros and
        // dashes, and must be exactly that constant's 16 characters long.
        if (!TextUtils.isEmpty(androidId) && EMULATOR_ANDROID_ID != androidId) {
            if (!isBadDeviceId(androidId) && androidId.length == EMULATOR_ANDROID_ID.length) {
                deviceId += androidId
            }
        }

        // （3）内部生成する固有ID
        if (deviceId == "") {
            deviceId += SoftInstallationId.id(context)
        }

        // The same input always gives the same ID. Because serial and Android ID are concatenated,
        // a change in which of them passes its checks changes the result.
        return UUID.nameUUIDFromBytes(deviceId.toByteArray()).toString().md5()
    }

    /********private functions ****/
    private fun initV1DataLoader(context: Context) {
        Cocos2dxLocalStorage.init(context, "jsb.sqlite", "data")
    }

    private fun destoryV1DataLoader() {
        Cocos2dxLocalStorage.destroy()
    }

    private fun getV1LoginData(): String? {
        val LDIDKEY = "LDID"
        return Cocos2dxLocalStorage.getItem(LDIDKEY)
    }

    private fun getV1DMMTokenData(): String? {
        val TOKENKEY = "DMMLoginToken"
        return Cocos2dxLocalStorage.getItem(TOKENKEY)
    }

    private fun isBadDeviceId(id: String): Boolean {
        if (TextUtils.isEmpty(id)) return true
        // Zeros and dashes become spaces and whitespace is trimmed. For example, "0000-0000" ends
        // up empty and counts as bad.
        val cleanId = id.replace('0', ' ').replace('-', ' ').trim { it <= ' ' }
        return TextUtils.isEmpty(cleanId)
    }

    private fun isBadSerial(id: String): Boolean {
        if (TextUtils.isEmpty(id)) return true
        val serialLowerCase = id.lowercase()
        for (pattern in BAD_SERIAL_PATTERNS) {
            if (serialLowerCase.contains(pattern)) {
                return true
            }
        }
        return false
    }

    private fun String.md5(): String {
        val digest = MessageDigest.getInstance("MD5")
        digest.update(this.toByteArray())
        val messageDigest = digest.digest()

        // Create Hex String
        var hexString = BigInteger(1, messageDigest).toString(16)

        // Add preceding 0s to make it 32 characters long
        while (hexString.length < 32) {
            hexString = "0$hexString"
        }

        return hexString
    }

    private object SoftInstallationId {
        private const val INSTALLATION = "INSTALLATION"
        private var sID: String? = null

        /**
         * Synchronized and cached in sID, so concurrent first calls cannot both create the file,
         * and later calls skip disk access.
         */
        @Synchronized fun id(context: Context): String {
            if (sID == null) {
                val installation = File(context.filesDir, INSTALLATION)
                try {
                    if (!installation.exists()) {
                        writeInstallationFile(installation)
                    }
                    sID = readInstallationFile(installation)
                } catch (e: Exception) {
                    // Any I/O failure is rethrown unchecked, so makeDeviceId throws instead of
                    // returning an ID.
                    throw RuntimeException(e)
                }

            }
            return sID!!
        }

        @Throws(IOException::class)
        private fun readInstallationFile(installation: File): String {
            val f = RandomAccessFile(installation, "r")
            try {
                val bytes = ByteArray(f.length().toInt())
                f.readFully(bytes)
                return String(bytes)
            } finally {
                f.close()
            }
        }

        @Throws(IOException::class)
        private fun writeInstallationFile(installation: File) {
            var out: FileOutputStream? = null
            try {
                out = FileOutputStream(installation)
                val id = UUID.randomUUID().toString()
                out.write(id.toByteArray())
            } finally {
                out!!.close()
            }
        }
    }
}
