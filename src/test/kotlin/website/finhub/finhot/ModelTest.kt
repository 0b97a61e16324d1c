/*
 * Exercises FinHOTModel without screens, against Site, driving the main looper by hand. settle
 * idles the looper in 10 ms steps until vm.loading is false. failing makes one load get a 503,
 * then waits out the one-second Retry-After so that the following retry actually reaches Site.
 */
package website.finhub.finhot

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** FinHOTModel against the stand-in site, without the screens. */
@RunWith(SiteRunner::class)
class ModelTest {
    private val vm = FinHOTModel(ApplicationProvider.getApplicationContext())

    /** Runs the main looper until the model has loaded or failed. */
    private fun settle() {
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        } while (vm.loading)
    }

    /** Fails the next load with 503 and lets the client's back-off pass. */
    private fun failing(load: () -> Unit) {
        Site.busySeconds = 1
        load()
        settle()
        Site.busySeconds = 0
        // 1.1 s is past the 1-second Retry-After, during which the client fails calls itself
        // without sending them.
        Thread.sleep(1_100)
    }

    @Test
    fun retryFeedBranches() {
        Site.start()
        Site.maxAge = 0
        try {
            failing(vm::refresh)
            vm.retryFeed()
            settle()
            // A retry after a failed refresh loads one page; after a failed more it brings the
            // count to two.
            assertEquals(1, vm.feed.pages)
            failing(vm::more)
            vm.retryFeed()
            settle()
            assertEquals(2, vm.feed.pages)
            // Back on a stale feed reloads every shown page; a retry of that keeps restoring.
            vm.open(Screen.Topics)
            failing(vm::back)
            assertEquals("服务繁忙，请稍后重试。", vm.error)
            vm.retryFeed()
            settle()
            assertEquals(2 to null, vm.feed.pages to vm.error)
        } finally {
            Site.maxAge = 60
        }
    }
}
