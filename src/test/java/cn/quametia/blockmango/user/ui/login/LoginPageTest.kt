/*
 * Drives the login screens through their real views under Robolectric, against the local server
 * that setUpServer resets before each test. The tests cover account login, saved records, the
 * find-password and register forms, a forced password change on the way from the app's start into
 * the game, and third-party sign-in. Each test opens activities with open, clicks views found by
 * id or by their text or hint, and waits with awaitMain for answers that arrive from the server.
 * Activities a page starts are taken with nextStarted and opened by the test, since Robolectric
 * only records started intents and does not launch them.
 */
package cn.quametia.blockmango.user.ui.login

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.quametia.blockmango.user.http.entity.User
import cn.quametia.blockmango.user.storage.UserRecordStorage
import cn.quametia.blockmango.user.ui.ChangePasswordActivity
import cn.quametia.blockmango.user.ui.RegisterActivity
import cn.quametia.blockmango.user.ui.dialog.ProfileManagerDialog
import cn.quametia.blockmango.user_bridge.account.AccountInfo
import cn.quametia.u3dbedwars.ui.MainActivity
import cn.quametia.u3dbedwars.user.R
import com.lanlalin.blockunity.GameActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginPageTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = setUpServer()

    /**
     * A null intent gives a plain launch. setup takes the activity through create, start and
     * resume, and the idle then runs work posted to the main looper, such as fragment
     * transactions, before the test reads any view.
     */
    private fun <T : Activity> open(clazz: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(clazz, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * The result is cast to TextView when used, which works for buttons and edit fields because
     * both extend TextView; an id of any other view type throws ClassCastException.
     */
    private fun Activity.view(id: Int): TextView = findViewById(id)

    /**
     * Flattens the tree depth first, each view before its children and children in index order, so
     * find and shows also see nested views.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The text view under root that shows or hints this text. */
    private fun find(root: View, text: String) = views(root).filterIsInstance<TextView>()
        .first { it.text.toString() == text || it.hint?.toString() == text }

    /**
     * Unlike find, this matches shown text only, not hints, and it gives false instead of throwing
     * when nothing matches.
     */
    private fun shows(root: View, text: String) = views(root).any { (it as? TextView)?.text?.toString() == text }

    /**
     * This reads the dialog ShadowDialog saw last. The !! throws if that dialog has no window.
     */
    private fun dialogView() = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Each call removes the intent it returns, so a second call gives the following start, or
     * null.
     */
    private fun Activity.nextStarted() = shadowOf(this).nextStartedActivity

    @Test
    fun accountLoginFromTheViews() {
        val page = open(LoginActivity::class.java)
        val tip = page.view(R.id.tv_error_tip)
        // With both fields empty, the account check fails first and shows its tip without any
        // request being sent.
        page.view(R.id.btn_login).performClick()
        assertEquals(app.getString(R.string.user_account_empty) to View.VISIBLE, tip.text.toString() to tip.visibility)
        page.view(R.id.et_account).text = "player1"
        page.view(R.id.et_password).text = "123456"
        assertEquals(View.GONE, tip.visibility)
        page.view(R.id.btn_login).performClick()
        // Nothing has idled the looper since the click, so the server's answer cannot have been
        // handled yet, and the button is still disabled for the request in flight.
        assertFalse(page.view(R.id.btn_login).isEnabled)
        // A successful login finishes the page, and the test expects the server to give player1
        // user id 10001.
        awaitMain { page.isFinishing }
        assertEquals(10001L, AccountInfo.userId)
    }

    @Test
    fun recordsFillChooseAndDelete() {
        // The record inserted last, player1, is expected both to fill the form and to head the
        // list below.
        UserRecordStorage.insertOrReplace("guest-7", "", User().apply { userId = 10009 })
        UserRecordStorage.insertOrReplace("player1", "123456", User().apply { userId = 10001 })
        val page = open(LoginActivity::class.java)
        // single() fails if the activity holds more than one fragment.
        val fragment = page.supportFragmentManager.fragments.single() as LoginFragment
        assertEquals("player1" to "123456", page.view(R.id.et_account).text.toString() to page.view(R.id.et_password).text.toString())

        // Opens the account list and returns its rows. The wait requires a showing window
        // different from the one before the click, so a second call cannot read a window left over
        // from an earlier call. In each row, child 0 is the account name and child 1 the delete
        // control.
        fun rows(): List<ViewGroup> {
            val old = fragment.accountListWindow
            page.view(R.id.btn_account_list).performClick()
            awaitMain { fragment.accountListWindow.let { it != old && it!!.isShowing } }
            val list = fragment.accountListWindow!!.contentView as ViewGroup
            return (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }
        }
        val list = rows()
        assertEquals(listOf("player1", "guest-7"), list.map { (it.getChildAt(0) as TextView).text.toString() })
        // A guest record has an empty password, so choosing it fills only the account and shows
        // the guest password tip.
        list[1].getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("guest-7", page.view(R.id.et_account).text.toString())
        assertEquals(app.getString(R.string.user_login_guest_password_tips), page.view(R.id.tv_error_tip).text.toString())

        val again = rows()
        // Trying to delete the guest record only brings up a dialog saying it has no password. The
        // record stays, as the final check shows.
        again[1].getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shows(dialogView(), app.getString(R.string.user_has_not_password_tips)))
        again[0].getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shows(dialogView(), app.getString(R.string.user_delete_account_tips)))
        // common_confirm comes from the app module's R, not from the user module's R imported
        // above.
        find(dialogView(), app.getString(cn.quametia.u3dbedwars.R.string.common_confirm)).performClick()
        // Confirming removes player1, so only the guest record is left.
        awaitMain { UserRecordStorage.getAll().map { it.accountOrId } == listOf("guest-7") }
    }

    @Test
    fun findPasswordRegisterAndResetPassword() {
        val page = open(LoginActivity::class.java)
        // The appeal form is driven by its hints and button texts. Sending it, and then asking for
        // the status, each wait until the dialog shows the server's answer.
        page.view(R.id.btn_find_password).performClick()
        val appeal = ShadowDialog.getLatestDialog() as ProfileManagerDialog
        val form = appeal.window!!.decorView
        find(form, "User id").text = "10002"
        find(form, "Email").text = "newbie@example.com"
        find(form, "Send appeal").performClick()
        awaitMain { shows(form, "Your appeal was sent; the answer comes by email.") }
        find(form, "Appeal status").performClick()
        awaitMain { shows(form, "Your appeal is waiting to be handled.") }
        appeal.dismiss()

        page.view(R.id.btn_register).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val register = open(RegisterActivity::class.java, page.nextStarted())
        val root = register.window.decorView
        // The nickname field gets its text asynchronously, so the test waits for it before reading
        // the suggested name.
        awaitMain { find(root, "Nickname").text.isNotEmpty() }
        val nickName = find(root, "Nickname").text.toString()
        find(root, "Account").text = "fresh1"
        find(root, "Password").text = "abc"
        // A three-letter password is refused on the page with the six-character tip, and the page
        // does not finish.
        find(root, "Register").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shows(root, app.getString(R.string.user_password_less_6)))
        find(root, "Password").text = "abcdef"
        find(root, "Register").performClick()
        // Registration finishes both the register and login pages. It makes the new account the
        // current nickname and the only saved record.
        awaitMain { register.isFinishing && page.isFinishing }
        assertEquals(nickName, AccountInfo.nickName.value)
        assertEquals(listOf("fresh1"), UserRecordStorage.getAll().map { it.accountOrId })

        // From the app's start: the welcome screen opens the login page and starts the game after it.
        AccountInfo.clear()
        // With AccountInfo cleared, the start flow of MainActivity ends by starting the login
        // page.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitMain { shadowOf(main).peekNextStartedActivity() != null }
        val login = open(LoginActivity::class.java, main.nextStarted())
        login.view(R.id.et_account).text = "resetme"
        login.view(R.id.et_password).text = "123456"
        // The test expects the server to flag resetme as needing a new password, so login opens
        // ChangePasswordActivity instead of finishing.
        login.view(R.id.btn_login).performClick()
        awaitMain { shadowOf(login).peekNextStartedActivity() != null }
        val change = open(ChangePasswordActivity::class.java, login.nextStarted())
        find(change.window.decorView, "New password").text = "654321"
        find(change.window.decorView, "Confirm").performClick()
        // Confirming the new password finishes both pages, and MainActivity then starts
        // GameActivity with the user id as an extra.
        awaitMain { change.isFinishing && login.isFinishing && shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(10003L to false, AccountInfo.userId to AccountInfo.needSetPwdFlag)
        assertEquals(GameActivity::class.java.name to 10003L, main.nextStarted().run { component?.className to getLongExtra("userId", 0) })
        // The newer record, resetme, is listed first, as in the saved-records test.
        assertEquals(listOf("resetme", "fresh1"), UserRecordStorage.getAll().map { it.accountOrId })
    }

    @Test
    fun thirdPartyLogin() {
        val page = open(LoginActivity::class.java)
        page.view(R.id.btn_google).performClick()
        val google = page.nextStarted()
        // The type extra tells ThirdPartyLoginActivity which provider to use.
        assertEquals("bedwar-google", google.getStringExtra("type"))
        val googlePage = open(ThirdPartyLoginActivity::class.java, google)
        awaitMain { googlePage.isFinishing }
        // The test expects Play Services to be reported missing here, so the page shows the
        // install tip and finishes.
        assertEquals("Please Install Google Play Service", ShadowToast.getTextOfLatestToast())

        val facebookPage = open(ThirdPartyLoginActivity::class.java, page.run {
            view(R.id.btn_facebook).performClick()
            nextStarted()
        })
        // The Facebook page hands off to the provider's activity for a result, which Robolectric
        // only records.
        assertEquals("com.facebook.FacebookActivity",
            shadowOf(facebookPage).nextStartedActivityForResult.intent.component!!.className)

        // A provider's success, as the sign-in SDK hands it on.
        facebookPage.loginSuccessful("google-1001", "Gigi", "google-token-1001", "bedwar-google", "")
        // Success finishes both the third-party page and the login page. The test expects user
        // 10005 from the server and the provider's id among the saved records.
        awaitMain { facebookPage.isFinishing && page.isFinishing }
        assertEquals(10005L, AccountInfo.userId)
        assertTrue(UserRecordStorage.getAll().any { it.accountOrId == "google-1001" })
    }
}
