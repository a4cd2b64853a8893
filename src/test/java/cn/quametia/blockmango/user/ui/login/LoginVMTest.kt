/*
 * Tests LoginVM on its own, with no page, and defines helpers that the login page tests share as
 * well. A test feeds input through the view model's text-changed and click handlers and waits
 * until loginStatus is false. It then reads errorTip, counted UI events, AccountInfo or
 * UserRecordStorage. Answers come from the local server that setUpServer resets. The accounts on
 * that server lead to different outcomes, such as finishing, a password change or making a role.
 */
package cn.quametia.blockmango.user.ui.login

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.quametia.blockmango.user.ServiceHolder
import cn.quametia.blockmango.user.http.entity.User
import cn.quametia.blockmango.user.storage.UserRecordStorage
import cn.quametia.blockmango.user.ui.dialog.ApiKeyExpireTipDialog
import cn.quametia.blockmango.user_bridge.account.AccountInfo
import cn.quametia.u3dbedwars.framework.base.mvvm.livedata.SingleLiveEvent
import cn.quametia.u3dbedwars.framework.entity.AppInfo
import cn.quametia.u3dbedwars.ui.MainActivity
import cn.quametia.u3dbedwars.user.R
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.StandInServer

/** Runs the main looper until the condition holds, for answers that come from the server. */
internal fun awaitMain(condition: () -> Boolean) {
    // Each pass drains the main looper first, so callbacks posted from network threads run before
    // the check. It then sleeps 20 ms to let background work go on, and after 10 s it throws
    // IllegalStateException.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Types into the form as the login page does, presses login and waits for the answer. */
internal fun LoginVM.tryLogin(account: String, password: String) {
    accountAfterTextChanged(account)
    passwordAfterTextChanged(password)
    onLoginClick()
    // Input rejected without a request must also end with loginStatus false, or this wait times
    // out.
    awaitMain { loginStatus.get() == false }
}

/**
 * The observer is never removed and counts every emission from the moment it is added, so the
 * counter must be made before the action it should record.
 */
internal fun SingleLiveEvent<*>.count() = AtomicInteger().also { n -> observeForever { n.incrementAndGet() } }

/** The texts a view shows, its children's included. */
internal fun texts(v: View): List<String> = if (v is ViewGroup) {
    (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
} else listOfNotNull((v as? TextView)?.text?.toString())

/**
 * Starts every test from reset server data with no current account.
 */
internal fun setUpServer() {
    StandInServer.pointAppAtFreshServer()
    AccountInfo.clear()
}

@RunWith(RobolectricTestRunner::class)
class LoginVMTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = setUpServer()

    @Test
    fun accountLoginTipsThenServerAnswers() {
        val vm = LoginVM(app, null)
        val finished = vm.uiEvent.loginFinishEvent.count()
        // The checks come in this order: empty account, empty password, password shorter than six,
        // then the server's wrong-password answer. loginResult is still null after the first
        // three, so they were decided without the server.
        vm.tryLogin("", "123456")
        assertEquals(app.getString(R.string.user_account_empty), vm.errorTip.value)
        vm.tryLogin("player1", "")
        assertEquals(app.getString(R.string.user_password_empty), vm.errorTip.value)
        vm.tryLogin("player1", "12345")
        assertEquals(app.getString(R.string.user_password_less_6), vm.errorTip.value)
        assertNull(vm.uiEvent.loginResult.value)
        vm.tryLogin("player1", "654321")
        assertEquals(app.getString(R.string.user_error_wrong_password), vm.errorTip.value)
        vm.tryLogin("player1", "123456")
        // One finish event for the one successful login; the failed tries raised none.
        assertEquals(1, finished.get())
        assertEquals(10001L to "Steve", AccountInfo.userId to AccountInfo.nickName.value)
        val record = UserRecordStorage.getAll().single()
        // decodedPassword gives back the typed password from the saved record.
        assertEquals("player1" to "123456", record.accountOrId to record.decodedPassword)

        // The test expects the server to flag resetme for a password change and newbie for making
        // a role, each raising its own event once.
        val reset = vm.uiEvent.showChangePasswordDialogEvent.count()
        vm.tryLogin("resetme", "123456")
        assertEquals(1, reset.get())
        val makeRole = vm.uiEvent.showForceMakeRoleEvent.count()
        vm.tryLogin("newbie", "123456")
        assertEquals(1, makeRole.get())
    }

    @Test
    fun guestRecordLogsInAsTouristOnceItsRoleIsMade() {
        // An empty password marks a guest record. The view model loads it on creation and fills
        // username from it.
        UserRecordStorage.insertOrReplace("guest-7", "", User())
        val vm = LoginVM(app, null)
        awaitMain { vm.isGuest.value == true }
        assertEquals("guest-7", vm.username.value)
        val makeRole = vm.uiEvent.showForceMakeRoleEvent.count()
        val finished = vm.uiEvent.loginFinishEvent.count()
        // The first click only asks for a role. After forceMakeRole gives AccountInfo a nickname,
        // a second click finishes the login.
        vm.onLoginClick()
        awaitMain { makeRole.get() == 1 }
        ServiceHolder.accountService!!.forceMakeRole(null)
        awaitMain { AccountInfo.nickName.value != null }
        vm.onLoginClick()
        awaitMain { finished.get() == 1 }
    }

    @Test
    fun removedRecordIsNotFilledAgain() {
        UserRecordStorage.insertOrReplace("player1", "123456", User())
        val vm = LoginVM(app, null)
        awaitMain { vm.password.value == "123456" }
        vm.removeUserRecord(UserRecordStorage.getAll().single())
        // Removing the filled record clears the form. Typing its account again then leaves the
        // password empty, so the record is no longer used for filling.
        awaitMain { vm.username.value == "" }
        vm.accountAfterTextChanged("player1")
        assertEquals("", vm.password.value)
    }

    @Test
    fun expiredKeyAnswerShowsItsMessageOnce() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The welcome flow ends by opening the login page.
        awaitMain { shadowOf(app).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        // The static reference is cleared so that the waits below see only a dialog this login
        // creates.
        ApiKeyExpireTipDialog.dialog = null
        // The server lists the app's own key (the one its requests carry) as expired.
        (URL("${AppInfo.baseUrl}/__reset").openConnection() as HttpURLConnection).run {
            doOutput = true
            outputStream.use { it.write("{\"expiredApiKeys\": [\"${AppInfo.apiKey}\"]}".toByteArray()) }
            // Reading responseCode sends the request and waits for the reply.
            responseCode
        }
        val vm = LoginVM(app, null)
        vm.tryLogin("player1", "123456")
        awaitMain { ApiKeyExpireTipDialog.dialog?.isShowing == true }
        val dialog = ApiKeyExpireTipDialog.dialog!!
        assertTrue("This version's key has expired. Please update the app." in texts(dialog.window!!.decorView))
        dialog.dismiss()
        StandInServer.reset()
        vm.tryLogin("player1", "123456")
        // The reference still holds the dismissed dialog, so a second login after the reset must
        // not show it again.
        assertFalse(ApiKeyExpireTipDialog.dialog!!.isShowing)
        main.destroy()
    }
}
