/*
 * Unit tests for DmmOlgIdSetting, which builds its settings from a string map, and for the JSON
 * form of the usage-log request model. A complete production map serves as the base, and each case
 * removes or adds keys with Kotlin map operators so that one setting differs. The tests pin the
 * required keys and the opening words of each rejection message, the emulator and sandbox
 * exceptions, the defaults for timeouts and flags, and how strings are parsed. They also pin the
 * model's Gson field names and its deep clone.
 */
package com.galratix.android.sdk.olgid

import com.galratix.android.api.storeweb.log.DmmGamesSendUsageLogRequestModel
import com.galratix.android.api.storeweb.log.DmmGamesSendUsageLogRequestModel.Error
import com.galratix.android.api.storeweb.log.DmmGamesSendUsageLogRequestModel.Event
import com.galratix.android.api.storeweb.log.DmmGamesSendUsageLogRequestModel.SdkInfo
import com.galratix.android.sdk.olgid.error.DmmOlgIdInitializeException
import com.galratix.android.sdk.olgid.error.DmmOlgIdUninitializedException
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream

class DmmOlgIdSettingTest {
    /**
     * Removing any one of these five keys causes a rejection below.
     */
    private val production = mapOf("appId" to "app", "consumerKey" to "key", "consumerSecret" to "secret",
        "authenticationClientId" to "client", "authenticationClientSecret" to "client-secret")

    /**
     * Builds the setting, requires the initialize exception and returns its message for the prefix
     * checks; the !! fails the test if the message is null.
     */
    private fun rejected(settings: Map<String, String>): String =
        assertThrows(DmmOlgIdInitializeException::class.java) { DmmOlgIdSetting(settings) }.message!!

    @Test
    fun getInstanceBeforeInitializationThrows() {
        // Passes only while the SDK's static instance is unset.
        assertThrows(DmmOlgIdUninitializedException::class.java) { DmmOlgId.getInstance() }
    }

    @Test
    fun requiredSettingsAreChecked() {
        assertTrue(rejected(production - "appId").startsWith("Application ID"))
        assertTrue(rejected(production - "consumerKey").startsWith("Consumer Key"))
        assertTrue(rejected(production - "consumerSecret").startsWith("Consumer Secret"))
        assertTrue(rejected(production - "authenticationClientId").startsWith("Authentication Client ID"))
        assertTrue(rejected(production - "authenticationClientSecret").startsWith("Authentication Client Secret"))
        // an emulator build and the sandbox need no client
        assertTrue(DmmOlgIdSetting(production - "authenticationClientId" + ("isEmulator" to "TRUE")).isEmulatorProductionBuild)
        // Sandbox mode reads the keys with the Sandbox suffix, so applicationID comes from
        // appIdSandbox.
        val sandbox = DmmOlgIdSetting(mapOf("developmentMode" to "Sandbox", "appIdSandbox" to "app",
            "consumerKeySandbox" to "key", "consumerSecretSandbox" to "secret", "authenticationConnectionTimeout" to "5"))
        assertTrue(sandbox.isSandbox)
        assertEquals("app", sandbox.applicationID)
        // In this case the connection timeout given as "5" is read back as 10000.
        assertEquals(10000, sandbox.authenticationConnectionTimeout)
    }

    @Test
    fun timeoutsLinkFlagsAndEnvironmentAreRead() {
        val defaults = DmmOlgIdSetting(production)
        // With no timeout keys, the read timeout is 10000, both link flags are true, and
        // production mode is on.
        assertEquals(10000, defaults.authenticationReadTimeout)
        assertTrue(defaults.authenticationIsSnsLink)
        assertTrue(defaults.authenticationIsRegistration)
        assertTrue(defaults.isProduction)
        // "no" reads as false for the SNS link and "TRUE" as true for registration, while the
        // environment STG selects staging.
        val read = DmmOlgIdSetting(production + mapOf("authenticationConnectionTimeout" to "3000",
            "authenticationReadTimeout" to "4000", "authenticationIsSnsLink" to "no",
            "authenticationIsRegistrationLink" to "TRUE", "environment" to "STG"))
        assertEquals(3000, read.authenticationConnectionTimeout)
        assertEquals(4000, read.authenticationReadTimeout)
        assertFalse(read.authenticationIsSnsLink)
        assertTrue(read.authenticationIsRegistration)
        assertEquals("STG", read.environment)
        assertTrue(read.isStaging)
        // Java serialization must not throw, so the setting and everything it holds have to stay
        // Serializable.
        ObjectOutputStream(ByteArrayOutputStream()).writeObject(read)
        // The value qa is not kept: the environment reads as prod.
        assertEquals("prod", DmmOlgIdSetting(production + ("environment" to "qa")).environment)
        // Timeouts are parsed as integers with no fallback, so a non-numeric value throws
        // NumberFormatException out of the constructor.
        assertThrows(NumberFormatException::class.java) {
            DmmOlgIdSetting(production + ("authenticationReadTimeout" to "ten"))
        }
    }

    @Test
    fun usageLogModelSerializesWithItsFieldNamesAndClonesDeeply() {
        // Every part is filled in, so the expected JSON shows each serialized name, such as
        // sdk_info and raw_json.
        val model = DmmGamesSendUsageLogRequestModel(SdkInfo("NATIVE", "3.3.3", "app", "uuid-1", true),
            Event("login", "dmm"), Error("api", "timeout", 504, "{}"))
        val json = Gson().toJson(model)
        assertEquals("""{"sdk_info":{"type":"NATIVE","ver":"3.3.3","app_id":"app","user_uuid":"uuid-1","is_emulator":true},""" +
            """"event":{"kind":"login","name":"dmm"},"error":{"kind":"api","error_name":"timeout","http_status":504,"raw_json":"{}"}}""",
            json)
        // The clone must be deep: the private sdkInfo of the copy is a different object, and
        // clearing the copy's event leaves the original's JSON unchanged.
        val copy = model.clone()
        assertEquals(json, Gson().toJson(copy))
        val sdkInfo = DmmGamesSendUsageLogRequestModel::class.java.getDeclaredField("sdkInfo").apply { isAccessible = true }
        assertNotSame(sdkInfo.get(model), sdkInfo.get(copy))
        copy.setEvent(null)
        assertEquals(json, Gson().toJson(model))
        // Gson leaves out the null event, and the three-argument Error writes error_number in
        // place of http_status and raw_json.
        assertEquals("""{"sdk_info":{"type":"t","ver":"v","app_id":"a","user_uuid":"u","is_emulator":false},""" +
            """"error":{"kind":"k","error_name":"e","error_number":7}}""",
            Gson().toJson(DmmGamesSendUsageLogRequestModel(SdkInfo("t", "v", "a", "u", false), null, Error("k", "e", 7))))
    }
}
