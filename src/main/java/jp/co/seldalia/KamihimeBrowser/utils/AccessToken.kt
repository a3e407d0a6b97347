/*
 * Holds one access token with its key id, MAC key, lifetime and authorization time. Because the
 * constructor is private, the token can be built only through the two companion factories. The
 * guest factory tags the token as GUEST_TYPE and records a guest id and name. The DMM_TYPE factory
 * leaves those fields null.
 */
package jp.co.seldalia.KamihimeBrowser.utils

class AccessToken private constructor(var tokenType: String,
                                      var accessToken: String,
                                      var kid: Int,
                                      var macKey: String,
                                      var expiresIn: Int,
                                      var authorized_at: Long) {

    private var guestId: Int? = null
    private var guestName: String? = null

    fun getAccessTokenType(): String {
        return tokenType
    }

    private fun setupGuestInfo(id: Int, name: String) {
        guestId = id
        guestName = name
    }

    companion object {
        const val GUEST_TYPE: String = "guest"
        const val DMM_TYPE: String = "mac"

        /**
         * expiresSec is stored unchanged as expiresIn. apply sets the guest info on the new
         * instance before it is returned.
         */
        fun makeGuestAccessToken(guestId: Int, name: String, accessToken: String, kid: Int, macKey: String, expiresSec: Int, authorized_at:Long): AccessToken {
            return AccessToken(AccessToken.GUEST_TYPE, accessToken, kid, macKey, expiresSec, authorized_at).apply {
                setupGuestInfo(guestId, name)
            }
        }

        fun makeDmmAccessToken(accessToken: String, kid: Int, macKey: String, expiresSec: Int, authorized_at:Long): AccessToken {
            return AccessToken(AccessToken.DMM_TYPE, accessToken, kid, macKey, expiresSec, authorized_at)
        }
    }
}
