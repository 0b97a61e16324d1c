/*
 * Keeps Site out of Robolectric's per-sandbox class loading, so all tests share one Site object,
 * one server on port 443 and one request log.
 */
package website.finhub.finhot

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/** Robolectric, with one stand-in site for the whole JVM instead of a copy in each sandbox. */
class SiteRunner(test: Class<*>) : RobolectricTestRunner(test) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquireClass(Site::class.java).build()
}
