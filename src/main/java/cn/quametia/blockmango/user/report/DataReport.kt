/*
 * Forwards an event name unchanged to ReportServiceManager.report.
 */
package cn.quametia.blockmango.user.report

import com.quametia.blockmango.report_bridge.manager.ReportServiceManager

object DataReport {
    fun report(event: String) = ReportServiceManager.report(event)
}
