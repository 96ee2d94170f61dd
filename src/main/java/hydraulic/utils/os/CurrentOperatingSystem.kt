/*
 * Detects Windows by checking whether the os.name system property starts with "Windows".
 */
package hydraulic.utils.os

object CurrentOperatingSystem {
    fun isRunningOnWindows(): Boolean = System.getProperty("os.name").startsWith("Windows")
}
