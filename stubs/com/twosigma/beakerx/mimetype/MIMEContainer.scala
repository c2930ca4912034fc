// Stand-in for the BeakerX Scala kernel's display type, which no registry here serves: holds a mime type and its content.
package com.twosigma.beakerx.mimetype

case class MIMEContainer(mime: String, data: String)

object MIMEContainer {
  def HTML(html: String): MIMEContainer = MIMEContainer("text/html", html)
}
