/*
 * Starts the classes of the cocos2d-x version through Robolectric and checks their effects. These
 * cover AppActivity's window, GL view and analytics calls on resume, pause and new intents, and
 * local notifications through AlarmManager and NotificationReceiver. They also cover dialogs and
 * store links, the Bridge getters, the DMMOlgdSdk login, the mail, root and device id helpers, the
 * argument parsing of ReproHelper and TalkingData, and the start-up of OlgIdSdkApplication. Most
 * checks read the lines each library logs under its own tag. Most tests start AppActivity before
 * the static calls, which act on it, as getAppActivity shows.
 */
package jp.co.seldalia.KamihimeBrowser

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import android.view.ViewGroup
import android.view.Window
import com.briletra.bridge.Bridge
import com.briletra.kamihime.AppActivity
import com.briletra.kamihime.DMMOlgdSdk
import com.briletra.kamihime.Mail
import com.briletra.kamihime.MyFirebaseMessagingService
import com.briletra.kamihime.NotificationReceiver
import com.briletra.kamihime.OlgIdSdkApplication
import com.briletra.kamihime.ReproHelper
import com.briletra.kamihime.Root
import com.briletra.kamihime.TalkingData
import com.galratix.android.sdk.olgid.DmmOlgId
import org.cocos2dx.lib.Cocos2dxGLSurfaceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** The classes of the app's older cocos2d-x version, started as Android starts them. */
class OlderVersionTest : AppTest() {
    /**
     * setup runs the activity through create, start, resume and visible, with the intent if one is
     * given.
     */
    private fun appActivity(intent: Intent? = null): ActivityController<AppActivity> =
        Robolectric.buildActivity(AppActivity::class.java, intent).setup()

    @Test
    fun appActivityStartsWithTalkingDataBillingBridgeAndTheGlView() {
        // The repro extra is the notification value that Repro is told was opened.
        val controller = appActivity(Intent().putExtra("repro", "notification-1"))
        val activity = controller.get()
        assertTrue(activity.window.hasFeature(Window.FEATURE_NO_TITLE))
        assertTrue(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) is Cocos2dxGLSurfaceView)
        // Once the activity has started, Bridge reports the local server as the API host.
        assertEquals("http://localhost:18765", Bridge.getApiHost())
        // TalkingData logs its init and then the resume of AppActivity.
        assertEquals(listOf("init YOUR_TD_APP_ID GooglePlay platform 1", "onResume AppActivity"), logs("TalkingData"))
        assertEquals("trackNotificationOpened notification-1", logs("Repro").last())
        controller.pause()
        assertEquals("onPause AppActivity", logs("TalkingData").last())
        // SmartBeat sees the resume and then the pause.
        assertEquals(listOf("notifyOnResume AppActivity", "notifyOnPause AppActivity"), logs("SmartBeat"))
        // A new intent with another repro extra is tracked too, so opened notifications are
        // tracked both at start and in onNewIntent.
        controller.newIntent(Intent().putExtra("repro", "notification-2"))
        assertEquals("trackNotificationOpened notification-2", logs("Repro").last())
    }

    @Test
    fun localNotificationsAreScheduledPostedAndRemoved() {
        val activity = appActivity().get()
        val start = System.currentTimeMillis()
        // With a delay of 60, the alarm is due 60_000 ms after the call, so its time lies between
        // start plus 60_000 and now plus 60_000.
        AppActivity.pushMessage("7", "スタミナが回復しました", 60)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertTrue(alarm.triggerAtTime in start + 60_000..System.currentTimeMillis() + 60_000)
        // The alarm's PendingIntent carries a broadcast addressed to NotificationReceiver.
        val broadcast = shadowOf(alarm.operation).savedIntent
        assertEquals(NotificationReceiver::class.java.name, broadcast.component!!.className)

        // The receiver is called directly with that intent, and key "7" becomes notification id 7.
        NotificationReceiver().onReceive(app, broadcast)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notification = manager.getNotification(7)
        assertEquals("スタミナが回復しました", notification.extras.getString("android.text"))
        // Tapping the notification opens AppActivity.
        assertEquals(AppActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // Removing by key cancels notification 7.
        AppActivity.removeMessageByKey("7")
        assertNull(manager.getNotification(7))

        // isAllowedNotification follows whether the NotificationManager has notifications enabled.
        assertTrue(AppActivity.isAllowedNotification())
        manager.setNotificationsEnabled(false)
        assertFalse(AppActivity.isAllowedNotification())
        assertEquals(activity, AppActivity.getAppActivity())
    }

    @Test
    fun dialogsShowAndTheUpdateDialogOpensTheStore() {
        val activity = appActivity().get()
        // showAlertDialog shows the title and message as given.
        AppActivity.showAlertDialog("Error", "Register Profile Error")
        val alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Error", alert.title)
        assertEquals("Register Profile Error", alert.message)

        // The update dialog's positive button opens the market URI for the package, and afterwards
        // a different dialog is the latest one.
        AppActivity.showDeprecated("更新", "新しいバージョンがあります")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs posted main-looper tasks before the started activity is read.
        ShadowLooper.idleMainLooper()
        assertEquals("market://details?id=com.galratix.games.kamihime", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() !== dialog)

        // without a store app the listing opens in a browser
        val web = "https://play.google.com/store/apps/details?id=com.galratix.games.kamihime"
        // A browser is registered for the web listing, and checkActivities makes a start throw
        // when no activity resolves, so the market URI fails and gotoComment falls back to the web
        // URL.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(web)),
            android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "b"; name = "B" } })
        shadowOf(app).checkActivities(true)
        Bridge.gotoComment()
        assertEquals(web, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun bridgeAnswersFromTheStringsAndThePlatform() {
        val activity = appActivity().get()
        // Each getter returns a configured value as a String, booleans and numbers included.
        assertEquals("http://localhost:18765/static", Bridge.getResourcesHost())
        assertEquals("http://localhost:18765/log", Bridge.getLoggingUrlRoot())
        assertEquals("kh-android", Bridge.getClientId())
        assertEquals("kh-android-secret", Bridge.getClientSecret())
        assertEquals("false", Bridge.getIsR18())
        assertEquals("http://localhost:18765/tell_me_domain", Bridge.getTellmedomainUrl())
        assertEquals("true", Bridge.isUseTellmedoainApiFlag())
        assertEquals("true", Bridge.isCheckVersion())
        assertEquals("21", Bridge.getMinimumSdkVersion())
        assertEquals("local-x-api-key", Bridge.getXapiKey())
        assertEquals("local-blowfish-key", Bridge.getBlowFishKey())
        assertEquals("false", Bridge.getIsShowBuildVersion())
        assertEquals("local-res-key", Bridge.getXXkey())
        assertEquals("false", Bridge.getIsProduction())
        assertEquals("kh_coin_", Bridge.getConfigString("product_prefix"))
        // An unknown config key gives an empty string and does not throw.
        assertEquals("", Bridge.getConfigString("no_such_key"))

        // openUrl starts a view intent for the URL as given.
        Bridge.openUrl("https://example.com/news")
        assertEquals("https://example.com/news", shadowOf(activity).nextStartedActivity.dataString)
        // These values come from Build and the package, and the version code and target SDK are
        // returned as Strings too.
        assertEquals(Build.VERSION.RELEASE, Bridge.getSystemVersion())
        assertEquals(Build.MODEL, Bridge.getOSModel())
        assertEquals("com.galratix.games.kamihime", Bridge.getPackageName())
        assertEquals("155", Bridge.getVersionCode())
        assertEquals("34", Bridge.getTargetSdkVersion())
        assertEquals("2.8.5", AppActivity.getVersionStr())
        // setUserId and stopSmartBeat appear as the last two SmartBeat lines.
        Bridge.setUserId("user-1")
        Bridge.stopSmartBeat()
        assertEquals(listOf("setUserId user-1", "disable"), logs("SmartBeat").takeLast(2))
    }

    @Test
    fun dmmLoginOfTheOlderVersionHandsTheTokenToTheEngine() {
        val activity = appActivity().get()
        // With no sign-in recorded, DMMLogin starts the SDK's login activity with its request
        // code.
        DMMOlgdSdk.DMMLogin()
        assertEquals(DmmOlgId.REQUEST_LOGIN_OR_REGISTER_USER_ACTIVITY, shadowOf(activity).nextStartedActivityForResult.requestCode)

        // initRequestCallBackUrl is private, so reflection is used to point the token request at
        // the local server with a chosen uuid.
        val callbackUrl = DMMOlgdSdk::class.java.getDeclaredMethod("initRequestCallBackUrl", String::class.java, String::class.java)
            .apply { isAccessible = true }
        callbackUrl.invoke(DMMOlgdSdk.getInstance(), "http://localhost:18765/auth/tokens", "uuid-1")
        // With logged_in stored as true, the second DMMLogin skips the screen and passes the
        // server's token JSON to the engine through pitaya.ReceiveAccessToken.
        app.getSharedPreferences("dmm_olgid", Context.MODE_PRIVATE).edit().putBoolean("logged_in", true).commit()
        DMMOlgdSdk.DMMLogin()
        waitFor { logs("Cocos2dxJavascriptJavaBridge").isNotEmpty() }
        val script = logs("Cocos2dxJavascriptJavaBridge").single()
        // The regex requires a word-character access token followed by kid 1. The script itself is
        // the message shown when the assertion fails.
        assertTrue(script, script.matches(Regex("""pitaya\.ReceiveAccessToken\('\{"access_token":"\w+","kid":1,.*}'\)""")))

        // The guests/me callback with uuid-2 answers 404 here, so the engine gets
        // FailToReceiveAccessToken with an empty argument, and OLGD logs the status.
        callbackUrl.invoke(DMMOlgdSdk.getInstance(), "http://localhost:18765/auth/guests/me", "uuid-2")
        ShadowLog.clear()
        // With RESULT_OK (-1), this activity result leads to another token request.
        DMMOlgdSdk.getInstance().onActivityResult(975914, -1, null)
        waitFor { logs("Cocos2dxJavascriptJavaBridge").isNotEmpty() }
        assertEquals(listOf("pitaya.FailToReceiveAccessToken('')"), logs("Cocos2dxJavascriptJavaBridge"))
        assertTrue(logs("OLGD").single().contains("Callback Http Status Code : 404"))

        // Result 0 is RESULT_CANCELED, and the outcome is written as an OLGD log line.
        DMMOlgdSdk.getInstance().onActivityResult(374016, 0, null)
        assertEquals("onActivityResult\nRequest type : プロフィール登録\nResult : キャンセル\n", logs("OLGD").last())
    }

    @Test
    fun mailRootAndDeviceIdOfTheOlderVersion() {
        val activity = appActivity().get()
        // openSysMail wraps a send intent in a chooser, and the address, subject and body are read
        // from the inner intent.
        Mail.openSysMail("support@example.com", "件名", "本文")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("件名", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("本文", mail.getStringExtra(Intent.EXTRA_TEXT))

        // root2 is false on a plain Robolectric device, and installing the package below makes
        // root return true.
        assertFalse(Root.root2(app))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.noshufou.android.su" })
        assertTrue(Root.root(app))

        // Without READ_PHONE_STATE the id is empty; after the grant, a new activity yields 32
        // lowercase hex digits.
        assertEquals("", AppActivity.getDeviceId_2())
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        appActivity()
        assertTrue(AppActivity.getDeviceId_2().matches(Regex("[0-9a-f]{32}")))
    }

    @Test
    fun reproHelperAndTalkingDataParseTheirArguments() {
        appActivity()
        ShadowLog.clear()
        // The arguments arrive as strings and are parsed to int, double and date values. Gender
        // "1" is logged as MALE, and numItems "2" appears in the purchase's property map.
        ReproHelper.setIntUserProfile("level", "12")
        ReproHelper.setDoubleUserProfile("rate", "0.25")
        ReproHelper.setDateUserProfile("since", "1700000000000")
        ReproHelper.setUserGender("1")
        ReproHelper.trackPurchase("coin", "120.5", "JPY", "coin", "COIN", "2")
        // notificationEnabled writes the given key as the string profile true.
        ReproHelper.notificationEnabled("push")
        assertEquals(listOf("setIntUserProfile level=12", "setDoubleUserProfile rate=0.25", "setDateUserProfile since=1700000000000",
            "setUserGender MALE", "trackPurchase coin 120.5 JPY {name=coin, category=COIN, numItems=2}",
            "setStringUserProfile push=true"), logs("Repro"))
        // Bad numbers have no fallback, so NumberFormatException reaches the caller.
        assertThrows(NumberFormatException::class.java) { ReproHelper.setIntUserProfile("level", "x") }

        // With the private static account cleared, setLevel logs nothing.
        TalkingData::class.java.getDeclaredField("_tdgaAccount").apply { isAccessible = true }.set(null, null)
        ShadowLog.clear()
        TalkingData.setLevel(3)
        assertEquals(emptyList<String>(), logs("TalkingData"))
        // Once an account is set, later calls log against account-1. setAccountRegistered logs
        // TYPE4 as the account type, and charge amounts are parsed as doubles, so "120" becomes
        // 120.0.
        TalkingData.setAccount("account-1")
        TalkingData.setLevel(3)
        TalkingData.setAccountName("hime")
        TalkingData.setAccountRegistered()
        TalkingData.onChargeRequest("order-1", "coin", "120", "JPY", "1200", "google")
        TalkingData.onEvent("gacha", "kind", "rare")
        assertEquals(listOf("setAccount account-1", "setLevel account-1 3", "setAccountName account-1 hime",
            "setAccountType account-1 TYPE4", "onChargeRequest order-1 coin 120.0 JPY 1200.0 google",
            "onEvent gacha {kind=rare}"), logs("TalkingData"))
        // A non-numeric amount throws NumberFormatException.
        assertThrows(NumberFormatException::class.java) { TalkingData.onChargeRequest("o", "c", "x", "JPY", "1", "g") }
    }

    /**
     * Robolectric creates OlgIdSdkApplication for this test, so its onCreate has run before the
     * body starts.
     */
    @Test
    @Config(application = OlgIdSdkApplication::class)
    fun olderApplicationInitializesTheSdkAndSmartBeat() {
        // The instance exists at once because the application's start-up initialized it, and the
        // settings hold the values that the application passed.
        val settings = DmmOlgId.getInstance().settings
        assertEquals("YOUR_APPLICATION_ID", settings.applicationID)
        assertEquals("YOUR_CLIENT_SECRET", settings.authenticationClientSecret)
        assertEquals("key_2020", settings.oAuthSignaturePublicKey)
        assertFalse(settings.isEmulator)
        // SmartBeat logs its three start-up calls in order, and Repro's last line is
        // startRecording.
        assertEquals(listOf("initAndStartSession ", "enableLogCat", "enableAutoScreenCapture"), logs("SmartBeat"))
        assertEquals("startRecording", logs("Repro").last())
        // This messaging service also passes new tokens on to Repro.
        MyFirebaseMessagingService().onNewToken("push-token-2")
        assertEquals("setPushRegistrationID push-token-2", logs("Repro").last())
    }
}
